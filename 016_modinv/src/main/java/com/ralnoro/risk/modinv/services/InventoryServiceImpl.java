/*
 * Serves the model inventory over JDBC. It reads models, model groups, UDL templates and enum
 * display names, and it creates, updates and deletes model groups and models. A single model is
 * loaded through the bean service and copied field by field into a ModelRep: hazard curves are
 * pivoted into a table, and linear-model variables are flattened together with their root parent
 * names. Lists are read with SQL built by the filter helpers, and every read ends in a populate
 * step that turns user ids and enum codes into display names. Writes check write permission first,
 * then run inside a transaction opened through the transaction manager. For model groups, the
 * group's model links, output variables and transition matrices are replaced as a whole.
 */
package com.ralnoro.risk.modinv.services;

import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modinv.beans.jdbc.VariableMapper;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.ConstantModel;
import com.ralnoro.risk.modinv.beans.models.HazardsCurve;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.beans.services.BeanService;
import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.BinDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.modinv.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.beans.variables.StandardizedVar;
import com.ralnoro.risk.modinv.beans.variables.TextDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.UdlDefinedVar;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modinv.codegen.services.CodeGenRepMapper;
import com.ralnoro.risk.modinv.codegen.services.CodeGenService;
import com.ralnoro.risk.modinv.codegen.services.CodeType;
import com.ralnoro.risk.modinv.jdbc.BeanAndListPropertySqlParameterSource;
import com.ralnoro.risk.modinv.jdbc.DataSourceProvider;
import com.ralnoro.risk.modinv.jdbc.mapper.ModelGroupRepMapper;
import com.ralnoro.risk.modinv.jdbc.mapper.ModelGroupResultSetExtractor;
import com.ralnoro.risk.modinv.jdbc.mapper.ModelRepMapper;
import com.ralnoro.risk.modinv.jdbc.mapper.ModelResultSetExtractor;
import com.ralnoro.risk.modinv.jdbc.mapper.ModelTransitionMatrixResultSetExtractor;
import com.ralnoro.risk.modinv.jdbc.mapper.OutputVariableRepMapper;
import com.ralnoro.risk.modinv.jdbc.mapper.UdlTemplateRepMapper;
import com.ralnoro.risk.modinv.jdbc.mapper.UdlTemplateResultSetExtractor;
import com.ralnoro.risk.modinv.rest.reps.CustomAttributeRep;
import com.ralnoro.risk.modinv.rest.reps.HazardAgeBasedValuesRep;
import com.ralnoro.risk.modinv.rest.reps.HazardCurvesRep;
import com.ralnoro.risk.modinv.rest.reps.ModelCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modinv.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modinv.rest.reps.OutputVariableRep;
import com.ralnoro.risk.modinv.rest.reps.UdlRep;
import com.ralnoro.risk.modinv.rest.reps.UdlTemplateRep;
import com.ralnoro.risk.modinv.rest.reps.VariableRep;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.OutVarRollUpType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.modinv.util.Messages;
import com.ralnoro.risk.modinv.util.RestUtils;
import com.ralnoro.risk.modinv.util.SecurityUtils;
import com.ralnoro.svcs.identity.client.IdentityInformationService;
import com.ralnoro.svcs.identity.client.User;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The InventoryServiceImpl class provides an implementation of the InventoryService.
 */
public class InventoryServiceImpl implements InventoryService {

    private static final Log logger = LogFactory.getLog(InventoryServiceImpl.class);
    
    /**
     * Both templates are built from the provider's data source, so positional ? queries and :named
     * queries here go to the same database. The transactions that these methods open by hand come
     * from transactionManager.
     */
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final PlatformTransactionManager transactionManager;
    /**
     * Built in the constructor on the same JdbcTemplate. createOrUpdateModelGroup calls it before
     * any transaction is opened.
     */
    private final ModelGroupValidator modelGroupValidator;
    /**
     * Set through setDirectoryService. Only getModelOverrides uses it.
     */
    private DirectoryService directoryService;
    @Autowired private CodeGenService codeGenService;
    @Autowired private BeanService beanService;
    /**
     * May stay null; getUserDisplayName then returns raw user ids instead of display names.
     */
    private IdentityInformationService identityInformationService;

