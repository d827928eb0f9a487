/*
 * Reads and writes risk models, model groups and output-variable templates in relational tables
 * through Spring JDBC, and limits most queries to the working work group of the session. List and
 * detail reads build SQL by appending a filter condition, a work-group constraint and sort or
 * paging modifiers, map the rows to reps, and then fill in display names from message resources
 * and the user directory. Writes first check work-group ownership and write permission. They then
 * run their statements in a transaction taken from the transaction manager, and turn named
 * database constraint failures into typed errors. A saved model group is reloaded through
 * getModelGroupRep, so the caller gets the stored state back. Single models are loaded as
 * code-generation beans through the bean service and converted field by field, and code generation
 * itself is delegated to the code generation service.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.risk.codegen.ModelCodeGenOutputs;
import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.ConstantModel;
import com.ralnoro.risk.codegen.beans.models.EnterpriseMinerModel;
import com.ralnoro.risk.codegen.beans.models.HazardCurveValue;
import com.ralnoro.risk.codegen.beans.models.HazardsCurve;
import com.ralnoro.risk.codegen.beans.models.HazardsModel;
import com.ralnoro.risk.codegen.beans.models.LinearModel;
import com.ralnoro.risk.codegen.beans.models.TimeSeriesModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.beans.variables.BinDerivedVar;
import com.ralnoro.risk.codegen.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.codegen.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.codegen.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.codegen.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.codegen.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.codegen.beans.variables.StandardizedVar;
import com.ralnoro.risk.codegen.beans.variables.TextDerivedVar;
import com.ralnoro.risk.codegen.types.CalcType;
import com.ralnoro.risk.codegen.types.DataType;
import com.ralnoro.risk.codegen.types.FuncType;
import com.ralnoro.risk.codegen.types.ModelFormType;
import com.ralnoro.risk.codegen.types.VarType;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.codegen.services.CodeGenRepMapper;
import com.ralnoro.risk.modimp.codegen.services.CodeGenService;
import com.ralnoro.risk.modimp.codegen.services.CodeType;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.jdbc.BeanAndListPropertySqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcMetadataHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modimp.services.FilterHelper;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.mapper.ModelRepPersistenceHelper;
import com.ralnoro.risk.modimp.services.model.reps.CompType;
import com.ralnoro.risk.modimp.services.model.reps.HazardAgeBasedValuesRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardCurvesRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlTemplateRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemState;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.IntervalType;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.RestUtils;
import com.ralnoro.risk.modimp.util.SecurityUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.PostConstruct;

import org.apache.commons.collections.CollectionUtils;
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
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Every method uses the two templates built in the constructor over one data source; the
 * field-injected services are only usable after construction, and init must have run before any
 * model group is created or updated.
 */
public class MipModelServiceImpl implements MipModelService {

    private static final Log logger = LogFactory.getLog(MipModelServiceImpl.class);

    /**
     * Chooses between the insert and update paths of the createOrUpdate helpers; updateModelGroup
     * is the only caller here that passes UPDATE.
     */
    private enum UpdateMode {
        CREATE, UPDATE
    };


    /**
     * Window count over the joined link rows: each row of a group carries the number of non-null
     * model keys in that group. A group joined to 3 models yields 3 rows, each with model_cnt 3; a
     * group with no models yields one row with model_cnt 0, because count ignores the null from
     * the left join.
     */
    public static final String MODEL_GROUP_MODEL_CNT_SQL = "count(mm.model_sk) over (partition by mg.model_group_sk) as model_cnt";


    /**
     * Enums listed here keep their declared constant order in getNamedEntities instead of being
     * sorted by display name.
     */
    private static final List<Class<? extends Enum<?>>> NON_SORTABLE_ENUMS =
        Arrays.asList(IntervalType.class, Interval.class);

    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final PlatformTransactionManager transactionManager;
    /**
     * Null until init runs; createOrUpdateModelGroup depends on it.
     */
    private ModelGroupValidator modelGroupValidator;
    /**
     * Set only through the setter rather than autowired; getModelOverrides needs it to be set
     * first.
     */
    private DirectoryService directoryService;

    @Autowired
    private CodeGenService codeGenService;

    @Autowired
    private BeanService beanService;

    @Autowired
    private WorkGroupService workGroupService;

    @Autowired
    private WipProxyService wipProxyService;

    @Autowired
    private ModelingSystemService modelingSystemService;

    @Autowired
    private JdbcMetadataHelper jdbcMetadataHelper;

