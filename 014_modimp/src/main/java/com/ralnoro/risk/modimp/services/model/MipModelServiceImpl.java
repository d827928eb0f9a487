/*
 * Reads and writes models, model groups and UDL templates in the database through Spring JDBC
 * templates, and turns rows, or model beans from BeanService, into rep objects for callers. Read
 * methods build SQL from fixed text, filter and paging modifiers and a work-group constraint, bind
 * the working work group, map the rows, then fill localized display names through the populate
 * helpers. Model group, model delete and UDL template writes open a programmatic transaction,
 * write the parent row and replace its child rows, commit, then reload the result. On a
 * DataAccessException they roll back and turn certain constraint names into conflict or
 * bad-request errors. The validator is built in init, so the work group and directory services
 * must be in place before init runs.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.ConstantModel;
import com.ralnoro.risk.codegen.beans.models.CustomModel;
import com.ralnoro.risk.codegen.beans.models.EnterpriseMinerModel;
import com.ralnoro.risk.modinv.beans.models.HazardCurveValue;
import com.ralnoro.risk.modinv.beans.models.HazardsCurve;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.codegen.beans.models.TmxModel;
import com.ralnoro.risk.codegen.beans.models.TmxTransition;
import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.BinDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.modinv.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.beans.variables.TextDerivedVar;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.rest.jdbc.JdbcUtils;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.codegen.services.CodeGenRepMapper;
import com.ralnoro.risk.modimp.codegen.services.CodeGenService;
import com.ralnoro.risk.modimp.codegen.services.CodeType;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.jdbc.BeanAndListPropertySqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcMetadataHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modimp.services.FilterHelper;
import com.ralnoro.risk.modimp.services.FunctionSetValidator;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimConflictException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.WipProxyService;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageService;
import com.ralnoro.risk.modimp.services.contentpackage.ContentPackageType;
import com.ralnoro.risk.modimp.services.contentpackage.reps.ContentPackageRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.mapper.ModelRepPersistenceHelper;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.reps.ComputationType;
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
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlTemplateRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemService;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.FunctionSetCrossRef;
import com.ralnoro.risk.modimp.services.program.FunctionSetCrossRefMapper;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowBucketType;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowInterval;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.system.migration.MigrateCashflowTask;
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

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

public class MipModelServiceImpl implements MipModelService {

    private static final Log logger = LogFactory.getLog(MipModelServiceImpl.class);
    /**
     * Correlated subquery that counts the model links of one model group, returned as column
     * model_cnt. It only works inside a query that aliases model_group as mg;
     * createGetModelGroupsSql appends it straight after a select list that already ends in a
     * comma.
     */
    public static final String MODEL_GROUP_MODEL_CNT_SQL = "(select count(*) from model_group_x_model mgxm2 where mgxm2.model_group_sk = mg.model_group_sk) as model_cnt";

    /**
     * Chooses between the insert path and the update path in the createOrUpdate helpers; each
     * public create or update method passes a fixed value.
     */
    private enum UpdateMode {
        CREATE, UPDATE
    };

    /** List of enum classes the members of which should NOT be sorted alphabetically. */
    @SuppressWarnings("rawtypes")
    private static final List<Class<? extends Enum>> NON_SORTABLE_ENUMS = Arrays.asList(Interval.class, CashFlowBucketType.class, CalcType.class,
        DataType.class, ModelFormType.class, ModelResultVariableForm.class, TmxType.class, VarType.class);

    /**
     * Shared start of the model list queries. It ends in "where ", so every caller must append a
     * condition next. The left joins keep models that have no modeling system or content package,
     * and their ms and cp columns come back null.
     */
    private static final String MODEL_LIST_SQL_BASE = "select mm.*, ms.modeling_system_nm, ms.modeling_system_version, "
        + "cp.content_package_nm, cp.content_package_version, cp.content_package_type, cp.developed_by_org from mim_model mm "
        + "left join modeling_system ms on (mm.modeling_system_sk=ms.modeling_system_sk) "
        + "left join content_package cp on (mm.content_package_sk=cp.content_package_sk) where ";

    /**
     * Both templates are built from the provider's data source in the constructor; the plain one
     * takes positional "?" parameters and the named one takes ":name" parameters.
     */
    private final JdbcTemplate jdbcTemplate;
    private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    private final PlatformTransactionManager transactionManager;
    /**
     * Built in init, not injected, so it stays null until the post-construct step has run.
     */
    private ModelGroupValidator modelGroupValidator;
    /**
     * Set through the setter rather than autowired; getModelOverrides and the validator read it.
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
    private ContentPackageService contentPackageService;
    @Autowired
    private JdbcMetadataHelper jdbcMetadataHelper;

    /**
     * Spring calls this constructor with the data source provider and the transaction manager; the
     * autowired fields are filled after it returns.
     */
    @Autowired
    protected MipModelServiceImpl(DataSourceProvider dataSourceProvider, PlatformTransactionManager transactionManager) {
        this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
        this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());

        this.transactionManager = transactionManager;
    }

    @PostConstruct
    protected void init() {
        // The validator receives the values that workGroupService and directoryService hold at
        // this moment. If setDirectoryService is called after init, the validator keeps the
        // earlier value.
        this.modelGroupValidator = new ModelGroupValidator(jdbcTemplate, workGroupService, this, directoryService);
    }

    public void setDirectoryService(DirectoryService directoryService) {
        this.directoryService = directoryService;
    }

    /*************************************************************************/
    // Model methods
    /*************************************************************************/

    @Override
    public List<ModelRep> getModelReps(ModelFilter modelFilter, RequestParams requestParams) {

        // Generate sql modifiers for pagination, sort order and fields filtering
        String sqlModifiers = FilterHelper.getSqlModifiers(ModelFilter.FILTER_FIELDS_MAP, requestParams);

        // create named parameters from the filter object
        BeanAndListPropertySqlParameterSource paramSource = new BeanAndListPropertySqlParameterSource(modelFilter, ModelFilter.LIST_PARAM_NAMES);

        // The SQL is built in a fixed order: the base ending in "where ", then the filter
        // condition, then the work-group constraint, and last the paging and sorting modifiers,
        // which must close the statement.
        String sql = MODEL_LIST_SQL_BASE;

        // The filter condition refers to the named parameters that paramSource builds from the
        // filter bean and its list properties.
        sql += FilterHelper.createSqlWhereCondition(modelFilter, ModelFilter.FILTER_FIELDS_MAP);
        // add parameter for the work group name
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mm");
        sql += sqlModifiers;

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        // The constraint appended above refers to the named parameter workGroupName, so the
        // working work group is bound under that exact name.
        paramSource.addValue("workGroupName", workingWorkGroup);

        // ModelResultSetExtractor turns the joined rows into reps. Display names are not stored in
        // the table, so populateModelFields fills them for each model, with one user-name lookup
        // per model.
        List<ModelRep> modelReps = namedParameterJdbcTemplate.query(sql, paramSource, new ModelResultSetExtractor());
        logger.trace(String.format("Got %d models for filter %s", modelReps.size(), modelFilter));
        for (ModelRep modelRep : modelReps) {
            populateModelFields(modelRep);
        }

        return modelReps;
    }

    /**
     * Loads models by key. Every key must exist, otherwise the call fails with BAD_ID and lists
     * the missing keys. Ownership is checked first, so this query adds no work-group constraint of
     * its own.
     */
    @Override
    public Collection<ModelRep> getModelReps(Collection<Integer> ids) {

        // get models only if the user own them
        workGroupService.checkWorkGroupOwnership(ids, "mim_model", "model_sk");

        // create mapper to read Model from ResultSet
        ModelResultSetExtractor modelRepExtractor = new ModelResultSetExtractor();

        String sql = MODEL_LIST_SQL_BASE;
        // Adds one placeholder per id, so the positional array built from ids lines up with the
        // generated IN expression.
        sql += JdbcUtils.getScalableInPlaceholdersExpr("mm.model_sk", ids.size());

        List<ModelRep> modelReps = jdbcTemplate.query(sql, ids.toArray(), modelRepExtractor);
        logger.trace(String.format("Got %d models by id", modelReps.size()));

        // check that we've found all models
        if (modelReps.size() < ids.size()) {
            // Finds the missing keys by removing the keys that were found from a copy of the
            // request. Example: ids [3, 5, 9] with rows for 3 and 9 leaves [5], which goes into
            // the error details.
            ArrayList<Integer> allIds = new ArrayList<Integer>(ids);
            allIds.removeAll(CollectionUtils.getIds(modelReps));

            throw new MimBadRequestException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.ModelNotFound.txt"),
                Arrays.asList(RestUtils.getErrorDetailsWithIdJson(allIds)));
        }

        return modelReps;
    }

    /**
     * Loads one full model through loadModel after an ownership check. Any exception from loading,
     * including runtime failures, is logged with its message and reported to the caller as BAD_ID
     * not found.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
    public ModelRep getModelRep(int id, List<String> fields) {

        logger.debug("getModelRep for id=" + id);

        // get model only if user own it
        workGroupService.checkWorkGroupOwnership(id, "mim_model", "model_sk");

        ModelRep modelRep = null;
        try {

            modelRep = loadModel(id);
        }
          catch (Exception e) {
              logger.error(String.format("Failed to load model %d: %s", id, e.getMessage()));
              throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.ModelNotFound.txt"));

        }

        return modelRep;
    }

    /**
     * Returns a model with the given model id that is outside any content package and outside any
     * modeling system, within the working work group; returns null when there is none.
     */
    @Override
    @Nullable
    /*
     * gets the model ID when we don't know if modeling system is present
     */
    public ModelRep getNonHiddenModelRepWithId(String modelId) {

        // The query joins modeling_system but does not filter on it, so the loop below must pick
        // the row without one.
        String sql = "select mm.*, ms.* from mim_model mm";
        sql += " left join modeling_system ms on (mm.modeling_system_sk=ms.modeling_system_sk)";
        sql += " where model_id = ? and content_package_sk IS NULL";

        // The constraint adds one positional placeholder at the end, which is why the work group
        // comes after modelId in the parameter array.
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, "mm");
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        List<ModelRep> models = this.jdbcTemplate.query(sql, new Object[] {modelId, workingWorkGroup}, new ModelResultSetExtractor(false));

        if (models == null || models.size() == 0) {
            return null;
        }

        if (models.size() > 0) {

            // Takes the first row, in query order, whose modeling system id is null. If every
            // match belongs to a modeling system, the method returns null.
            for (ModelRep repToCheck : models) {
                if (repToCheck.getModelingSystemId() == null) {
                    return repToCheck;
                }
            }

            return null;
        }

        return null;
    }

    /*
     * gets the model ID for same modeling system name and version
     */
    @Override
    @Nullable
    public ModelRep getModelRepWithIdForModSys(
        @Nonnull String modelId,
        @Nullable String modelingSystemName,
        @Nullable String modelingSystemVersion) {

        // A modeling system is used only when both the name and the version are non-empty.
        // Example: name "X" with an empty version takes the else branch and looks for models with
        // modeling_system_sk IS NULL.
        boolean hasModelingSystem =
            StringUtils.isNotEmpty(modelingSystemName) &&
                StringUtils.isNotEmpty(modelingSystemVersion);

        String sql = "select mm.*, cp.content_package_nm, cp.content_package_version, cp.content_package_type, cp.developed_by_org from mim_model mm";

        // Only this branch joins modeling_system, because its where clause filters on the system
        // name and version; the select list takes mim_model and content package columns in both
        // branches.
        if (hasModelingSystem) {
            sql += " left join modeling_system ms on (mm.modeling_system_sk=ms.modeling_system_sk)";
            sql += " left join content_package cp on (mm.content_package_sk=cp.content_package_sk)";
            sql += " where model_id = ? AND modeling_system_nm = ? and modeling_system_version = ?";
        } else {
            sql += " left join content_package cp on (mm.content_package_sk=cp.content_package_sk)";
            sql += " where model_id = ? AND modeling_system_sk IS NULL";
        }

        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, "mm");

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        List<ModelRep> models = null;

        // The parameter order matches the placeholders: model id, system name, system version,
        // then the work group for the constraint appended last.
        if (hasModelingSystem) {
            models =
                this.jdbcTemplate.query(
                    sql,
                    new Object[] { modelId, modelingSystemName, modelingSystemVersion, workingWorkGroup },
                    new ModelResultSetExtractor());
        } else {
            models =
                this.jdbcTemplate.query(sql, new Object[] { modelId, workingWorkGroup }, new ModelResultSetExtractor());
        }

        if (models == null || models.size() == 0) {
            return null;
        }

        // The query has no order by, so when several rows match, the database decides which one
        // comes first and is returned.
        return models.get(0);
    }

    /**
     * Returns the models with the given model id in the given content package, or null when no
     * package with that name and version exists; a package with no matching models gives an empty
     * list.
     */
    @Override
    public List<ModelRep> getModelRepWithIdForContentPackage(String modelId, ContentPackageRep contentPackage) {

        // get content package id
        ContentPackageRep loadedPackage =
            this.contentPackageService.getContentPackage(contentPackage.getName(), contentPackage.getEntityVersion(), false);

        // if no content package found, then no models exist either
        if (loadedPackage == null) {
            return null;
        }
        // The package key, not its name, filters mim_model; the name and version were only used to
        // find the package.
        int packageId = loadedPackage.getSk();

        String sql =
            "select mm.*, ms.modeling_system_nm, ms.modeling_system_version, cp.content_package_nm, cp.content_package_version, cp.content_package_type, cp.developed_by_org from mim_model mm";
        sql += " left join modeling_system ms on (mm.modeling_system_sk=ms.modeling_system_sk)";
        sql += " left join content_package cp on (mm.content_package_sk=cp.content_package_sk)";
        sql += " where model_id = ? AND mm.content_package_sk = ? ";

        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, "mm");

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        // The placeholders are bound in order: model id, package key, then the work group for the
        // appended constraint.
        List<ModelRep> models =
            this.jdbcTemplate
                .query(sql, new Object[] { modelId, packageId, workingWorkGroup }, new ModelResultSetExtractor());

        return models;

    }

    /**
     * Lists the model groups of one modeling system, or the groups outside any system when neither
     * name nor version is given, with filtering, paging and the work-group limit.
     */
    @Override
    public List<ModelGroupRep> getModelGroupRepsForModSys(ModelGroupFilter modelGroupFilter, RequestParams requestParams,
        String modelingSystemName,
        String modelingSystemVersion) {

        // Unlike getModelRepWithIdForModSys, either value alone selects the system branch. If only
        // one is given, the other is bound as null and its SQL equality matches no row.
        boolean hasModelingSystem =
            StringUtils.isNotEmpty(modelingSystemName) ||
                StringUtils.isNotEmpty(modelingSystemVersion);

        String modelCntSql = "select count(model_sk) from model_group_x_model mgxm where mgxm.model_group_sk=mg.model_group_sk";

        // Pulls the NULL modelingsystem/no modeling system
        String sql = null;
        String sqlModifiers = null;

        // Both branches end the where clause with "AND ", and the filter condition appended below
        // completes it.
        if (hasModelingSystem) {

            sql = "select mg.*, (" + modelCntSql + ") as model_cnt";
            sql += ", ms.modeling_system_nm, ms.modeling_system_version";
            sql += ", cp.content_package_nm, cp.content_package_version, cp.content_package_type, cp.developed_by_org";
            sql += " from model_group mg";
            sql += " left join modeling_system ms on (mg.modeling_system_sk=ms.modeling_system_sk)";
            sql += " left join content_package cp on (mg.content_package_sk=cp.content_package_sk)";
            sql += " where ms.modeling_system_nm=:modelingSystemName AND ms.modeling_system_version=:modelingSystemVersion AND ";
            sqlModifiers = FilterHelper.getSqlModifiers(ModelGroupFilter.FILTER_FIELDS_MAP, requestParams);

        } else {
            sql = "select mg.*, (" + modelCntSql + ") as model_cnt ";
            sql += ", cp.content_package_nm, cp.content_package_version, cp.content_package_type, cp.developed_by_org";
            sql += " from model_group mg";
            sql += " left join content_package cp on (mg.content_package_sk=cp.content_package_sk)";
            sql += " where mg.modeling_system_sk IS NULL AND ";
            sqlModifiers = FilterHelper.getSqlModifiers(ModelGroupFilter.FILTER_FIELDS_MAP, requestParams);

        }

        // SUMMARY depth maps the flat columns of each row into one group rep.
        ModelGroupRepMapper modelGroupRepMapper = new ModelGroupRepMapper(ModelGroupRepMapper.Depth.SUMMARY);

        // The filter's field values seed the named parameters; the work group and system values
        // are added to the same source later.
        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource(modelGroupFilter.getFieldValues());

        sql += FilterHelper.createSqlWhereCondition(modelGroupFilter, ModelGroupFilter.FILTER_FIELDS_MAP);
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mg");
        sql += sqlModifiers;

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();

        sqlParameterSource.addValue("workGroupName", workingWorkGroup);
        // Both system values are bound in both branches. In the branch without a system the SQL
        // has no such placeholders, and the named template only reads the parameters the SQL
        // names.
        sqlParameterSource.addValue("modelingSystemName", modelingSystemName);
        sqlParameterSource.addValue("modelingSystemVersion", modelingSystemVersion);

        List<ModelGroupRep> modelGroupReps = this.namedParameterJdbcTemplate.query(sql, sqlParameterSource, modelGroupRepMapper);
        logger.trace(String.format("Got %d model groups for filter %s", modelGroupReps.size(), modelGroupFilter));

        // Fills display names only; unlike getModelGroupReps with a filter, function sets are not
        // loaded here.
        for (ModelGroupRep modelGroupRep : modelGroupReps) {
            populateModelGroupFields(modelGroupRep);
        }

        return modelGroupReps;
    }

    /**
     * Only the black-box model group package type is handled. Every other type returns null rather
     * than an empty list.
     */
    @Override
    public List<ModelGroupRep> getModelGroupRepsForContentPackage(ContentPackageType contentType, ModelGroupFilter modelGroupFilter, RequestParams requestParams,
        String contentPackageName, String contentPackageVersion) {

        if (contentType == ContentPackageType.blackBoxModelGroup) {
            return getModelGroupRepsForBlackboxModelGroupPackage(modelGroupFilter, requestParams, contentPackageName, contentPackageVersion);
        }

        return null;
    }

    /**
     * Same query shape as the modeling-system listing, but the groups are selected by content
     * package name and version through the cp join.
     */
    private List<ModelGroupRep> getModelGroupRepsForBlackboxModelGroupPackage(ModelGroupFilter modelGroupFilter, RequestParams requestParams,
        String contentPackageName,
        String contentPackageVersion) {

        String modelCntSql = "select count(model_sk) from model_group_x_model mgxm where mgxm.model_group_sk=mg.model_group_sk";

        String sql = null;
        String sqlModifiers = null;

        sql = "select mg.*, (" + modelCntSql + ") as model_cnt, ";
        sql +=
            " ms.modeling_system_nm, ms.modeling_system_version, cp.content_package_nm, cp.content_package_version, cp.content_package_type, cp.developed_by_org";
        sql += " from model_group mg";
        sql += " left join modeling_system ms on (mg.modeling_system_sk=ms.modeling_system_sk)";
        sql += " left join content_package cp on (mg.content_package_sk=cp.content_package_sk)";
        // The content package values come from the arguments and are bound by name below, together
        // with the filter values and the work group.
        sql += " where cp.content_package_nm=:contentPackageName AND cp.content_package_version=:contentPackageVersion AND ";
        sqlModifiers = FilterHelper.getSqlModifiers(ModelGroupFilter.FILTER_FIELDS_MAP, requestParams);

        ModelGroupRepMapper modelGroupRepMapper = new ModelGroupRepMapper(ModelGroupRepMapper.Depth.SUMMARY);

        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource(modelGroupFilter.getFieldValues());

        sql += FilterHelper.createSqlWhereCondition(modelGroupFilter, ModelGroupFilter.FILTER_FIELDS_MAP);
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mg");
        sql += sqlModifiers;

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();

        sqlParameterSource.addValue("workGroupName", workingWorkGroup);
        sqlParameterSource.addValue("contentPackageName", contentPackageName);
        sqlParameterSource.addValue("contentPackageVersion", contentPackageVersion);

        List<ModelGroupRep> modelGroupReps = this.namedParameterJdbcTemplate.query(sql, sqlParameterSource, modelGroupRepMapper);
        logger.trace(String.format("Got %d model groups for filter %s", modelGroupReps.size(), modelGroupFilter));

        // populate all reps
        for (ModelGroupRep modelGroupRep : modelGroupReps) {
            populateModelGroupFields(modelGroupRep);
        }

        return modelGroupReps;
    }

    /**
     * Builds a rep from the model bean returned by BeanService. Every model gets its key, ids,
     * name, hidden flag and author fields. Visible models also get form details, subtype data,
     * modeling system and variables. Hidden models get only states, content package and TMX data,
     * and only when they belong to a content package.
     */
    private ModelRep loadModel(int id) throws Exception {

        AbstractModel model = beanService.getModel(id);

        boolean hidden = model.isHidden();
        ModelRep modelRep = new ModelRep();
        modelRep.setSk(model.getDBKey());
        modelRep.setModelId(model.getModelId());
        modelRep.setName(model.getName());
        modelRep.setHidden(hidden);
        // The rep's created time and created-by come from the bean's last-updated values.
        modelRep.setCreatedTime(model.getLastUpdated());
        modelRep.setCreatedBy(model.getLastUpdatedByUser());

        if (!hidden) {
            // model info
            modelRep.setFormType(model.getModelForm());
            modelRep.setDescription(model.getDesc());
            modelRep.setDeveloper(model.getDeveloper());
            modelRep.setCategory(model.getModelCategory());
            modelRep.setInterval(model.getDateInterval());
            modelRep.setGeneratedCode(model.getGeneratedCode());

            // The subtype branches exclude each other; a model that is none of these four types
            // gets only the common fields set after them.
            if (model instanceof ConstantModel) {
                ConstantModel constModel = (ConstantModel) model;
                modelRep.setConstValue(constModel.getValue());
            } else if (model instanceof HazardsModel) {
                HazardsModel hazardsModel = (HazardsModel) model;

                modelRep.setBaselineStrataVariableName(hazardsModel.getBaselineStrataVarName());
                String ageVarName = hazardsModel.getHazardAgeVarName();
                modelRep.setAgeVariableName(ageVarName);

                // Builds a table with one row per age and one column per stratum, after a first
                // column that holds the age variable name. With no curves, get(0) throws, and
                // getModelRep reports that as model not found.
                List<HazardsCurve> hazardCurves = hazardsModel.getHazardsCurves();
                HazardsCurve firstCurve = hazardCurves.get(0);

                List<HazardsCurve.HazardValuePair> ageValuePairsForFirstCurve = firstCurve.getHazardAgeValuePairs();
                // The row count comes from the first curve. Ages are taken from the first curve
                // only and values are placed by position, so every curve must list the same ages
                // in the same order. A longer later curve overruns the array.
                HazardCurvesRep hazardCurveRep = new HazardCurvesRep(ageValuePairsForFirstCurve.size());

                // 1st is age
                hazardCurveRep.addHeader(ageVarName);

                // array of age based values, filled below
                HazardAgeBasedValuesRep[] hazardValuesArray = hazardCurveRep.getAllAgeBasedHazardValues();

                // 2nd on - the risk drivers

                int strataIdx = 0;
                // Example: curves S1 with (1, 0.1), (2, 0.2) and S2 with (1, 0.3), (2, 0.4) give
                // headers [age, S1, S2] and rows 1 -> [0.1, 0.3] and 2 -> [0.2, 0.4].
                for (final HazardsCurve curve : hazardsModel.getHazardsCurves()) {

                    // define the strata
                    String strataName = curve.getStrataName();
                    hazardCurveRep.addHeader(strataName);

                    // set the hazard values
                    List<HazardsCurve.HazardValuePair> ageValuePairs = curve.getHazardAgeValuePairs();
                    int ageIdx = 0;
                    for (HazardsCurve.HazardValuePair pair : ageValuePairs) {

                        // set the ages on first iteration only
                        if (strataIdx == 0) {
                            // The array starts with empty slots, so the row objects are created
                            // during the first stratum and reused by later strata to append their
                            // values.
                            hazardValuesArray[ageIdx] = new HazardAgeBasedValuesRep(pair.age);
                        }

                        // set the hazard value
                        hazardValuesArray[ageIdx++].addValue(pair.value);
                    }

                    // Counts strata so that only the first curve creates rows; ageIdx restarts at
                    // 0 for each curve.
                    ++strataIdx;
                }

                modelRep.setHazardCurves(hazardCurveRep);

            } else if (model instanceof CustomModel) {
                CustomModel customModel = (CustomModel) model;
                modelRep.setModelFormExpression(customModel.getModelFormExpression());
            } else if (model instanceof TmxModel) {
                TmxModel tmxModel = (TmxModel) model;
                // The TMX type and interval are copied to the rep and also to a transition matrix
                // rep named after the model, which carries the model's to-states.
                modelRep.setTmxType(tmxModel.getTmxType());
                modelRep.setCdfName(tmxModel.getCdfName());
                modelRep.setInvcdfName(tmxModel.getInvcdfName());
                modelRep.setInterval(tmxModel.getDateInterval());

                ModelTransitionMatrixRep transitionMatrixRep = new ModelTransitionMatrixRep();
                transitionMatrixRep.setName(tmxModel.getName());
                transitionMatrixRep.setTmxType(tmxModel.getTmxType());
                transitionMatrixRep.setToStates(tmxModel.getToStates());
                modelRep.setTransitionMatrix(transitionMatrixRep);

                List<TmxTransitionRep> transitionReps = new ArrayList<TmxTransitionRep>();
                // One transition rep per bean transition, in the order the model returns them.
                for (TmxTransition transition : tmxModel.getTransitions()) {
                    TmxTransitionRep tmxTransRep = new TmxTransitionRep();
                    tmxTransRep.setFromState(transition.getFromState());
                    tmxTransRep.setToState(transition.getToState());
                    tmxTransRep.setValue(transition.getValue());
                    transitionReps.add(tmxTransRep);
                }

                modelRep.setTmxTransitions(transitionReps);
            }

            // Common result fields are set after the subtype branches, whatever the model's type.
            modelRep.setTransitionMatrixName(model.getTransitionMatrixName());
            modelRep.setFromState(model.getFromState());
            modelRep.setToState(model.getToState());
            modelRep.setResultVariableFormType(model.getResultVariableForm());
            modelRep.setResultVariableName(model.getResultVariableName());
            modelRep.setFitStatistics(model.getFitStats());
            modelRep.setDocumentationLink(model.getDocUrl());

            // attach the modeling system summary
            if (model.getModelingSystemSk() != null) {
                // Only a shallow modeling system is loaded, and the rep holds the summary made
                // from it.
                ModelingSystemRep ms = this.modelingSystemService.getModelingSystemShallow(model.getModelingSystemSk());
                modelRep.setModelingSystem(ModelingSystemServiceImpl.createModelingSystemSummary(ms));
            }

            // variables
            if (model instanceof LinearModel) {
                // Only linear and Enterprise Miner models carry variables; other forms keep a rep
                // with no variable list set here.
                fetchVariables((LinearModel) model, modelRep);
            } else if (model instanceof EnterpriseMinerModel) {
                fetchVariables((EnterpriseMinerModel) model, modelRep);
                modelRep.setEmModelFolder(((EnterpriseMinerModel) model).getEmModelFolder());
            }

            // Runs last because it reads the form type, TMX type, interval and transition matrix
            // set above to build their display names.
            populateModelFields(modelRep);
        } else { // hidden

            // A hidden model outside a content package returns only the basic fields set before
            // the branch.
            if (model.getContentPackageSk() != null) {
                modelRep.setFromState(model.getFromState());
                modelRep.setToState(model.getToState());

                // The full content package rep is loaded by its key and attached to the hidden
                // model.
                ContentPackageRep contentPackage = this.contentPackageService.getContentPackage(model.getContentPackageSk());
                modelRep.setContentPackage(contentPackage);

                // If this is a TMX type, we must set the TMX-specific
                // attributes
                if (model instanceof TmxModel) {
                    TmxModel tmxModel = (TmxModel) model;
                    modelRep.setTmxType(tmxModel.getTmxType());
                    modelRep.setCdfName(tmxModel.getCdfName());
                    modelRep.setInvcdfName(tmxModel.getInvcdfName());
                    modelRep.setInterval(tmxModel.getDateInterval());
                }
            }
        }

        return modelRep;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
        MimException.class })
    public ModelRep createModel(ModelRep modelRep) {
        // Runs inside a Spring transaction that rolls back on MimException.
        return createOrUpdateModel(modelRep, UpdateMode.CREATE);
    }

    private ModelRep createOrUpdateModel(ModelRep modelRepToCreate, UpdateMode updateMode) {

        // Requires a session with a user; the user's name becomes the rep's created-by.
        RiskUser user = RiskSessionHolder.getSession().getUser();

        modelRepToCreate.setCreatedBy(user.getName());

        // Only CREATE writes to the database; with UPDATE the rep is returned with only created-by
        // changed.
        if (updateMode == UpdateMode.CREATE) {

            String workingWorkGroup = workGroupService.getWorkingWorkGroup();
            // The helper writes through the named-parameter template and, judging by the existing
            // comment below, sets the new key on the rep.
            ModelRepPersistenceHelper repHelper = new ModelRepPersistenceHelper(namedParameterJdbcTemplate);

            // add a model
            // set the id
            repHelper.insertModelBasicsIntoDB(modelRepToCreate, workingWorkGroup);

            // A hidden model is stored with its basic row only; forms, curves, states and
            // variables are skipped.
            if (!modelRepToCreate.isHidden()) {

                // Every child row below is keyed by this value, so the basic insert must have put
                // the generated key on the rep.
                int modelKey = modelRepToCreate.getSk();

                ModelFormType modelType = modelRepToCreate.getFormType();
                // variableName falls back to the age variable when no baseline strata name is
                // given, and it decides below whether curves are written.
                if (modelType == ModelFormType.proportionalHazard || modelType == ModelFormType.pdCurves) {
                    String variableName = modelRepToCreate.getBaselineStrataVariableName();
                    if (variableName == null) {
                        variableName = modelRepToCreate.getAgeVariableName();
                    }

                    String baselineStrataVariableName = modelRepToCreate.getBaselineStrataVariableName();
                    // An empty or null baseline name is replaced with a single space. This runs
                    // after the basic row was written, so it changes the returned rep and not that
                    // row.
                    if (StringUtils.isEmpty(baselineStrataVariableName)) {
                        baselineStrataVariableName = " ";
                        modelRepToCreate.setBaselineStrataVariableName(baselineStrataVariableName);
                    }

                    // variableName was taken before the replacement above. Example: a baseline
                    // name of "" is non-null, so the curves are inserted even without an age
                    // variable.
                    if (variableName != null) {
                        repHelper.insertProportionalHazardCurves(modelKey, modelRepToCreate.getHazardCurves());
                    }
                } else if (modelType == ModelFormType.transitionMatrix) {

                    // Writes the model's to-states and transitions into the per-model TMX tables
                    // keyed by modelKey.
                    insertTransitionMatrixModelTransitionMatrices(modelRepToCreate, modelKey);

                }

                // Forms that carry input variables. Proportional hazard models appear both here
                // and above, so they get curves and variables; pdCurves and transition matrix
                // models get no variables.
                if (modelType == ModelFormType.linear ||
                    modelType == ModelFormType.logit ||
                    modelType == ModelFormType.cloglog ||
                    modelType == ModelFormType.fractionalLogit ||
                    modelType == ModelFormType.proportionalHazard ||
                    modelType == ModelFormType.emModel ||
                    modelType == ModelFormType.custom) {

                    List<VariableRep> variableReps = modelRepToCreate.getVariables();
                    if (org.apache.commons.collections.CollectionUtils.isNotEmpty(variableReps)) {
                        for (VariableRep variableRep : variableReps) {
                            // Each variable is tied to its model before its own row is written.
                            // The coefficients are then written in one call, after every variable
                            // row exists.
                            variableRep.setOwnerModelId(modelKey);
                            variableRep.fixPwlGroupName();
                            repHelper.insertVarToDB(variableRep);
                        }

                        repHelper.insertCoefficientsIntoDB(modelKey, variableReps);
                    }
                }
            }

        }

        return modelRepToCreate;
    }

    /**
     * The order of the variables follows the iteration order of the model's input variable map.
     */
    private void fetchVariables(
        LinearModel model, ModelRep modelRep) {

        Collection<AbstractVar> vars = model.getInputVarsMap().values();

        List<VariableRep> variableReps = setModelVariables(vars, model);
        modelRep.setVariables(variableReps);
    }

    /**
     * Enterprise Miner variables keep the order of the model's list.
     */
    private void fetchVariables(final EnterpriseMinerModel model, final ModelRep modelRep) {

        List<AbstractVar> vars = model.getVars();

        List<VariableRep> variableReps = setModelVariables(vars, model);
        modelRep.setVariables(variableReps);
    }

    /**
     * Makes one rep per variable. It copies the common fields, then the fields of the concrete
     * variable subtype, then the coefficient for linear models, and last the display names.
     * Enterprise Miner variables get no coefficient.
     */
    private List<VariableRep> setModelVariables(Collection<AbstractVar> vars, AbstractModel model) {
        List<VariableRep> variableReps = new ArrayList<VariableRep>(vars.size());
        for (AbstractVar abstractVar : vars) {

            VariableRep variableRep = new VariableRep();
            variableRep.setName(abstractVar.getName());
            variableRep.setDescription(abstractVar.getDesc());
            variableRep.setVariableType(abstractVar.getVarType());
            variableRep.setDataType(abstractVar.getDataType());
            variableRep.setCalculationType(abstractVar.getCalcType());
            variableRep.setAgeIndexByExp(abstractVar.getAgeIndexByExp());

            // deal with additional fields depending on the type
            if (abstractVar instanceof AbstractDerivedVar) {

                // Derived variables get their parent and the root parent, which the model resolves
                // from the parent name.
                AbstractDerivedVar derivedVar = (AbstractDerivedVar) abstractVar;

                // set parent
                String parentName = derivedVar.getParentName();
                // A blank parent name leaves both parent fields unset on the rep.
                if (StringUtils.isNotBlank(parentName)) {
                    variableRep.setParentVariableName(parentName);
                    variableRep.setRootParentVariableName(model.findRootParentVarName(derivedVar.getParentName()));
                }

                if (abstractVar instanceof FuncDerivedVar) {

                    FuncDerivedVar functionVar = (FuncDerivedVar) abstractVar;
                    FuncType functionType = functionVar.getFuncType();
                    variableRep.setFuncType(functionType);
                    // This raw enum name is replaced by populateVarFields at the end of the loop,
                    // because the function type is non-null.
                    variableRep.setFuncTypeName(functionVar.getFuncType().name());

                    // The lag count is copied only for the lag and dif functions.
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

                    PiecewiseLinear1dVar piecewise1d = (PiecewiseLinear1dVar) abstractVar;

                    variableRep.setKnotValue1(piecewise1d.getKnot());
                    variableRep.setTextExpression(piecewise1d.getTextExpression());
                    // A group id of zero or less means no piecewise-linear group, so neither the
                    // group id nor the group name is set.
                    if (piecewise1d.getPwlGroupId() > 0) {
                        variableRep.setPwlGroupId(
                            piecewise1d.getPwlGroupId());

                        variableRep.setPwlGroupName(
                            piecewise1d.getPwlGroupName());
                    }
                } else if (abstractVar instanceof PiecewiseLinear2dVar) {

                    PiecewiseLinear2dVar piecewise2d = (PiecewiseLinear2dVar) abstractVar;

                    variableRep.setParentVariableName2(piecewise2d.getParentName2());
                    // The second parent is resolved to its root the same way as the first one in
                    // the derived-variable block.
                    variableRep.setRootParentVariableName2(model.findRootParentVarName(abstractVar.getParentName2()));
                    variableRep.setKnotValue1(piecewise2d.getKnot1());
                    variableRep.setKnotValue2(piecewise2d.getKnot2());
                    variableRep.setParentVariableName2(piecewise2d.getParentName2());

                    variableRep.setTextExpression(piecewise2d.getTextExpression1());
                    variableRep.setTextExpression2(piecewise2d.getTextExpression2());
                    if (piecewise2d.getPwlGroupId() > 0) {
                        variableRep.setPwlGroupId(
                            piecewise2d.getPwlGroupId());

                        variableRep.setPwlGroupName(
                            piecewise2d.getPwlGroupName());
                    }
                }

            } else if (abstractVar instanceof ConstantNumericVar) {

                // Constant variables carry their value in constValue; predefined root variables
                // carry no extra field.
                ConstantNumericVar constVar = (ConstantNumericVar) abstractVar;
                variableRep.setConstValue(constVar.getValue());
            } else if (abstractVar instanceof PredefinedRootVar) {

                // no value to set
            }

            if (model instanceof LinearModel) {

                // set coefficient
                BigDecimal coefficient = ((LinearModel) model).getCoef(abstractVar);
                // Coefficients are looked up per variable from the linear model. Variables of
                // Enterprise Miner models keep a null coefficient.
                variableRep.setCoefficient(coefficient);
            }

            // Localized type names are filled only after all type fields on the rep are set.
            populateVarFields(variableRep);

            // add it to the list
            variableReps.add(variableRep);
        }
        return variableReps;
    }

    /*************************************************************************/
    // Model group methods
    /*************************************************************************/

    @Override
    public List<ModelGroupRep> getModelGroupReps(ModelGroupFilter modelGroupFilter, RequestParams requestParams) {

        // Lists model groups with their model count and their modeling system and content package
        // names, applying filter, work group and paging, then loads the function sets of each
        // group with one more query per group.
        String modelCntSql = "select count(model_sk) from model_group_x_model mgxm where mgxm.model_group_sk=mg.model_group_sk";
        String sql =
            "select mg.*, (" + modelCntSql + ") as model_cnt, ms.modeling_system_nm, ms.modeling_system_version";
        sql += ", cp.content_package_nm, cp.content_package_version, cp.content_package_type, cp.developed_by_org";
        sql += " from model_group mg";
        sql += " left join modeling_system ms on (mg.modeling_system_sk=ms.modeling_system_sk)";
        sql += " left join content_package cp on (mg.content_package_sk=cp.content_package_sk)";
        // The filter condition appended below must follow the bare "where ".
        sql += " where ";
        String sqlModifiers = FilterHelper.getSqlModifiers(ModelGroupFilter.FILTER_FIELDS_MAP, requestParams);

        ModelGroupRepMapper modelGroupRepMapper = new ModelGroupRepMapper(ModelGroupRepMapper.Depth.SUMMARY);

        MapSqlParameterSource sqlParameterSource = new MapSqlParameterSource(modelGroupFilter.getFieldValues());

        sql += FilterHelper.createSqlWhereCondition(modelGroupFilter, ModelGroupFilter.FILTER_FIELDS_MAP);
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.NAMED, "mg");
        sql += sqlModifiers;

        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        sqlParameterSource.addValue("workGroupName", workingWorkGroup);

        List<ModelGroupRep> modelGroupReps = this.namedParameterJdbcTemplate.query(sql, sqlParameterSource, modelGroupRepMapper);
        logger.trace(String.format("Got %d model groups for filter %s", modelGroupReps.size(), modelGroupFilter));

        for (ModelGroupRep modelGroupRep : modelGroupReps) {
            populateModelGroupFields(modelGroupRep);
            // Only the listing with a filter attaches function sets to each group.
            loadFunctionSets(modelGroupRep);
        }

        return modelGroupReps;
    }

    /**
     * Loads groups by key after an ownership check. Keys with no row are left out and no display
     * names are filled.
     */
    @Override
    public List<ModelGroupRep> getModelGroupReps(List<Integer> ids) {

        // get models only if the user own them
        workGroupService.checkWorkGroupOwnership(ids, "model_group", "model_group_sk");

        // The flags request output variables and cash flow leg names but no models and no UDL
        // text. The left joins can return several rows per group, and the extractor receives all
        // of them.
        String sql = createGetModelGroupsSql(jdbcMetadataHelper, true, false, false, true);
        sql += " where ";
        sql += JdbcUtils.getScalableInPlaceholdersExpr("mg.model_group_sk", ids.size());

        ModelGroupResultSetExtractor modelGroupRepExtractor = new ModelGroupResultSetExtractor();
        // The extractor gets every modeling system, loaded shallow, to resolve system keys on the
        // groups.
        modelGroupRepExtractor.setModelingSystems(this.modelingSystemService.getModelingSystemsShallow());
        List<ModelGroupRep> modelGroupReps = jdbcTemplate.query(sql, ids.toArray(new Object[0]), modelGroupRepExtractor);
        logger.trace(String.format("Got %d model groups", modelGroupReps.size()));

        return modelGroupReps;
    }

    /**
     * Loads one full group: the base row, then UDL text, output variables, cash flow legs, models,
     * variables when asked, and transition matrices with their TMX types. Display names are filled
     * last.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
    public ModelGroupRep getModelGroupRep(int modelGroupId, List<String> fields) {

        logger.debug("getModelGroupRep for modelGroupId=" + modelGroupId);

        // get model group only if user own it
        workGroupService.checkWorkGroupOwnership(modelGroupId, "model_group", "model_group_sk");

        // create SQL to read model group including all associated objects
        // excluding out_variables
        String sql = createGetModelGroupsSql(jdbcMetadataHelper, false, false, false, false);
        sql += " where mg.model_group_sk = ?";

        ModelGroupResultSetExtractor modelGroupResultSetExtractor = new ModelGroupResultSetExtractor();

        List<ModelingSystemRep> modelingSystems = this.modelingSystemService.getModelingSystemsShallow();
        modelGroupResultSetExtractor.setModelingSystems(modelingSystems);

        // The same modeling system list is passed to fetchModelGroupModels so the models resolve
        // their systems without a second lookup.
        List<ModelGroupRep> modelGroupList = jdbcTemplate.query(sql, new Object[] { modelGroupId }, modelGroupResultSetExtractor);

        if (modelGroupList.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.ModelGroupNotFound.txt"),
                Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupId, "id")));
        }

        ModelGroupRep modelGroupRep = modelGroupList.get(0);

        // get UDL
        String udl = fetchUdl(modelGroupId);
        modelGroupRep.getUdl().setCode(udl);

        fetchOutputVars(modelGroupRep);
        fetchCashFlowLegs(modelGroupRep);
        fetchModelGroupModels(modelGroupRep, modelingSystems);

        // Variables load only for visible groups when fields are given. If both keys are present,
        // rootVariables wins.
        if (!modelGroupRep.isHidden() && fields != null) {
            if (fields.contains("rootVariables")) {
                loadRootVariables(modelGroupRep);
            } else if (fields.contains("allVariables")) {
                loadAllVariables(modelGroupRep);
            }
        }

        // Each matrix row joins to its states, and order_idx keeps the states in the order they
        // were written.
        sql =
            "SELECT * FROM model_transition_matrix mtm JOIN model_transition_state mts ON (mtm.model_transition_matrix_sk = mts.model_transition_matrix_sk)";
        sql += " WHERE model_group_sk = ? ORDER BY order_idx";

        List<ModelTransitionMatrixRep> modelTransitionMatrices =
            jdbcTemplate.query(
                sql, new Object[] { modelGroupId }, new ModelTransitionMatrixResultSetExtractor());

        // TMX types are matched by name: a group matrix takes the type of the group's model whose
        // name equals the matrix name. When two models share a name, the last one read wins.
        Map<String, TmxType> modelTypeMap = new HashMap<String, TmxType>();

        // loop through all models and add the ones of TMX type to modeltypemap
        for (ModelGroupModelRep mgm : modelGroupRep.getModelGroupModels()) {

            if (mgm.getModel().getTmxType() != null) {
                modelTypeMap.put(mgm.getModel().getName(), mgm.getModel().getTmxType());
            }
        }

        for (ModelTransitionMatrixRep modelTransitionMatrixRep : modelTransitionMatrices) {
            TmxType tmxType = modelTypeMap.get(modelTransitionMatrixRep.getName());

            // matrices without a matching TMX model default to the model type
            if (tmxType == null) {
                tmxType = TmxType.model;
            }

            modelTransitionMatrixRep.setTmxType(tmxType);
            // The localized name is set here because this matrix rep is not passed through
            // populateModelFields.
            modelTransitionMatrixRep.setTmxTypeName(Messages.getDbString(tmxType));
        }

        modelGroupRep.setTransitionMatrices(modelTransitionMatrices);

        // Runs after fetchModelGroupModels so the attached models also get their display names.
        populateModelGroupFields(modelGroupRep);

        return modelGroupRep;
    }

    private String fetchUdl(int modelGroupId) {
        // queryForObject expects exactly one row; the group row was already found above.
        String udl = jdbcTemplate.queryForObject("select udl_text from model_group where model_group_sk = ?", String.class, modelGroupId);
        return udl;
    }

    private void fetchModelGroupModels(ModelGroupRep modelGroupRep, List<ModelingSystemRep> modelingSystems) {
        ModelGroupModelRepMapper modelGroupModelRepMapper = new ModelGroupModelRepMapper();
        modelGroupModelRepMapper.setModelingSystems(modelingSystems);
        // The using clauses join on same-named columns. The content package join is left so that
        // models outside a package still appear.
        String sql = "select * from mim_model join model_group_x_model using(model_sk) left join content_package using(content_package_sk) where model_group_sk = ?";
        List<ModelGroupModelRep> modelGroupModels = jdbcTemplate.query(sql, modelGroupModelRepMapper, modelGroupRep.getSk());
        modelGroupRep.setModelGroupModels(modelGroupModels);
    }

    private void fetchOutputVars(ModelGroupRep modelGroupRep) {
        // Output variables belong to the UDL part of the rep, not to the group itself.
        String sql = "select * from out_variable where model_group_sk = ?";
        List<OutputVariableRep> outputVars = jdbcTemplate.query(sql, new OutputVariableRepMapper(), modelGroupRep.getSk());
        modelGroupRep.getUdl().setOutputVariables(outputVars);
    }

    private void fetchCashFlowLegs(ModelGroupRep modelGroupRep) {
        String sql = "select * from cash_flow_leg where model_group_sk = ?";
        List<CashFlowLegRep> cashFlowLegs = jdbcTemplate.query(sql, new CashFlowLegRepMapper(), modelGroupRep.getSk());

        // When the group has no legs, setCashFlowLegs is not called, so the rep keeps the value
        // the extractor gave it.
        if (cashFlowLegs.size() > 0) {
            modelGroupRep.setCashFlowLegs(cashFlowLegs);
        }
    }

    /**
     * Creates SQL to read model group including all associated objects.
     *
     * @param jdbcMetadataHelper
     * @param withOutVars
     * @param withModels
     * @param withUdl
     * @param withCashFlowLegs
     * @return SQL to read model group including all associated objects.
     */
    public static String createGetModelGroupsSql(JdbcMetadataHelper jdbcMetadataHelper, boolean withOutVars, boolean withModels, boolean withUdl,
        boolean withCashFlowLegs) {
        // The udl_text column is always in the select list, as null when not requested, so it is
        // present in the result either way.
        String udlSql = (withUdl ? "mg.udl_text" : "null as udl_text");
        String sql =
            "select mg.model_group_sk, mg.model_group_nm, mg.model_group_desc, " + udlSql + ", mg.monte_carlo_flg, mg.updated_dttm, mg.updated_user_id, mg.created_user_id, " +
                "mg.work_group_nm, kind_cd, mg.modeling_system_sk, mg.content_package_sk, mg.hidden_flg, mg.developer_nm,";
        if (withModels) { //List view (not detailed view)
            // The list view adds every mim_model column with the m_ prefix plus the link table
            // columns; the detail view adds only a null m_model_sk, so that column exists either
            // way.
            String mmColumnsStr = jdbcMetadataHelper.getAliasedColumnsString("mim_model", "mm", "m_");
            sql += mmColumnsStr;
            sql += ", mgxm.*, ";
        } else {
            sql += " null as m_model_sk,";
        }
        // Each branch above ends its text with a comma, so the count subquery must come next.
        sql += MODEL_GROUP_MODEL_CNT_SQL;

        // Risk data object columns get the rdo_ prefix so they do not clash with same-named model
        // group columns.
        sql += ",  " + jdbcMetadataHelper.getAliasedColumnsString("risk_data_object", "rdo", "rdo_");

        // function set fields with their modeling systems
        sql += ", fsr.function_set_nm, fsr.modeling_system_sk as fs_modeling_system_sk, fsms.modeling_system_nm as fs_modeling_system_nm," +
            " fsms.modeling_system_version as fs_modeling_system_version";

        sql += ", cp.content_package_nm, cp.content_package_version, cp.content_package_type, cp.developed_by_org";

        if (withOutVars) {
            // Output variable columns are added without a prefix.
            sql += ", ov.*";
        }

        if (withCashFlowLegs) {
            sql += ", cfl.cash_flow_leg_nm";
        }

        sql += " from model_group mg";
        sql += " left join risk_data_object rdo on(mg.model_group_sk = rdo.model_group_sk)";
        sql += " left join function_set_ref fsr on (mg.model_group_sk = fsr.model_group_sk)";
        sql += " left join content_package cp on (mg.content_package_sk=cp.content_package_sk)";
        // This join uses fsr, so it must come after the function_set_ref join.
        sql += " left join modeling_system fsms on (fsr.modeling_system_sk = fsms.modeling_system_sk)";

        if (withModels) {
            sql += " left join model_group_x_model mgxm on(mg.model_group_sk = mgxm.model_group_sk)";
            sql += " left join mim_model mm on(mm.model_sk = mgxm.model_sk)";
        }

        if (withCashFlowLegs) {
            sql += " left join cash_flow_leg cfl on(mg.model_group_sk = cfl.model_group_sk)";
        }

        if (withOutVars) {
            sql += " left join out_variable ov on(mg.model_group_sk = ov.model_group_sk)";
        }

        return sql;

    }

    /**
     * Gives each model of the group a new empty variable list, then adds only predefined root
     * variables that have no first and no second parent. Each one is read with only its name and
     * type.
     */
    private void loadRootVariables(final ModelGroupRep modelGroupRep) {

        String sql = "select mv.model_sk, mv.variable_nm, mv.variable_type_cd from mim_variable mv";
        // A parent counts as missing when it is null or only spaces, for both parent columns.
        sql += " where (parent_variable_nm is null or trim(parent_variable_nm) = '') and (parent_variable2_nm is null or trim(parent_variable2_nm) = '')";
        // only predefined root variables
        sql += " and variable_type_cd = '" + VarType.predefinedRoot.name() + "'";
        sql += " and model_sk in (select model_sk from model_group_x_model where model_group_sk = ?)";

        final Map<Integer, ModelRep> modelMap = new HashMap<Integer, ModelRep>();

        // create map of ids and models
        for (ModelGroupModelRep modelGroupModel : modelGroupRep.getModelGroupModels()) {
            ModelRep model = modelGroupModel.getModel();
            model.setVariables(new ArrayList<VariableRep>());
            modelMap.put(model.getSk(), model);
        }

        jdbcTemplate.query(sql, new Object[] { modelGroupRep.getSk() }, new RowCallbackHandler() {

            @Override
            public void processRow(ResultSet rs) throws SQLException {

                // The subquery selects only models linked to this group, so each model_sk should
                // match a key added to modelMap from the group's models.
                int modelSk = rs.getInt("model_sk");
                String varName = rs.getString(VariableMapper.VARIABLE_NAME_FIELD);
                String varTypeStr = rs.getString(VariableMapper.VARIABLE_TYPE_CD_FIELD);
                VarType varType = VariableMapper.parseVarType(varTypeStr);

                VariableRep var = new VariableRep();
                var.setName(varName);
                var.setVariableType(varType);

                modelMap.get(modelSk).getVariables().add(var);
            }
        });

    }

    /**
     * Attaches the group's function sets. The first reference decides the modeling system: when
     * its key is 0, or the system is not found, nothing is set. Otherwise every set gets that one
     * system. Example: refs A and B both with system 7 give two reps bound to system 7.
     */
    private void loadFunctionSets(ModelGroupRep modelGroupRep) {

        String sql = "select * from function_set_ref where model_group_sk=?";
        FunctionSetCrossRefMapper fscrMapper = new FunctionSetCrossRefMapper();
        List<FunctionSetCrossRef> crossReferences = jdbcTemplate.query(sql, new Object[] { modelGroupRep.getSk() }, fscrMapper);

        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(crossReferences)) {

            // need to create the modeling system REP
            if (crossReferences.get(0).getModelingSystemKey() != 0) {

                // A single shallow lookup is made, using only the first reference's system key.
                ModelingSystemRep crossModSystem = this.modelingSystemService
                    .getModelingSystemShallow(crossReferences.get(0).getModelingSystemKey());

                // create function set rep
                if (crossModSystem != null) {
                    List<FunctionSetRep> functionSets = new ArrayList<FunctionSetRep>();
                    for (FunctionSetCrossRef fscRef : crossReferences) {
                        FunctionSetRep fsRep = new FunctionSetRep(fscRef.getName(), crossModSystem);
                        functionSets.add(fsRep);
                    }
                    modelGroupRep.setFunctionSets(functionSets);
                    logger.trace(String.format("Got %d function sets for model group %s", functionSets.size(), modelGroupRep.getName()));
                }
            }
        }
    }

    /**
     * Resets each model's variable list, fills hazard curves for hazard and pdCurves models, fills
     * states and transitions for TMX models, then loads every variable of the group's models with
     * its coefficient and appends it to its owner model.
     */
    private void loadAllVariables(final ModelGroupRep modelGroupRep) {

        String sql = "select mv.*, mxv.coefficient from mim_variable mv";
        // use left join here to make sure we get the variable itself with
        // <null> coefficient when it does not belong to the model
        sql += " left join model_x_variable mxv on mv.model_sk = mxv.model_sk AND mv.variable_sk = mxv.variable_sk";
        // Ordering by variable_sk gives each model's list in key order.
        sql += " where mv.model_sk in (select model_sk from model_group_x_model where model_group_sk = ?)";
        sql += " order by mv.variable_sk";

        final Map<Integer, ModelRep> modelMap = new HashMap<Integer, ModelRep>();

        // create map of ids and models
        for (ModelGroupModelRep modelGroupModel : modelGroupRep.getModelGroupModels()) {
            ModelRep model = modelGroupModel.getModel();
            model.setVariables(new ArrayList<VariableRep>());
            modelMap.put(model.getSk(), model);

            if (model.getFormType() == ModelFormType.proportionalHazard || model.getFormType() == ModelFormType.pdCurves) {

                HazardCurveValueMapper hazardCurveValueMapper = new HazardCurveValueMapper();

                String modelSql = "select * from hazards_model_baseline where model_sk = ? ";
                List<HazardCurveValue> hazardCurveValueList =
                    jdbcTemplate.query(modelSql, new Object[] { model.getSk() }, hazardCurveValueMapper);

                // Rows are grouped per stratum in a HashMap, so the strata headers below follow
                // hash iteration order, not the order of the rows.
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
                // strataName holds the strata of the last row read, so the table size comes from
                // that strata's curve alone. A model with no baseline rows leaves it null, the
                // lookup returns null and the size is 0.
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

                // Ages are kept as string keys but sorted as integers. Example: ages 2, 10 and 1
                // come out as 1, 2, 10, where text order would give 1, 10, 2.
                Map<String, ArrayList<BigDecimal>> hazardAgeValuesRepMap = new TreeMap<String, ArrayList<BigDecimal>>(
                    new Comparator<String>() {
                        @Override
                        public int compare(String a, String b) {
                            return Integer.valueOf(a).compareTo(Integer.valueOf(b));
                        }
                    });

                // Headers and values are added in the same strata order. Value i of an age row
                // lines up with header i + 1 only when every stratum has a value for that age.
                for (String strataNm : hazardsCurvesMap.keySet()) {
                    hazardModelCurves.addHeader(strataNm);
                    List<HazardCurveValue> hazardCurveValues = hazardsCurvesMap.get(strataNm);

                    // Each value is appended to the list for its age; a stratum missing an age
                    // leaves that age's list shorter.
                    for (HazardCurveValue hcValue : hazardCurveValues) {
                        String ageStr = String.valueOf(hcValue.getHazardAge());
                        BigDecimal ageValue = hcValue.getHazardValue();
                        if (!hazardAgeValuesRepMap.containsKey(ageStr)) {
                            hazardAgeValuesRepMap.put(ageStr, new ArrayList<BigDecimal>());
                        }
                        hazardAgeValuesRepMap.get(ageStr).add(ageValue);
                    }
                }

                // Age rows are built in ascending age order.
                for (String key : hazardAgeValuesRepMap.keySet()) {
                    // Each row takes its list of values as it stands, with no copy made here.
                    hazardAgeRep = new HazardAgeBasedValuesRep(Integer.valueOf(key));
                    hazardAgeRep.setHazardValues(hazardAgeValuesRepMap.get(key));
                    hazardAgeReps.add(hazardAgeRep);
                }

                hazardModelCurves.setAllAgeBasedHazardValues(hazardAgeReps.toArray(new HazardAgeBasedValuesRep[hazardAgeReps.size()]));
                model.setHazardCurves(hazardModelCurves);
            }

            else if (model.getFormType() == ModelFormType.transitionMatrix) {
                String modelSql = "select state_nm from tmx_model_state where model_sk = ? order by order_idx";
                // To-states come in order_idx order, which is the order in which they were
                // written.
                List<String> toStates = jdbcTemplate.queryForList(modelSql, new Object[] { model.getSk() }, String.class);
                ModelTransitionMatrixRep transitionMatrixRep = new ModelTransitionMatrixRep();
                transitionMatrixRep.setName(model.getName());
                transitionMatrixRep.setTmxType(model.getTmxType());
                transitionMatrixRep.setToStates(toStates);
                model.setTransitionMatrix(transitionMatrixRep);

                modelSql = "select * from tmx_transition where model_sk = ? ";
                List<TmxTransitionRep> tmxTransitionReps = jdbcTemplate.query(modelSql, new Object[] { model.getSk() }, new TmxTransitionRepMapper());
                model.setTmxTransitions(tmxTransitionReps);
            }
        }

        // The owner model id of each variable must be a key in modelMap; the subquery limits the
        // rows to this group's models.
        List<VariableRep> variableReps = jdbcTemplate.query(sql, new Object[] { modelGroupRep.getSk() }, new VariableRepResultsSetExtractor());

        for (VariableRep variableRep : variableReps) {
            modelMap.get(variableRep.getOwnerModelId()).getVariables().add(variableRep);
        }
    }

    /**
     * Deletes model groups and any content packages they belong to. A group still used by a model
     * group mapping is reported as a conflict that names the using mappings. Other database errors
     * roll back and are thrown again.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
        MimException.class })
    public void deleteModelGroups(List<Integer> modelGroupIds, boolean force) {

        // the user should own the objects
        workGroupService.checkWorkGroupOwnership(modelGroupIds, "model_group", "model_group_sk");

        // force is passed through to the permission check together with the table, key and name
        // columns and the message texts.
        SecurityUtils.checkModificationAllowedWithMS(jdbcTemplate, modelGroupIds, force, "model_group", "model_group_sk", "model_group_nm",
            Messages.getString("InventoryServiceImpl.Error.NoPermissionToDeleteModelGroups.txt"),
            Messages.getString("InventoryServiceImpl.ModelGroups.title.txt")
            );

        // DefaultTransactionDefinition uses PROPAGATION_REQUIRED, so inside this @Transactional
        // method the status takes part in the surrounding transaction.
        TransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        // The savepoint comes before any delete. Rolling back to it clears the failed delete so
        // the lookup of referencing mappings can run in the same transaction.
        Object createSavepoint = status.createSavepoint();

        try {
            // first check if there are any content packages associated with the
            // model groups, if they are
            // do a cascading delete
            List<Integer> contentPackagesToDelete = checkForContentPackages(modelGroupIds);

            // An empty list skips the delete and builds no IN expression.
            if (modelGroupIds.size() > 0) {
                String deleteSql = "delete from model_group where " + JdbcUtils.getScalableInPlaceholdersExpr("model_group_sk", modelGroupIds.size());
                int count = jdbcTemplate.update(deleteSql, modelGroupIds.toArray(new Object[0]));
                logger.debug(String.format("Deleted %d model groups with ids: %s", count, modelGroupIds));
            }

            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(contentPackagesToDelete)) {
                // Packages are deleted after their groups, inside the same transaction.
                this.contentPackageService.deleteContentPackages(contentPackagesToDelete);
            }
            transactionManager.commit(status);
        } catch (DataAccessException e) {
            if (e instanceof DataIntegrityViolationException) {
                logger.error("Database error:", e);
                // Only this foreign key gets the conflict reply; the inner branch rolls back and
                // throws, so the rollback below is not reached on that path.
                if (JdbcUtil.isExceptionAbout(e, "product_x_model_group_fk02")) {
                    status.rollbackToSavepoint(createSavepoint);
                    // Finds, for the groups being deleted, the model group mappings that reference
                    // them through the product link table, to list in the error.
                    Map<String, List<String>> usedModelGroupNames = SQLHelper
                        .getReferencedObjects(
                            jdbcTemplate, modelGroupIds, "model_group", "product_x_model_group", "model_group_sk", "model_group_nm",
                            "model_group_mapping", "model_group_mapping_sk", "model_group_mapping_nm");
                    logger.debug(String.format("Got %d model groups in use by model group maps", usedModelGroupNames.size()));
                    transactionManager.rollback(status);
                    String detailsJson = RestUtils.getErrorDetailsJson(usedModelGroupNames, "name",
                        Messages.getString("InventoryServiceImpl.ModelGroups.title.txt"));
                    throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE,
                        Messages.getString("InventoryServiceImpl.Error.ModelGroupsUsedAndCannotBeDeleted.txt"),
                        Messages.getString("InventoryServiceImpl.Error.ModelGroupsCannotBeDeleted.remedy.txt"),
                        Arrays.asList(detailsJson));
                }

            }
            // Any other database error, including other integrity violations, rolls back and is
            // thrown again unchanged.
            transactionManager.rollback(status);
            throw e;
        }
    }

    private List<Integer> checkForContentPackages(List<Integer> modelGroupIds) {

        // Reads the groups with their content package keys so the content package service can
        // decide which packages go with them.
        List<ModelGroupRep> modelGroupRepsToDelete = getModelGroupReps(modelGroupIds);

        List<Integer> contentPackagesToDelete =
            this.contentPackageService.getContentPackagesToDeleteForModelGroups(modelGroupRepsToDelete);

        return contentPackagesToDelete;
    }

    /**
     * Creates a group. A MimException from inside is rethrown with a message that names the group.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
        MimException.class })
    public ModelGroupRep createModelGroup(ModelGroupRep modelGroupRep) {
        try {
            return createOrUpdateModelGroup(modelGroupRep, UpdateMode.CREATE, null);
        } catch (MimException e) {
            String message = MessageFormat.format(Messages.getString("MipModelServiceImpl.Error.ModelGroupCannotBeCreated.fmt"), modelGroupRep.getName(),
                e.getMessage());
            throw new MimException(e, message);
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
        MimException.class })
    public ModelGroupRep updateModelGroup(ModelGroupRep modelGroupRep, String ifMatch) {
        // Ownership and modify permission are checked before any validation or writing; a
        // MimException is rethrown with the group name in its message.
        try {
            int modelGroupId = modelGroupRep.getSk();
            // check if the model group belongs to the user
            workGroupService.checkWorkGroupOwnership(modelGroupId, "model_group", "model_group_sk");
            assertCanModifyModelGroup(modelGroupId);
            return createOrUpdateModelGroup(modelGroupRep, UpdateMode.UPDATE, ifMatch);
        } catch (MimException e) {
            String message = MessageFormat.format(Messages.getString("MipModelServiceImpl.Error.ModelGroupCannotBeUpdated.fmt"), modelGroupRep.getName(),
                e.getMessage());
            throw new MimException(e, message);
        }
    }

    private void assertCanModifyModelGroup(int modelGroupId) {
        // Throws with the no-permission message when the group's modeling system state forbids
        // changes; the permission rule itself is in SecurityUtils.
        SecurityUtils.checkModificationAllowedWithMS(jdbcTemplate, modelGroupId, "model_group", "model_group_sk",
            Messages.getString("InventoryServiceImpl.Error.NoPermissionToModifyModelGroups.txt"));
    }

    private void validatePrecondition(int modelGroupId, String ifMatch) {
        // Without an If-Match value, the version check is skipped.
        if (ifMatch == null) { //if precondition is not provided
            return;
        }
        // Reloads the stored group, before the update transaction starts, to compare its version
        // with the tag given.
        ModelGroupRep modelGroup = getModelGroupRep(modelGroupId, null);
        RestUtils.validatePreconditionMatches(modelGroup, ifMatch);
    }

    /**
     * Validates function sets and the group, sets author fields, then in one transaction inserts
     * or updates the group row, replaces all child rows, writes UDL, output variables and function
     * sets, commits and reloads the group.
     */
    private ModelGroupRep createOrUpdateModelGroup(ModelGroupRep modelGroupRep, UpdateMode updateMode, String ifMatch) {

        ModelingSystemRep sourceModelingSystem = null;
        Integer sourceModelingSystemId = null;
        if (modelGroupRep.hasFunctionSets()) {

            // When function sets are given, they must validate against a modeling system, whose
            // key is then stored with each set reference.
            sourceModelingSystem = new FunctionSetValidator().validateModelingSystemFunctionSets(modelGroupRep.getFunctionSets(), this.modelingSystemService);
            if (sourceModelingSystem != null) {
                sourceModelingSystemId = sourceModelingSystem.getSk();
            }
        }

        if (updateMode == UpdateMode.CREATE) {
            // On create, hidden groups and groups in a modeling system skip validation; on update,
            // validation and the version check always run.
            if (!modelGroupRep.isHidden() && !modelGroupRep.isPartOfModelingSystem()) {
                modelGroupValidator.validateNewModelGroup(modelGroupRep, sourceModelingSystem);
            }
        } else {
            modelGroupValidator.validateExistingModelGroup(modelGroupRep, sourceModelingSystem);
            //check version tag
            validatePrecondition(modelGroupRep.getSk(), ifMatch);
        }

        // make sure that author and timestamp are set
        JdbcUtil.setUpdatedFields(modelGroupRep);

        // Author and timestamp must be set before the SQL, since both statements bind :modifiedBy
        // and :updatedTime from the rep.
        JdbcUtil.setDefaultAuthorName(modelGroupRep, wipProxyService);

        // Uses the default definition, so under the @Transactional callers it takes part in their
        // transaction.
        TransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        try {
            Integer modelGroupId;
            if (updateMode == UpdateMode.CREATE) {
                // insert the new model group
                String sql =
                    "insert into model_group (model_group_nm, work_group_nm, model_group_desc, updated_user_id, created_user_id,"
                        + " updated_dttm, monte_carlo_flg, kind_cd, modeling_system_sk, content_package_sk, hidden_flg, developer_nm)"
                        + " values (:name, :workGroupName, :description, :modifiedBy, :modifiedBy, :updatedTime, :monteCarlo, :kind, :modelingSystemId, :contentPackageId, :hidden, :developer)";
                String workingWorkGroup = workGroupService.getWorkingWorkGroup();

                // Named values come from the rep's properties. :modifiedBy fills both the updated
                // and the created user columns, and the work group is added by hand.
                BeanMapSqlParameterSource fileParameters = new BeanMapSqlParameterSource(modelGroupRep);
                fileParameters.addValue("workGroupName", workingWorkGroup);

                KeyHolder keyHolder = new GeneratedKeyHolder();
                this.namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "model_group_sk" });
                modelGroupId = SQLHelper.getKeyIntValue(keyHolder, "model_group_sk");
                // The key is stored on the rep right away, because every child insert below reads
                // the group key from the rep.
                modelGroupRep.setSk(modelGroupId);
            } else {
                // An update changes only name, description, modifier, time and Monte Carlo flag;
                // kind, system, package, hidden flag, developer and work group keep their stored
                // values.
                modelGroupId = modelGroupRep.getSk();
                // update
                String sql =
                    "update model_group set model_group_nm=:name, "
                        + "model_group_desc=:description, updated_user_id=:modifiedBy, updated_dttm=:updatedTime, monte_carlo_flg=:monteCarlo where model_group_sk=:sk";
                SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(modelGroupRep);
                int rowsUpdated = this.namedParameterJdbcTemplate.update(sql, fileParameters);
                // Zero rows changed means the key no longer exists, which is reported as not
                // found.
                if (rowsUpdated != 1) {
                    throw new MimNotFoundException(MimErrorType.BAD_MODEL_GROUP_ID, Messages.getString("InventoryServiceImpl.Error.ModelGroupNotFound.txt"),
                        Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupId, "id")));
                }

                // Child rows are deleted and then written again from the rep, so the rep must hold
                // the full set. Output variables and function sets are cleared by their own
                // helpers.
                String deleteSql = "delete from model_transition_matrix where model_group_sk = ?";
                jdbcTemplate.update(deleteSql, modelGroupId);

                deleteSql = "delete from model_group_x_model where model_group_sk = ?";
                jdbcTemplate.update(deleteSql, modelGroupId);

                deleteSql = "delete from risk_data_object where model_group_sk = ?";
                jdbcTemplate.update(deleteSql, modelGroupId);

                deleteSql = "delete from cash_flow_leg where model_group_sk = ?";
                jdbcTemplate.update(deleteSql, modelGroupId);
            }

            // Child rows are written only after the group row exists and its key is on the rep.
            insertAssociatedModels(modelGroupRep);
            insertModelTransitionMatrices(modelGroupRep, modelGroupId);
            insertRiskDataObjects(modelGroupRep);
            insertCashFlowLegs(modelGroupRep);
            insertModelGroupUdl(modelGroupRep, updateMode);
            // Old function set rows are removed only on update; a new group has none.
            insertFunctionSets(modelGroupRep.getSk(), "model_group_sk",
                modelGroupRep.getFunctionSets(), sourceModelingSystemId, namedParameterJdbcTemplate,
                updateMode == UpdateMode.UPDATE);

            transactionManager.commit(status);
            // Returns the stored state, reloaded through getModelGroupRep, which checks ownership
            // again.
            return getModelGroupRep(modelGroupId, null);
        } catch (DataAccessException e) {
            logger.error("Database error:", e);
            // The rollback happens before the error is classified, so every DataAccessException
            // leaves the transaction rolled back.
            transactionManager.rollback(status);
            if (e instanceof DuplicateKeyException) {
                // A duplicate name becomes a conflict naming the group; an unknown model key in
                // the link table becomes a bad request. Other errors are thrown again.
                if (JdbcUtil.isExceptionAbout(e, "model_group_nm_ux")) {
                    throw new MimConflictException(MimErrorType.DUPLICATE_NAME,
                        MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.ModelGroupNameAlreadyExists.fmt"), modelGroupRep.getName()));
                }
            } else if (e instanceof DataIntegrityViolationException) {
                if (JdbcUtil.isExceptionAbout(e, "model_group_x_model_fk02")) {
                    throw new MimBadRequestException(MimErrorType.BAD_MODEL,
                        MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.InvalidModelId.fmt"), modelGroupRep.getName()));
                }
            }
            throw e;
        }
    }

    /**
     * Writes function set references for any parent table, whose key column is named by
     * fkColumnName. Each set stores the given modeling system key only if the set has a modeling
     * system. Example: key 4 with set A (with a system) and B (without) gives rows (A, 4) and (B,
     * null).
     */
    public static void insertFunctionSets(
        int parentId,
        String fkColumnName,
        Collection<FunctionSetRep> functionSets,
        @Nullable Integer modelingSystemId,
        NamedParameterJdbcTemplate namedParameterJdbcTemplate, boolean deleteFirst) {

        if (deleteFirst) {
            // fkColumnName is joined into the SQL text, so it must be a real column name given by
            // the code, never user input.
            String deleteSql = "delete from function_set_ref where " + fkColumnName + " = :parentId";
            SqlParameterSource paramMap = new MapSqlParameterSource("parentId", parentId);
            namedParameterJdbcTemplate.update(deleteSql, paramMap);
        }

        // Null or empty sets write nothing, but the delete above has already run when deleteFirst
        // is true.
        if ((functionSets != null) && (functionSets.size() > 0)) {
            final String sql = "insert into function_set_ref (" + fkColumnName + ", function_set_nm, modeling_system_sk)"
                + " values (:parentId, :name, :modelingSystemId)";

            List<SqlParameterSource> functionSetParamList = new ArrayList<SqlParameterSource>(functionSets.size());
            for (FunctionSetRep functionSet : functionSets) {
                MapSqlParameterSource functionSetParam = new MapSqlParameterSource();
                functionSetParam.addValue("parentId", parentId);
                functionSetParam.addValue("name", functionSet.getName());
                if (functionSet.getModelingSystem() != null) {
                    functionSetParam.addValue("modelingSystemId", modelingSystemId);
                } else {
                    functionSetParam.addValue("modelingSystemId", null);
                }
                functionSetParamList.add(functionSetParam);
            }

            namedParameterJdbcTemplate.batchUpdate(sql, functionSetParamList.toArray(new SqlParameterSource[0]));
        }
    }

    /**
     * Writes one link row per model with its override value and method in a single batch; an empty
     * or null list writes nothing.
     */
    private void insertAssociatedModels(ModelGroupRep modelGroupRep) {

        final List<ModelGroupModelRep> modelGroupModels = modelGroupRep.getModelGroupModels();
        if (org.apache.commons.collections.CollectionUtils.isEmpty(modelGroupModels)) {
            return;
        }

        final String modelGroupModelSql =
            "INSERT INTO model_group_x_model (model_group_sk, model_sk, override_val, override_method) VALUES (:modelGroupId, :modelId, :override, :overrideMethod)";

        List<SqlParameterSource> mgmSqlParametersList = new ArrayList<SqlParameterSource>(modelGroupModels.size());

        for (ModelGroupModelRep modelGroupModelRep : modelGroupModels) {
            MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
            mgmSqlParameters.addValue("modelGroupId", modelGroupRep.getSk());
            mgmSqlParameters.addValue("modelId", modelGroupModelRep.getModel().getSk());
            mgmSqlParameters.addValue("override", modelGroupModelRep.getOverride());
            mgmSqlParameters.addValue("overrideMethod", modelGroupModelRep.getOverrideMethod());

            mgmSqlParametersList.add(mgmSqlParameters);
        }

        this.namedParameterJdbcTemplate.batchUpdate(modelGroupModelSql, mgmSqlParametersList.toArray(new SqlParameterSource[0]));
    }

    private void insertRiskDataObjects(ModelGroupRep modelGroupRep) {

        final List<RiskDataObjectRep> riskDataObjects = modelGroupRep.getRiskDataObjects();
        if (org.apache.commons.collections.CollectionUtils.isEmpty(riskDataObjects)) {
            return;
        }

        final String modelGroupModelSql =
            "insert into risk_data_object (model_group_sk, type_cd, risk_data_object_nm, risk_data_object_desc) " +
                "values (:modelGroupId, :type, :name, :description)";

        List<SqlParameterSource> mgmSqlParametersList = new ArrayList<SqlParameterSource>(riskDataObjects.size());

        for (RiskDataObjectRep riskDataObject : riskDataObjects) {
            // The bean source supplies :type, :name and :description from the rep's properties;
            // only the group key is added by hand.
            MapSqlParameterSource mgmSqlParameters = new BeanMapSqlParameterSource(riskDataObject);
            mgmSqlParameters.addValue("modelGroupId", modelGroupRep.getSk());

            mgmSqlParametersList.add(mgmSqlParameters);
        }

        this.namedParameterJdbcTemplate.batchUpdate(modelGroupModelSql, mgmSqlParametersList.toArray(new SqlParameterSource[0]));
    }

    private void insertCashFlowLegs(ModelGroupRep modelGroupRep) {

        List<CashFlowLegRep> cashFlowLegs = modelGroupRep.getCashFlowLegs();
        if (org.apache.commons.collections.CollectionUtils.isEmpty(cashFlowLegs)) {
            return;
        }

        final String modelGroupModelSql =
            "insert into cash_flow_leg (model_group_sk, cash_flow_leg_nm) values (:modelGroupId, :name)";

        List<SqlParameterSource> mgmSqlParametersList = new ArrayList<SqlParameterSource>(cashFlowLegs.size());

        for (CashFlowLegRep cashFlowLeg : cashFlowLegs) {
            // Only :name comes from the leg's properties; each leg is tied to the group key.
            MapSqlParameterSource mgmSqlParameters = new BeanMapSqlParameterSource(cashFlowLeg);
            mgmSqlParameters.addValue("modelGroupId", modelGroupRep.getSk());

            mgmSqlParametersList.add(mgmSqlParameters);
        }

        this.namedParameterJdbcTemplate.batchUpdate(modelGroupModelSql, mgmSqlParametersList.toArray(new SqlParameterSource[0]));
    }

    /**
     * Always writes udl_text, as null when the rep has no UDL. Output variables are replaced only
     * when a UDL is present, so with no UDL the stored output variables stay as they were.
     */
    private void insertModelGroupUdl(ModelGroupRep modelGroupRep, UpdateMode updateMode) {

        // update model group UDL
        UdlRep udl = modelGroupRep.getUdl();
        String udlText = (udl != null ? udl.getCode() : null);
        String outUdlSql = "update model_group set udl_text = ? where model_group_sk = ?";
        jdbcTemplate.update(outUdlSql, udlText, modelGroupRep.getSk());

        if (udl != null) {
            final Collection<OutputVariableRep> outputVars = udl.getOutputVariables();
            insertOutputVariables(modelGroupRep.getSk(), "model_group_sk", outputVars, namedParameterJdbcTemplate, updateMode == UpdateMode.UPDATE);
        }
    }

    /**
     * Optionally deletes the parent's existing output variables, then inserts the given ones. It
     * is shared by model groups and UDL templates through fkColumnName.
     */
    public static void insertOutputVariables(
        int parentId,
        String fkColumnName,
        Collection<OutputVariableRep> outputVars,
        NamedParameterJdbcTemplate namedParameterJdbcTemplate,
        boolean deleteFirst) {

        if (deleteFirst) {
            // fkColumnName is joined into the delete SQL text, so it must be a column name given
            // by the code.
            String deleteSql = "delete from out_variable where " + fkColumnName + " = :parentId";
            SqlParameterSource paramMap = new MapSqlParameterSource("parentId", parentId);
            namedParameterJdbcTemplate.update(deleteSql, paramMap);
        }

        insertOutputVariables(parentId, fkColumnName, outputVars, namedParameterJdbcTemplate);
    }

    /**
     * Inserts output variables in one batch. The name, label, rollup, monetary and foreign
     * exchange flags, computation type and array length come from each rep's properties. A null or
     * empty collection writes nothing.
     */
    public static void insertOutputVariables(
        int parentId, String fkColumnName,
        Collection<OutputVariableRep> outputVars, NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
        if ((outputVars != null) && (outputVars.size() > 0)) {
            final String outVarSql =
                "insert into out_variable ("
                    + fkColumnName
                    + ", variable_nm, label_txt, rollup_cd, monetary_flg, foreign_exchange_flg, comp_type_cd, array_len)"
                    + " values (:parentId, :name, :label, :rollupType, :monetary, :foreignExchange, :computationType, :arrayLength)";

            List<SqlParameterSource> outVarParametersList = new ArrayList<SqlParameterSource>(outputVars.size());

            for (OutputVariableRep outputVariableRep : outputVars) {
                MapSqlParameterSource outVarParameters = new BeanMapSqlParameterSource(outputVariableRep);
                outVarParameters.addValue("parentId", parentId);

                outVarParametersList.add(outVarParameters);
            }

            namedParameterJdbcTemplate.batchUpdate(outVarSql, outVarParametersList.toArray(new SqlParameterSource[0]));
        }
    }

    /**
     * Writes each group matrix alone to get its generated key, then writes the states of all
     * matrices in one batch. order_idx restarts at 0 for each matrix. Example: M1 [A, B] and M2
     * [C] give (m1, A, 0), (m1, B, 1), (m2, C, 0).
     */
    private void insertModelTransitionMatrices(ModelGroupRep modelGroupRep, Integer modelGroupId) {
        List<ModelTransitionMatrixRep> transitionMatrices = modelGroupRep.getTransitionMatrices();
        if (org.apache.commons.collections.CollectionUtils.isEmpty(transitionMatrices)) {
            return;
        }

        if ((transitionMatrices != null) && (transitionMatrices.size() > 0)) {
            String matrixSql = "insert into model_transition_matrix (model_transition_matrix_nm, model_group_sk) values (:matrixName, :modelGroupId)";
            String stateSql = "insert into model_transition_state (model_transition_matrix_sk, state_nm, order_idx) values (?, ?, ?)";
            List<Object[]> transitionStateSqlParams = new ArrayList<Object[]>();

            for (ModelTransitionMatrixRep transitionMatrix : transitionMatrices) {

                KeyHolder keyHolder = new GeneratedKeyHolder();
                MapSqlParameterSource matrixParams = new MapSqlParameterSource();
                matrixParams.addValue("matrixName", transitionMatrix.getName());
                matrixParams.addValue("modelGroupId", modelGroupId);

                // The key must be read per matrix, so matrices cannot be batched the way the
                // states are.
                this.namedParameterJdbcTemplate.update(matrixSql, matrixParams, keyHolder, new String[] { "model_transition_matrix_sk" });

                long matrixSk = (long) SQLHelper.getKeyIntValue(keyHolder, "model_transition_matrix_sk");

                int i = 0;
                for (String state : transitionMatrix.getToStates()) {
                    Object[] stateParams = { matrixSk, state, i++ };
                    transitionStateSqlParams.add(stateParams);
                }
            }
            this.jdbcTemplate.batchUpdate(stateSql, transitionStateSqlParams);
        }
    }

    /**
     * Replaces the stored states of the group's matrix named after the TMX model, then stamps the
     * group's author and time. queryForObject throws when no such matrix exists.
     */
    @Override
    public void replaceModelTransitionMatrices(TmxModel tmxModel, Integer modelGroupId) {

        List<String> toStates = tmxModel.getToStates();
        List<TmxTransition> transitions = tmxModel.getTransitions();

        String sql = "select model_transition_matrix_sk from model_transition_matrix";
        sql += " where model_group_sk = ?";
        sql += " and model_transition_matrix_nm = ?";

        Integer transitionMatrixKey = this.jdbcTemplate.queryForObject(sql, Integer.class, modelGroupId, tmxModel.getName());

        String deleteSql = "delete from model_transition_state where model_transition_matrix_sk = ?";
        // Old states are always removed. If to-states or transitions are empty, the method returns
        // after this delete without writing new states or touching the group stamp.
        this.jdbcTemplate.update(deleteSql, transitionMatrixKey);

        if (org.apache.commons.collections.CollectionUtils.isEmpty(toStates)
            || org.apache.commons.collections.CollectionUtils.isEmpty(transitions)) {
            return;
        }

        String stateSql = "insert into model_transition_state (model_transition_matrix_sk, state_nm, order_idx) values (?, ?, ?)";

        List<Object[]> transitionStateSqlParams = new ArrayList<Object[]>();

        int i = 0;
        for (String state : toStates) {
            // States are renumbered from 0 in list order; the transitions are only checked for
            // emptiness and are not stored here.
            Object[] stateParams = { transitionMatrixKey, state, i++ };
            transitionStateSqlParams.add(stateParams);
        }

        this.jdbcTemplate.batchUpdate(stateSql, transitionStateSqlParams);

        // if here, there was actually some work done on refreshing the TMX
        // model, So, we update the model group with new
        // author and timestamp

        ModelGroupRep modelGroupRep = new ModelGroupRep();
        // A new rep with only the key set is enough, since the update reads just the modifier, the
        // time and the key.
        modelGroupRep.setSk(modelGroupId);
        JdbcUtil.setUpdatedFields(modelGroupRep);

        sql =
            "update model_group set updated_user_id=:modifiedBy, updated_dttm=:updatedTime where model_group_sk=:sk";
        SqlParameterSource fileParameters = new BeanPropertySqlParameterSource(modelGroupRep);
        int rowsUpdated = this.namedParameterJdbcTemplate.update(sql, fileParameters);
        // A missing group row is reported as not found after the states have already been
        // rewritten.
        if (rowsUpdated != 1) {
            throw new MimNotFoundException(MimErrorType.BAD_MODEL_GROUP_ID, Messages.getString("InventoryServiceImpl.Error.ModelGroupNotFound.txt"),
                Arrays.asList(RestUtils.getErrorDetailsJson(modelGroupId, "id")));
        }
    }

    /**
     * Writes a single model's to-states, numbered from 0, and its transitions, keyed by the model
     * key. States are skipped when the matrix rep is missing or has no states; transitions are
     * written whenever any exist.
     */
    private void insertTransitionMatrixModelTransitionMatrices(ModelRep modelRep, Integer modelRepId) {
        ModelTransitionMatrixRep matrixRep = modelRep.getTransitionMatrix();

        if ((matrixRep != null) &&
            org.apache.commons.collections.CollectionUtils.isNotEmpty(matrixRep.getToStates())) {

            String stateSql = "insert into tmx_model_state (model_sk, state_nm, order_idx) values (?, ?, ?)";
            List<Object[]> stateParams = new ArrayList<Object[]>();

            int i = 0;
            for (String state : matrixRep.getToStates()) {
                Object[] stateParam = { modelRepId, state, i++ };
                stateParams.add(stateParam);
            }
            this.jdbcTemplate.batchUpdate(stateSql, stateParams);
        }

        // Now add transitions (the model has been created in db)
        List<TmxTransitionRep> transitionMatrices = modelRep.getTmxTransitions();

        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(transitionMatrices)) {
            String transitionSql = "insert into tmx_transition (model_sk, from_state, to_state, transition_val) values (?, ?, ?, ?)";
            List<Object[]> transitionParams = new ArrayList<Object[]>();

            for (TmxTransitionRep transition : transitionMatrices) {

                Object[] transitionParam = { modelRepId, transition.getFromState(), transition.getToState(), transition.getValue() };
                transitionParams.add(transitionParam);
            }

            this.jdbcTemplate.batchUpdate(transitionSql, transitionParams);
        }
    }

    /*************************************************************************/
    // Common methods
    /*************************************************************************/
    private void populateModelGroupFields(ModelGroupRep modelGroup) {
        // initialize transient fields
        modelGroup.setModifiedByName(wipProxyService.getUserDisplayName(modelGroup.getModifiedBy()));
        // Display names for the creator and modifier come from the user service and are not stored
        // with the group.
        modelGroup.setCreatedByName(wipProxyService.getUserDisplayName(modelGroup.getCreatedBy()));

        UdlRep udl = modelGroup.getUdl();
        // The UDL, risk data objects and model links may be null, and each is skipped in that
        // case.
        if (udl != null) {
            populateOutputVars(udl.getOutputVariables());
        }

        populateRiskDataObjects(modelGroup.getRiskDataObjects());

        // The localized kind name is looked up from the kind enum.
        modelGroup.setKindName(Messages.getDbString(modelGroup.getKind()));

        List<ModelGroupModelRep> modelGroupModels = modelGroup.getModelGroupModels();
        if (modelGroupModels != null) {
            for (ModelGroupModelRep modelGroupModelRep : modelGroupModels) {
                // Each linked model also gets its display names, through populateModelFields.
                populateModelFields(modelGroupModelRep.getModel());
            }
        }

    }

    private void populateUdlTemplateFields(UdlTemplateRep udlTemplate) {
        // initialize transient fields
        udlTemplate.setCreatedByName(wipProxyService.getUserDisplayName(udlTemplate.getCreatedBy()));
        udlTemplate.setKindName(Messages.getDbString(udlTemplate.getKind()));

        Collection<OutputVariableRep> outputVars = udlTemplate.getOutputVariables();
        populateOutputVars(outputVars);
    }

    /**
     * Sets the localized rollup and computation type names on each output variable; a null
     * collection is left alone.
     */
    public static void populateOutputVars(Collection<OutputVariableRep> outputVars) {
        // initialize transient fields
        if (outputVars != null) {
            for (OutputVariableRep outputVariable : outputVars) {
                OutVarRollUpType rollupMethod = outputVariable.getRollupType();
                outputVariable.setRollupTypeName(Messages.getDbString(rollupMethod));
                ComputationType compType = outputVariable.getComputationType();
                outputVariable.setComputationTypeName(Messages.getDbString(compType));
            }
        }
    }

    /**
     * Sets the localized type name of each risk data object; a null collection is left alone.
     */
    private static void populateRiskDataObjects(Collection<RiskDataObjectRep> riskDataObjects) {
        if (riskDataObjects == null) {
            return;
        }
        for (RiskDataObjectRep riskDataObject : riskDataObjects) {
            RiskDataObjectType type = riskDataObject.getType();
            riskDataObject.setTypeName(Messages.getDbString(type));
        }
    }

    /**
     * Fills only display names: creator, form type, TMX type and result variable form. The matrix,
     * when present, takes the model's TMX type name.
     */
    private void populateModelFields(ModelRep model) {

        // initialize transient fields
        model.setCreatedByName(wipProxyService.getUserDisplayName(model.getCreatedBy()));

        ModelFormType formType = model.getFormType();
        String formName = Messages.getDbString(formType);
        model.setFormTypeName(formName);

        TmxType tmxType = model.getTmxType();
        String tmxTypeName = Messages.getDbString(tmxType);
        model.setTmxTypeName(tmxTypeName);

        ModelResultVariableForm resultVariableFormType = model.getResultVariableFormType();
        String resultVariableFormTypeName = Messages.getDbString(resultVariableFormType);
        model.setResultVariableFormTypeName(resultVariableFormTypeName);

        ModelTransitionMatrixRep transitionMatrixRep = model.getTransitionMatrix();
        if (transitionMatrixRep != null) {
            transitionMatrixRep.setTmxTypeName(tmxTypeName);
        }

        String intervalString = model.getInterval();
        // interval may be blank
        if (StringUtils.isNotBlank(intervalString)) {
            // An interval text that Interval.fromString does not recognise leaves the interval
            // name unset.
            Interval intervalType = Interval.fromString(intervalString);
            if (intervalType != null) {
                model.setIntervalName(Messages.getDbString(intervalType));
            }
        }
    }

    /**
     * Sets localized names for variable type, data type and calculation type, and for the function
     * type when one is present.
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

        FuncType functionType = variableRep.getFuncType();
        // only variables with a function attached have a function type
        if (functionType != null) {
            String functionTypeName = Messages.getDbString(functionType);
            variableRep.setFuncTypeName(functionTypeName);
        }
    }

    @Override
    public List<NamedEntityRep> getNamedEntities(Class<? extends Enum<?>> clazz) {
        ArrayList<NamedEntityRep> namedEntities = new ArrayList<NamedEntityRep>();

        boolean isCashFlowInterval = false;
        // CashFlowInterval is served from the Interval constants, filtered by
        // Interval.isCashFlowInterval. Since clazz now is Interval, which is in
        // NON_SORTABLE_ENUMS, the result stays in declaration order.
        if (clazz == CashFlowInterval.class) {
            isCashFlowInterval = true;
            clazz = Interval.class; // we return Interval as isCashFlowInterval is checked only for Interval members
        }

        for (Enum<?> enumValue : clazz.getEnumConstants()) {

            if (!isCashFlowInterval || Interval.isCashFlowInterval(enumValue)) {
                // Each entry pairs the constant's name with its localized text.
                NamedEntityRep namedEntityRep = new NamedEntityRep(enumValue.name(), Messages.getDbString(enumValue));
                namedEntities.add(namedEntityRep);
            }
        }
        if (!NON_SORTABLE_ENUMS.contains(clazz)) {
            // Enum classes not listed in NON_SORTABLE_ENUMS are sorted by type name with a
            // collator for the session's locale.
            Collections.sort(namedEntities, new PortfolioRepComparator(RiskSessionHolder.getSession().getLocale()));
        }

        return namedEntities;
    }

    /*************************************************************************/
    // UDL template methods
    /*************************************************************************/

    @Override
    public List<UdlTemplateRep> getUdlTemplates(String kind) {

        // Parameters are collected in placeholder order: the kind when given, then the work group.
        ArrayList<Object> params = new ArrayList<Object>();
        String sql = "select * from udl_template where";

        if (kind != null) {
            sql += " kind_cd = ?";
            params.add(kind);
        }

        // When kind is null, nothing follows "where", and the constraint helper is called with an
        // extra true flag.
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, null, true);
        String workingWorkGroup = this.workGroupService.getWorkingWorkGroup();
        params.add(workingWorkGroup);

        // FLAT depth maps each template row alone; display names are filled for each template
        // afterward.
        List<UdlTemplateRep> udlTemplateReps = jdbcTemplate.query(sql, params.toArray(new Object[0]), new UdlTemplateRepMapper(UdlTemplateRepMapper.Depth.FLAT));
        for (UdlTemplateRep udlTemplateRep : udlTemplateReps) {
            populateUdlTemplateFields(udlTemplateRep);
        }
        logger.debug(String.format("Got %d templates", udlTemplateReps.size()));

        return udlTemplateReps;
    }

    /**
     * Deletes UDL templates after the ownership and permission checks, with no transaction opened
     * here. createOrUpdateUdlTemplate calls it inside its own transaction to replace a template.
     */
    @Override
    public void deleteUdlTemplates(List<Integer> udlTemplateIds) {

        // get templates only if the user own them
        workGroupService.checkWorkGroupOwnership(udlTemplateIds, "udl_template", "udl_template_sk");
        
        SecurityUtils.checkModificationAllowedNoMS(jdbcTemplate, udlTemplateIds,
            "udl_template", "udl_template_sk", "udl_template_nm",
            Messages.getString("MipModelServiceImpl.Error.NoPermissionToDeleteUdlTemplates.txt"),
            Messages.getString("MipModelServiceImpl.UDLTemplates.title.txt"));

        // One placeholder per id; the ids array is bound in the same order.
        String deleteSql = "delete from udl_template where " + JdbcUtils.getScalableInPlaceholdersExpr("udl_template_sk", udlTemplateIds.size());
        int count = jdbcTemplate.update(deleteSql, udlTemplateIds.toArray(new Object[0]));
        logger.debug(String.format("Deleted %d UDL templates with ids: %s", count, udlTemplateIds));
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
        MimException.class })
    public UdlTemplateRep createUdlTemplate(UdlTemplateRep udlTemplateRep) {
        // Runs inside a Spring transaction that rolls back on MimException.
        return createOrUpdateUdlTemplate(udlTemplateRep, UpdateMode.CREATE);
    }

    /**
     * On create, the validator returns the key of an existing template with the same name and kind
     * that the new one replaces. Delete permission on it is checked before the transaction. Then
     * the old template is deleted, the new row and its output variables are inserted, the
     * transaction commits, and the template is reloaded.
     */
    private UdlTemplateRep createOrUpdateUdlTemplate(UdlTemplateRep udlTemplateToCreateOrUpdate, UpdateMode updateMode) {

        UdlTemplateValidator templateValidator = new UdlTemplateValidator(jdbcTemplate);
        // if creating a new template,  check if there is one with the same name and kind but different content - then it has to be deleted first - that requires checking delete privileges
        Integer existingTemplateToReplaceId = null;
        if (updateMode == UpdateMode.CREATE) {
          existingTemplateToReplaceId =
            templateValidator.validateNewUdlTemplate(udlTemplateToCreateOrUpdate);
          if (existingTemplateToReplaceId != null) {
            List<Integer> templateIdsToDelete = Arrays.asList(existingTemplateToReplaceId);
            SecurityUtils.checkModificationAllowedNoMS(jdbcTemplate, templateIdsToDelete,
                "udl_template", "udl_template_sk", "udl_template_nm",
                Messages.getString("MipModelServiceImpl.Error.NoPermissionToReplaceTemplate.txt"),
                Messages.getString("MipModelServiceImpl.UDLTemplates.title.txt"));
          }
        }

        TransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);

        try {
            // Creator and creation time are set on the rep before the insert, which binds them by
            // property name.
            RiskUser user = RiskSessionHolder.getSession().getUser();
            udlTemplateToCreateOrUpdate.setCreatedBy(user.getName());
            udlTemplateToCreateOrUpdate.setCreationTimeStamp(new Timestamp(System.currentTimeMillis()));
            Integer udlTemplateId = null;

            // Only CREATE writes; any other mode returns null from inside the try.
            if (updateMode != UpdateMode.CREATE) {
                return null;
            }

            // The old template is deleted before the insert, in the same transaction.
            if (existingTemplateToReplaceId != null) {
              // delete the template by the same name and kind
              deleteUdlTemplates(Arrays.asList(existingTemplateToReplaceId));
            }

            String sql =
                "insert into udl_template (udl_template_nm, work_group_nm, udl_template_desc, udl_template_txt, created_user_id, created_dttm, kind_cd) "
                    + "values (:name, :workGroupName, :label, :code, :createdBy, :creationTimeStamp, :kind)";
            String workingWorkGroup = this.workGroupService.getWorkingWorkGroup();
            BeanMapSqlParameterSource sqlParameters = new BeanMapSqlParameterSource(udlTemplateToCreateOrUpdate);
            sqlParameters.addValue("workGroupName", workingWorkGroup);

            KeyHolder keyHolder = new GeneratedKeyHolder();
            this.namedParameterJdbcTemplate.update(sql, sqlParameters, keyHolder, new String[] { "udl_template_sk" });
            // The generated key goes on the rep, and the output variables below are tied to it.
            udlTemplateId = SQLHelper.getKeyIntValue(keyHolder, "udl_template_sk");
            udlTemplateToCreateOrUpdate.setSk(udlTemplateId);

            Collection<OutputVariableRep> outputVariableReps = udlTemplateToCreateOrUpdate.getOutputVariables();
            if (org.apache.commons.collections.CollectionUtils.isNotEmpty(outputVariableReps)) {
                // Scoring templates have every output variable's monetary flag set to false. This
                // changes the caller's reps before they are written.
                if (udlTemplateToCreateOrUpdate.getKind() == ModelGroupKind.scoring) {
                    // Force the output variable not to be Monetary for
                    // scoring model template
                    for (OutputVariableRep outVarRep : outputVariableReps) {
                        outVarRep.setMonetary(false);
                    }
                }
                // In create mode deleteFirst is false, because a new template has no output
                // variables yet.
                insertOutputVariables(
                    udlTemplateToCreateOrUpdate.getSk(),
                    "udl_template_sk",
                    udlTemplateToCreateOrUpdate.getOutputVariables(),
                    namedParameterJdbcTemplate,
                    updateMode == UpdateMode.UPDATE);
            }

            transactionManager.commit(status);

            // Reloads after commit through getUdlTemplate, which checks ownership and joins the
            // output variables.
            return getUdlTemplate(udlTemplateId);

        }
          catch (Exception e) {
              // Any exception in the try, including a MimException from deleteUdlTemplates or
              // getUdlTemplate, is rolled back and rethrown as an internal error with a create or
              // update message.
              transactionManager.rollback(status);
              String txt;
              if (updateMode == UpdateMode.CREATE) {
                  txt = MessageFormat.format(
                      Messages.getString("MipModelServiceImpl.Error.ExceptionCreatingUdlTemplate.fmt"), udlTemplateToCreateOrUpdate.getName(), e.getMessage());
              } else {
                  txt = MessageFormat.format(
                      Messages.getString("MipModelServiceImpl.Error.ExceptionUpdatingUdlTemplate.fmt"), udlTemplateToCreateOrUpdate.getName(), e.getMessage());
              }
              logger.error(txt, e);
              throw new MimInternalErrorException(txt, e);
          }
    }

    /**
     * Orders named entities by type name with a collator built for a given locale;
     * getNamedEntities uses it with the session's locale.
     */
    private final static class PortfolioRepComparator implements Comparator<NamedEntityRep> {

        private final SASStringComparator collator;

        public PortfolioRepComparator(Locale locale) {
            this.collator = SASCollatorFactory.createCollator(locale);
        }

        @Override
        public int compare(NamedEntityRep o1, NamedEntityRep o2) {
            return collator.compare(o1.getTypeName(), o2.getTypeName());
        }

    }

    /**
     * Generates code for one model after an ownership check, and maps the code generator's outputs
     * into a rep.
     */
    @Override
    public ModelCodeRep getModelCodeRep(int modelId, CodeType codeType) {
        // get model only if user own it
        workGroupService.checkWorkGroupOwnership(modelId, "mim_model", "model_sk");
        ModelCodeGenOutputs outputs = this.codeGenService.getModelCode(modelId, codeType);
        ModelCodeRep modelCodeRep = new CodeGenRepMapper().getModelCodeRep(outputs);
        return modelCodeRep;
    }

    /**
     * Loads the full group into a new output rep, copies the label flag from the request, and lets
     * the code generator fill the generated code and failures. A MimException passes through
     * unchanged; other exceptions become internal errors.
     */
    @Override
    public ModelGroupCodeRep getModelGroupCodeRep(ModelGroupCodeRep inputRequest,
        MethodNameMap methodNameMap) {

        int modelGroupId = inputRequest.getId();

        ModelGroupCodeRep output = new ModelGroupCodeRep();

        try {
            ModelGroupRep modelGroup = this.getModelGroupRep(modelGroupId, null);

            output.setId(modelGroupId);
            output.setModelGroup(modelGroup);
            output.setLabelGenerateEnabled(inputRequest.isLabelGenerateEnabled());

            codeGenService.getModelGroupCode(output, methodNameMap);

            // Logs how many failures and generated model codes the generator produced, counting a
            // null list as 0.
            logger.debug("ModelGroup Code Gen request name:" + output.getModelGroup().getName() + "  failed=" + (output.getFailures() == null ? 0 : output.getFailures().size()) + " success="
                + (output.getGeneratedModelCode() == null ? 0 : output.getGeneratedModelCode().size()));
            logger.trace("ModelGroup Code Gen Failures: " + output.getFullFailureTxt());
            logger.trace("ModelGroup Code Gen : " + output.getGeneratedCode());

            return output;
        } catch (MimException me) {
            throw me;
        } catch (Exception e) {
            String txt = MessageFormat.format(Messages.getString("InventoryServiceImpl.Error.FailedToGenerateCodeForModelGroup.fmt"), modelGroupId,
                e.getMessage());
            logger.error(txt, e);
            throw new MimInternalErrorException(txt, e);
        }

    }

    /**
     * Loads one UDL template with its output variables after an ownership check; a key with no row
     * is reported as not found.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.SUPPORTS, isolation = Isolation.READ_COMMITTED)
    public UdlTemplateRep getUdlTemplate(int udlTemplateId) {

        logger.debug("getUdlTemplate for id=" + udlTemplateId);

        // get objects only if the user owns them
        workGroupService.checkWorkGroupOwnership(udlTemplateId, "udl_template", "udl_template_sk");

        // create SQL to read the UDL template with its output variables
        String sql =
            "SELECT * FROM udl_template ut "
                + " LEFT JOIN out_variable ov ON (ut.udl_template_sk = ov.udl_template_sk) WHERE ut.udl_template_sk = ?";

        // The left join gives one row per output variable, or one row with null output columns,
        // and the extractor receives them all.
        List<UdlTemplateRep> udlTemplateReps = jdbcTemplate.query(sql, new Object[] { udlTemplateId }, new UdlTemplateResultSetExtractor());
        logger.debug(String.format("Got %d templates", udlTemplateReps.size()));

        if (udlTemplateReps.size() < 1) {
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("InventoryServiceImpl.Error.UdlTemplateNotFound.txt"),
                Arrays.asList(RestUtils.getErrorDetailsJson(udlTemplateId, "id")));
        }
        UdlTemplateRep udlTemplateRep = udlTemplateReps.get(0);
        populateUdlTemplateFields(udlTemplateRep);

        return udlTemplateRep;
    }

    @Override
    public List<ModelGroupModelRep> getModelOverrides(String modelOverrideImportId) {

        // read overrides
        Map<String, BigDecimal> overrides = directoryService.getModelOverrides(modelOverrideImportId);
        int overrideCnt = overrides.size();
        logger.trace(String.format("Got %d model override records", overrideCnt));

        // With no overrides the model query is skipped and an empty list is returned.
        if (overrideCnt == 0) {
            return new ArrayList<ModelGroupModelRep>();
        }

        // get models
        Set<String> modelIds = overrides.keySet();
        String sql =
            "select mm.*, ms.modeling_system_nm, ms.modeling_system_version from mim_model mm";
        sql += " left join modeling_system ms on (mm.modeling_system_sk=ms.modeling_system_sk)";
        sql += " where ";
        // lower(model_id) is compared with the override keys as given, and modelsMap is keyed in
        // lower case. So a key matches only when it is already lower case, for example "abc"
        // finding model "ABC".
        sql += JdbcUtils.getScalableInPlaceholdersExpr("lower(model_id)", modelIds.size());
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL, "mm");
        List<Object> params = new ArrayList<Object>(modelIds);
        params.add(workGroupService.getWorkingWorkGroup());

        // create mapper to read Model from ResultSet
        ModelRepMapper modelMapper = new ModelRepMapper();
        // The query selects no content package columns, so the mapper is told not to fill that
        // field.
        modelMapper.setInitializeContentPackageField(false);
        List<ModelRep> models = this.jdbcTemplate.query(sql, params.toArray(), modelMapper);
        logger.debug(String.format("Got %d models for import overrides", models.size()));

        HashMap<String, ModelRep> modelsMap = new HashMap<String, ModelRep>();
        for (ModelRep model : models) {
            modelsMap.put(model.getModelId().toLowerCase(), model);
        }

        // combine results into return objects
        ArrayList<ModelGroupModelRep> modelOverrides = new ArrayList<ModelGroupModelRep>();
        for (Map.Entry<String, BigDecimal> entry : overrides.entrySet()) {

            ModelGroupModelRep modelGroupModelRep = new ModelGroupModelRep();
            String modelId = entry.getKey();
            ModelRep model = modelsMap.get(modelId);

            // Unmatched ids still produce an entry, so the result has exactly one entry per
            // override.
            if (model == null) {
                model = new ModelRep();
                model.setSk(0);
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

    /**
     * Sets the override value to 1 and clears the override method for every model in the group,
     * then stamps the group's author and time. Permission is checked first, and ownership through
     * getModelGroupRep.
     */
    @Override
    public void resetModelGroupOverrides(int modelGroupId) {

        assertCanModifyModelGroup(modelGroupId);

        // The group is loaded first for its ownership check and so that markUpdated has a rep to
        // stamp.
        ModelGroupRep modelGroup = getModelGroupRep(modelGroupId, null);

        // reset all overrides for model group
        String deleteSql = "update model_group_x_model set override_val = 1, override_method = null where model_group_sk = ?";
        int count = jdbcTemplate.update(deleteSql, modelGroupId);
        logger.info(String.format("Overrides reset for %d models", count));

        markUpdated(modelGroup);

    }

    /**
     * Replaces the override values of a group's models. The list must have one entry per linked
     * model, pass validation and match the version tag. The rows are then updated in one batch and
     * the group is stamped.
     */
    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, isolation = Isolation.READ_COMMITTED, rollbackFor = {
        MimException.class })
    public void updateModelGroupOverrides(
        int modelGroupId,
        Collection<ModelGroupModelRep> modelGroupModels,
        String ifMatch) {

        assertCanModifyModelGroup(modelGroupId);

        ModelGroupRep modelGroup = getModelGroupRep(modelGroupId, null);

        // specified overrides must contain all associated models
        if (modelGroup.getModelGroupModels().size() != modelGroupModels.size()) {
            throw new MimBadRequestException(MimErrorType.BAD_MODEL_OVERRIDES,
                Messages.getString("MipModelServiceImpl.Error.OverridesHasToBeSpecifiedForAllModels.txt"));
        }

        // Reached only when both lists are empty; the method then returns with no writes and no
        // new stamp.
        if (org.apache.commons.collections.CollectionUtils.isEmpty(modelGroupModels)) {
            return;
        }

        // check overrides
        modelGroupValidator.validateModelOverrides(modelGroupModels);

        // check the version label
        RestUtils.validatePreconditionMatches(modelGroup, ifMatch);

        final String modelGroupModelSql =
            "update model_group_x_model set override_val=:override, override_method=:overrideMethod where model_group_sk=:modelGroupId and model_sk=:modelId";
        List<SqlParameterSource> mgmSqlParametersList = new ArrayList<SqlParameterSource>(modelGroupModels.size());

        for (ModelGroupModelRep modelGroupModelRep : modelGroupModels) {
            MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
            mgmSqlParameters.addValue("modelGroupId", modelGroupId);
            mgmSqlParameters.addValue("modelId", modelGroupModelRep.getModel().getSk());
            mgmSqlParameters.addValue("override", modelGroupModelRep.getOverride());
            mgmSqlParameters.addValue("overrideMethod", modelGroupModelRep.getOverrideMethod());

            mgmSqlParametersList.add(mgmSqlParameters);
        }

        this.namedParameterJdbcTemplate.batchUpdate(modelGroupModelSql, mgmSqlParametersList.toArray(new SqlParameterSource[0]));

        markUpdated(modelGroup);
    }

    /**
     * Sets author and time on the rep, then writes only those two columns to the group row.
     */
    private void markUpdated(ModelGroupRep modelGroup) {

        JdbcUtil.setUpdatedFields(modelGroup);
        String sql = "update model_group set updated_user_id=?, updated_dttm=? where model_group_sk=?";
        jdbcTemplate.update(sql,
            modelGroup.getModifiedBy(),
            modelGroup.getUpdatedTime(),
            modelGroup.getSk());
    }

    /**
     * Deletes models after ownership and permission checks. A model still linked to a model group
     * is reported as a conflict naming those groups; other database errors roll back and are
     * thrown again.
     */
    @Override
    public void deleteModels(List<Integer> ids, boolean force) {

        // the user should own the objects
        workGroupService.checkWorkGroupOwnership(ids, "mim_model", "model_sk");
        
        SecurityUtils.checkModificationAllowedWithMS(jdbcTemplate, ids, force,
            "mim_model", "model_sk", "model_id",
            Messages.getString("InventoryServiceImpl.Error.NoPermissionToDeleteModels.txt"),
            Messages.getString("InventoryServiceImpl.Models.title.txt"));

        TransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        // The savepoint lets the failed delete be undone so the query for the using model groups
        // can run before the final rollback.
        Object createSavepoint = status.createSavepoint();

        try {

            Object[] sks = ids.toArray(new Integer[0]);

            String inClause = JdbcUtils.getScalableInPlaceholdersExpr("model_sk", ids.size());

            String deleteSql = "delete from mim_model where " + inClause;
            // One statement deletes all given models; the count logged below is the number of rows
            // removed.
            int count = jdbcTemplate.update(deleteSql, sks);

            transactionManager.commit(status);

            logger.debug(String.format("Deleted %d models with ids", count));

        } catch (DataAccessException e) {
            logger.error("Database error:", e);
            // models used by a model group cannot be deleted
            if (e instanceof DataIntegrityViolationException) {
                // Only this link-table foreign key gets the conflict reply; the inner branch rolls
                // back and throws, so the rollback below runs only for other errors.
                if (JdbcUtil.isExceptionAbout(e, "model_group_x_model_fk02")) {
                    status.rollbackToSavepoint(createSavepoint);
                    Map<String, List<String>> usedModelIds = SQLHelper.getReferencedObjects(
                        jdbcTemplate, ids, "mim_model", "model_group_x_model", "model_sk", "model_id", "model_group",
                        "model_group_sk", "model_group_nm");
                    logger.debug(String.format("Got %d models in use by model groups", usedModelIds.size()));
                    transactionManager.rollback(status);
                    String detailsJson = RestUtils.getErrorDetailsJson(usedModelIds, "modelId",
                        Messages.getString("InventoryServiceImpl.Models.title.txt"));
                    throw new MimException(HttpStatus.CONFLICT, MimErrorType.OBJECT_IN_USE,
                        Messages.getString("InventoryServiceImpl.Error.ModelsAssociatedAndCannotBeDeleted.txt"),
                        Messages.getString("InventoryServiceImpl.Error.ModelCannotBeDeleted.remedy.txt"),
                        Arrays.asList(detailsJson));
                }
            }
            transactionManager.rollback(status);
            throw e;
        }
    }

    /**
     * Looks up model keys by exact model id, with no ownership or work-group limit. Ids with no
     * match are simply absent, and the result order is the database's.
     */
    @Override
    public List<Integer> getModelSks(List<String> modelIds) {

        Object[] modelIdsArr = modelIds.toArray(new String[0]);
        String inClause = JdbcUtils.getScalableInPlaceholdersExpr("model_id", modelIds.size());
        String selectSql = "select model_sk from mim_model where " + inClause;

        List<Integer> sks = this.jdbcTemplate.queryForList(selectSql, modelIdsArr, Integer.class);

        return sks;
    }

    /**
     * Lists the model forms from DataLoaderServiceImpl.MIP_MODEL_FORMS in their list order, each
     * with its localized name, without sorting.
     */
    @Override
    public List<NamedEntityRep> getModelForms() {

        ArrayList<NamedEntityRep> namedEntities = new ArrayList<NamedEntityRep>();

        for (ModelFormType enumValue : DataLoaderServiceImpl.MIP_MODEL_FORMS) {

            NamedEntityRep namedEntityRep = new NamedEntityRep(enumValue.name(), Messages.getDbString(enumValue));
            namedEntities.add(namedEntityRep);
        }

        return namedEntities;
    }

    /**
     * For every group of the given modeling system, loads the full group and passes it with the
     * plain template to MigrateCashflowTask.addMissingCashflowRdoToMg. Each load repeats the
     * ownership check.
     */
    @Override
    public void checkModelGroupRiskObjectsInModelingSystem(Integer modelingSystemSk) {
        List<Integer> modelingGroupSks = this.jdbcTemplate.queryForList(
            "select model_group_sk from model_group where modeling_system_sk = ?",
            Integer.class, modelingSystemSk);

        for (Integer sk : modelingGroupSks) {
            ModelGroupRep modelGroupRep = this.getModelGroupRep(sk, null);
            MigrateCashflowTask.addMissingCashflowRdoToMg(modelGroupRep, this.jdbcTemplate);
        }
    }

}