    /**
     * Creates both JDBC templates and the validator from the provider's data source. The code
     * generation and bean services are injected into their fields after construction, and the
     * directory and identity services arrive through the setters below.
     */
    @Autowired
    protected InventoryServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager) {
        this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
        this.transactionManager = transactionManager;
        this.modelGroupValidator = new ModelGroupValidator(jdbcTemplate);
    }
    
    public void setDirectoryService(DirectoryService directoryService) {
        this.directoryService = directoryService;
    }

    public void setIdentityInformationService(IdentityInformationService identityInformationService) {
        this.identityInformationService = identityInformationService;
    }

    // ============================================================
    // Model section

    @Override
    public List<ModelRep> getModelReps(ModelFilter modelFilter, RequestParams requestParams) {
        // Lists the models that match the filter. An empty filter skips both the WHERE clause and
        // the named-parameter source. The modifiers built from the request params are appended in
        // both branches, always after any WHERE text.
        String sql = "select * from mim_model mm"; 

        // The attribute table is joined only when the caller asks for customAttributes. The
        // extractor is given the same field list.
        boolean withCustomAttributes = requestParams.getFields().contains("customAttributes");
        if (withCustomAttributes) {
            // NOTE: left join is important, not all models have custom attributes
            sql += " left join model_custom_attribute mca on (mm.model_sk = mca.model_sk)";
        }
        String sqlModifiers = FilterHelper.getSqlModifiers(ModelFilter.FILTER_FIELDS_MAP, requestParams);

        List<ModelRep> modelReps;
        if (! modelFilter.isEmpty()) {
            // The WHERE text holds named placeholders whose values come from the filter bean. The
            // property names in LIST_PARAM_NAMES are passed to the parameter source separately.
            sql += " where " + FilterHelper.createSqlWhereCondition(modelFilter, ModelFilter.FILTER_FIELDS_MAP);
            sql += sqlModifiers;
            BeanAndListPropertySqlParameterSource paramSource = new BeanAndListPropertySqlParameterSource(modelFilter, ModelFilter.LIST_PARAM_NAMES);
            modelReps = namedParameterJdbcTemplate.query(sql, paramSource, new ModelResultSetExtractor(requestParams.getFields()));
        } else {
            sql += sqlModifiers;
            modelReps = jdbcTemplate.query(sql, new ModelResultSetExtractor(requestParams.getFields()));
        }
        logger.debug(String.format("Got %d models for filter %s", modelReps.size(), modelFilter));
        // add more elements
        for (ModelRep modelRep : modelReps) {
            // The extractor output carries user ids and form codes; this step adds the creator's
            // display name and the localized form name.
            populateModelFields(modelRep);
        }
        return modelReps;
    }

    /**
     * Any exception from loading becomes a MimNotFoundException with BAD_ID. This includes the
     * failure of get(0) when a hazards model has no curves.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
    public ModelRep getModelRep(int id, List<String> fields) throws MimNotFoundException {
        logger.debug("getModelRep for id=" + id);
        // A null field list counts as not asking for custom attributes.
        boolean withCustAttributes = (fields != null && fields.contains("customAttributes"));
        
        try {
            return loadModel(id, withCustAttributes);
        } catch (Exception e) {
            // exception could come from bad id or from bad data in db
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.ModelNotFound.txt"));
        }
    }
    
    /**
     * Copies the bean-service model into a ModelRep in this order: the common fields, then the
     * fields of a constant, hazards or time-series model, then more common fields. Variables are
     * added only for linear models, custom attributes only on request, and the display names last.
     */
    private ModelRep loadModel(int id, boolean withCustAttributes) throws Exception {
        AbstractModel model = beanService.getModel(id, withCustAttributes);
        ModelRep modelRep = new ModelRep();
        modelRep.setId(model.getDBKey());
        modelRep.setModelId(model.getModelId());
        modelRep.setName(model.getName());
        modelRep.setFormType(model.getModelForm());
        modelRep.setDescription(model.getDesc());
        modelRep.setDeveloper(model.getDeveloper());
        modelRep.setInterval(model.getDateInterval());

        if (model instanceof ConstantModel) {
            ConstantModel constModel = (ConstantModel) model;
            modelRep.setConstValue(constModel.getValue());
        } else if (model instanceof HazardsModel) {
            // we need to transform model.hazardCurves. 
            // IN:  List<HazardCurve> hazardCurves (strata -> List<age|value>) 
            // OUT: list[headers[Age, Strata1, Strata2...], values[age, val1, val2...]]
            HazardsModel hazardsModel = (HazardsModel) model;
            modelRep.setBaselineStrataVariableName(hazardsModel.getBaselineStrataVarName());
            String ageVarName = hazardsModel.getHazardAgeVarName();
            modelRep.setAgeVariableName(ageVarName);

            List<HazardsCurve> hazardCurves = hazardsModel.getHazardsCurves();
            HazardsCurve firstCurve = hazardCurves.get(0); // assume the same ages for all hazardCurves
            List<HazardsCurve.HazardValuePair> ageValuePairsForFirstCurve = firstCurve.getHazardAgeValuePairs();
            // The table's row count comes from the first curve alone, and values are placed by
            // position only. So every curve must list the same ages in the same order, with no
            // more pairs than the first curve.
            HazardCurvesRep hazardCurveRep = new HazardCurvesRep(ageValuePairsForFirstCurve.size());

            // Header order is the age variable name first, then one strata name per curve in list
            // order.
            hazardCurveRep.addHeader(ageVarName);
            HazardAgeBasedValuesRep[] hazardValuesArray = hazardCurveRep.getAllAgeBasedHazardValues();

            int strataIdx = 0;
            for (HazardsCurve curve : hazardsModel.getHazardsCurves()) {
                String strataName = curve.getStrataName(); // e.g. Aa1
                hazardCurveRep.addHeader(strataName);

                List<HazardsCurve.HazardValuePair> ageValuePairs = curve.getHazardAgeValuePairs();
                int ageIdx = 0;
                for (HazardsCurve.HazardValuePair pair : ageValuePairs) {
                    // The first curve creates one row per age, and later curves only append values
                    // to those rows. Example: curves Aa1 {1:0.1, 2:0.2} and Aa2 {1:0.3, 2:0.4}
                    // give headers [age, Aa1, Aa2] and rows [1: 0.1, 0.3] and [2: 0.2, 0.4].
                    if (strataIdx == 0) {
                        hazardValuesArray[ageIdx] = new HazardAgeBasedValuesRep(pair.age);
                    }
                    hazardValuesArray[ageIdx++].addValue(pair.value);
                }
                strataIdx++;
            }
            modelRep.setHazardCurves(hazardCurveRep);
        } else if (model instanceof TimeSeriesModel) {
            TimeSeriesModel timeSeriesModel = (TimeSeriesModel) model;
            AbstractVar rffVar = timeSeriesModel.getRiskFactorFormVar();
            String rffName = rffVar.getName();
            // When the risk-factor-form name is blank, both the name and the root parent name stay
            // unset on the rep.
            if (StringUtils.isNotBlank(rffName)) {
                modelRep.setRiskFactorFormVariableName(rffName);
                String rffRootParentName = findRootParentVarName(rffVar);
                modelRep.setRiskFactorFormRootParentVariableName(rffRootParentName);
            }
        }
        
        // These fields are copied for every model form, after the form-specific branch has run.
        modelRep.setFromState(model.getFromState());
        modelRep.setToState(model.getToState());
        modelRep.setResultVariableFormType(model.getResultVariableForm());
        modelRep.setResultVariableName(model.getResultVariableName());
        modelRep.setFitStatistics(model.getFitStats());
        modelRep.setDocumentationLink(model.getDocUrl());
        // The rep's created-by and created-time fields are filled from the model's last-updated
        // user and last-updated time.
        modelRep.setCreatedBy(model.getLastUpdatedByUser());
        modelRep.setCreatedTime(model.getLastUpdated());

        // Only linear models carry a variable list with coefficients.
        if (model instanceof LinearModel) {
            fetchVariables(model, modelRep);
        }
        
        if (withCustAttributes) {
            // Each map entry becomes one name/value attribute, in the map's iteration order.
            ArrayList<CustomAttributeRep> attributes = new ArrayList<>(model.getCustomAttrs().size());
            for (Map.Entry<String, String> entry : model.getCustomAttrs().entrySet()) {
                CustomAttributeRep attr = new CustomAttributeRep();
                attr.setName(entry.getKey());
                attr.setValue(entry.getValue());
                attributes.add(attr);
            }
            modelRep.setCustomAttributes(attributes);
        }
        
        // Display names are filled last, once all rep fields are set.
        populateModelFields(modelRep);
        return modelRep;
    }


    /**
     * Turns each variable of a linear model into a VariableRep, in list order. Each variable gets
     * its common fields, then the fields of at most one concrete class branch, then its
     * coefficient, then the display names of its enum fields.
     */
    private void fetchVariables(AbstractModel model, ModelRep modelRep) {
        List<AbstractVar> vars = ((LinearModel)model).getVars();
        List<VariableRep> variableReps = new ArrayList<>(vars.size());
        
        for (AbstractVar abstractVar: vars) {
            VariableRep variableRep = new VariableRep();
            variableRep.setName(abstractVar.getName());
            variableRep.setDescription(abstractVar.getDesc());
            variableRep.setVariableType(abstractVar.getVarType());
            variableRep.setDataType(abstractVar.getDataType());
            variableRep.setCalculationType(abstractVar.getCalcType());
            
            if (abstractVar instanceof AbstractDerivedVar) {
                // generic fields of AbstractDerivedVar
                AbstractDerivedVar derivedVar = (AbstractDerivedVar) abstractVar;
                String parentName = derivedVar.getParentName();
                // Root parent names are resolved only when a parent name is present. A derived
                // variable with a blank parent name gets neither field.
                if (StringUtils.isNotBlank(parentName)) {
                    variableRep.setParentVariableName(parentName);
                    variableRep.setRootParentVariableName(findRootParentVarName(derivedVar));
                }

                if (abstractVar instanceof FuncDerivedVar) {
                    FuncDerivedVar functionVar = (FuncDerivedVar) abstractVar;
                    FuncType functionType = functionVar.getFuncType();
                    variableRep.setFuncType(functionType);
                    // This raw enum name is later replaced by the localized name in
                    // populateVarFields.
                    variableRep.setFuncTypeName(functionVar.getFuncType().name());
                    // Only lag and dif functions carry a lag count.
                    if (functionType.equals(FuncType.lag) || functionType.equals(FuncType.dif)) {
                        variableRep.setLagCount(functionVar.getLagCount());
                    }
                } else if (abstractVar instanceof TextDerivedVar) {
                    TextDerivedVar textVar = (TextDerivedVar) abstractVar;
                    variableRep.setTextExpression(textVar.getTextExpr());
                } else if (abstractVar instanceof BinDerivedVar) {
                    BinDerivedVar binVar = (BinDerivedVar) abstractVar;
                    variableRep.setBinValue(binVar.getBinDefinition());
                } else if (abstractVar instanceof PiecewiseLinear1dVar) {
                    variableRep.setKnotValue1(((PiecewiseLinear1dVar)abstractVar).getKnot());
                    variableRep.setTextExpression(((PiecewiseLinear1dVar)abstractVar).getTextExpression());
                } else if (abstractVar instanceof PiecewiseLinear2dVar) {
                    // A 2d piecewise variable has a second parent. When that parent object is
                    // loaded, its root is resolved and its own name overwrites parentName2.
                    // Otherwise the stored second parent name fills both fields.
                    PiecewiseLinear2dVar piecewise2d = (PiecewiseLinear2dVar)abstractVar;
                    variableRep.setParentVariableName2(piecewise2d.getParentName2());
                    AbstractVar parentVar2 = piecewise2d.getParentVar2();
                    if (parentVar2 != null) {
                        variableRep.setRootParentVariableName2(findRootParentVarName(parentVar2));
                    } else {
                        // parent vars may be null
                        variableRep.setRootParentVariableName2(piecewise2d.getParentName2());
                    }
                    
                    variableRep.setKnotValue1(piecewise2d.getKnot1());
                    variableRep.setKnotValue2(piecewise2d.getKnot2());
                    if (parentVar2 != null) {
                        variableRep.setParentVariableName2(parentVar2.getName());
                    }
                    variableRep.setTextExpression(piecewise2d.getTextExpression1());
                    variableRep.setTextExpression2(piecewise2d.getTextExpression2());
                } else if (abstractVar instanceof StandardizedVar) {
                    variableRep.setMean(((StandardizedVar)abstractVar).getMean());
                    variableRep.setStandardDeviation(((StandardizedVar)abstractVar).getStdDev());
                }
            } else if (abstractVar instanceof ConstantNumericVar) {
                ConstantNumericVar constVar = (ConstantNumericVar) abstractVar;
                variableRep.setConstValue(constVar.getValue());
            } else if (abstractVar instanceof PredefinedRootVar) {
                PredefinedRootVar predefinedVar = (PredefinedRootVar) abstractVar;
                variableRep.setCrossClass(predefinedVar.isCrossClass());
            } else if (abstractVar instanceof UdlDefinedVar) {
                variableRep.setSimulationVariable(((UdlDefinedVar)abstractVar).isSimulationVar());
            }
            
            // This always holds here, because the only call to fetchVariables sits behind a
            // LinearModel check. The coefficient is looked up per variable object.
            if (model instanceof LinearModel) {
                BigDecimal coefficient = ((LinearModel)model).getCoef(abstractVar);
                variableRep.setCoefficient(coefficient);
            }
            populateVarFields(variableRep);
            variableReps.add(variableRep);
        }
        modelRep.setVariables(variableReps);
    }

    /**
     * Follows the parent chain of the variable up to its root and returns the root's name. When a variable
     * has no parent variable, its parent name is used, or its own name if the parent name is blank.
     */
    private static String findRootParentVarName(AbstractVar var) {
        AbstractVar parentVar = var.getParentVar();
        String rootParentName = null;
        if (parentVar == null) {
            rootParentName = var.getParentName();
            if (StringUtils.isBlank(rootParentName)) {
                // Fall back to return the var's own name as root parent.
                rootParentName = var.getName();
            }
        } else {
            // The recursion stops at the first variable that has no parent object. Example: x has
            // parent y, y has parent z, and z has no parent object but the parent name "income",
            // so the result is "income". If z's parent name were blank, the result would be z's
            // own name.
            rootParentName = findRootParentVarName(parentVar);
        }
        return rootParentName;
    }
    
    
    // ============================================================
    // Model Group section
    
    @Override
    public List<ModelGroupRep> getModelGroupReps(ModelGroupFilter modelGroupFilter, RequestParams requestParams) {
        // The correlated subquery counts each group's rows in model_group_x_model. A group with no
        // models gets 0, and no join multiplies the group rows.
        String modelCntSql = "select count(model_sk) from model_group_x_model mgxm where mgxm.model_group_sk=mg.model_group_sk";
        String sql = "select *, (" + modelCntSql + ") as model_cnt from model_group mg"; 
        String sqlModifiers = FilterHelper.getSqlModifiers(ModelGroupFilter.FILTER_FIELDS_MAP, requestParams);

        List<ModelGroupRep> modelGroupReps;
        // Each group row is mapped on its own at SUMMARY depth.
        ModelGroupRepMapper modelGroupRepMapper = new ModelGroupRepMapper(ModelGroupRepMapper.Depth.SUMMARY);
        if (! modelGroupFilter.isEmpty()) {
            sql += " where " + FilterHelper.createSqlWhereCondition(modelGroupFilter, ModelGroupFilter.FILTER_FIELDS_MAP);
            sql += sqlModifiers;
            // Unlike getModelReps, this binds the filter values with a plain bean property source.
            modelGroupReps = namedParameterJdbcTemplate.query(sql, new BeanPropertySqlParameterSource(modelGroupFilter), modelGroupRepMapper);
        } else {
            sql += sqlModifiers;
            modelGroupReps = jdbcTemplate.query(sql, modelGroupRepMapper);
        }
        logger.debug(String.format("Got %d model groups for filter %s", modelGroupReps.size(), modelGroupFilter));
        for (ModelGroupRep modelGroupRep : modelGroupReps) {
            populateModelGroupFields(modelGroupRep);
        }
        return modelGroupReps;
    }

    /**
     * Reads the group and its models in one joined query, then output variables and transition
     * matrices in two more queries. It loads root variables only on request and fills display
     * names at the end.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
    public ModelGroupRep getModelGroupRep(int modelGroupId, List<String> fields) throws MimNotFoundException {
        logger.debug("getModelGroupRep for modelGroupId=" + modelGroupId);
        // The window count gives every joined row its group's model count. Because of the left
        // joins, a group with no models still returns one row, where count(model_sk) is 0 since it
        // skips nulls. Example: a group with three models yields three rows, each with model_cnt
        // 3.
        String modelCntSql = "count(model_sk) over (partition by model_group_sk) as model_cnt";
        // The model's creator and creation time are selected under their own aliases, since
        // model_group also has a created_user_id column.
        String sql = "select mm.developer_nm, mm.created_user_id as model_created_user_id, mm.created_dttm as model_created_dttm, *, " + modelCntSql + " from model_group"; 
        sql += " left join  model_group_x_model mgxm using(model_group_sk)";
        sql += " left join  mim_model mm using(model_sk)";
        sql += " where model_group_sk=?";
        List<ModelGroupRep> modelGroupList = jdbcTemplate.query(sql, new Object[] {modelGroupId}, new ModelGroupResultSetExtractor());
        
        // An empty list means no model_group row has this id.
        if (modelGroupList.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.ModelGroupNotFound.txt"), Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupId, "id")));
        }
        
        ModelGroupRep modelGroupRep = modelGroupList.get(0);
        // Root variables are loaded only when asked for. The path after createOrUpdateModelGroup
        // and getModelGroupCodeRep pass null fields and skip them.
        if (fields!=null && fields.contains("rootVariables")) {
            loadRootVariables(modelGroupRep);
        }
        
        // output variables are loaded with a separate query
        String sql2 = "select * from model_group_out_variable";
        // The output variables are bound straight onto the group's UDL rep, which the extractor
        // must have created.
        sql2 += " where model_group_sk=?";
        List<OutputVariableRep> outputVars = jdbcTemplate.query(sql2, new Object[] {modelGroupId}, new OutputVariableRepMapper());
        modelGroupRep.getUdl().setOutputVars(outputVars);
        
        // likewise for the transition matrices
        sql2 = "SELECT * FROM model_transition_matrix mtm JOIN model_transition_state mts ON (mtm.model_transition_matrix_sk = mts.model_transition_matrix_sk)";
        // Ordering by order_idx returns each matrix's states in the order that
        // insertModelTransitionMatrices stored them.
        sql2 += " WHERE model_group_sk = ? ORDER BY order_idx";
        List<ModelTransitionMatrixRep> modelTransitionMatrices = jdbcTemplate.query(sql2, new Object[] {modelGroupId}, new ModelTransitionMatrixResultSetExtractor());
        modelGroupRep.setTransitionMatrices(modelTransitionMatrices);

        populateModelGroupFields(modelGroupRep);
        return modelGroupRep;
    }

    /**
     * Attaches each model's predefined root variables, those with neither parent column set, to
     * the model reps of the group. Every model's variable list is first reset to empty. Models
     * without such variables therefore end with an empty list, and the row handler can append
     * without a check.
     */
    private void loadRootVariables(ModelGroupRep modelGroupRep) {
        String sql = "select model_sk, variable_nm, variable_type_cd from mim_variable";
        sql += " where parent_variable_sk is null and parent_variable2_sk is null";
        // The stored type code is compared with the enum constant's name.
        sql += " and variable_type_cd = '" + VarType.predefinedRoot.name() + "'";
        sql += " and model_sk in (select model_sk from model_group_x_model where model_group_sk = ?)";

        final Map<Integer, ModelRep> modelMap = new HashMap<Integer, ModelRep>();
        // first add model.variables inited to empty array
        for (ModelGroupModelRep modelGroupModel: modelGroupRep.getModelGroupModels()) {
            ModelRep model = modelGroupModel.getModel();
            model.setVariables(new ArrayList<VariableRep>());
            modelMap.put(model.getId(), model);
        }

        jdbcTemplate.query(sql, new Object[] {modelGroupRep.getId()}, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {
                int modelSk = rs.getInt("model_sk");
                String varName = rs.getString(VariableMapper.VARIABLE_NAME_FIELD);
                String varTypeStr = rs.getString(VariableMapper.VARIABLE_TYPE_CD_FIELD);
                VarType varType = VariableMapper.parseVarType(varTypeStr);
                
                VariableRep var = new VariableRep();
                var.setName(varName);
                var.setVariableType(varType);
                
                // Rows are matched to reps by model_sk, the same key the map was filled with from
                // getId.
                ModelRep model = modelMap.get(modelSk);
                model.getVariables().add(var);
            }
        });
    }

    /**
     * Checks write permission for every id before deleting anything. If any id is read-only, the
     * whole request fails and the error lists those groups by name.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor=MimException.class)
    public void deleteModelGroup(List<Integer> modelGroupIds) throws MimException {
        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, modelGroupIds, "model_group", "model_group_sk");
        
        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't delete %d model groups with no write permission", readonlyIds.size()));
            List<String> nonWritableModelIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "model_group", "model_group_sk", "model_group_nm");
            String detailsJson = RestUtils.getErrorDetailsJson(nonWritableModelIds, "name");
            throw new MimPermissionException(MimErrorType.PERMISSION, 
                    Messages.getString("InventoryServiceImpl.Error.NoPermissionToDeleteModelGroups.txt"), 
                    Arrays.asList(detailsJson));
        }
        
        // DefaultTransactionDefinition uses REQUIRED propagation, so this joins a transaction
        // already bound to the thread or starts a new one. All ids are deleted under it and
        // committed together.
        TransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        int count = 0;
        for (Integer modelGroupId : modelGroupIds) {
            // remove any rows referencing the model group before deleting the model group
            String deleteSql = "DELETE FROM model_group_x_model WHERE model_group_sk = ?";
            jdbcTemplate.update(deleteSql, new Object[]{modelGroupId});  // ignore returned count

            deleteSql = "DELETE FROM model_group WHERE model_group_sk = ?";
            // Only model_group deletes are counted. An id with no row adds 0 and raises no error.
            count += jdbcTemplate.update(deleteSql, new Object[]{modelGroupId});
        }
        transactionManager.commit(status);
        logger.debug(String.format("Deleted %d model groups with ids: %s", count, modelGroupIds));
    }

    /**
     * Create a new ModelGroup
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor=MimException.class)
    public ModelGroupRep createModelGroup(ModelGroupRep modelGroupRep) throws MimException {
        // Create runs no permission check; only the new-group validation applies.
        return createOrUpdateModelGroup(modelGroupRep, true);
    }
    
    /**
     * Update an existing ModelGroup.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor=MimException.class)
    public ModelGroupRep updateModelGroup(ModelGroupRep modelGroupRep) throws MimException {
        // Permission is checked before validation and before any write.
        assertCanModifyModelGroup(modelGroupRep.getId());
        return createOrUpdateModelGroup(modelGroupRep, false);
    }

    /**
     * Runs the same read-only lookup as the delete methods on a single id. A non-empty result
     * means the current user may not write this group.
     */
    private void assertCanModifyModelGroup(int modelGroupId) throws MimPermissionException {
        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, Arrays.asList(modelGroupId), "model_group", "model_group_sk");
        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't modify model group %d with no write permission", modelGroupId));
            throw new MimPermissionException(MimErrorType.PERMISSION, Messages.getString("InventoryServiceImpl.Error.NoPermissionToModifyModelGroups.txt"));
        }
    }
    
    /**
     *  This method implements a custom save for nested lists (models, udl output vars, transition matrices) 
     *  for ModelGroupRep. 
     *  
     *  On update we first delete any existing lists, then we insert the lists separately for each table.
     */
    private ModelGroupRep createOrUpdateModelGroup(ModelGroupRep modelGroupRep, boolean create) throws MimException {
        // The session user and the current time are stored on the rep. The :modifiedBy and
        // :updatedTime placeholders read them back through BeanPropertySqlParameterSource.
        RiskUser user = RiskSessionHolder.getSession().getUser();
        // First validate before starting transaction 
        if (create) {
            // Validation throws before the transaction opens, so a rejected request leaves nothing
            // to roll back.
            modelGroupValidator.validateNewModelGroup(modelGroupRep);
        }
        else {
            modelGroupValidator.validateModelGroup(modelGroupRep);
        }
        modelGroupRep.setModifiedBy(user.getName());
        modelGroupRep.setModifiedByName(user.getDisplayName());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        modelGroupRep.setUpdatedTime(timestamp);
        
        TransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        
        try {
            Integer modelGroupId;
            if (create) {
                // -- these clauses include same values for updated_user_id/created_user_id since an insert should set both
                String sql = "INSERT INTO model_group (model_group_nm, model_group_desc, updated_user_id, created_user_id, updated_dttm, monte_carlo_flg) "
                    + "VALUES (:name, :description, :modifiedBy, :modifiedBy, :updatedTime, :monteCarlo)";
                
                SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(modelGroupRep);
                KeyHolder keyHolder = new GeneratedKeyHolder();
                namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder);
                // The generated key is read by column name from the key map. Storing it on the rep
                // lets the child inserts below take the group id from getId.
                modelGroupId = (Integer)keyHolder.getKeys().get("model_group_sk");
                modelGroupRep.setId(modelGroupId);
            } else {
                modelGroupId = modelGroupRep.getId();
                // drop any existing associations (transition matrices, models, outputVars) before the update
                MapSqlParameterSource modelGroupIdParamSource = new MapSqlParameterSource("id", modelGroupId);

                // The child rows are removed first. The group row itself is kept, and only its
                // lists are rebuilt by the insert helpers below.
                String deleteSql = "DELETE FROM model_transition_matrix WHERE model_group_sk = :id";
                namedParameterJdbcTemplate.update(deleteSql, modelGroupIdParamSource);  // ignore returned count
                
                deleteSql = "DELETE FROM model_group_x_model WHERE model_group_sk = :id";
                namedParameterJdbcTemplate.update(deleteSql, modelGroupIdParamSource);  // ignore returned count

                deleteSql = "DELETE FROM model_group_out_variable WHERE model_group_sk = :id";
                namedParameterJdbcTemplate.update(deleteSql, modelGroupIdParamSource);  // ignore returned count

                String sql = "UPDATE model_group SET "
                        + " model_group_nm=:name, model_group_desc=:description, updated_user_id=:modifiedBy, updated_dttm=:updatedTime, "
                        + " monte_carlo_flg=:monteCarlo WHERE model_group_sk=:id";
                SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(modelGroupRep);
                int rowsUpdated = namedParameterJdbcTemplate.update(sql, fileParameters);
                // A count of zero means no group has this id.
                if (rowsUpdated != 1) {
                    throw new MimNotFoundException(MimErrorType.BAD_MODEL_GROUP_ID, Messages.getString("InventoryServiceImpl.Error.ModelGroupNotFound.txt"), Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupId.intValue(), "id")));
                }
            }
                
            // All three helpers run inside this transaction. The first two take the group id from
            // the rep, and the third takes it as an argument.
            insertAssociatedModels(modelGroupRep);
            insertModelGroupUdl(modelGroupRep);
            insertModelTransitionMatrices(modelGroupRep, modelGroupId);

            // The commit comes before the re-read, so the returned rep reflects the stored rows
            // with display names filled.
            transactionManager.commit(status);
            return getModelGroupRep(modelGroupId, null);  // return with all the modified items 
        } catch (DataAccessException e) {
            logger.error("Database error:", e);
            // Rolled back before the error is mapped, so the group row, links, output variables
            // and matrices written so far are all undone.
            transactionManager.rollback(status);
            // In Spring, DuplicateKeyException is a subclass of DataIntegrityViolationException,
            // so it must be tested first. A duplicate is reported as a name clash, and any other
            // integrity error as an invalid model id.
            if (e instanceof DuplicateKeyException) {
                throw new MimBadRequestException(MimErrorType.DUPLICATE_NAME, 
                        String.format(Messages.getString("InventoryServiceImpl.Error.ModelGroupNameAlreadyExists.fmt"), modelGroupRep.getName()));
            }
            else if (e instanceof DataIntegrityViolationException) {
                throw new MimBadRequestException(MimErrorType.BAD_MODEL, 
                        String.format(Messages.getString("InventoryServiceImpl.Error.InvalidModelId.fmt"), modelGroupRep.getName()));
            }
            // Any other database error is rethrown unchanged after the rollback.
            throw e;
        }
    }
    

    /**
     * Inserts one link row per model, in list order, with the override value taken from the link
     * rep. The group id is read from the rep, so on create it must already hold the generated key.
     */
    private void insertAssociatedModels(ModelGroupRep modelGroupRep) {
        String modelGroupModelSql = "INSERT INTO model_group_x_model (model_group_sk, model_sk, override_val) VALUES (:modelGroupId, :modelId, :override)";

        List<ModelGroupModelRep> modelGroupModels = modelGroupRep.getModelGroupModels();
        for (ModelGroupModelRep modelGroupModelRep: modelGroupModels) {
            MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
            mgmSqlParameters.addValue("modelGroupId", modelGroupRep.getId());
            mgmSqlParameters.addValue("modelId", modelGroupModelRep.getModel().getId());
            mgmSqlParameters.addValue("override", modelGroupModelRep.getOverride());
            namedParameterJdbcTemplate.update(modelGroupModelSql, mgmSqlParameters);
        }
    }

    private void insertModelGroupUdl(ModelGroupRep modelGroupRep) {
        UdlRep udl = modelGroupRep.getUdl();
        // A null UDL writes nothing. A blank text leaves the row's existing udl_text in place,
        // because neither this method nor the UPDATE statement clears that column.
        if (udl != null) {
            if (StringUtils.isNotBlank(udl.getText())) {
                // update the model_group.udl_text
                String outUdlSql = "UPDATE model_group set udl_text = :text where model_group_sk = :modelGroupId";
                MapSqlParameterSource paramMap = new MapSqlParameterSource();
                paramMap.addValue("text", udl.getText());
                paramMap.addValue("modelGroupId", modelGroupRep.getId());
                namedParameterJdbcTemplate.update(outUdlSql, paramMap);
            }

            Collection<OutputVariableRep> outputVars = udl.getOutputVars();
            if (outputVars != null) {
                // then add associated out variables if any
                String outVarSql = "INSERT INTO model_group_out_variable (model_group_sk, variable_nm, label_txt, rollup_cd) VALUES (:modelGroupId, :name, :label, :rollupMethodCode)";
                for (OutputVariableRep outputVariableRep : outputVars) {
                    MapSqlParameterSource outVarParameters = new MapSqlParameterSource();
                    outVarParameters.addValue("modelGroupId", modelGroupRep.getId());
                    outVarParameters.addValue("name", outputVariableRep.getName());
                    outVarParameters.addValue("label", outputVariableRep.getLabel());
                    // The rollup type is stored as its enum constant name.
                    outVarParameters.addValue("rollupMethodCode", outputVariableRep.getRollupType().name());
                    namedParameterJdbcTemplate.update(outVarSql, outVarParameters);
                }
            }
        }
    }

    private void insertModelTransitionMatrices(ModelGroupRep modelGroupRep, Integer modelGroupId) {
        // ----  insert transition matrices, note: model_transition_matrix has a nested list for transition states  -----   
        List<ModelTransitionMatrixRep> transitionMatrices = modelGroupRep.getTransitionMatrices();
        // A null or empty list inserts nothing.
        if (transitionMatrices != null && transitionMatrices.size() > 0) {
            String matrixSql = "INSERT INTO model_transition_matrix (model_transition_matrix_nm, model_group_sk) VALUES (:matrixName, :modelGroupId)";
            String stateSql = "INSERT INTO model_transition_state (model_transition_matrix_sk, state_nm, order_idx) VALUES (?, ?, ?)";
            for (ModelTransitionMatrixRep transitionMatrix : transitionMatrices) {
                KeyHolder keyHolder = new GeneratedKeyHolder();
                MapSqlParameterSource matrixParams = new MapSqlParameterSource();
                matrixParams.addValue("matrixName", transitionMatrix.getName());
                matrixParams.addValue("modelGroupId", modelGroupId);
                namedParameterJdbcTemplate.update(matrixSql, matrixParams, keyHolder);
                // The generated matrix key is read by column name and becomes the parent key of
                // the matrix's states.
                long matrixSk = (Integer)keyHolder.getKeys().get("model_transition_matrix_sk");

                // States get order_idx values 0, 1, 2 and so on in list order. Example: toStates
                // [A, B, C] inserts (sk, A, 0), (sk, B, 1) and (sk, C, 2).
                int i = 0;
                for (String state : transitionMatrix.getToStates()) {
                    Object [] stateParams = new Object[] {matrixSk, state, i++};
                    jdbcTemplate.update(stateSql, stateParams);
                }
            }
        }
    }

    /**
     * Fills the modifier and creator display names, the localized rollup names of the output
     * variables and the form names of each linked model. A null UDL or a null model list is
     * skipped.
     */
    private void populateModelGroupFields(ModelGroupRep modelGroup) {
        modelGroup.setModifiedByName(getUserDisplayName(modelGroup.getModifiedBy()));
        modelGroup.setCreatedByName(getUserDisplayName(modelGroup.getCreatedBy()));
        UdlRep udl = modelGroup.getUdl();
        if (udl!=null) {
            // outputVars 
            populateOutputVars(udl.getOutputVars());
        }
        List<ModelGroupModelRep> modelGroupModels = modelGroup.getModelGroupModels();
        if (modelGroupModels != null) {
            for (ModelGroupModelRep modelGroupModelRep : modelGroupModels) {
                populateModelFields(modelGroupModelRep.getModel());
            }
        }
    }

    private void populateUdlTemplateFields(UdlTemplateRep udlTemplate) {
        udlTemplate.setCreatedByName(getUserDisplayName(udlTemplate.getCreatedBy()));
        Collection<OutputVariableRep> outputVars = udlTemplate.getOutputVars();
        populateOutputVars(outputVars);
    }

    private void populateOutputVars(Collection<OutputVariableRep> outputVars) {
        if (outputVars != null) {
            for (OutputVariableRep outputVariable : outputVars) {
                // compute .rollupTypeName
                OutVarRollUpType rollupMethod = outputVariable.getRollupType();
                // Messages.getDbString maps the enum value to its display name, which is stored
                // next to the code.
                String name = Messages.getDbString(rollupMethod);
                outputVariable.setRollupTypeName(name);
            }
        }
    }

    /**
     * Used for every model rep this class returns, whether single, listed, inside a group or found
     * through overrides.
     */
    private void populateModelFields(ModelRep model) {
        model.setCreatedByName(getUserDisplayName(model.getCreatedBy()));
        ModelFormType formType = model.getFormType();
        String formName = Messages.getDbString(formType);
        model.setFormTypeName(formName);
    }
    
    /**
     * Adds the names of the enumerated types.
     */
    private void populateVarFields(VariableRep variableRep) {
        VarType varType = variableRep.getVariableType();
        String varTypeName = Messages.getDbString(varType);
        variableRep.setVariableTypeName(varTypeName);
        DataType dataType = variableRep.getDataType();
        String dataTypeName = Messages.getDbString(dataType);
        variableRep.setDataTypeName(dataTypeName);
        CalcType calcType = variableRep.getCalculationType();
        String calcTypeName = Messages.getDbString(calcType);
        variableRep.setCalculationTypeName(calcTypeName);
        // Display names for all three enum fields are looked up unconditionally, so the variable
        // rep is expected to carry them.
        FuncType functionType = variableRep.getFuncType();
        // not all vars have funcType, only derived vars
        if (functionType!=null) {
            // Replaces the raw enum name that fetchVariables set earlier.
            String functionTypeName = Messages.getDbString(functionType);
            variableRep.setFuncTypeName(functionTypeName);
        }
    }

    // ============================================================
    // Reference Table section

    
    /**
     * Lists the constants of the given enum type together with their display names.
     */
    @Override
    public <T extends Enum<T>> List<NamedEntityRep> getNamedEntities(Class<T> clazz) {
        ArrayList<NamedEntityRep> namedEntities = new ArrayList<>();
        // Constants come in declaration order, each with its name() as the code and
        // Messages.getDbString for the display name. Example: an enum with constants a and b
        // yields two entries, a then b.
        for (T enumValue : clazz.getEnumConstants()) {
            NamedEntityRep namedEntityRep = new NamedEntityRep(enumValue.name(), Messages.getDbString(enumValue));
            namedEntities.add(namedEntityRep);
        }
        return namedEntities;
    }
    

    // ============================================================
    // UdlTemplate section

    
    @Override
    public List<UdlTemplateRep> getUdlTemplates() {
        // Each udl_template row is mapped at FLAT depth and then given its creator's display name.
        String sql = "select * from udl_template"; 
        List<UdlTemplateRep> udlTemplateReps = jdbcTemplate.query(sql, new UdlTemplateRepMapper(UdlTemplateRepMapper.Depth.FLAT));
        for (UdlTemplateRep udlTemplateRep : udlTemplateReps) {
            populateUdlTemplateFields(udlTemplateRep);
        }
        logger.debug(String.format("Got %d templates", udlTemplateReps.size()));
        return udlTemplateReps;
    }

    // ============================================================
    // Code generation section
    
    
    @Override
    public ModelCodeRep getModelCodeRep(int modelId, CodeType codeType) throws MimException {
        // Code generation runs in the code generation service; here the result is only converted
        // to its REST form.
        ModelCodeGenOutputs outputs = codeGenService.getModelCode(modelId, codeType);
        ModelCodeRep modelCodeRep = new CodeGenRepMapper().getModelCodeRep(outputs);
        return modelCodeRep;
    }

    @Override
    public ModelGroupCodeRep getModelGroupCodeRep(ModelGroupCodeRep inputRequest) throws MimException {
        // Builds the response from the stored model group and the request's flags. The code
        // generation service then writes generated code and failures into that same object.
        int modelGroupId = inputRequest.getId();
        ModelGroupCodeRep output = new ModelGroupCodeRep();
        try {
            // read the model group
            ModelGroupRep modelGroup = getModelGroupRep(modelGroupId, null);
            // set values for output object
            output.setId(modelGroupId);
            output.setModelGroup(modelGroup);
            // set output control flags from request
            output.setRiskVariables(inputRequest.getRiskVariables());
            output.setLabelGenerateEnabled(inputRequest.isLabelGenerateEnabled());
            
            // update modelGroupCodeRep with the output
            codeGenService.getModelGroupCode(output);

            // A count is logged as 0 when the service left its list null.
            logger.debug("ModelGroup Code Gen request name:" + output.getModelGroup().getName() + "  failed=" + (output.getFailures()==null ? 0 : output.getFailures().size()) +
                    " success=" + (output.getGeneratedModelCode()==null ? 0 : output.getGeneratedModelCode().size())); 
            logger.trace("ModelGroup Code Gen Failures: " + output.getFullFailureTxt());
            logger.trace("ModelGroup Code Gen : " + output.getGeneratedCode());
        } catch (MimException me) {
            // Mim exceptions, such as the not-found error from getModelGroupRep, pass through
            // unchanged. Anything else becomes an internal error whose text includes the group id
            // and the cause's message.
            throw me;
        } catch (Exception e) {
            String txt = String.format(Messages.getString("InventoryServiceImpl.Error.FailedToGenerateCodeForModelGroup.fmt"), modelGroupId, e.getMessage());
            logger.error(txt, e);
            throw new MimInternalErrorException(txt);
        }
        return output;
    }
    

    // ============================================================
    // UDL Template section

    
    @Override
    @Transactional(readOnly = false, propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
    public UdlTemplateRep getUdlTemplate(int udlTemplateId) throws MimNotFoundException {
        logger.debug("getUdlTemplate for id=" + udlTemplateId);
        // Because of this inner join, a template is found only when it has at least one output
        // variable row.
        String sql = "select * from udl_template ut join udl_template_out_variable uv on (ut.udl_template_sk = uv.udl_template_sk)";
        sql += " WHERE ut.udl_template_sk = ?";
        List<UdlTemplateRep> udlTemplateReps  = jdbcTemplate.query(sql, new Object[] {udlTemplateId}, new UdlTemplateResultSetExtractor());
        logger.debug(String.format("Got %d templates", udlTemplateReps.size()));
        
        // An empty result is reported as not found, with the requested id in the error details.
        if (udlTemplateReps.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.UdlTemplateNotFound.txt"), Arrays.asList(RestUtils.getErrorDetailsJson(udlTemplateId, "id")));
        }
        UdlTemplateRep udlTemplateRep = udlTemplateReps.get(0);
        populateUdlTemplateFields(udlTemplateRep);
        return udlTemplateRep;
    }
    
    // ============================================================
    // ModelOverride methods
    
    @Override
    public List<ModelGroupModelRep> getModelOverrides(String modelOverrideImportId) throws MimException {
        // The directory service supplies the imported override values, keyed by the model_id
        // string.
        Map<String, BigDecimal> overrides = directoryService.getModelOverrides(modelOverrideImportId);
        int overrideCnt = overrides.size();
        logger.debug(String.format("Got %d model override records", overrideCnt));
        if (overrideCnt == 0) {
            return new ArrayList<ModelGroupModelRep>();
        }
        // now look up the matching models in the db by model_id
        String sql = "select * from mim_model";
        // One placeholder is made per override key, and the values are bound from the key set's
        // array.
        sql += " WHERE model_id IN" + SQLHelper.getInPlaceholdersExpr(overrideCnt);
        Set<String> modelIds = overrides.keySet();
        List<ModelRep> models = jdbcTemplate.query(sql, modelIds.toArray(new String[0]), new ModelRepMapper());
        logger.debug(String.format("Got %d models for import overrides", models.size()));
        
        // this Map represents the result set
        HashMap<String, ModelRep> modelsMap = new HashMap<>();
        // Keyed by model_id, the business id string, and not by model_sk.
        for (ModelRep model: models) {
            modelsMap.put(model.getModelId(), model);
        }
        
        ArrayList<ModelGroupModelRep> modelOverrides = new ArrayList<>();
        // The output follows the override map's iteration order, with one entry per imported key
        // whether or not a model was found.
        for (Map.Entry<String, BigDecimal> entry : overrides.entrySet()) {
            ModelGroupModelRep modelGroupModelRep = new ModelGroupModelRep();
            String modelId = entry.getKey();
            ModelRep model = modelsMap.get(modelId);
            // An imported model_id with no stored model gets a placeholder rep with id 0 and a
            // name built from the message format; it is kept, not dropped. Example: overrides {M1:
            // 0.5, M2: 1.2} with only M1 stored return M1 with display names and M2 as a
            // placeholder, each with its override value.
            if (model == null) {
                // make a placeholder for the missing model
                model = new ModelRep();
                model.setId(0);
                model.setModelId(modelId);
                model.setName(String.format(Messages.getString("InventoryServiceImpl.ModelIdNotFound.fmt"), modelId));
            } else {
                populateModelFields(model);
            }
            modelGroupModelRep.setModel(model);
            modelGroupModelRep.setOverride(entry.getValue());
            modelOverrides.add(modelGroupModelRep);
        }
        return modelOverrides;
    }
    
    @Override
    public void resetModelGroupOverrides(int modelGroupId) throws MimException {
        // The permission check comes first, so a read-only group fails with the permission error
        // before any update runs.
        assertCanModifyModelGroup(modelGroupId);
        // reset overrides to default of 1
        String deleteSql = "UPDATE model_group_x_model SET override_val = 1 WHERE model_group_sk = ?";
        int count = jdbcTemplate.update(deleteSql, new Object[]{modelGroupId});
        // Zero updated rows covers both an unknown group and a group with no linked models, and
        // both raise the bad-request error.
        if (count == 0) {
            throw new MimBadRequestException(MimErrorType.BAD_MODEL_GROUP_ID, 
                        Messages.getString("InventoryServiceImpl.Error.ModelGroupNotFound.txt"), 
                        Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupId, "id")));
        }
    }
    
    // ============================================================
    // Model section

    @Override
    public void deleteModels(List<Integer> ids) throws MimException {
        // Uses the same permission gate as deleteModelGroup, but lists read-only models by
        // model_id.
        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, ids, "mim_model", "model_sk");
        
        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't delete %d models with no write permission", readonlyIds.size()));
            
            List<String> nonWritableModelIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "mim_model", "model_sk", "model_id");
            String detailsJson = RestUtils.getErrorDetailsJson(nonWritableModelIds, "modelId");
            throw new MimPermissionException(MimErrorType.PERMISSION, 
                    Messages.getString("InventoryServiceImpl.Error.NoPermissionToDeleteModels.txt"), 
                    Arrays.asList(detailsJson));
        }
        
        TransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        // The savepoint is taken before the delete, so a failed delete can be undone while the
        // transaction stays open.
        Object createSavepoint = status.createSavepoint();
        try {
            // The ids are copied into an array so each element binds to one IN placeholder.
            Object [] sks = ids.toArray(new Integer [0]);

            // if one of the models is still associated with a model_group then we'll get fk error and return an informative 409 exception
            String inPlaceholdersExpr = SQLHelper.getInPlaceholdersExpr(ids.size());
            String deleteSql = "DELETE FROM mim_model WHERE model_sk IN" + inPlaceholdersExpr;
            // One statement deletes all ids. A single referenced model makes the whole delete
            // fail, and then no model is removed.
            int count = jdbcTemplate.update(deleteSql, sks);
            transactionManager.commit(status);
            logger.debug(String.format("Deleted %d models with ids", count));
        }
        catch (DataAccessException e) {
            logger.error("Database error:", e);
            if (e instanceof DataIntegrityViolationException) {
                // go back to the savepoint so the models in use can still be looked up in this transaction
                status.rollbackToSavepoint(createSavepoint);
                // Collects the model_ids among the requested ones that still have rows in
                // model_group_x_model, for the error details.
                List<String> usedModelIds = SQLHelper.getReferencedObjects(jdbcTemplate, ids, "mim_model", "model_group_x_model", "model_sk", "model_id");
                logger.debug(String.format("Got %d models in use by model groups", usedModelIds.size()));
                // The whole transaction is rolled back once the lookup is done, and then the 409
                // conflict is thrown with a remedy text.
                transactionManager.rollback(status);
                String detailsJson = RestUtils.getErrorDetailsJson(usedModelIds, "modelId");
                throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE, 
                        Messages.getString("InventoryServiceImpl.Error.ModelsAssociatedAndCannotBeDeleted.txt"), 
                        Messages.getString("InventoryServiceImpl.Error.ModelCannotBeDeleted.remedy.txt"), 
                        Arrays.asList(detailsJson));
            } else {
                // for other than DataIntegrityViolationException (referenctial integrity error), just pass through and return generic exception
                transactionManager.rollback(status);
                // Other database errors are rethrown unchanged after the rollback.
                throw e;
            }
        }
    }
    
    /**
     * Returns the identity service's display name for the user id. It falls back to the raw id
     * when the service isn't set or finds no such user, and a null id stays null.
     */
    private String getUserDisplayName(String userId) {
        if (userId != null && identityInformationService!=null) {
            User user = identityInformationService.getUser(userId);
            if (user != null) {
                return user.getDisplayName();
            }
        }
        return userId;
    }

}