    /**
     * @param dataSourceProvider
     * @param transactionManager
     */
    @Autowired
    protected MipModelServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager) {
        super();
        // Both templates wrap the same DataSource, so positional and named-parameter statements
        // take part in the same transaction-bound connection.
        this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
        this.transactionManager = transactionManager;
    }

    @PostConstruct
    protected void init() {
        // Built here rather than in the constructor because workGroupService is field-injected and
        // so is not yet set while the constructor runs.
        this.modelGroupValidator = new ModelGroupValidator(jdbcTemplate, workGroupService);
    }

    public void setDirectoryService(DirectoryService directoryService) {
        this.directoryService = directoryService;
    }

    @Override
    public List<ModelRep> getModelReps(ModelFilter modelFilter, RequestParams requestParams) {
        // Selects every model column plus the modeling system name, version and flags; the left
        // join keeps models that have no modeling system.
        String sql = "select mm.*, ms.modeling_system_nm, ms.modeling_system_version, ms.loaded_flg, ms.published_flg from mim_model mm";
        sql += " left join modeling_system ms on (mm.modeling_system_sk=ms.modeling_system_sk)";
        // The text ends in "where", so the filter condition and work-group constraint appended
        // below must together supply the predicate; the work-group helper receives the SQL built
        // so far.
        sql += " where";
        // Computed from the request parameters before the conditions are added, but appended only
        // at the very end so that ordering or paging follows the where clause.
        String sqlModifiers = FilterHelper.getSqlModifiers(ModelFilter.FILTER_FIELDS_MAP, requestParams);
        BeanAndListPropertySqlParameterSource paramSource = new BeanAndListPropertySqlParameterSource(modelFilter,
                ModelFilter.LIST_PARAM_NAMES);
        sql += FilterHelper.createSqlWhereCondition(modelFilter, ModelFilter.FILTER_FIELDS_MAP);
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mm");
        sql += sqlModifiers;

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        // Binds the named parameter that the work-group constraint refers to.
        paramSource.addValue("workGroupName", workingWorkGroup);

        List<ModelRep> modelReps = (List<ModelRep>) namedParameterJdbcTemplate.query(sql, paramSource,
                new ModelResultSetExtractor());

        logger.debug(String.format("Got %d models for filter %s", modelReps.size(), modelFilter));

        // Adds the creator display name and localized form name to each row, which means one
        // user-name lookup per model.
        for (ModelRep modelRep : modelReps) {
            populateModelFields(modelRep);
        }

        return modelReps;
    }

    /**
     * @see com.ralnoro.risk.modimp.services.model.MipModelService#getModelRep(int, java.util.List)
     */
    @Transactional(readOnly = false, propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
    @Override
    public ModelRep getModelRep(int id, List<String> fields) throws MimException {

        logger.debug("getModelRep for id=" + id);

        // Security: Check if the item exists and belongs to working workgroup.
        workGroupService.checkWorkGroupOwnership(id, "mim_model", "model_sk");

        try {
            // Any exception from loadModel, checked or runtime, reaches the caller as a not-found
            // error with BAD_ID; only its message goes to the log.
            return loadModel(id);
        } catch (Exception e) {
            logger.error(String.format("Failed to load model %d: %s", id, e.getMessage()));
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.ModelNotFound.txt"));
        }
    }

    @Override
    public ModelRep getModelRepWithIdForModSys(String modelId, String modelingSystemName, String modelingSystemVersion) {

        // Both name and version must be non-empty to search inside a modeling system; otherwise
        // only models with no modeling system can match.
        boolean hasModelingSystem = StringUtils.isNotEmpty(modelingSystemName) && StringUtils.isNotEmpty(modelingSystemVersion);
        String sql = "select * from mim_model mm";
        if (hasModelingSystem) {
            sql += " left join modeling_system ms on (mm.modeling_system_sk=ms.modeling_system_sk)";
            sql += " where model_id = ? AND modeling_system_nm = ? and modeling_system_version = ?";
        } else {
            sql += " where model_id = ? AND modeling_system_sk IS NULL";
        }

        // The constraint is appended last, so its positional placeholder takes the work group,
        // which is the final element of each argument array below.
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, "mm");

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();

        List<ModelRep> models = null;
        if (hasModelingSystem) {
            // Argument order has to follow the placeholders: model id, system name, system
            // version, then work group.
            models = (List<ModelRep>) jdbcTemplate.query(sql, new Object[] { modelId, modelingSystemName, modelingSystemVersion,
                workingWorkGroup }, new ModelResultSetExtractor());
        } else {
            models = (List<ModelRep>) jdbcTemplate.query(sql, new Object[] { modelId, workingWorkGroup },
                    new ModelResultSetExtractor());
        }

        // Returns the first matching row or null; a miss is not treated as an error here.
        if (models == null || models.size() == 0)
            return null;
        else
            return models.get(0);
    }

    @Override
    public List<ModelGroupRep> getModelGroupRepsForModSys(ModelGroupFilter modelGroupFilter, RequestParams requestParams, String modelingSystemName, String modelingSystemVersion) {

        // Here either value being non-empty selects the joined branch, and both are bound as
        // given, even if one of them is null.
        boolean hasModelingSystem = StringUtils.isNotEmpty(modelingSystemName) || StringUtils.isNotEmpty(modelingSystemVersion);

        // Correlated subquery counting the link rows of each group, used where no join to the link
        // table exists.
        String modelCntSql = "select count(model_sk) " + "from model_group_x_model mgxm where mgxm.model_group_sk=mg.model_group_sk";

        String sql = null;
        String sqlModifiers = null;
        if (hasModelingSystem) {
            sql = "select mg.*, (" + modelCntSql + ") as model_cnt, ms.modeling_system_nm, ms.modeling_system_version";
            sql += " from model_group mg";
            sql += " left join modeling_system ms on (mg.modeling_system_sk=ms.modeling_system_sk)";
            // The trailing AND means the filter condition appended below must begin with a
            // predicate.
            sql += " where ms.modeling_system_nm=:modelingSystemName AND ms.modeling_system_version=:modelingSystemVersion AND ";
            sqlModifiers = FilterHelper.getSqlModifiers(ModelGroupFilter.FILTER_FIELDS_MAP, requestParams);
        } else {
            sql = "select mg.*, (" + modelCntSql + ") as model_cnt ";
            sql += " from model_group mg";
            sql += " where mg.modeling_system_sk IS NULL AND ";
            sqlModifiers = FilterHelper.getSqlModifiers(ModelGroupFilter.FILTER_FIELDS_MAP, requestParams);
        }

        ModelGroupRepMapper modelGroupRepMapper = new ModelGroupRepMapper(ModelGroupRepMapper.Depth.SUMMARY);
        // Seeded with the filter's own field values; the work group and modeling-system parameters
        // are added alongside them.
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource(modelGroupFilter.getFieldValues());
        sql += FilterHelper.createSqlWhereCondition(modelGroupFilter, ModelGroupFilter.FILTER_FIELDS_MAP);
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mg");
        sql += sqlModifiers;

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        sqlParameterSource.addValue("workGroupName", workingWorkGroup);
        // Bound in both branches; the IS NULL branch does not reference them, and
        // NamedParameterJdbcTemplate ignores parameters the SQL does not use.
        sqlParameterSource.addValue("modelingSystemName", modelingSystemName);
        sqlParameterSource.addValue("modelingSystemVersion", modelingSystemVersion);

        List<ModelGroupRep> modelGroupReps = namedParameterJdbcTemplate.query(sql, sqlParameterSource, modelGroupRepMapper);

        logger.debug(String.format("Got %d model groups for filter %s", modelGroupReps.size(), modelGroupFilter));

        // Fills user display names, kind name, output-variable names and the fields of any nested
        // models.
        for (ModelGroupRep modelGroupRep : modelGroupReps) {
            populateModelGroupFields(modelGroupRep);
        }
        return modelGroupReps;
    }


    /**
     * Converts the code-generation bean into a rep in a fixed order: common fields, form-specific
     * fields, states and statistics, modeling system summary, variables, then display names. Any
     * exception propagates to getModelRep.
     */
    private ModelRep loadModel(int id) throws Exception
    {
        AbstractModel model = beanService.getModel(id);
        ModelRep modelRep = new ModelRep();
        modelRep.setId(model.getDBKey());
        modelRep.setModelId(model.getModelId());
        modelRep.setName(model.getName());
        modelRep.setFormType(model.getModelForm());
        modelRep.setDescription(model.getDesc());
        modelRep.setDeveloper(model.getDeveloper());
        modelRep.setCategory(model.getModelCategory());
        modelRep.setInterval(model.getDateInterval());
        modelRep.setGeneratedCode(model.getGeneratedCode());
        if (model instanceof ConstantModel) {
            ConstantModel constModel = (ConstantModel) model;
            // A constant model carries only its value; it has no variables or curves.
            modelRep.setConstValue(constModel.getValue());
        } else if (model instanceof HazardsModel) {
            HazardsModel hazardsModel = (HazardsModel) model;
            modelRep.setBaselineStrataVariableName(hazardsModel.getBaselineStrataVarName());
            String ageVarName = hazardsModel.getHazardAgeVarName();
            modelRep.setAgeVariableName(ageVarName);
            List<HazardsCurve> hazardCurves = hazardsModel.getHazardsCurves();
            // Requires at least one curve. The first curve fixes both the number of rows and the
            // age of each row.
            HazardsCurve firstCurve = hazardCurves.get(0);
            List<HazardsCurve.HazardValuePair> ageValuePairsForFirstCurve = firstCurve.getHazardAgeValuePairs();
            HazardCurvesRep hazardCurveRep = new HazardCurvesRep(ageValuePairsForFirstCurve.size());
            // Header order is the age variable name first, then one strata name per curve, in
            // curve order.
            hazardCurveRep.addHeader(ageVarName);
            HazardAgeBasedValuesRep[] hazardValuesArray = hazardCurveRep.getAllAgeBasedHazardValues();
            int strataIdx = 0;
            for (HazardsCurve curve : hazardsModel.getHazardsCurves()) {
                String strataName = curve.getStrataName();
                hazardCurveRep.addHeader(strataName);

                List<HazardsCurve.HazardValuePair> ageValuePairs = curve.getHazardAgeValuePairs();
                int ageIdx = 0;
                for (HazardsCurve.HazardValuePair pair : ageValuePairs) {
                    // Rows are created only while reading the first curve; each later curve
                    // appends its value to the row at the same position. This means every curve
                    // must list the same ages in the same order. Example: strata A and B at ages 1
                    // and 2 give headers [age, A, B] and rows 1:[a1, b1], 2:[a2, b2].
                    if (strataIdx == 0) {
                        hazardValuesArray[ageIdx] = new HazardAgeBasedValuesRep(pair.age);
                    }
                    hazardValuesArray[ageIdx++].addValue(pair.value);
                }
                ++strataIdx;
            }
            modelRep.setHazardCurves(hazardCurveRep);
        } else if (model instanceof TimeSeriesModel) {
            TimeSeriesModel timeSeriesModel = (TimeSeriesModel) model;
            AbstractVar rffVar = timeSeriesModel.getRiskFactorFormVar();
            String rffName = rffVar.getName();
            // The risk factor form variable object is dereferenced without a null test; only its
            // name may be blank, and then both name fields stay unset.
            if (StringUtils.isNotBlank(rffName)) {
                modelRep.setRiskFactorFormVariableName(rffName);
                String rffRootParentName = findRootParentVarName(rffVar);
                modelRep.setRiskFactorFormRootParentVariableName(rffRootParentName);
            }
        }
        modelRep.setFromState(model.getFromState());
        modelRep.setToState(model.getToState());
        modelRep.setResultVariableFormType(model.getResultVariableForm());
        modelRep.setResultVariableName(model.getResultVariableName());
        modelRep.setFitStatistics(model.getFitStats());
        modelRep.setDocumentationLink(model.getDocUrl());
        // The created-by and created-time fields are filled from the bean's last-updated user and
        // time.
        modelRep.setCreatedBy(model.getLastUpdatedByUser());
        modelRep.setCreatedTime(model.getLastUpdated());
        // The summary is fetched through the modeling system service, but only when the model
        // references a modeling system.
        if (model.getModelingSystemSk() != null) {
            ModelingSystemRep ms = modelingSystemService.getModelingSystem(model.getModelingSystemSk());
            modelRep.setModelingSystem(ModelingSystemServiceImpl.createModelingSystemSummary(ms));
        }

        // Only linear and Enterprise Miner models get a variable list from this method; other
        // forms are returned without variables set here.
        if (model instanceof LinearModel)
            fetchVariables((LinearModel) model, modelRep);
        else if (model instanceof EnterpriseMinerModel) {
            fetchVariables((EnterpriseMinerModel) model, modelRep);
            modelRep.setEmModelFolder(((EnterpriseMinerModel) model).getEmModelFolder());
        }
        // Applied last so the form type set above gets its localized name.
        populateModelFields(modelRep);
        return modelRep;
    }

    /**
     * @see com.ralnoro.risk.modimp.services.model.MipModelService#createModel(com.ralnoro.risk.modimp.services.model.reps.ModelRep)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
    public ModelRep createModel(ModelRep modelRep) {
        // Runs inside the declared transaction, and a MimException rolls it back.
        return createOrUpdateModel(modelRep, UpdateMode.CREATE);
    }

    private ModelRep createOrUpdateModel(ModelRep modelRepToCreate, UpdateMode updateMode) {

        RiskUser user = RiskSessionHolder.getSession().getUser();
        // The session user is recorded as creator for both modes; in UPDATE mode nothing is
        // written to the database.
        modelRepToCreate.setCreatedBy(user.getName());

        if (updateMode == UpdateMode.CREATE) {
            String workingWorkGroup = workGroupService.getWorkingWorkGroup();
            ModelRepPersistenceHelper repHelper = new ModelRepPersistenceHelper(namedParameterJdbcTemplate);

            // The new key is read back from the rep right after this call, so the helper must
            // store the generated key on the rep.
            repHelper.insertModelBasicsIntoDB(modelRepToCreate, workingWorkGroup);
            int modelKey = modelRepToCreate.getId();

            ModelFormType modelType = modelRepToCreate.getFormType();
            // For hazard forms, curves are inserted when the baseline strata name is non-null or,
            // failing that, when the age variable name is non-null. The test uses the name as
            // received, so an empty strata name still counts as present and leads to an insert.
            if (modelType == ModelFormType.proportionalHazard || modelType == ModelFormType.pdCurves) {
                String variableName = modelRepToCreate.getBaselineStrataVariableName();
                if (variableName == null) {
                	variableName = modelRepToCreate.getAgeVariableName();
                }
                // An empty baseline strata variable name is stored as a blank string.
                String baselineStrataVariableName = modelRepToCreate.getBaselineStrataVariableName();
                // A null or empty strata name is stored as a single blank, and the rep is updated
                // to match.
                if (StringUtils.isEmpty(baselineStrataVariableName)) {
                    baselineStrataVariableName = " ";
                    modelRepToCreate.setBaselineStrataVariableName(baselineStrataVariableName);
                }
                if (variableName != null) {
                	repHelper.insertProportionalHazardCurves(modelKey, modelRepToCreate.getHazardCurves());
                }
            }
            // For these forms the variable list must be non-null, since the for-each dereferences
            // it. Each variable is tied to the new model key before it is inserted.
            if (modelType == ModelFormType.linear || modelType == ModelFormType.logit || modelType == ModelFormType.cloglog
                    || modelType == ModelFormType.fractionalLogit || modelType == ModelFormType.proportionalHazard
                    || modelType == ModelFormType.emModel) {
                List<VariableRep> variableReps = modelRepToCreate.getVariables();
                for (VariableRep variableRep : variableReps) {
                    variableRep.setOwnerModelId(modelKey);
                    repHelper.insertVarToDB(variableRep);
                }
            }

            // A second pass that starts only after the insert loop has finished, so every variable
            // has gone through insertVarToDB before any coefficient or parent reference is
            // written. Null coefficients are skipped, and a null or empty list skips the pass
            // entirely.
            List<VariableRep> variableReps = modelRepToCreate.getVariables();
            if (CollectionUtils.isNotEmpty(variableReps)) {
                for (VariableRep variableRep : variableReps) {
                    BigDecimal coefficient = variableRep.getCoefficient();
                    if (coefficient != null) {
                        repHelper.insertCoefficientsIntoDB(modelKey, variableRep.getId(), coefficient);
                    }
                    repHelper.updateReferenecesToParentsInDB(variableRep);
                }
            }
        }

        return modelRepToCreate;
    }

    private void fetchVariables(LinearModel model, ModelRep modelRep) {
        // A linear model contributes its input variables, which are also the keys for its
        // coefficients.
        List<AbstractVar> vars = model.getInputVars();
        List<VariableRep> variableReps = setModelVariables(vars, model);
        modelRep.setVariables(variableReps);
    }

    private void fetchVariables(EnterpriseMinerModel model, ModelRep modelRep) {
        // An Enterprise Miner model contributes all its variables; no coefficients are read for
        // it.
        List<AbstractVar> vars = model.getVars();
        List<VariableRep> variableReps = setModelVariables(vars, model);
        modelRep.setVariables(variableReps);
    }

    /**
     * Builds one rep per variable in list order. Common fields are set first, then the
     * subtype-specific fields; the coefficient is added for linear models only, and the localized
     * type names are filled last.
     */
    private List<VariableRep> setModelVariables(List<AbstractVar> vars, AbstractModel model) {

        List<VariableRep> variableReps = new ArrayList<>(vars.size());
        for (AbstractVar abstractVar : vars) {
            VariableRep variableRep = new VariableRep();
            variableRep.setName(abstractVar.getName());
            variableRep.setDescription(abstractVar.getDesc());
            variableRep.setVariableType(abstractVar.getVarType());
            variableRep.setDataType(abstractVar.getDataType());
            variableRep.setCalculationType(abstractVar.getCalcType());
            variableRep.setAgeIndexByExp(abstractVar.getAgeIndexByExp());

            if (abstractVar instanceof AbstractDerivedVar) {
                AbstractDerivedVar derivedVar = (AbstractDerivedVar) abstractVar;
                String parentName = derivedVar.getParentName();
                // The parent and root parent names are set only when the parent name is not blank,
                // so root variables have neither.
                if (StringUtils.isNotBlank(parentName)) {
                    variableRep.setParentVariableName(parentName);
                    variableRep.setRootParentVariableName(findRootParentVarName(derivedVar));
                }

                if (abstractVar instanceof FuncDerivedVar) {
                    FuncDerivedVar functionVar = (FuncDerivedVar) abstractVar;
                    FuncType functionType = functionVar.getFuncType();

                    variableRep.setFuncType(functionType);
                    // The raw enum name set here is always replaced by the localized name in
                    // populateVarFields, because the function type is non-null whenever this line
                    // succeeds.
                    variableRep.setFuncTypeName(functionVar.getFuncType().name());
                    // A lag count applies only to lag and dif functions and stays unset for the
                    // others.
                    if (functionType.equals(FuncType.lag) || functionType.equals(FuncType.dif))
                        variableRep.setLagCount(functionVar.getLagCount());
                } else if (abstractVar instanceof TextDerivedVar) {
                    TextDerivedVar textVar = (TextDerivedVar) abstractVar;
                    variableRep.setTextExpression(textVar.getTextExpr());
                } else if (abstractVar instanceof BinDerivedVar) {
                    BinDerivedVar binVar = (BinDerivedVar) abstractVar;
                    variableRep.setBinValue(binVar.getBinDefinition());
                } else if (abstractVar instanceof PiecewiseLinear1dVar) {
                    variableRep.setKnotValue1(((PiecewiseLinear1dVar) abstractVar).getKnot());
                    variableRep.setTextExpression(((PiecewiseLinear1dVar) abstractVar).getTextExpression());
                    // Group ids of zero or below are not copied, which leaves the rep's default.
                    if (((PiecewiseLinear1dVar) abstractVar).getPwlGroupId() > 0) {
                        variableRep.setPwlGroupId(((PiecewiseLinear1dVar) abstractVar).getPwlGroupId());
                    }
                } else if (abstractVar instanceof PiecewiseLinear2dVar) {
                    PiecewiseLinear2dVar piecewise2d = (PiecewiseLinear2dVar) abstractVar;
                    variableRep.setParentVariableName2(piecewise2d.getParentName2());
                    AbstractVar parentVar2 = piecewise2d.getParentVar2();
                    if (parentVar2 != null) {
                        // The second root is found by walking up the second parent's own chain,
                        // exactly as the first root is.
                        variableRep.setRootParentVariableName2(findRootParentVarName(parentVar2));
                    } else {
                        // No second parent object: use the second parent name as the root
                        variableRep.setRootParentVariableName2(piecewise2d.getParentName2());
                    }
                    variableRep.setKnotValue1(piecewise2d.getKnot1());
                    variableRep.setKnotValue2(piecewise2d.getKnot2());
                    // When the second parent object exists, its name replaces the stored second
                    // parent name set above.
                    if (parentVar2 != null) {
                        variableRep.setParentVariableName2(parentVar2.getName());
                    }
                    variableRep.setTextExpression(piecewise2d.getTextExpression1());
                    variableRep.setTextExpression2(piecewise2d.getTextExpression2());
                    if (piecewise2d.getPwlGroupId() > 0) {
                        variableRep.setPwlGroupId(piecewise2d.getPwlGroupId());
                    }
                } else if (abstractVar instanceof StandardizedVar) {
                    variableRep.setMean(((StandardizedVar) abstractVar).getMean());
                    variableRep.setStandardDeviation(((StandardizedVar) abstractVar).getStdDev());
                }
            } else if (abstractVar instanceof ConstantNumericVar) {
                ConstantNumericVar constVar = (ConstantNumericVar) abstractVar;
                variableRep.setConstValue(constVar.getValue());
            } else if (abstractVar instanceof PredefinedRootVar) {
                /* do nothing */
            }

            if (model instanceof LinearModel) {
                // The coefficient is looked up by the variable object; a variable without one gets
                // whatever getCoef returns for it.
                BigDecimal coefficient = ((LinearModel) model).getCoef(abstractVar);
                variableRep.setCoefficient(coefficient);
            }

            populateVarFields(variableRep);
            variableReps.add(variableRep);
        }
        return variableReps;
    }

    /**
     * Walks parent objects up to the topmost variable that has no parent object. That variable's
     * parent name is returned, or its own name if the parent name is blank. Example: C points to
     * B, and B has no parent object but has parent name "A", so the result is "A"; if B's parent
     * name were blank, the result would be "B".
     */
    private static String findRootParentVarName(AbstractVar var) {
        AbstractVar parentVar = var.getParentVar();
        String rootParentName = null;
        if (parentVar == null) {
            // No parent object: use the parent name, or the variable's own name when that is blank
            rootParentName = var.getParentName();
            if (StringUtils.isBlank(rootParentName)) {
                rootParentName = var.getName();
            }
        } else {
            rootParentName = findRootParentVarName(parentVar);
        }
        return rootParentName;
    }

    /**
     * @see com.ralnoro.risk.modimp.services.model.MipModelService#getModelGroupReps(com.ralnoro.risk.modimp.services.model.ModelGroupFilter,
     *      com.ralnoro.risk.modimp.services.RequestParams)
     */
    @Override
    public List<ModelGroupRep> getModelGroupReps(ModelGroupFilter modelGroupFilter, RequestParams requestParams) {

        // This sub-query calculates the number of models included in each model group
        String modelCntSql = "select count(model_sk) " + "from model_group_x_model mgxm where mgxm.model_group_sk=mg.model_group_sk";
        // Same query shape as getModelGroupRepsForModSys but with no modeling-system restriction;
        // the left join only adds system name, version and flags.
        String sql = "select mg.*, (" + modelCntSql + ") as model_cnt, ms.modeling_system_nm, ms.modeling_system_version, ms.loaded_flg, ms.published_flg";
        sql += " from model_group mg";
        sql += " left join modeling_system ms on (mg.modeling_system_sk=ms.modeling_system_sk)";
        sql += " where ";
        // Computed before the where condition is added but appended after it.
        String sqlModifiers = FilterHelper.getSqlModifiers(ModelGroupFilter.FILTER_FIELDS_MAP, requestParams);
        ModelGroupRepMapper modelGroupRepMapper = new ModelGroupRepMapper(ModelGroupRepMapper.Depth.SUMMARY);
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource(modelGroupFilter.getFieldValues());
        sql += FilterHelper.createSqlWhereCondition(modelGroupFilter, ModelGroupFilter.FILTER_FIELDS_MAP);
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mg");
        sql += sqlModifiers;

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        sqlParameterSource.addValue("workGroupName", workingWorkGroup);

        List<ModelGroupRep> modelGroupReps = namedParameterJdbcTemplate.query(sql, sqlParameterSource, modelGroupRepMapper);

        logger.debug(String.format("Got %d model groups for filter %s", modelGroupReps.size(), modelGroupFilter));

        for (ModelGroupRep modelGroupRep : modelGroupReps) {
            populateModelGroupFields(modelGroupRep);
        }

        return modelGroupReps;

    }

    @Override
    public List<ModelGroupRep> getModelGroupReps(List<Integer> ids) {

        // Security: Check if the items exist and belong to working workgroup.
        workGroupService.checkWorkGroupOwnership(ids, "model_group", "model_group_sk");

        // Model columns get the "m_" prefix so they do not clash with same-named model_group and
        // link columns in one row.
        String mmColumnsStr = jdbcMetadataHelper.getAliasedColumnsString("mim_model", "mm", "m_");

        // This sub-query calculates the number of models included in each model group
        String modelCntSql = "select count(model_sk) " + "from model_group_x_model mgxm where mgxm.model_group_sk=mg.model_group_sk";
        // One row per group-model pair, and a group with no models still gets one row; the
        // extractor folds these rows into group reps.
        String sql = "select mg.*, " + mmColumnsStr + ", mgxm.*, (" + modelCntSql + ") as model_cnt";
        sql += " from model_group mg";
        sql += " left join model_group_x_model mgxm on(mg.model_group_sk = mgxm.model_group_sk)";
        sql += " left join mim_model mm on(mm.model_sk = mgxm.model_sk)";
        // One positional placeholder per id, bound from the id array in the same order.
        sql += " where mg.model_group_sk in " + SQLHelper.getInPlaceholdersExpr(ids.size());

        ModelGroupResultSetExtractor modelGroupRepExtractor = new ModelGroupResultSetExtractor();
        // The extractor receives the loaded modeling systems so that groups can be matched to
        // them.
        modelGroupRepExtractor.setModelingSystems(modelingSystemService.getModelingSystems(ModelingSystemState.loaded));
        List<ModelGroupRep> modelGroupReps = (List<ModelGroupRep>) jdbcTemplate.query(sql, ids.toArray(new Integer[] {}),
                modelGroupRepExtractor);

        logger.debug(String.format("Got %d model groups", modelGroupReps.size()));

        return modelGroupReps;

    }


    @Transactional(readOnly = false, propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
    @Override
    public ModelGroupRep getModelGroupRep(int modelGroupId, List<String> fields) throws MimException {

        logger.debug("getModelGroupRep for modelGroupId=" + modelGroupId);

        // Security: Check if the item exists and belongs to working workgroup.
        workGroupService.checkWorkGroupOwnership(modelGroupId, "model_group", "model_group_sk");

        String mmColumnsStr = jdbcMetadataHelper.getAliasedColumnsString("mim_model", "mm", "m_");

        // Model columns are aliased with the "m_" prefix
        String sql = "select mg.*, " + mmColumnsStr + ", mgxm.*, " + MODEL_GROUP_MODEL_CNT_SQL;
        sql += " from model_group mg";
        sql += " left join model_group_x_model mgxm on(mg.model_group_sk = mgxm.model_group_sk)";
        sql += " left join mim_model mm on(mm.model_sk = mgxm.model_sk)";
        // Rows come back one per member model; the extractor folds them into a single group, so an
        // unknown id gives an empty list.
        sql += " where mg.model_group_sk = ?";

        ModelGroupResultSetExtractor modelGroupResultSetExtractor = new ModelGroupResultSetExtractor();
        modelGroupResultSetExtractor.setModelingSystems(modelingSystemService.getModelingSystems(ModelingSystemState.loaded));
        List<ModelGroupRep> modelGroupList = (List<ModelGroupRep>) jdbcTemplate.query(sql,
                new Object[] { modelGroupId }, modelGroupResultSetExtractor);
        if (modelGroupList.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.ModelGroupNotFound.txt"), Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupId, "id")));
        }

        ModelGroupRep modelGroupRep = modelGroupList.get(0);

        // Variables are loaded only when requested through the fields list.
        if (fields != null) {
            if (fields.contains("rootVariables")) {
                loadRootVariables(modelGroupRep);
            } else if (fields.contains("allVariables")) {
                loadAllVariables(modelGroupRep);
            }
        }

        // load the output variables
        sql = "select * from out_variable";
        sql += " where model_group_sk=?";
        List<OutputVariableRep> outputVars = jdbcTemplate.query(sql, new Object[] { modelGroupId }, new OutputVariableRepMapper());
        // Relies on the extractor having given the group a UdlRep, and replaces its output
        // variables with the rows of this group.
        modelGroupRep.getUdl().setOutputVars(outputVars);

        // get the transition matrices
        sql = "SELECT * FROM model_transition_matrix mtm JOIN model_transition_state mts ON (mtm.model_transition_matrix_sk = mts.model_transition_matrix_sk)";
        // Ordering is by state index only, so the states of each matrix reach the extractor in
        // their stored order.
        sql += " WHERE model_group_sk = ? ORDER BY order_idx";
        List<ModelTransitionMatrixRep> modelTransitionMatrices = (List<ModelTransitionMatrixRep>) jdbcTemplate.query(sql,
                new Object[] { modelGroupId }, new ModelTransitionMatrixResultSetExtractor());
        modelGroupRep.setTransitionMatrices(modelTransitionMatrices);

        // populate fields from resources
        populateModelGroupFields(modelGroupRep);

        return modelGroupRep;
    }

    /**
     * Replaces each member model's variable list with only its predefined root variables, that is,
     * those with neither parent set. Each variable carries just its name and type.
     */
    private void loadRootVariables(ModelGroupRep modelGroupRep) {

        String sql = "select model_sk, variable_nm, variable_type_cd from mim_variable";
        sql += " where parent_variable_sk is null and parent_variable2_sk is null";
        // The type code is written into the SQL text as a literal, not bound as a parameter.
        sql += " and variable_type_cd = '" + VarType.predefinedRoot.name() + "'";
        sql += " and model_sk in (select model_sk from model_group_x_model where model_group_sk = ?)";

        // Keyed by model id so that rows from the single query can be routed to their model; each
        // list starts empty so that earlier contents are dropped.
        final HashMap<Integer, com.ralnoro.risk.modimp.services.model.reps.ModelRep> modelMap = new HashMap<Integer, ModelRep>();
        for (ModelGroupModelRep modelGroupModel : modelGroupRep.getModelGroupModels()) {
            com.ralnoro.risk.modimp.services.model.reps.ModelRep model = modelGroupModel.getModel();
            model.setVariables(new ArrayList<VariableRep>());
            modelMap.put(model.getId(), model);
        }

        jdbcTemplate.query(sql, new Object[] { modelGroupRep.getId() }, new RowCallbackHandler() {
            @Override
            public void processRow(ResultSet rs) throws SQLException {

                int modelSk = rs.getInt("model_sk");
                String varName = rs.getString(VariableMapper.VARIABLE_NAME_FIELD);
                String varTypeStr = rs.getString(VariableMapper.VARIABLE_TYPE_CD_FIELD);
                VarType varType = VariableMapper.parseVarType(varTypeStr);

                VariableRep var = new VariableRep();
                var.setName(varName);
                var.setVariableType(varType);

                // Assumes every model key returned belongs to a member model of the rep; both come
                // from the link rows of the same group.
                modelMap.get(modelSk).getVariables().add(var);
            }
        });
    }


    /**
     * Loads every variable of every member model, together with its coefficient, and rebuilds
     * hazard curves for hazard-type models from their baseline rows.
     */
    private void loadAllVariables(ModelGroupRep modelGroupRep) {

        String sql = "select mv.*, mxv.coefficient from mim_variable mv";
        // Left join, so a variable without a coefficient row still appears, with a null
        // coefficient.
        sql += " left join model_x_variable mxv on mv.model_sk = mxv.model_sk AND mv.variable_sk = mxv.variable_sk";
        sql += " where mv.model_sk in (select model_sk from model_group_x_model where model_group_sk = ?)";
        sql += " order by mv.variable_sk";

        final HashMap<Integer, com.ralnoro.risk.modimp.services.model.reps.ModelRep> modelMap = new HashMap<Integer, com.ralnoro.risk.modimp.services.model.reps.ModelRep>();
        for (ModelGroupModelRep modelGroupModel : modelGroupRep.getModelGroupModels()) {
            com.ralnoro.risk.modimp.services.model.reps.ModelRep model = modelGroupModel.getModel();
            model.setVariables(new ArrayList<VariableRep>());
            modelMap.put(model.getId(), model);

            // The curve is rebuilt from the baseline table, not taken from the bean model, so one
            // query runs per hazard model.
            if (model.getFormType() == ModelFormType.proportionalHazard || model.getFormType() == ModelFormType.pdCurves) {
                HazardCurveValueMapper hazardCurveValueMapper = new HazardCurveValueMapper();
                String sql2 = "select * from hazards_model_baseline where model_sk = ? ";
                List<HazardCurveValue> hazardCurveValueList = jdbcTemplate.query(sql2, new Object[] { model.getId() },
                        hazardCurveValueMapper);

                // Groups baseline rows by strata name; HashMap iteration order decides the order
                // of the strata headers and of the values inside each age row, and both loops
                // below use that same order.
                HashMap<String, List<HazardCurveValue>> hazardsCurvesMap = new HashMap<String, List<HazardCurveValue>>();
                String strataName = null;

                for (HazardCurveValue hazardCurveValue : hazardCurveValueList) {
                    strataName = hazardCurveValue.getStrataName();
                    List<HazardCurveValue> hazardsCurves = hazardsCurvesMap.get(strataName);
                    if (hazardsCurves == null) {
                        hazardsCurves = new ArrayList<HazardCurveValue>();
                        hazardsCurvesMap.put(strataName, hazardsCurves);
                    }
                    hazardsCurves.add(hazardCurveValue);
                }

                // After the loop, strataName holds the strata of the last row read, so the initial
                // row count comes from that strata's list. With no rows, strataName stays null,
                // get(null) returns null and the size is 0. The row array is replaced further down
                // in any case.
                List<HazardCurveValue> sizeValue = hazardsCurvesMap.get(strataName);
                int size = (sizeValue == null ? 0 : sizeValue.size());
                HazardCurvesRep hazardModelCurves = new HazardCurvesRep(size);
                if (model.getAgeVariableName() != null) {
                    hazardModelCurves.addHeader(model.getAgeVariableName());
                } else {
                    hazardModelCurves.addHeader("");
                }
                List<HazardAgeBasedValuesRep> hazardAgeReps = new ArrayList<HazardAgeBasedValuesRep>();
                HazardAgeBasedValuesRep hazardAgeRep = null;
                // <age, List<hazardValue>>
                Map<String, ArrayList<BigDecimal>> hazardAgeValuesRepMap = new TreeMap<String, ArrayList<BigDecimal>>(
                        new Comparator<String>() {
                            @Override
                            public int compare(String a, String b) {
                                return Integer.valueOf(a).compareTo(Integer.valueOf(b));
                            }
                        });
                for (String strataNm : hazardsCurvesMap.keySet()) {
                    hazardModelCurves.addHeader(strataNm);
                    List<HazardCurveValue> hazardCurveValues = hazardsCurvesMap.get(strataNm);
                    for (HazardCurveValue hcValue : hazardCurveValues) {
                        String ageStr = String.valueOf(hcValue.getHazardAge());
                        BigDecimal ageValue = hcValue.getHazardValue();
                        if (!hazardAgeValuesRepMap.containsKey(ageStr)) {
                            hazardAgeValuesRepMap.put(ageStr, new ArrayList<BigDecimal>());
                        }
                        hazardAgeValuesRepMap.get(ageStr).add(ageValue);
                    }

                }
                // One row per distinct age in ascending order. A row holds one value per strata
                // that has that age, in strata iteration order.
                for (String key : hazardAgeValuesRepMap.keySet()) {
                    hazardAgeRep = new HazardAgeBasedValuesRep(Integer.valueOf(key));
                    hazardAgeRep.setHazardValues(hazardAgeValuesRepMap.get(key));
                    hazardAgeReps.add(hazardAgeRep);
                }
                hazardModelCurves.setAllAgeBasedHazardValues(hazardAgeReps.toArray(new HazardAgeBasedValuesRep[] {}));
                model.setHazardCurves(hazardModelCurves);
            }
        }

        List<VariableRep> variableReps = (List<VariableRep>) jdbcTemplate.query(sql, new Object[] { modelGroupRep.getId() },
                new VariableRepResultsSetExtractor());

        for (VariableRep variableRep : variableReps) {
            // Each variable is added to its owning model's list in variable_sk order; an owner id
            // that is not among the group's models would fail here.
            modelMap.get(variableRep.getOwnerModelId()).getVariables().add(variableRep);
        }
    }

    /**
     * @see com.ralnoro.risk.modimp.services.model.MipModelService#deleteModelGroups(java.util.List)
     */
    @Override
    public void deleteModelGroups(List<Integer> modelGroupIds) throws MimException {
        // Defaults to a forced delete, which skips the modeling-system check.
        deleteModelGroups(modelGroupIds, true);
    }

    /**
     * @see com.ralnoro.risk.modimp.services.model.MipModelService#deleteModelGroups(java.util.List, boolean)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
    public void deleteModelGroups(List<Integer> modelGroupIds, boolean force) throws MimException {

        // Security: Check if the items exist and belong to working workgroup.
        workGroupService.checkWorkGroupOwnership(modelGroupIds, "model_group", "model_group_sk");

        // Groups without write permission block the whole delete.
        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, modelGroupIds, "model_group", "model_group_sk");

        // When not forced and nothing is read-only, groups inside a modeling system block the
        // delete instead.
        if (!force && readonlyIds.isEmpty())
            readonlyIds = SecurityUtils.getIdsWithinModelingSystem(jdbcTemplate, modelGroupIds, "model_group", "model_group_sk");

        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't delete %d model groups with no write permission", readonlyIds.size()));
            List<String> nonWritableModelIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "model_group", "model_group_sk",
                    "model_group_nm");
            String detailsJson = RestUtils.getErrorDetailsJson(nonWritableModelIds, "name",
                    Messages.getString("InventoryServiceImpl.ModelGroups.title.txt"));
            throw new MimPermissionException(MimErrorType.PERMISSION,
                    Messages.getString("InventoryServiceImpl.Error.NoPermissionToDeleteModelGroups.txt"),
                    Arrays.asList(detailsJson));
        }

        // Taken with the default definition, so inside the declared transaction this joins it
        // instead of starting a new one.
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        // The savepoint is there so that a failed DELETE can be undone and the same transaction
        // can still run the lookup of referencing model group maps.
        Object createSavepoint = status.createSavepoint();

        try {
            String deleteSql = "DELETE FROM model_group WHERE model_group_sk IN " + SQLHelper.getInPlaceholdersExpr(modelGroupIds.size());
            int count = jdbcTemplate.update(deleteSql, modelGroupIds.toArray());
            transactionManager.commit(status);
            logger.debug(String.format("Deleted %d model groups with ids: %s", count, modelGroupIds));
        } catch (DataAccessException e) {

            // A foreign key failure from product_x_model_group becomes CONFLICT. The details map
            // each blocked group name to the names of the model group maps that use it; every
            // other data-access failure is rolled back and rethrown unchanged.
            if (e instanceof DataIntegrityViolationException) {
                logger.error("Database error:", e);
                // Only a failure on the product_x_model_group foreign key is turned into a
                // CONFLICT error listing the model group maps that use each group. Other
                // data-access failures are rolled back and rethrown.
                if (JdbcUtil.isExceptionAbout(e, "product_x_model_group_fk02")) {
                    status.rollbackToSavepoint(createSavepoint);
                    Map<String, List<String>> usedModelGroupNames = SQLHelper.getReferencedObjects(jdbcTemplate, modelGroupIds,
                            "model_group", "product_x_model_group", "model_group_sk", "model_group_nm", "model_group_mapping",
                            "model_group_mapping_sk", "model_group_mapping_nm");
                    logger.debug(String.format("Got %d model groups in use by model group maps", usedModelGroupNames.size()));
                    transactionManager.rollback(status);
                    String detailsJson = RestUtils.getErrorDetailsJson(usedModelGroupNames, "name",
                            Messages.getString("InventoryServiceImpl.ModelGroups.title.txt"));
                    throw new MimException(
                            HttpStatus.CONFLICT,
                            MimErrorType.OBJECT_IN_USE,
                            Messages.getString("InventoryServiceImpl.Error.ModelGroupsUsedAndCannotBeDeleted.txt"),
                            Messages.getString("InventoryServiceImpl.Error.ModelGroupsCannotBeDeleted.remedy.txt"),
                            Arrays.asList(detailsJson));
                }
            }
            transactionManager.rollback(status);
            throw e;
        }
    }

    /**
     * @see com.ralnoro.risk.modimp.services.model.MipModelService#createModelGroup(com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
    public ModelGroupRep createModelGroup(ModelGroupRep modelGroupRep) throws MimException {

        try {
            // A MimException from validation or saving is rethrown with the group name added to
            // its message; a data-access exception that the helper does not translate passes
            // through unchanged.
            return createOrUpdateModelGroup(modelGroupRep, UpdateMode.CREATE);
        } catch (MimException e) {
            String message = MessageFormat.format(
                    Messages.getString("MipModelServiceImpl.Error.ModelGroupCannotBeCreated.fmt"), modelGroupRep.getName(),
                    e.getMessage());
            throw new MimException(e, message);
        }
    }

    /**
     * @see com.ralnoro.risk.modimp.services.model.MipModelService#updateModelGroup(com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
    public ModelGroupRep updateModelGroup(ModelGroupRep modelGroupRep) throws MimException {

        try {
            int modelGroupId = modelGroupRep.getId();
            // Ownership and write permission are both checked before validation runs; a
            // MimException from any of these steps is wrapped with the group name.
            workGroupService.checkWorkGroupOwnership(modelGroupId, "model_group", "model_group_sk");
            assertCanModifyModelGroup(modelGroupId);
            return createOrUpdateModelGroup(modelGroupRep, UpdateMode.UPDATE);
        } catch (MimException e) {
            String message = MessageFormat.format(
                    Messages.getString("MipModelServiceImpl.Error.ModelGroupCannotBeUpdated.fmt"), modelGroupRep.getName(),
                    e.getMessage());
            throw new MimException(e, message);
        }
    }

    /**
     * Checks only write permission; unlike the delete path, membership in a modeling system is not
     * checked here.
     */
    private void assertCanModifyModelGroup(int modelGroupId) throws MimPermissionException {
        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, Arrays.asList(modelGroupId), "model_group",
                "model_group_sk");
        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't modify model group %d with no write permission", modelGroupId));
            throw new MimPermissionException(MimErrorType.PERMISSION,
                    Messages.getString("InventoryServiceImpl.Error.NoPermissionToModifyModelGroups.txt"));
        }
    }

    private ModelGroupRep createOrUpdateModelGroup(ModelGroupRep modelGroupRep, UpdateMode updateMode) throws MimException {

        RiskUser user = RiskSessionHolder.getSession().getUser();

        // The validator differs by mode; validation runs before any statement is issued.
        if (updateMode == UpdateMode.CREATE)
            modelGroupValidator.validateNewModelGroup(modelGroupRep);
        else
            modelGroupValidator.validateExistingModelGroup(modelGroupRep);

        // These rep values become the named parameters: modifiedBy is used for both the creator
        // and the updater column on insert.
        modelGroupRep.setModifiedBy(user.getName());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        modelGroupRep.setUpdatedTime(timestamp);

        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);

        try {
            Integer modelGroupId;
            if (updateMode == UpdateMode.CREATE) {
                // Group kind, work group and modeling system are written only on insert; the
                // update below leaves them unchanged.
                String sql = "insert into model_group (model_group_nm, work_group_nm, model_group_desc, updated_user_id, created_user_id, updated_dttm, monte_carlo_flg, kind_cd, modeling_system_sk) values (:name, :workGroupName, :description, :modifiedBy, :modifiedBy, :updatedTime, :monteCarlo, :kind, :modelingSystemId)";
                String workingWorkGroup = workGroupService.getWorkingWorkGroup();
                BeanMapSqlParameterSource fileParameters = new BeanMapSqlParameterSource(modelGroupRep);
                fileParameters.addValue("workGroupName", workingWorkGroup);
                KeyHolder keyHolder = new GeneratedKeyHolder();
                // Naming the key column makes the driver return model_group_sk, and that key is
                // stored on the rep for the inserts that follow.
                namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "model_group_sk" });
                modelGroupId = SQLHelper.getKeyIntValue(keyHolder, "model_group_sk");
                modelGroupRep.setId(modelGroupId);
            } else {
                modelGroupId = modelGroupRep.getId();


                String sql = "update model_group set model_group_nm=:name, model_group_desc=:description, updated_user_id=:modifiedBy, updated_dttm=:updatedTime, monte_carlo_flg=:monteCarlo where model_group_sk=:id";
                SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(modelGroupRep);
                int rowsUpdated = namedParameterJdbcTemplate.update(sql, fileParameters);
                // Zero rows, or more than one, are both reported as a missing model group.
                if (rowsUpdated != 1) {
                    throw new MimNotFoundException(MimErrorType.BAD_MODEL_GROUP_ID,
                            Messages.getString("InventoryServiceImpl.Error.ModelGroupNotFound.txt"), Arrays.asList(RestUtils
                                    .getErrorDetailsJson(modelGroupId.intValue(), "id")));
                }

                // Delete all model_transition_matrix that belong to the model group
                String deleteSql = "delete from model_transition_matrix WHERE model_group_sk = ?";
                // On update, matrices and model links are deleted here and then rewritten from the
                // rep below, so the stored state ends up matching the rep exactly.
                jdbcTemplate.update(deleteSql, modelGroupId);

                // Remove models from model group
                deleteSql = "delete from model_group_x_model WHERE model_group_sk = ?";
                jdbcTemplate.update(deleteSql, modelGroupId);
            }

            // Links are written first, then matrices, then the rule text and output variables;
            // each of these uses the group id set above.
            insertAssociatedModels(modelGroupRep);
            insertModelTransitionMatrices(modelGroupRep, modelGroupId);
            insertModelGroupUdl(modelGroupRep, updateMode);

            transactionManager.commit(status);
            // Reloaded after commit so the caller sees the stored values, counts and display
            // names; this also runs the ownership check again.
            return getModelGroupRep(modelGroupId, null);

        } catch (DataAccessException e) {
            logger.error("Database error:", e);
            transactionManager.rollback(status);
            // DuplicateKeyException is a subclass of DataIntegrityViolationException, so it has to
            // be tested first. A duplicate on any constraint other than the name index falls
            // through to the rethrow.
            if (e instanceof DuplicateKeyException) {
                if (JdbcUtil.isExceptionAbout(e, "model_group_nm_ux"))
                    throw new MimBadRequestException(MimErrorType.DUPLICATE_NAME,
                            MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.ModelGroupNameAlreadyExists.fmt"),
                                    modelGroupRep.getName()));
            } else if (e instanceof DataIntegrityViolationException) {
                // A link to a model key that does not exist becomes a bad-request error that names
                // the group.
                if (JdbcUtil.isExceptionAbout(e, "model_group_x_model_fk02"))
                    throw new MimBadRequestException(MimErrorType.BAD_MODEL,
                            MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.InvalidModelId.fmt"),
                                    modelGroupRep.getName()));
            }
            throw e;
        }
    }

    private void insertAssociatedModels(ModelGroupRep modelGroupRep) {

        List<ModelGroupModelRep> modelGroupModels = modelGroupRep.getModelGroupModels();
        // Null or empty lists insert nothing; on update, the earlier delete still leaves the group
        // with no models.
        if (CollectionUtils.isEmpty(modelGroupModels))
            return;

        String modelGroupModelSql = "INSERT INTO model_group_x_model (model_group_sk, model_sk, override_val) VALUES (:modelGroupId, :modelId, :override)";

        List<SqlParameterSource> mgmSqlParametersList = new ArrayList<>(modelGroupModels.size());
        for (ModelGroupModelRep modelGroupModelRep : modelGroupModels) {
            MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
            mgmSqlParameters.addValue("modelGroupId", modelGroupRep.getId());
            // Each member model must already carry its database key.
            mgmSqlParameters.addValue("modelId", modelGroupModelRep.getModel().getId());
            mgmSqlParameters.addValue("override", modelGroupModelRep.getOverride());

            mgmSqlParametersList.add(mgmSqlParameters);
        }
        namedParameterJdbcTemplate.batchUpdate(modelGroupModelSql, mgmSqlParametersList.toArray(new SqlParameterSource[] {}));
    }

    private void insertModelGroupUdl(ModelGroupRep modelGroupRep, UpdateMode updateMode) {

        UdlRep udl = modelGroupRep.getUdl();
        String udlText = udl != null ? udl.getText() : null;
        String outUdlSql = "update model_group set udl_text = ? where model_group_sk = ?";
        // The text column is always written, and set to null when there is no rule set, which
        // clears any earlier text.
        jdbcTemplate.update(outUdlSql, new Object[] { udlText, modelGroupRep.getId() });

        // Output variables are replaced only when a rule set is present; on update with no rule
        // set, the existing out_variable rows stay as they are.
        if (udl != null) {
            Collection<OutputVariableRep> outputVars = udl.getOutputVars();
            insertOutputVariables(modelGroupRep.getId(), "model_group_sk", outputVars, namedParameterJdbcTemplate,
                    updateMode == UpdateMode.UPDATE);
        }
    }


    public static void insertOutputVariables(int parentId, String fkColumnName, Collection<OutputVariableRep> outputVars,
            NamedParameterJdbcTemplate namedParameterJdbcTemplate, boolean deleteFirst) {

        if (deleteFirst) {
            // The column name goes into the SQL text itself; within this class it is
            // model_group_sk or udl_template_sk.
            String deleteSql = "delete from out_variable where " + fkColumnName + " = :parentId";
            SqlParameterSource paramMap = new MapSqlParameterSource("parentId", parentId);
            namedParameterJdbcTemplate.update(deleteSql, paramMap);
        }

        insertOutputVariables(parentId, fkColumnName, outputVars, namedParameterJdbcTemplate);
    }

    public static void insertOutputVariables(int parentId, String fkColumnName, Collection<OutputVariableRep> outputVars,
            NamedParameterJdbcTemplate namedParameterJdbcTemplate) {

        // Null or empty collections insert nothing. Each row binds the variable bean's properties
        // plus parentId for the key column.
        if (outputVars != null && outputVars.size() > 0) {
            final String outVarSql = "insert into out_variable (" + fkColumnName + ", variable_nm, label_txt, rollup_cd, "
                    + "monetary_flg, foreign_exchange_flg, comp_type_cd, array_len)"
                    + " values (:parentId, :name, :label, :rollupType, :monetary, :foreignExchange, :compType, :arrayLength)";
            List<SqlParameterSource> outVarParametersList = new ArrayList<>(outputVars.size());
            for (OutputVariableRep outputVariableRep : outputVars) {
                MapSqlParameterSource outVarParameters = new BeanMapSqlParameterSource(outputVariableRep);
                outVarParameters.addValue("parentId", parentId);
                outVarParametersList.add(outVarParameters);
            }
            namedParameterJdbcTemplate.batchUpdate(outVarSql, outVarParametersList.toArray(new SqlParameterSource[] {}));
        }
    }

    private void insertModelTransitionMatrices(ModelGroupRep modelGroupRep, Integer modelGroupId) {

        List<ModelTransitionMatrixRep> transitionMatrices = modelGroupRep.getTransitionMatrices();
        // Null or empty lists insert nothing; the test that follows repeats the same condition.
        if (CollectionUtils.isEmpty(transitionMatrices))
            return;

        if (transitionMatrices != null && transitionMatrices.size() > 0) {
            String matrixSql = "insert into model_transition_matrix (model_transition_matrix_nm, model_group_sk) values (:matrixName, :modelGroupId)";
            String stateSql = "insert into model_transition_state (model_transition_matrix_sk, state_nm, order_idx) values (?, ?, ?)";
            List<Object[]> transitionStateSqlParams = new ArrayList<>();
            for (ModelTransitionMatrixRep transitionMatrix : transitionMatrices) {

                KeyHolder keyHolder = new GeneratedKeyHolder();
                MapSqlParameterSource matrixParams = new MapSqlParameterSource();
                matrixParams.addValue("matrixName", transitionMatrix.getName());
                matrixParams.addValue("modelGroupId", modelGroupId);
                // Matrices are inserted one at a time because each generated key is needed for
                // that matrix's state rows.
                namedParameterJdbcTemplate.update(matrixSql, matrixParams, keyHolder,
                        new String[] { "model_transition_matrix_sk" });
                long matrixSk = SQLHelper.getKeyIntValue(keyHolder, "model_transition_matrix_sk");

                // State indexes restart at 0 for each matrix and follow the list order. Example:
                // matrix key 7 with to-states [A, B] gives rows (7, A, 0) and (7, B, 1).
                int i = 0;
                for (String state : transitionMatrix.getToStates()) {
                    Object[] stateParams = new Object[] { matrixSk, state, i++ };
                    transitionStateSqlParams.add(stateParams);
                }
            }
            // All states of all matrices go out as one batch after every matrix row exists.
            jdbcTemplate.batchUpdate(stateSql, transitionStateSqlParams);
        }
    }

    private void populateModelGroupFields(ModelGroupRep modelGroup) {
        // Two directory lookups per group, one for the modifier and one for the creator.
        modelGroup.setModifiedByName(wipProxyService.getUserDisplayName(modelGroup.getModifiedBy()));
        modelGroup.setCreatedByName(wipProxyService.getUserDisplayName(modelGroup.getCreatedBy()));

        UdlRep udl = modelGroup.getUdl();
        if (udl != null) {
            populateOutputVars(udl.getOutputVars());
        }

        // The kind code is turned into its localized database label.
        modelGroup.setKindName(Messages.getDbString(modelGroup.getKind()));

        List<ModelGroupModelRep> modelGroupModels = modelGroup.getModelGroupModels();
        if (modelGroupModels != null) {
            for (ModelGroupModelRep modelGroupModelRep : modelGroupModels) {
                // Nested models also get creator names and form type names.
                populateModelFields(modelGroupModelRep.getModel());
            }
        }
    }

    private void populateUdlTemplateFields(UdlTemplateRep udlTemplate) {
        // Fills the creator name and kind label, then localizes the template's output variables.
        udlTemplate.setCreatedByName(wipProxyService.getUserDisplayName(udlTemplate.getCreatedBy()));
        udlTemplate.setKindName(Messages.getDbString(udlTemplate.getKind()));

        Collection<OutputVariableRep> outputVars = udlTemplate.getOutputVars();
        populateOutputVars(outputVars);
    }

    public static void populateOutputVars(Collection<OutputVariableRep> outputVars) {
        // A null collection is skipped; otherwise each variable gets localized names for its
        // rollup and computation types.
        if (outputVars != null) {
            for (OutputVariableRep outputVariable : outputVars) {
                OutVarRollUpType rollupMethod = outputVariable.getRollupType();
                outputVariable.setRollupTypeName(Messages.getDbString(rollupMethod));

                CompType compType = outputVariable.getCompType();
                outputVariable.setCompTypeName(Messages.getDbString(compType));
            }
        }
    }

    private void populateModelFields(ModelRep model) {
        // Resolves the creator id to a display name and the form type to its localized label.
        model.setCreatedByName(wipProxyService.getUserDisplayName(model.getCreatedBy()));

        ModelFormType formType = model.getFormType();
        String formName = Messages.getDbString(formType);
        model.setFormTypeName(formName);
    }

    private void populateVarFields(VariableRep variableRep) {
        // Type, data type and calculation type names are always set; the function type name is set
        // only when a function type exists.
        VarType varType = variableRep.getVariableType();
        String varTypeName = Messages.getDbString(varType);
        variableRep.setVariableTypeName(varTypeName);

        DataType dataType = variableRep.getDataType();
        String dataTypeName = Messages.getDbString(dataType);
        variableRep.setDataTypeName(dataTypeName);

        CalcType calcType = variableRep.getCalculationType();
        String calcTypeName = Messages.getDbString(calcType);
        variableRep.setCalculationTypeName(calcTypeName);

        FuncType functionType = variableRep.getFuncType();
        if (functionType != null) {
            String functionTypeName = Messages.getDbString(functionType);
            variableRep.setFuncTypeName(functionTypeName);
        }
    }

    @Override
    public <T extends Enum<T>> List<NamedEntityRep> getNamedEntities(Class<T> clazz) {
        ArrayList<NamedEntityRep> namedEntities = new ArrayList<NamedEntityRep>();
        // One entry per enum constant, pairing its code with its localized label.
        for (T enumValue : clazz.getEnumConstants()) {
            NamedEntityRep namedEntityRep = new NamedEntityRep(enumValue.name(), Messages.getDbString(enumValue));
            namedEntities.add(namedEntityRep);
        }

        // Sort by display name in the session locale, except for the non-sortable enums which keep their declared order.
        if (!NON_SORTABLE_ENUMS.contains(clazz))
            Collections.sort(namedEntities, new PortfolioRepComparator(RiskSessionHolder.getSession().getLocale()));
        return namedEntities;
    }

    /** Compares two NamedEntityRep beans by their type name using a locale-aware collator. */
    private static final class PortfolioRepComparator implements Comparator<NamedEntityRep> {

        // the collator that performs actual comparison
        private final SASStringComparator collator;

        /**
         * @param locale locale used for the comparison.
         */
        public PortfolioRepComparator(Locale locale) {
            // The collator follows the locale that was passed in, which in this class is the
            // session locale.
            this.collator = SASCollatorFactory.createCollator(locale);
        }

        @Override
        public int compare(NamedEntityRep o1, NamedEntityRep o2) {
            // Compares the typeName of each rep using the collator's locale rules.
            return this.collator.compare(o1.getTypeName(), o2.getTypeName());
        }
    }

    /**
     * @see com.ralnoro.risk.modimp.services.model.MipModelService#getUdlTemplates(java.lang.String)
     */
    @Override
    public List<UdlTemplateRep> getUdlTemplates(String kind) {

        ArrayList<Object> params = new ArrayList<>();
        String sql = "select * from udl_template where";
        // With no kind, the SQL goes straight from "where" to the work-group constraint, and the
        // work group is then the only parameter.
        if (kind != null) {
            sql += " kind_cd = ?";
            params.add(kind);
        }
        // The helper is called here with no table alias and an extra flag set to true.
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, null, true);
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        // Added last to match the placeholder order: kind if present, then work group.
        params.add(workingWorkGroup);

        // FLAT depth templates are mapped from template rows only.
        List<UdlTemplateRep> udlTemplateReps = jdbcTemplate.query(sql, params.toArray(new Object[] {}), new UdlTemplateRepMapper(
                UdlTemplateRepMapper.Depth.FLAT));

        for (UdlTemplateRep udlTemplateRep : udlTemplateReps) {
            populateUdlTemplateFields(udlTemplateRep);
        }

        logger.debug(String.format("Got %d templates", udlTemplateReps.size()));

        return udlTemplateReps;
    }

    /**
     * @see com.ralnoro.risk.modimp.services.model.MipModelService#deleteUdlTemplates(java.util.List)
     */
    @Override
    public void deleteUdlTemplates(List<Integer> udlTemplateIds) {

        // Every id must belong to the working work group, and any read-only id blocks the whole
        // delete.
        workGroupService.checkWorkGroupOwnership(udlTemplateIds, "udl_template", "udl_template_sk");

        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, udlTemplateIds, "udl_template", "udl_template_sk");
        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't delete %d UDL templates with no write permission", readonlyIds.size()));
            List<String> nonWritableUdlTemplateIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "udl_template",
                    "udl_template_sk", "udl_template_nm");

            String detailsJson = RestUtils.getErrorDetailsJson(nonWritableUdlTemplateIds, "name",
                    Messages.getString("MipModelServiceImpl.UDLTemplates.title.txt"));
            throw new MimPermissionException(MimErrorType.PERMISSION,
                    Messages.getString("MipModelServiceImpl.Error.NoPermissionToDeleteUdlTemplates.txt"), Arrays.asList(detailsJson));
        }

        // Deletes run on the caller's connection, with no transaction opened here;
        // createOrUpdateUdlTemplate calls this inside its own transaction.
        String deleteSql = "delete from udl_template where udl_template_sk in " + SQLHelper.getInPlaceholdersExpr(udlTemplateIds.size());
        int count = jdbcTemplate.update(deleteSql, udlTemplateIds.toArray());
        logger.debug(String.format("Deleted %d UDL templates with ids: %s", count, udlTemplateIds));
    }

    /**
     * @see com.ralnoro.risk.modimp.services.model.MipModelService#createUdlTemplate(com.ralnoro.risk.modimp.services.model.reps.UdlTemplateRep)
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = MimException.class)
    public UdlTemplateRep createUdlTemplate(UdlTemplateRep udlTemplateRep) throws MimException {
        // Only the CREATE mode is used; a new template may replace an existing one.
        return createOrUpdateUdlTemplate(udlTemplateRep, UpdateMode.CREATE);
    }

    private UdlTemplateRep createOrUpdateUdlTemplate(UdlTemplateRep udlTemplateToCreateOrUpdate, UpdateMode updateMode) throws MimException {

        UdlTemplateValidator templateValidator = new UdlTemplateValidator(jdbcTemplate);
        Integer existingTemplateToReplaceId = null;
        if (updateMode == UpdateMode.CREATE) {
            // The validator returns the id of an existing template that the new one replaces, or
            // null.
            existingTemplateToReplaceId = templateValidator.validateNewUdlTemplate(udlTemplateToCreateOrUpdate);

            // check if the user has write permission to the UDL template we're about to replace.
            if (existingTemplateToReplaceId != null) {
                // Permission on the template being replaced is checked before the transaction
                // starts, so the delete inside it passes its own permission check.
                List<Integer> templateIdsToDelete = Arrays.asList(existingTemplateToReplaceId);
                List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, templateIdsToDelete, "udl_template",
                        "udl_template_sk");
                if (readonlyIds.size() > 0) {
                    logger.debug(String.format("Can't replace UDL template with no write permission"));
                    List<String> nonWritableTemplateIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "udl_template",
                            "udl_template_sk", "udl_template_nm");
                    String detailsJson = RestUtils.getErrorDetailsJson(nonWritableTemplateIds, "name",
                            Messages.getString("MipModelServiceImpl.UDLTemplates.title.txt"));
                    throw new MimPermissionException(MimErrorType.PERMISSION,
                            Messages.getString("MipModelServiceImpl.Error.NoPermissionToReplaceTemplate.txt"),
                            Arrays.asList(detailsJson));
                }
            }
        }

        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);

        try {

            // Set metadata fields
            RiskUser user = RiskSessionHolder.getSession().getUser();
            // Creator and creation time are taken from the session user and the current clock,
            // overriding whatever the caller sent.
            udlTemplateToCreateOrUpdate.setCreatedBy(user.getName());
            udlTemplateToCreateOrUpdate.setCreatedTime(new Timestamp(System.currentTimeMillis()));

            Integer udlTemplateId = null;
            if (updateMode == UpdateMode.CREATE) {

                if (existingTemplateToReplaceId != null) {
                    // Delete the existing template since we're about to replace it with a new template
                    deleteUdlTemplates(Arrays.asList(existingTemplateToReplaceId));
                }

                String sql = "insert into udl_template (udl_template_nm, work_group_nm, udl_template_desc, udl_template_txt, created_user_id, created_dttm, kind_cd) values (:name, :workGroupName, :label, :text, :createdBy, :createdTime, :kind)";

                String workingWorkGroup = workGroupService.getWorkingWorkGroup();
                BeanMapSqlParameterSource sqlParameters = new BeanMapSqlParameterSource(udlTemplateToCreateOrUpdate);
                sqlParameters.addValue("workGroupName", workingWorkGroup);

                KeyHolder keyHolder = new GeneratedKeyHolder();
                namedParameterJdbcTemplate.update(sql, sqlParameters, keyHolder, new String[] { "udl_template_sk" });

                udlTemplateId = SQLHelper.getKeyIntValue(keyHolder, "udl_template_sk");
                udlTemplateToCreateOrUpdate.setId(udlTemplateId);
            } else {
                // Updating a UDL template is not supported
                return null;
            }

            // insert data into out_variable table
            Collection<OutputVariableRep> outputVariableReps = udlTemplateToCreateOrUpdate.getOutputVars();
            if (CollectionUtils.isNotEmpty(outputVariableReps)) {
                // output variables of scoring templates are never monetary
                if (udlTemplateToCreateOrUpdate.getKind() == ModelGroupKind.scoring)
                    for (OutputVariableRep outVarRep : outputVariableReps) {
                        outVarRep.setMonetary(false);
                    }

                // deleteFirst is false in CREATE mode because the template row is brand new.
                insertOutputVariables(udlTemplateToCreateOrUpdate.getId(), "udl_template_sk",
                        udlTemplateToCreateOrUpdate.getOutputVars(), namedParameterJdbcTemplate, updateMode == UpdateMode.UPDATE);
            }

            transactionManager.commit(status);

            // Reloads the template with its output variables joined, and with display names
            // filled.
            return getUdlTemplate(udlTemplateId);

        } catch (Exception e) {
            // Any failure, including a MimException, is rolled back and reported as an internal
            // error whose message carries the template name and the cause.
            transactionManager.rollback(status);

            String txt;
            if (updateMode == UpdateMode.CREATE) {
                txt = MessageFormat.format(Messages.getString("MipModelServiceImpl.Error.ExceptionCreatingUdlTemplate.fmt"),
                        udlTemplateToCreateOrUpdate.getName(), e.getMessage());
            } else {
                txt = MessageFormat.format(Messages.getString("MipModelServiceImpl.Error.ExceptionUpdatingUdlTemplate.fmt"),
                        udlTemplateToCreateOrUpdate.getName(), e.getMessage());
            }
            logger.error(txt, e);
            throw new MimInternalErrorException(txt);
        }
    }

    @Override
    public ModelCodeRep getModelCodeRep(int modelId, CodeType codeType) throws MimException {

        // Ownership is checked first; code generation and the mapping to a rep are delegated.
        workGroupService.checkWorkGroupOwnership(modelId, "mim_model", "model_sk");

        ModelCodeGenOutputs outputs = codeGenService.getModelCode(modelId, codeType);
        ModelCodeRep modelCodeRep = new CodeGenRepMapper().getModelCodeRep(outputs);
        return modelCodeRep;
    }

    @Override
    public ModelGroupCodeRep getModelGroupCodeRep(ModelGroupCodeRep inputRequest, MethodNameMap methodNameMap) throws MimException {

        int modelGroupId = inputRequest.getId();
        ModelGroupCodeRep output = new ModelGroupCodeRep();
        try {
            // Loads the group with its ownership check; the code service then fills generated code
            // and failures into the same output object.
            ModelGroupRep modelGroup = getModelGroupRep(modelGroupId, null);
            output.setId(modelGroupId);
            output.setModelGroup(modelGroup);
            output.setLabelGenerateEnabled(inputRequest.isLabelGenerateEnabled());
            codeGenService.getModelGroupCode(output, methodNameMap);

            logger.debug("ModelGroup Code Gen request name:" + output.getModelGroup().getName() + "  failed="
                    + (output.getFailures() == null ? 0 : output.getFailures().size()) + " success="
                    + (output.getGeneratedModelCode() == null ? 0 : output.getGeneratedModelCode().size()));
            logger.trace("ModelGroup Code Gen Failures: " + output.getFullFailureTxt());
            logger.trace("ModelGroup Code Gen : " + output.getGeneratedCode());

            return output;
        } catch (MimException me) {
            throw me;
        } catch (Exception e) {
            String txt = MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.FailedToGenerateCodeForModelGroup.fmt"),
                    modelGroupId, e.getMessage());
            logger.error(txt, e);
            throw new MimInternalErrorException(txt);
        }
    }

    @Transactional(readOnly = false, propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
    @Override
    public UdlTemplateRep getUdlTemplate(int udlTemplateId) throws MimException {

        logger.debug("getUdlTemplate for id=" + udlTemplateId);

        // Security: Check if the item exists and belongs to working workgroup.
        workGroupService.checkWorkGroupOwnership(udlTemplateId, "udl_template", "udl_template_sk");

        // One row per output variable, and a template with none still yields one row; the
        // extractor folds these rows into a single template.
        String sql = "SELECT * FROM udl_template ut " + " LEFT JOIN out_variable ov ON (ut.udl_template_sk = ov.udl_template_sk)"
                + " WHERE ut.udl_template_sk = ?";
        List<UdlTemplateRep> udlTemplateReps = (List<UdlTemplateRep>) jdbcTemplate.query(sql, new Object[] { udlTemplateId },
                new UdlTemplateResultSetExtractor());

        logger.debug(String.format("Got %d templates", udlTemplateReps.size()));

        // An empty result means no template with this id, which is reported as not found.
        if (udlTemplateReps.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_ID,
                    Messages.getString("InventoryServiceImpl.Error.UdlTemplateNotFound.txt"), Arrays.asList(RestUtils
                            .getErrorDetailsJson(udlTemplateId, "id")));
        }

        UdlTemplateRep udlTemplateRep = udlTemplateReps.get(0);
        populateUdlTemplateFields(udlTemplateRep);

        return udlTemplateRep;
    }

    @Override
    public List<ModelGroupModelRep> getModelOverrides(String modelOverrideImportId) throws MimException {

        // The imported override file gives a map from model id to override value.
        Map<String, BigDecimal> overrides = directoryService.getModelOverrides(modelOverrideImportId);

        int overrideCnt = overrides.size();
        logger.debug(String.format("Got %d model override records", overrideCnt));

        // An empty import returns an empty list without querying.
        if (overrideCnt == 0) {
            return new ArrayList<ModelGroupModelRep>();
        }

        String sql = "select mm.*, ms.modeling_system_nm, ms.modeling_system_version, ms.loaded_flg, ms.published_flg from mim_model mm";
        sql += " left join modeling_system ms on (mm.modeling_system_sk=ms.modeling_system_sk)";
        sql += " where model_id in" + SQLHelper.getInPlaceholdersExpr(overrideCnt);
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, "mm");
        // Parameter order is the map's key order followed by the work group; the result list below
        // follows the same map's iteration order.
        Set<String> modelIds = (Set<String>) overrides.keySet();
        List<Object> params = new ArrayList<Object>(modelIds);
        params.add(workGroupService.getWorkingWorkGroup());

        List<ModelRep> models = jdbcTemplate.query(sql, params.toArray(), new ModelRepMapper());
        logger.debug(String.format("Got %d models for import overrides", models.size()));

        HashMap<String, ModelRep> modelsMap = new HashMap<>();
        for (ModelRep model : models) {
            modelsMap.put(model.getModelId(), model);
        }

        ArrayList<ModelGroupModelRep> modelOverrides = new ArrayList<ModelGroupModelRep>();
        for (Map.Entry<String, BigDecimal> entry : overrides.entrySet()) {
            ModelGroupModelRep modelGroupModelRep = new ModelGroupModelRep();
            String modelId = entry.getKey();
            ModelRep model = modelsMap.get(modelId);
            // A model id not found in the work group becomes a placeholder with key 0 and the
            // not-found message as its name, so every imported row still appears in the result.
            if (model == null) {
                // A model doesn't exist or is not accessible
                model = new ModelRep(); // dummy placeholder model
                model.setId(0);
                model.setModelId(modelId);
                model.setName(Messages.getString("InventoryServiceImpl.Error.ModelNotFound.txt"));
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

        // Write permission is checked before existence; the load then throws if the group is
        // missing or belongs to another work group.
        assertCanModifyModelGroup(modelGroupId);

        // Ensure this model group exists. This method will throw an exception if it doesn't.
        getModelGroupRep(modelGroupId, null);
        // Sets the override to 1 for every model in the group; the count logged is the number of
        // links updated.
        String deleteSql = "update model_group_x_model set override_val = 1 where model_group_sk = ?";
        int count = jdbcTemplate.update(deleteSql, modelGroupId);
        logger.info(String.format("Overrides reset for %d models", count));
    }

    @Override
    public void deleteModels(List<Integer> ids) throws MimException {
        // Defaults to a forced delete, which skips the modeling-system check.
        deleteModels(ids, true);
    }

    @Override
    public void deleteModels(List<Integer> ids, boolean force) throws MimException {

        // Security: Check if the items exist and belong to working workgroup.
        workGroupService.checkWorkGroupOwnership(ids, "mim_model", "model_sk");

        List<Integer> readonlyIds = SecurityUtils.getReadonlyIds(jdbcTemplate, ids, "mim_model", "model_sk");

        // When not forced and nothing is read-only, models inside a modeling system block the
        // delete instead.
        if (!force && readonlyIds.isEmpty())
            readonlyIds = SecurityUtils.getIdsWithinModelingSystem(jdbcTemplate, ids, "mim_model", "model_sk");

        if (readonlyIds.size() > 0) {
            logger.debug(String.format("Can't delete %d models with no write permission", readonlyIds.size()));
            List<String> nonWritableModelIds = SQLHelper.getObjectNames(jdbcTemplate, readonlyIds, "mim_model", "model_sk",
                    "model_id");
            String detailsJson = RestUtils.getErrorDetailsJson(nonWritableModelIds, "modelId",
                    Messages.getString("InventoryServiceImpl.Models.title.txt"));
            throw new MimPermissionException(MimErrorType.PERMISSION,
                    Messages.getString("InventoryServiceImpl.Error.NoPermissionToDeleteModels.txt"),
                    Arrays.asList(detailsJson));
        }


        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        // The savepoint lets the failed DELETE be undone so the lookup of referencing model groups
        // can run in the same transaction.
        Object createSavepoint = status.createSavepoint();
        try {
            Object[] sks = ids.toArray(new Integer[] {});
            String inPlaceholdersExpr = SQLHelper.getInPlaceholdersExpr(ids.size());
            String deleteSql = "DELETE FROM mim_model WHERE model_sk IN" + inPlaceholdersExpr;
            int count = jdbcTemplate.update(deleteSql, sks);
            transactionManager.commit(status);
            logger.debug(String.format("Deleted %d models with ids", count));
        } catch (DataAccessException e) {
            logger.error("Database error:", e);
            if (e instanceof DataIntegrityViolationException) {
                // Models still linked to groups produce CONFLICT. The details map each model id to
                // the names of the groups that use it; other failures are rolled back and
                // rethrown.
                if (JdbcUtil.isExceptionAbout(e, "model_group_x_model_fk02")) {
                    status.rollbackToSavepoint(createSavepoint);
                    Map<String, List<String>> usedModelIds = SQLHelper.getReferencedObjects(jdbcTemplate, ids, "mim_model",
                            "model_group_x_model", "model_sk", "model_id", "model_group", "model_group_sk", "model_group_nm");
                    logger.debug(String.format("Got %d models in use by model groups", usedModelIds.size()));
                    transactionManager.rollback(status);
                    String detailsJson = RestUtils.getErrorDetailsJson(usedModelIds, "modelId",
                            Messages.getString("InventoryServiceImpl.Models.title.txt"));
                    throw new MimException(
                            HttpStatus.CONFLICT,
                            MimErrorType.OBJECT_IN_USE,
                            Messages.getString("InventoryServiceImpl.Error.ModelsAssociatedAndCannotBeDeleted.txt"),
                            Messages.getString("InventoryServiceImpl.Error.ModelCannotBeDeleted.remedy.txt"),
                            Arrays.asList(detailsJson));
                }
            }
            transactionManager.rollback(status);
            throw e;
        }
    }

    @Override
    public List<Integer> getModelSks(List<String> modelIds) {

        // Has no work-group constraint. Ids that are not found are simply missing from the result,
        // and the result order is whatever the database returns.
        Object[] modelIdsArr = modelIds.toArray(new String[] {});
        String inPlaceholdersExpr = SQLHelper.getInPlaceholdersExpr(modelIds.size());
        String selectSql = "SELECT model_sk FROM mim_model WHERE model_id IN" + inPlaceholdersExpr;
        List<Integer> sks = jdbcTemplate.queryForList(selectSql, modelIdsArr, Integer.class);
        return sks;
    }

    @Override
    public List<NamedEntityRep> getModelForms() {
        ArrayList<NamedEntityRep> namedEntities = new ArrayList<NamedEntityRep>();
        // Lists only the forms in that list, in its order, with localized labels and no sorting.
        for (ModelFormType enumValue : DataLoaderServiceImpl.MIP_MODEL_FORMS) {
            NamedEntityRep namedEntityRep = new NamedEntityRep(enumValue.name(), Messages.getDbString(enumValue));
            namedEntities.add(namedEntityRep);
        }
        return namedEntities;
    }

}
