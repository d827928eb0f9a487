/*
 * Resolves the server folders for a work group's inputs, outputs, content and common data, and
 * performs file, directory and dataset operations on a remote SAS workspace. Paths are built from
 * two static name maps, the work group's path or the configured root directory, and a file
 * separator fetched once from the server. Dataset queries run SQL through a JDBC template on the
 * workspace session. Most of them go through executeWithinLibref, which first makes sure the
 * session's fixed and user librefs are assigned, may assign a temporary libref to a folder, checks
 * that the table exists, runs a callback and then clears the temporary libref. Per-session state
 * lives in session attributes: a flag saying whether librefs are assigned, the list of librefs
 * added by the user's own libname code, and the set of temporary librefs. The user's libname code
 * is stored encoded in a relational table through a second template, and it is checked with a
 * safeguard step before it is applied.
 */
package com.ralnoro.risk.modimp.services.directory;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.risk.codegen.Utils;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.config.ConfigurationResolver;
import com.ralnoro.risk.common.mva.SubmitUtils;
import com.ralnoro.risk.common.session.SessionUtils;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.MvaJdbcDataSource;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.codegen.CodeSegmentType;
import com.ralnoro.risk.modimp.codegen.generators.VariableUtil;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.SASSubmitException;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.common.DirectoryStructure;
import com.ralnoro.risk.modimp.jdbc.ColumnListCallback;
import com.ralnoro.risk.modimp.jdbc.DataSourceProvider;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.rest.reps.LibnameStatementRep;
import com.ralnoro.risk.modimp.rest.reps.WorkGroupRep;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimConflictException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.MimPermissionException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.OutputLocationHelper;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.ServiceHelper;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.attribution.AttributionAnalysisDirectoryStructure;
import com.ralnoro.risk.modimp.services.datagraph.reps.EconomicDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.BaseDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.CounterpartyDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.DataRepBase;
import com.ralnoro.risk.modimp.services.directory.reps.EconSimulationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionRep;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryCategory;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryDataType;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryRep;
import com.ralnoro.risk.modimp.services.directory.reps.LibraryType;
import com.ralnoro.risk.modimp.services.directory.reps.MitigationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modimp.services.exportimport.common.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataFileRep;
import com.ralnoro.risk.modimp.services.mapper.CurrencyRepMapper;
import com.ralnoro.risk.modimp.services.model.reps.ModelOverridesCandidateRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupHelper;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.risk.modimp.util.DirectoryHelper.LibrefCallable;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modimp.util.SASFileDatasetPredicate;
import com.ralnoro.risk.modimp.util.SASFileDirectoryPredicate;
import com.ralnoro.risk.modimp.util.SASFileNameComparator;
import com.ralnoro.risk.modimp.util.SASFileToNameTransformer;
import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.ReadBytes;
import com.ralnoro.svcs.streaming.client.types.ReadBytesResponse;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.workspace.client.DataServiceInterface;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.GeneralServiceExceptionHolder;
import com.ralnoro.svcs.workspace.client.IllegalArgumentExceptionHolder;
import com.ralnoro.svcs.workspace.client.LibrefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DatasetList;
import com.ralnoro.svcs.workspace.client.types.DeassignFileref;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.FileInfo;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.GetOutputVariablesResponse;
import com.ralnoro.svcs.workspace.client.types.LevelInfoResponseType;
import com.ralnoro.svcs.workspace.client.types.LevelInfoType;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.RenameFile;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;
import com.ralnoro.svcs.workspace.client.types.UseLibref;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.file.FileAlreadyExistsException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.codec.Charsets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Container-managed service. The constructor receives the connection factory and the MVA data
 * source, field injection then supplies the work group, grid and data-source collaborators, and
 * init builds the relational template from the injected provider.
 */
public class DirectoryServiceImpl implements DirectoryService
{
    public static final Logger logger = Logger.getLogger(DirectoryServiceImpl.class);
    /**
     * Session attribute holding a MutableBoolean that says whether the fixed and user librefs are
     * currently assigned in this session's workspace. ensureLibrefsDefined, applyNewUserLibrefs
     * and clearLibrefs all read the flag and lock on the same object.
     */
    private static final String STATIC_LIBREFS_DEFINED_ATTR_NAME = "modimp.static.librefs.defined";
    /**
     * Session attribute for the lower-cased librefs that the user's own libname code added.
     * defineUserLibrefs computes them as the libref list after the code ran minus the list before
     * it.
     */
    private static final String USER_LIBNAMES_ATTR_NAME = "modimp.user.libnames";
    /**
     * Session attribute for the set of indexed temporary librefs. executeWithinLibref removes a
     * name from this set once it has cleared that libref.
     */
    private static final String WORKSPACE_LIBNAMES_SESSION_ATTR = "WORKSPACE_LIBNAMES";
    /**
     * Files in a run's results folder whose names start with this prefix are left out when
     * scanResults collects extra results.
     */
    private static final String IGNORE_DATASET_PREFIX = "_";
    /**
     * Character column that holds scenario names in economic data sets. getKeyValuesFromEconData
     * excludes it when it looks for the single key column.
     */
    private final static String ECON_SCENARIO_NAME_VAR = "scenario_name";
    
    /**
     * Application property that getRootDir reads lazily. The common-data folders for SAS_ENV and
     * COMMON_DATA_INPUT are placed below its value.
     */
    private static final String ROOTDIR_PROPERTY = "root.dir";
    /**
     * Maps each directory type to its folder name below the parent folder. An empty name is
     * skipped by getFastSubDirPath, so that type resolves to the parent folder itself.
     * adjustPathForLax can change entries at run time, and the change affects every instance.
     */
    private static final Map<DirectoryType, String> DIR_MAP = new HashMap<DirectoryType, String>();
    /**
     * Maps each parent-directory kind to a relative folder. Entries are written with forward
     * slashes, and getBaseDir replaces them with the server separator before use.
     */
    private static final Map<DirectoryType.ParentDirectoryType, String> PARENT_DIR_MAP = new HashMap<DirectoryType.ParentDirectoryType, String>();

    /**
     * The four library data types that have details. DETAILS_MEDIA_TYPE holds a media type string
     * for exactly these four.
     */
    public static final List<LibraryDataType> typesWithDetails;
    public static final Map<LibraryDataType, String> DETAILS_MEDIA_TYPE;
    /**
     * Used by getLibraries to turn a dataType filter value into the libref of the matching
     * directory type.
     */
    private static final Map<LibraryDataType, DirectoryType> libraryDataTypeToInternalMap;
    /**
     * Maps only three risk data object types to library data types. Any other key gets null from
     * this map.
     */
    public static final Map<RiskDataObjectType, LibraryDataType> rdoTypeTolibraryDataMap;

    private static final String OUTPUT_CODE_DIR = "code";
    private static final String OUTPUT_CODE_SECTIONS_SUBDIR = "sections";
    private static final String OUTPUT_SUMMARY_DIR = "results";
    private static final String OUTPUT_RESULTS_DIR = "results";
    private static final String OUTPUT_LOGS_DIR = "logs";
    private static final String OUTPUT_DATA_DIR = "data";
    private static final String OUTPUT_ENV_DIR = "env";
    private static final String MODELING_SYSTEMS = "modeling_systems";
    private static final String CONTENT_PACKAGES = "content_packages";
    private static final String MIMP_SAS_LIBREF = "mimp_sas";

    static
    {
        // INPUT_RISK_ENVIRONMENT and CUSTOMER_BASE_ENV share a folder name. Whether they resolve
        // to the same folder depends on their parent directory types.
        DIR_MAP.put(DirectoryType.INPUT_MODEL, "models");
        DIR_MAP.put(DirectoryType.INPUT_MODEL_OVERRIDES, "overrides");
        DIR_MAP.put(DirectoryType.INPUT_RISK_ENVIRONMENT, "mimp_env");
        DIR_MAP.put(DirectoryType.INPUT_PORFOLIO, "portfolios");
        DIR_MAP.put(DirectoryType.INPUT_ECONOMIC_DATA, "economics");
        DIR_MAP.put(DirectoryType.INPUT_ECON_SIMULATION_DATA, "econsimulations");
        DIR_MAP.put(DirectoryType.INPUT_COUNTERPARTY_DATA, "counterparties");
        DIR_MAP.put(DirectoryType.INPUT_CASHFLOW_DATA, "cash_flows");
        DIR_MAP.put(DirectoryType.INPUT_MITIGATION_DATA, "mitigants");
        DIR_MAP.put(DirectoryType.INPUT_PMX_DATA, "pmx");
        DIR_MAP.put(DirectoryType.INPUT_VALUE_DATA, "value_data");
        DIR_MAP.put(DirectoryType.INPUT_FUNCTION_SETS, "functions");
        DIR_MAP.put(DirectoryType.DATA_IMPORT, "import");
        DIR_MAP.put(DirectoryType.POST_EXECUTION_PROGRAMS, "PostExecutionPrograms");
        DIR_MAP.put(DirectoryType.CUSTOMER_BASE_ENV, "mimp_env");
        DIR_MAP.put(DirectoryType.OUTPUT_RUNS, "run_instances");
        DIR_MAP.put(DirectoryType.OUTPUT_ATTRIBUTIONS, "attributions");
        DIR_MAP.put(DirectoryType.SUMMARY_REPORT_CFG, "rpt_config");
        DIR_MAP.put(DirectoryType.DATA_EXPORT, "export");
        // These empty names make the type resolve to its parent folder, because getFastSubDirPath
        // drops empty segments. For example, the parent "/wg", the parent name "CustomData" and ""
        // give "/wg/CustomData".
        DIR_MAP.put(DirectoryType.SAS_CUSTOME_CODE, "");
        DIR_MAP.put(DirectoryType.CUSTOM_DATA, "");
        DIR_MAP.put(DirectoryType.CONTENT, "");
        DIR_MAP.put(DirectoryType.WORK_GROUP_BASE, "");
        // The SAS_ENV folder has the same name as the mimp_sas libref, and getAllInternalLibrefs
        // reserves that libref against user libnames.
        DIR_MAP.put(DirectoryType.SAS_ENV, MIMP_SAS_LIBREF);
        DIR_MAP.put(DirectoryType.COMMON_DATA_INPUT, "");
        DIR_MAP.put(DirectoryType.INPUT_BASE, "");

        PARENT_DIR_MAP.put(DirectoryType.ParentDirectoryType.BASE, "");
        PARENT_DIR_MAP.put(DirectoryType.ParentDirectoryType.INPUT, "input");
        PARENT_DIR_MAP.put(DirectoryType.ParentDirectoryType.OUTPUT, "output");
        PARENT_DIR_MAP.put(DirectoryType.ParentDirectoryType.SASCUSTOMCODE, "SASCustomCode");
        PARENT_DIR_MAP.put(DirectoryType.ParentDirectoryType.CUSTOMDATA, "CustomData");
        PARENT_DIR_MAP.put(DirectoryType.ParentDirectoryType.CONTENT, "content");
        // This is the only parent folder with two levels. On a backslash server getBaseDir turns
        // it into input\risk_data.
        PARENT_DIR_MAP.put(DirectoryType.ParentDirectoryType.RISK_DATA, "input/risk_data");

        // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
        typesWithDetails = Arrays.asList(LibraryDataType.portfolio, LibraryDataType.econSimulationData,
                LibraryDataType.mitigationData, LibraryDataType.counterpartyData);

        DETAILS_MEDIA_TYPE = new HashMap<LibraryDataType, String>();
        DETAILS_MEDIA_TYPE.put(LibraryDataType.portfolio, "application/vnd.sas.risk.modimp.portfolio.data");
        DETAILS_MEDIA_TYPE.put(LibraryDataType.econSimulationData,
                "application/vnd.sas.risk.modimp.economic.simulation.data");
        DETAILS_MEDIA_TYPE.put(LibraryDataType.mitigationData, "application/vnd.sas.risk.modimp.mitigation.data");
        DETAILS_MEDIA_TYPE.put(LibraryDataType.counterpartyData, "application/vnd.sas.risk.modimp.counterparty.data");

        // Ten data types can filter libraries. A type that is missing here makes get return null,
        // and getLibraries catches the resulting exception and logs the type as unknown.
        libraryDataTypeToInternalMap = new HashMap<LibraryDataType, DirectoryType>();
        libraryDataTypeToInternalMap.put(LibraryDataType.portfolio, DirectoryType.INPUT_PORFOLIO);
        libraryDataTypeToInternalMap.put(LibraryDataType.economicData, DirectoryType.INPUT_ECONOMIC_DATA);
        libraryDataTypeToInternalMap.put(LibraryDataType.econSimulationData, DirectoryType.INPUT_ECON_SIMULATION_DATA);
        libraryDataTypeToInternalMap.put(LibraryDataType.mitigationData, DirectoryType.INPUT_MITIGATION_DATA);
        libraryDataTypeToInternalMap.put(LibraryDataType.counterpartyData, DirectoryType.INPUT_COUNTERPARTY_DATA);
        libraryDataTypeToInternalMap.put(LibraryDataType.cashFlow, DirectoryType.INPUT_CASHFLOW_DATA);
        libraryDataTypeToInternalMap.put(LibraryDataType.pmxData, DirectoryType.INPUT_PMX_DATA);
        libraryDataTypeToInternalMap.put(LibraryDataType.valueData, DirectoryType.INPUT_VALUE_DATA);
        libraryDataTypeToInternalMap.put(LibraryDataType.customData, DirectoryType.CUSTOM_DATA);
        libraryDataTypeToInternalMap.put(LibraryDataType.modelOverrides, DirectoryType.INPUT_MODEL_OVERRIDES);

        // Only cash flow, PMX and value data are mapped. getDataType keeps the same three cases in
        // its own switch.
        rdoTypeTolibraryDataMap = new HashMap<RiskDataObjectType, LibraryDataType>();
        rdoTypeTolibraryDataMap.put(RiskDataObjectType.cashFlow, LibraryDataType.cashFlow);
        rdoTypeTolibraryDataMap.put(RiskDataObjectType.pmxData, LibraryDataType.pmxData);
        rdoTypeTolibraryDataMap.put(RiskDataObjectType.valueData, LibraryDataType.valueData);
    }

    /**
     * Lower-case names accepted for the portfolio instrument ID column. Queries compare them with
     * lowcase(name), so entries must stay lower case. In getCommonPortIdVar the last alias that
     * both data sets share wins.
     */
    public static final List<String> PORTFOLIO_ID_COLUMN_ALIASES = Arrays.asList("id", "instid");
    /**
     * Lower-case names accepted for the counterparty ID column. validateCounterPartyColumn rejects
     * a portfolio that has neither, and getCounterpartyIDVar picks the first one found by
     * upper-case order.
     */
    public static final List<String> PORTFOLIO_COUNTERPARTYID_COLUMN_ALIASES = Arrays.asList("counterpartyid",
            "cptyid");
    /**
     * Counterparty type column names. getCounterpartyData needs at least one of them and reads
     * distinct types from the first one returned.
     */
    public static final List<String> PORTFOLIO_COUNTERPARTYTYPE_COLUMN_ALIASES = Arrays.asList("counterpartytype",
            "cptytype");

    /**
     * getFunctionSet rejects a function set table unless every one of these columns appears in its
     * column list.
     */
    private static final List<String> FUNCTION_SET_REQ_COLUMNS = Arrays.asList("_key_", "name", "type", "subtype",
            "continue");

    /**
     * Joins a name and a version into one folder name. For example, "pkg" and "1.0" give
     * "pkg~1.0".
     */
    public static final String NAME_VERSION_PATH_SEPARATOR = "~";

    private static final String MITIGATIONTYPE_COLUMN = "mitigationtype";
    /**
     * getMitigationData needs all three columns. The third is also the column whose distinct
     * values become the mitigation types.
     */
    private static final List<String> MITIGATION_COLUMN_LIST = Arrays.asList("exposureid", "mitigantid",
            MITIGATIONTYPE_COLUMN);

    /**
     * Cash flow value types that getCashflowLegList leaves out of the returned legs.
     */
    private static final List<String> CASHFLOW_SYSTEM_LEG_LIST = Arrays.asList("maturity", "repricing");

    // prefix of internal temporary librefs
    private static final String MIP_INTERNAL_LIBREF_PREFIX = "_MIP";
    /**
     * Data step that stores the %s value in macro variable mip_safeguard_outvar. defineUserLibrefs
     * runs it after the user's code and reads the variable back to prove the session still runs
     * code.
     */
    private static final String SAFEGUARD_SAS_CODE_FMT = "data _null_; call symput(\"mip_safeguard_outvar\", '%s'); run;";
    private static final String SAFEGUARD_SAS_OUT_VARIABLE = "mip_safeguard_outvar";

    /**
     * Source of the workspace connection for the current session. It is used for file-service
     * access, code submission and data-service calls.
     */
    private final SessionCachedMvaConnectionFactory factory;
    /**
     * Runs SQL on the workspace session. Librefs are assigned by submitting code through the
     * factory's workspace and then queried through this template, so both must reach the same
     * session.
     */
    private final JdbcTemplate sasJdbcTemplate;
    private ConfigurationResolver configurationResolver;
    /**
     * Cached after the first successful lookup. A missing property leaves it null, so the lookup
     * is repeated on the next call.
     */
    private String rootDir;
    /**
     * Fetched from the server on first use and cached for the life of the instance.
     */
    private String serverFileSeparator = null;
    /**
     * Cached after the first fetch. getCurrencies reads and fills it under the sasJdbcTemplate
     * lock.
     */
    private List<CurrencyRep> currencies;
    
    @Autowired
    private WorkGroupService workGroupService;
    
    @Autowired
    private GridConfigurationService gridConfigurationService;

    @Autowired
    private DataSourceProvider dataSourceProvider;

    /**
     * Relational template, used only for the user_properties table that stores user libname code.
     */
    private JdbcTemplate jdbcTemplate;

    /**
     * Builds the SAS-side template at once. The relational template waits for init because its
     * provider is injected into a field after construction.
     */
    public DirectoryServiceImpl(SessionCachedMvaConnectionFactory factory,
            SessionCachedJdbcConnectionFactory sasJDBCFactory,
            MvaJdbcDataSource sasDataSource)
    {
        this.factory = factory;
        this.sasJdbcTemplate = new JdbcTemplate(sasDataSource);
    }

    @PostConstruct
    public void init()
    {
        this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
    }

    /**
     * Must be set before the first getRootDir call. Without it the property lookup fails, and the
     * failure is rethrown as a RuntimeException.
     */
    public void setConfigurationResolver(ConfigurationResolver configurationResolver)
    {
        this.configurationResolver = configurationResolver;
    }

    @Override
    public List<ModelOverridesCandidateRep> getModelOverrideCandidates()
    {
        // Tables are listed through the predefined override libref, which exists only once the
        // session librefs are assigned.
        ensureLibrefsDefined();
        try
        {
            String path = getDirPath(DirectoryType.INPUT_MODEL_OVERRIDES);
            String libref = DirectoryType.INPUT_MODEL_OVERRIDES.getLibname();
            List<String> sasTables = JdbcHelper.getSASTablesInLibref(libref, sasJdbcTemplate);
            List<ModelOverridesCandidateRep> overrides = new ArrayList<ModelOverridesCandidateRep>();
            for (String name : sasTables)
            {
                ModelOverridesCandidateRep override = new ModelOverridesCandidateRep();
                override.setName(name);
                // Each table name becomes a data set file name in the overrides folder, so each
                // candidate carries the full server path of its file.
                String filename = DirectoryHelper.getSasDatasetFileName(name);
                String fullPath = getFastSubDirPath(path, filename);
                override.setFilePath(fullPath);
                overrides.add(override);
            }
            return overrides;
        }
        catch (Exception e)
        {
            // Any failure, including a failed listing or path lookup, is reported as a single
            // internal error.
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.CouldNotLoadModelOverrideFiles.txt"), e);
        }
    }

    @Override
    public Map<String, BigDecimal> getModelOverrides(String modelOverrideImportTable)
    {
        try
        {
            String libname = DirectoryType.INPUT_MODEL_OVERRIDES.getLibname();
            // A libref-qualified table name is read through its own libref. Otherwise the table is
            // read through the fixed override libref. validate=true turns a missing table into a
            // MimNotFoundException before any query runs.
            return executeWithinLibref(modelOverrideImportTable, libname, null, true,
                    new LibrefCallable<Map<String, BigDecimal>>()
            {
                public Map<String, BigDecimal> call(String libref, String datasetName, String librefPath)
                {
                    String sql = "select * from  " + libref + "." + datasetName;
                    final HashMap<String, BigDecimal> overrideMap = new HashMap<String, BigDecimal>();
                    sasJdbcTemplate.query(sql, new RowCallbackHandler()
                    {
                        public void processRow(ResultSet rs) throws SQLException
                        {
                            // Keys are trimmed and lower-cased, and values are rounded by
                            // SQLHelper. A later row with the same model_id replaces the earlier
                            // one, and a null model_id fails with a NullPointerException.
                            String modelId = rs.getString("model_id").trim().toLowerCase();
                            BigDecimal overrideValue = SQLHelper.roundBigDecimal(rs.getBigDecimal("override"));
                            overrideMap.put(modelId, overrideValue);
                        }
                    });
                    return overrideMap;
                }
            });
        }
        catch (MimException e)
        {
            // MimException is rethrown unchanged so the broader handlers below do not wrap it. A
            // DataAccessException then marks the table content as a bad request, and anything else
            // becomes an internal error.
            throw e;
        }
        catch (DataAccessException e)
        {
            logger.error("Failed to fetch overrides from " + modelOverrideImportTable, e);
            String message = MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.InvalidOverrideFile.fmt"),
                    modelOverrideImportTable);
            throw new MimBadRequestException(MimErrorType.IMPORT_ERROR, message);
        }
        catch (Exception e)
        {
            logger.error("Failed to fetch overrides from " + modelOverrideImportTable, e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToFetchOverrides.txt"), e);
        }
    }

    @Override
    public List<String> getModelImportFilenames()
    {
        try
        {
            String path = getDirPath(DirectoryType.INPUT_MODEL);
            // Lists the model folder, keeps only subdirectories, turns them into names and sorts
            // them with a collator for the session locale.
            List<SASFile> directoryContent = DirectoryHelper.getDirectoryContent(getFileService(), path);
            CollectionUtils.filter(directoryContent, new SASFileDirectoryPredicate());
            @SuppressWarnings("unchecked")
            List<String> filenames = (List<String>) CollectionUtils.collect(directoryContent,
                    new SASFileToNameTransformer());
            sortStrings(filenames);
            logger.trace(String.format("Got %d directories for model import: %s", filenames.size(),
                    filenames));
            return filenames;
        }
        catch (Exception e)
        {
            logger.error("Failed to fetch model load filenames", e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.CouldNotLoadModelLoadFiles.txt"), e);
        }
    }

    @Override
    public List<String> getContentPackageFilenames(String packageName)
    {
        try
        {
            // Lists the package's folder below the content root, keeps only data sets, and sorts
            // their names for the session locale.
            String contentPackagePath = getFastSubDirPath(getDirPath(DirectoryType.CONTENT), packageName);
            List<SASFile> directoryContent = DirectoryHelper.getDirectoryContent(getFileService(),
                    contentPackagePath);
            CollectionUtils.filter(directoryContent, new SASFileDatasetPredicate());
            @SuppressWarnings("unchecked")
            List<String> filenames = (List<String>) CollectionUtils.collect(directoryContent,
                    new SASFileToNameTransformer());
            sortStrings(filenames);
            logger.trace(String.format("Got %d directories for model import: %s", filenames.size(),
                    filenames));
            return filenames;
        }
        catch (Exception e)
        {
            logger.error("Failed to fetch model load filenames", e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.CouldNotLoadModelLoadFiles.txt"), e);
        }
    }

    @Override
    public String getSubDirPath(String parentPath, String... subDirs) throws FileNotFoundException
    {
        // Unlike getFastSubDirPath, this resolves the path through the file service and can throw
        // FileNotFoundException when the path does not exist.
        return DirectoryHelper.getSubDirsPath(getFileService(), parentPath, subDirs);
    }

    @Override
    public List<SASFile> getDirectoryContent(String parentDirName) throws Exception
    {
        List<SASFile> directoryContent = DirectoryHelper.getDirectoryContent(getFileService(), parentDirName);
        // Sorts by file name with a comparator built for the session's locale, so the order
        // matches the user's language.
        Collections.sort(directoryContent, new SASFileNameComparator(RiskSessionHolder.getSession().getLocale()));
        return directoryContent;
    }
    
    @Override
    public int getNumOfRowsFromDataSet(String serverPath, String dataSet) throws DataAccessException
    {
        // Assigns libref cgimport to the given folder with a statement run on the SAS template,
        // then counts the rows in that folder's data set. Each call reassigns the same libref
        // name.
        sasJdbcTemplate.execute(JdbcUtil.createLibnameStatement(serverPath, "cgimport"));
        String sql = "SELECT count(*) FROM cgimport."+dataSet;
        
        Integer cnt = sasJdbcTemplate.queryForObject(sql, Integer.class);
        
        return cnt;     
    }

    @Override
    public List<PortfolioRep> getPortfolios()
    {
        // The portfolio tables are listed through the predefined portfolio libref, so the session
        // librefs must be assigned first.
        ensureLibrefsDefined();
        try
        {
            ArrayList<PortfolioRep> portfolios = new ArrayList<PortfolioRep>();
            List<String> tableNames = JdbcHelper.getSASTablesInLibref(DirectoryType.INPUT_PORFOLIO.getLibname(),
                    sasJdbcTemplate);
            for (String tableName : tableNames)
            {
                PortfolioRep port = new PortfolioRep();
                port.setName(tableName);
                portfolios.add(port);
            }
            sortDataReps(portfolios);
            return portfolios;
        }
        catch (Exception e)
        {
            logger.error("Failed to pull portfolio data from sas", e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToFetchPorfolios.txt"), e);
        }
    }

    @Override
    public PortfolioRep getPortfolio(String portfolioId, @Nullable final List<String> fields)
    {
        // An empty ID is rejected before any libref work is done.
        ValidationHelper.validateNotEmpty(
                MimErrorType.VALUE_MISSING,
                Messages.getString("ImplementationServiceImpl.error.runinstance." +
                        "portfoliodata.NameEmpty.txt"), portfolioId);
        String libname = DirectoryType.INPUT_PORFOLIO.getLibname();
        return executeWithinLibref(portfolioId, libname, null, true, new LibrefCallable<PortfolioRep>()
        {
            @Override
            public PortfolioRep call(String libref, String datasetName, String librefPath)
            {
                // Finds an INSTTYPE or PRODUCT column. Ordering by upcase puts INSTTYPE first when
                // both exist, so INSTTYPE then becomes the product column.
                String findColumnSql = "select name from sashelp.vcolumn where libname = upper(?)" +
                        " and memname = upper(?) and " +
                        "upper(name) in (%s) order by upcase(name)";
                findColumnSql = String.format(findColumnSql,
                        SQLHelper.getStringListForSql("INSTTYPE", "PRODUCT"));
                List<String> columnNames = sasJdbcTemplate.queryForList(findColumnSql, String.class, libref, datasetName);
                // A portfolio with neither column is rejected as a format error.
                if (columnNames.size() == 0)
                {
                    throw new MimBadRequestException(MimErrorType.INVALID_FORMAT, MessageFormat.format(
                            Messages.getString("DirectoryServiceImpl.Error.NoProductColumnFound.fmt"),
                            "INSTTYPE", "PRODUCT", datasetName));
                }
                String columnName = columnNames.get(0).trim();
                // Falls back to the portfolio folder when the callable gets no path and the name
                // is not libref-qualified.
                if (librefPath == null && !DirectoryHelper.isDataWithLibref(datasetName))
                    librefPath = getDirPath(DirectoryType.INPUT_PORFOLIO);

                PortfolioRep portfolioRep = createPortfolio(datasetName.toLowerCase(), columnName.toUpperCase(),
                        librefPath);
                // A null fields list skips both optional parts, so only the name and product type
                // are filled in.
                if (hasField("products", fields))
                {
                    // Distinct, trimmed values of the product column, in ascending order.
                    List<String> products = getDistinctValuesInternal(datasetName, libref, columnName);
                    portfolioRep.setProducts(products);
                }
                if (hasField("crossClassVariables", fields))
                {
                    // Only character columns are offered as cross-class variables, sorted by
                    // upper-case name.
                    String charColumnsSql = "select name from sashelp.vcolumn " +
                            "where libname = upper(?) and upcase(memname) = upper(?) " +
                            "and upcase(type) = \"CHAR\" order by upcase(name)";
                    charColumnsSql = String.format(charColumnsSql);
                    List<String> vars = sasJdbcTemplate.queryForList(charColumnsSql, String.class,
                            libref, datasetName);
                    vars = JdbcUtil.getTrimmed(vars);
                    portfolioRep.setCrossClassVariables(vars);
                }
                return portfolioRep;
            }
        });
    }
    
    /**
     * The display name comes from message key Product.<TYPE>.txt. For example, type INSTTYPE reads
     * Product.INSTTYPE.txt.
     */
    private PortfolioRep createPortfolio(@Nonnull String name, @Nonnull String type, @Nullable String portfolioDir)
    {
        PortfolioRep portfolio = new PortfolioRep();
        portfolio.setName(name);
        portfolio.setProductType(type);
        portfolio.setProductTypeName(Messages.getString(String.format("Product.%s.txt", type)));
        return portfolio;
    }

    @Override
    public void validateCounterPartyColumn(String portfolioDataName)
    {
        // Reads the column list through a temporary _MIPCP libref on the portfolio folder, or
        // through the data set's own libref when the name is qualified. It then rejects data that
        // has neither counterparty ID alias.
        final String portfolioDir = getDirPath(DirectoryType.INPUT_PORFOLIO);

        List<String> columns = executeWithinLibref(portfolioDataName, "_MIPCP", portfolioDir, true,
                new LibrefCallable<List<String>>()
        {
            @Override
            public List<String> call(String libref, String datasetName, String librefPath)
            {
                return sasJdbcTemplate
                        .execute(new ColumnListCallback(libref, datasetName.toUpperCase()));
            }
        });

        // An empty intersection means neither alias appears among the columns that
        // ColumnListCallback returned.
        if (org.apache.commons.collections.CollectionUtils.intersection(columns,
                PORTFOLIO_COUNTERPARTYID_COLUMN_ALIASES).isEmpty())
        {
            throw new MimBadRequestException(MimErrorType.BAD_PORTFOLIO_DATA,
                    Messages.getString("ImplementationServiceImpl.error.runinstance."
                            + "portfoliodata.PortfolioDoesNotHaveCounterpartyIdColumn.txt"));
        }
    }
    
    /**
     * A null fields list means no optional field was requested.
     */
    private static boolean hasField(String string, List<String> fields)
    {
        return fields != null && fields.contains(string);
    }
    
    private List<String> getDistinctValuesInternal(String datasetName, String libref, String columnName)
    {
        return getDistinctValuesInternal(datasetName, libref, columnName, null);
    }
    
    /**
     * Builds the SQL by string formatting, so all arguments are inserted as they are. For example,
     * column product, libref x, data set p and where "a=1" give "select distinct product from x.p
     * where a=1 order by product asc". The results are then trimmed.
     */
    private List<String> getDistinctValuesInternal(String datasetName, String libref, String columnName, String where)
    {
        String whereStr = "";
        if (StringUtils.isNotEmpty(where))
        {
            whereStr = " where " + where;
        }
        String sql = String.format("select distinct %s from %s.%s %s order by %s asc", columnName, libref, datasetName, 
                whereStr, columnName);
        List<String> products = sasJdbcTemplate.queryForList(sql, String.class);
        products = JdbcUtil.getTrimmed(products);
        return products;

    }

    @Override
    public List<CounterpartyDataRep> getCounterpartyDatas()
    {
        // The counterparty tables are listed through the predefined libref, so the librefs must be
        // assigned first. Names are lower-cased before sorting.
        ensureLibrefsDefined();
        try
        {
            ArrayList<CounterpartyDataRep> counterpartyDatas = new ArrayList<CounterpartyDataRep>();
            String libname = DirectoryType.INPUT_COUNTERPARTY_DATA.getLibname();
            List<String> tableNames = JdbcHelper.getSASTablesInLibref(libname, sasJdbcTemplate);
            for (String tableName : tableNames)
            {
                CounterpartyDataRep counterpartyData = new CounterpartyDataRep();
                counterpartyData.setName(tableName.toLowerCase());
                counterpartyDatas.add(counterpartyData);
            }
            sortDataReps(counterpartyDatas);
            return counterpartyDatas;
        }
        catch (Exception e)
        {
            logger.error("Failed to pull counterparty data from sas", e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToFetchCounterpartyDataNames.txt"), e);
        }
    }

    @Override
    public CounterpartyDataRep getCounterpartyData(String name, @Nullable final List<String> fields)
    {
        final String libname = DirectoryType.INPUT_COUNTERPARTY_DATA.getLibname();
        return executeWithinLibref(name, libname, null, true, new LibrefCallable<CounterpartyDataRep>()
        {
            @Override
            public CounterpartyDataRep call(String libref, String datasetName, String librefPath)
            {
                CounterpartyDataRep counterpartyData = new CounterpartyDataRep();
                counterpartyData.setName(datasetName.toLowerCase());
                // Returns whichever counterparty type alias columns the data set has. With none,
                // the lookup is reported as not found.
                List<String> columnNames = validateDatasetColumns(libref, datasetName,
                        PORTFOLIO_COUNTERPARTYTYPE_COLUMN_ALIASES);
                if (columnNames.size() < 1)
                {
                    throw new MimNotFoundException(
                            MimErrorType.BAD_ID,
                            MessageFormat
                                    .format(Messages
                                            .getString("DirectoryServiceImpl.Error.CounterpartyDataDoesNotHaveRequiredColumns.fmt"),
                                            datasetName));
                }

                if (hasField("types", fields))
                {
                    // Reads the types from the first matching column, trimmed.
                    List<String> counterpartyTypes = getDistinctValuesInternal(datasetName, libref, columnNames
                            .get(0).trim());
                    counterpartyData.setTypes(counterpartyTypes);
                }
                return counterpartyData;
            }
        });
    }

    @Override
    public List<MitigationDataRep> getMitigations()
    {
        // The mitigation tables are listed through the predefined libref, so the librefs must be
        // assigned first.
        ensureLibrefsDefined();
        try
        {
            ArrayList<MitigationDataRep> mitigationDatas = new ArrayList<MitigationDataRep>();
            String libname = DirectoryType.INPUT_MITIGATION_DATA.getLibname();
            List<String> tableNames = JdbcHelper.getSASTablesInLibref(libname, sasJdbcTemplate);
            for (String tableName : tableNames)
            {
                MitigationDataRep data = new MitigationDataRep();
                data.setName(tableName);
                mitigationDatas.add(data);
            }
            sortDataReps(mitigationDatas);
            return mitigationDatas;
        }
        catch (Exception e)
        {
            logger.error("Failed to pull mitigation data from sas", e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToFetchMitigationDataNames.txt"), e);
        }
    }

    @Override
    public MitigationDataRep getMitigationData(String name, @Nullable List<String> fields)
    {
        String libname = DirectoryType.INPUT_MITIGATION_DATA.getLibname();
        return executeWithinLibref(name, libname, null, true, new LibrefCallable<MitigationDataRep>()
        {
            @Override
            public MitigationDataRep call(String libref, String datasetName, String librefPath)
            {
                // Returns the present columns among the three required ones. A count below three
                // means at least one is missing.
                List<String> columnNames = validateDatasetColumns(libref, datasetName,
                        MITIGATION_COLUMN_LIST);
                if (columnNames.size() < MITIGATION_COLUMN_LIST.size())
                {
                    throw new MimBadRequestException(MimErrorType.BAD_DATA,
                            MessageFormat
                                    .format(Messages
                                            .getString("DirectoryServiceImpl.Error.MitigationDataDoesNotHaveRequiredColumns.fmt"),
                                            datasetName));
                }
                MitigationDataRep dataRep = new MitigationDataRep();
                // The libref and name are lower-cased before DirectoryHelper derives the label and
                // full name from them.
                dataRep.setLibref(libref.toLowerCase());
                dataRep.setName(datasetName.toLowerCase());
                dataRep.setLabel(DirectoryHelper.getLabel(dataRep));
                dataRep.setFullName(DirectoryHelper.getFullName(dataRep));
                
                
                if (hasField("types", fields))
                {                        
                    // Reads the distinct values of mitigationtype, which the earlier check
                    // guarantees is present.
                    List<String> types = getDistinctValuesInternal(datasetName, libref, MITIGATIONTYPE_COLUMN);
                    dataRep.setTypes(types);
                }
                return dataRep;
            }
        });
    }

    @Override
    public List<EconomicDataRep> getEconomicDatas()
    {
        try
        {
            // Economic data are folders, not tables. Only subfolders that the user can list are
            // returned, sorted for the session locale.
            String econPath = getDirPath(DirectoryType.INPUT_ECONOMIC_DATA);
            List<SASFile> files = DirectoryHelper.getDirectoryContent(getFileService(), econPath);
            files = getReadableFolders(econPath, files);

            ArrayList<EconomicDataRep> economicDatas = new ArrayList<EconomicDataRep>();
            for (SASFile file : files)
            {
                EconomicDataRep economicDataRep = new EconomicDataRep();
                economicDataRep.setName(file.getFileName());
                economicDatas.add(economicDataRep);
            }
            sortDataReps(economicDatas);
            return economicDatas;
        }
        catch (Exception e)
        {
            logger.error("Failed to fetch economic data names", e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToFetchEconomicDataNames.txt"), e);
        }
    }

    @Override
    public EconomicDataRep getEconomicData(String name)
    {
        List<String> tables;
        EconomicDataRep dataRep;
        // There are two forms. A libref-qualified name lists the tables of that libref. A plain
        // name must match one of the readable economic-data folders, and the rep gets that
        // folder's path and its data set file names.
        boolean econDataWithLibref = DirectoryHelper.isEconDataWithLibref(name);
        if (econDataWithLibref)
        {
            // Only the part before the first dot is used as the libref. For example, "mylib.x"
            // lists the tables in mylib.
            String parts[] = name.split("\\.");
            tables = DirectoryHelper.getSASTablesInLibref(parts[0], true, sasJdbcTemplate);
            dataRep = new EconomicDataRep();
            dataRep.setName(name);
            dataRep.setFiles(tables);
        }
        else
        {

            // This looks the name up among the readable folders, so a folder the user cannot list
            // is reported as not found.
            List<EconomicDataRep> economicDatas = getEconomicDatas();
            dataRep = com.ralnoro.risk.modimp.common.CollectionUtils.findDataRep(name, economicDatas);
            if (dataRep == null)
            {
                logger.info("Could not find economic data with name " + name);
                throw new MimNotFoundException(MimErrorType.FILE_NOT_FOUND,
                        MessageFormat.format(
                                Messages.getString("DirectoryServiceImpl.Error.EconomicDataNotFound.fmt"),
                                name));
            }
            // The path ends with a separator, and the tables are then listed through a temporary
            // libref on that folder.
            updateDirPath(dataRep, DirectoryType.INPUT_ECONOMIC_DATA);
            tables = getSASTablesInPath(dataRep.getFilePath());
            ArrayList<String> filenames = new ArrayList<String>();
            for (String tableName : tables)
            {
                // Turns each table name into its data set file name.
                filenames.add(DirectoryHelper.getSasDatasetFileName(tableName));
            }
            dataRep.setFiles(filenames);
        }
        sortStrings(tables);
        return dataRep;
    }

    private List<SASFile> getReadableFolders(String parentPath, List<SASFile> files)
    {
        // Keeps only directories, then probes each one by listing its contents. A listing failure
        // reported as GeneralServiceExceptionHolder counts as no read permission and drops the
        // folder.
        List<SASFile> folders = new ArrayList<SASFile>();
        for (SASFile file : files)
        {
            if (file.getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY)
            {
                folders.add(file);
            }
        }
        // Above 1000 folders the probe is skipped and every folder is returned unfiltered. The log
        // message counts all entries, files included.
        if (folders.size() > 1000)
        {
            logger.info(String
                    .format("Filtering by read permissions for %d folders will take too long, returning unfiltered",
                            files.size()));
            return folders;
        }

        List<SASFile> readable = new ArrayList<SASFile>();
        int noPermissionCount = 0;
        for (SASFile file : folders)
        {
            FilesInPathType listFilesInPath = new FilesInPathType();
            listFilesInPath.setPath(getFastSubDirPath(parentPath, file.getFileName()));
            try
            {
                getFileService().listFilesInPath(listFilesInPath);
                readable.add(file);
            }
            catch (GeneralServiceExceptionHolder e)
            {
                noPermissionCount++;
            }
            catch (IllegalArgumentExceptionHolder e)
            {
                // This exception is rethrown unchecked, unlike a permission failure, so the
                // calling method reports it as an internal error.
                throw new RuntimeException(e);
            }
        }
        if (noPermissionCount > 0)
        {
            logger.info(String.format("Skipped %d folders out of %d in \"%s\" with no read permission",
                    noPermissionCount, files.size(), parentPath));
        }
        return readable;
    }

    public static void sortStrings(List<String> filenames)
    {
        // Static, but it still needs a current session, because the collator is built for the
        // session's locale.
        Collections.sort(filenames,
                SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));
    }

    @Override
    public List<EconSimulationDataRep> getEconSimulationDatas()
    {
        // The tables are listed through the predefined libref, and names are lower-cased before
        // sorting.
        ensureLibrefsDefined();
        try
        {
            String libname = DirectoryType.INPUT_ECON_SIMULATION_DATA.getLibname();
            List<String> tables = JdbcHelper.getSASTablesInLibref(libname, sasJdbcTemplate);
            ArrayList<EconSimulationDataRep> econSimulationDatas = new ArrayList<EconSimulationDataRep>();
            for (String table : tables)
            {
                EconSimulationDataRep econSimulationDataRep = new EconSimulationDataRep();
                econSimulationDataRep.setName(table.toLowerCase());
                econSimulationDatas.add(econSimulationDataRep);
            }
            sortDataReps(econSimulationDatas);
            return econSimulationDatas;
        }
        catch (Exception e)
        {
            logger.error("Failed to fetch econ simulation data names", e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToFetchEconSimulationDataNames.txt"), e);
        }
    }

    @Override
    public EconSimulationDataRep getEconSimulationData(final String econSimulationDataId)
    {
        final String libname = DirectoryType.INPUT_ECON_SIMULATION_DATA.getLibname();
        return executeWithinLibref(econSimulationDataId, libname, null, true,
                new LibrefCallable<EconSimulationDataRep>()
        {
            @Override
            public EconSimulationDataRep call(String libref, String datasetName, String librefPath)
            {
                EconSimulationDataRep econSimulationDataRep = new EconSimulationDataRep();
                econSimulationDataRep.setName(datasetName.toLowerCase());

                // Opens the workspace connection before the helper runs, because the helper needs
                // both SQL access and the workspace.
                WorkspaceServiceInterface workspaceServiceInterface = getWorkspaceServiceInterface();
                try
                {
                    EconomicSimulationDataHelper.populateEconomicSimulationData(econSimulationDataRep, libref,
                            datasetName, sasJdbcTemplate, workspaceServiceInterface);
                    return econSimulationDataRep;
                }
                catch (MimException e)
                {
                    // MimException from the helper passes through unchanged. Any other failure is
                    // reported as an internal error.
                    throw e;
                }
                catch (Exception e)
                {
                    logger.error("Failed to fetch econ simulation data name", e);
                    throw new MimInternalErrorException(
                            Messages.getString("DirectoryServiceImpl.Error.FailedToFetchEconSimulationDataNames.txt"),
                            e);
                }
            }
        });
    }

    @Override
    public BaseDataRep getDataset(String libraryName, String datasetName)
    {
        // Generic lookup: validate=true fails with MimNotFoundException when the libref or table
        // is missing. The libref and name are lower-cased before the label and full name are
        // derived.
        return executeWithinLibref(datasetName, libraryName, null, true, new LibrefCallable<BaseDataRep>()
        {
            @Override
            public BaseDataRep call(String libref, String datasetName, String librefPath)
            {
                BaseDataRep dataRep = new BaseDataRep();
                dataRep.setLibref(libref.toLowerCase());
                dataRep.setName(datasetName.toLowerCase());
                dataRep.setLabel(DirectoryHelper.getLabel(dataRep));
                dataRep.setFullName(DirectoryHelper.getFullName(dataRep));
                return dataRep;
            }
        });
    }

    private void updateDirPath(DataRepBase dataRep, DirectoryType directoryType)
    {
        // Sets the data rep's path to its folder under the directory type, ending with a
        // separator. For example, parent "/p" and name "base" give "/p/base/".
        String parentDir = getDirPath(directoryType);
        String fullPath = getFastSubDirPath(parentDir, dataRep.getName());
        fullPath += getServerFileSeparator();

        dataRep.setFilePath(fullPath);
    }

    @Override
    public String createRunDirectoryStructure(String runInstanceName, String workGroupName)
    {
        try
        {
            String outRunsDir = getDirPath(DirectoryType.OUTPUT_RUNS, workGroupName);
            // createDir returns the full path of the new run folder, and that path is the parent
            // for the fixed subfolder tree.
            String runInstanceDir = DirectoryHelper.createDir(getFileService(), outRunsDir, runInstanceName);
            createDirectoryStructure(runInstanceDir, RunDirectoryStructure.DIRECTORY_STRUCTURE);
            return runInstanceDir;
        }
        catch (Exception e)
        {
            logger.error("Failed to create run instance directory structure under " + runInstanceName, e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToCreateRunInstanceDirectoryStructure.txt"),
                    e);
        }

    }

    private void createDirectoryStructure(String parentDir, Collection<DirectoryStructure> nodes)
            throws GeneralServiceExceptionHolder, FilePermissionException
    {
        // Depth-first: each node's folder is created under its parent, then its children are
        // created under that new folder.
        for (DirectoryStructure node : nodes)
        {
            String dirPath = DirectoryHelper.createDir(getFileService(), parentDir, node.getPath());
            createDirectoryStructure(dirPath, node.getChildren());
        }
    }

    @Override
    public String createAttributionDirectoryStructure(String attributionAnalysisName, String workGroupName,
            AttributionAnalysisDirectoryStructure attributionDirectoryStructure)
    {
        try
        {
            // The folder tree comes from the caller's structure object, unlike runs, which use a
            // fixed tree.
            String outAttributionDir = getDirPath(DirectoryType.OUTPUT_ATTRIBUTIONS, workGroupName);
            String attributionAnalysisDir = DirectoryHelper.createDir(getFileService(), outAttributionDir,
                    attributionAnalysisName);
            createDirectoryStructure(attributionAnalysisDir,
                    attributionDirectoryStructure.createDirectoryStructure());
            return attributionAnalysisDir;
        }
        catch (Exception e)
        {
            logger.error("Failed to create attribution analysis directory structure under "
                    + attributionAnalysisName, e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToCreateAttributionAnalysisDirectoryStructure.txt"),
                    e);
        }

    }
    @Override
    public String createContentPackageDirectory(String contentPackageName, String contentPackageVersion,
            String workGroupName, @Nullable List<String> subdirectoriesToInclude)
    {
        String contentRootDir = getDirPath(DirectoryType.CONTENT);
        // The package folder is named name~version under the content root.
        String nameVersionDir = getNameVersionContentDirName(contentPackageName, contentPackageVersion);
        try
        {
            String fullContentPackagePath = DirectoryHelper.createDir(getFileService(), contentRootDir,
                    nameVersionDir);
            // A null or empty list creates only the package folder.
            if (CollectionUtils.isNotEmpty(subdirectoriesToInclude))
            {
                for (String subdirToInclude : subdirectoriesToInclude)
                {
                    DirectoryHelper.createDir(getFileService(), fullContentPackagePath, subdirToInclude);
                }
            }
            return fullContentPackagePath;
        }
        catch (Exception e)
        {
            logger.error("Failed to create content package directory for " + contentPackageName
                    + contentPackageVersion, e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToCreateContentPackageDirectory.txt"), e);
        }
    }
    
    @Override
    public void deleteContentPackageDirectory(String contentPackageName, String workGroupName)
    {
        try
        {
            // The package folder sits directly below the work group's content folder and is
            // removed with the rename-then-delete scheme.
            final String contentDir = getDirPath(DirectoryType.CONTENT, workGroupName);
            String directoryPath = getFastSubDirPath(contentDir, contentPackageName);
            deleteDirectoryWithRename(directoryPath);

        }
        catch (MimInternalErrorException e)
        {
            logger.error("Failed to delete content package directory for " + contentPackageName, e);
            // Only internal errors are rewrapped here. A MimPermissionException from
            // deleteDirectoryWithRename passes through unchanged.
            throw new MimException(e,
                    Messages.getString("DirectoryServiceImpl.Error.FailedToDeleteContentPackageDirectory.txt"));
        }
    }

    @Override
    public String createModelingSystemFunctionSetDirectory(ModelingSystemRep modelingSystemRep)
    {
        // Creates a name~version folder for the modeling system below the function-sets folder.
        // getModelingSystemFuncsDirPath builds the same path.
        String functionSetRootDirectory = getDirPath(DirectoryType.INPUT_FUNCTION_SETS);
        String nameVersionDir = getNameVersionContentDirName(modelingSystemRep.getName(),
                modelingSystemRep.getEntityVersion());
        try
        {
            String fullFunctionSetPath = DirectoryHelper.createDir(getFileService(), functionSetRootDirectory,
                    nameVersionDir);
            return fullFunctionSetPath;
        }
        catch (Exception e)
        {
            logger.error("Failed to create function set directory for " + nameVersionDir, e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToCreateFunctionSetDirectory.txt"), e);
        }
    }
    
    @Override
    public void deleteModelingSystemFunctionSetDirectory(ModelingSystemRep modelingSystemRep)
    {
        // The folder is renamed before it is deleted. Rename or listing failures are reported with
        // the original message embedded.
        String dirPathToDelete = getModelingSystemFuncsDirPath(modelingSystemRep);
        try
        {
            deleteDirectoryWithRename(dirPathToDelete);
        }
        catch (MimInternalErrorException e)
        {
            throw new MimInternalErrorException(
                    MessageFormat.format(
                            Messages.getString("DirectoryServiceImpl.Error.FailedToDeleteFunctionSetDirectory.fmt"),
                            e.getMessage()), e);
        }
    }

    @Override
    public RunDirectoryStructure getRunInstanceDirectoryStructure(String runInstanceName, String workGroupName)
    {
        // Only computes the path. It does not check that the folder exists, and it calls the
        // server only for the separator.
        String runInstancePath = getRunDirectoryPath(runInstanceName, workGroupName);
        RunDirectoryStructure runInstanceResultsPaths = new RunDirectoryStructure(runInstanceName, workGroupName,
                runInstancePath);
        runInstanceResultsPaths.setPathSeparator(getServerFileSeparator());
        return runInstanceResultsPaths;
    }

    @Override
    public RunDirectoryStructure getAttributionAnalysisRunDirectoryStructure(String attributionAnalysisName,
            String workGroupName)
    {
        String runInstancePath = getAttributionAnalysisRunDirectoryPath(attributionAnalysisName, workGroupName);
        RunDirectoryStructure runInstanceResultsPaths = new RunDirectoryStructure(attributionAnalysisName,
                workGroupName, runInstancePath);
        runInstanceResultsPaths.setPathSeparator(getServerFileSeparator());
        return runInstanceResultsPaths;
    }

    @Override
    public RunDirectoryStructure scanRunInstanceResults(String runInstanceName, String workGroupName)
    {
        // Passing null makes scanResults open its own file service.
        return scanRunInstanceResults(runInstanceName, workGroupName, null);
    }

    @Override
    public RunDirectoryStructure scanRunInstanceResults(String runInstanceName, String workGroupName,
            @Nullable FileServiceInterface fileServiceProvided)
    {
        RunDirectoryStructure runInstanceResultsPaths = getRunInstanceDirectoryStructure(runInstanceName,
                workGroupName);
        return scanResults(runInstanceName, workGroupName, runInstanceResultsPaths, fileServiceProvided);
    }

    @Override
    public RunDirectoryStructure scanAttributionAnalysisRunInstanceResults(String attributionAnalysisRunName,
            String workGroupName)
    {
        // Passing null makes scanResults open its own file service.
        return scanAttributionAnalysisRunInstanceResults(attributionAnalysisRunName, workGroupName, null);
    }

    @Override
    public RunDirectoryStructure scanAttributionAnalysisRunInstanceResults(String attributionAnalysisRunName,
            String workGroupName, @Nullable FileServiceInterface fileServiceProvided)
    {
        RunDirectoryStructure runInstanceResultsPaths = getAttributionAnalysisRunDirectoryStructure(
                attributionAnalysisRunName, workGroupName);
        return scanResults(attributionAnalysisRunName, workGroupName, runInstanceResultsPaths, fileServiceProvided);
    }

    /**
     * Fills the structure's result map from the run's results, logs and code folders. Paths listed
     * in RunDirectoryStructure's fixed map keep their fixed type. Other files in results are added
     * as SAS tables, PDFs or risk cubes. The latest modification time among the files counted
     * becomes the results timestamp.
     */
    private RunDirectoryStructure scanResults(String runInstanceName, String workGroupName,
            RunDirectoryStructure runInstanceResultsPaths, @Nullable FileServiceInterface fileServiceProvided)
    {
        try
        {
            FileServiceInterface fileService;
            // A caller may supply its own file service. Null falls back to a new lookup through
            // the factory.
            if (fileServiceProvided != null)
                fileService = fileServiceProvided;
            else
                fileService = getFileService();

            Date latestTimestamp = null;
            Map<String, RunResultType> fixedResultPaths = RunDirectoryStructure.getFixedResultFilePath();
            Map<String, ResultFileInfo> results = runInstanceResultsPaths.getResultFiles();
            String runInstanceDir = runInstanceResultsPaths.getRunInstanceDir();
            // A run folder that does not exist yet gives back the structure with no result files
            // and no timestamp.
            if (!fileService.doesFileExist(runInstanceDir))
                return runInstanceResultsPaths;

            // Only these three subfolders are scanned, and their names must match the fixed result
            // paths' first segment.
            List<String> dirs = Arrays.asList("results", "logs", "code");
            for (String dir : dirs)
            {
                FilesInPathType listFilesInParentPath = new FilesInPathType();
                listFilesInParentPath.setPath(getFastSubDirPath(runInstanceDir, dir));
                ListFilesResponse resultFileInfos = fileService.listFilesInPath(listFilesInParentPath);
                for (SASFile sasFile : resultFileInfos.getFiles())
                {
                    String subPath = RunDirectoryStructure.abstractPath(dir, sasFile.getFileName());
                    // A fixed result path keeps its predefined type, even in the logs or code
                    // folders.
                    if (fixedResultPaths.containsKey(subPath))
                    {
                        long size = sasFile.getSize().longValue();
                        ResultFileInfo resultFileInfo = new ResultFileInfo(subPath, fixedResultPaths.get(subPath),
                                size);
                        results.put(subPath, resultFileInfo);
                    }
                    else if (dir.equals(OUTPUT_RESULTS_DIR))
                    {
                        // Files in results that are not fixed paths are classified by their
                        // suffix.
                        String fileName = sasFile.getFileName();

                        if (fileName.startsWith(IGNORE_DATASET_PREFIX))
                            continue;
                        // The key always uses a forward slash, whatever the server separator is.
                        // populateRunResultFullPath splits result names on "/" to rebuild the
                        // server path.
                        String path = OUTPUT_RESULTS_DIR + "/" + fileName;
                        // A fixed result already recorded under the same key is not replaced.
                        if (results.containsKey(path))
                            continue;
                        if (fileName.endsWith(".sas7bdat"))
                        {
                            results.put(path,
                                    new ResultFileInfo(path, RunResultType.otherSasTable, sasFile.getSize()
                                            .longValue()));
                        }
                        else if (fileName.endsWith(".pdf"))
                        {
                            results.put(path,
                                    new ResultFileInfo(path, RunResultType.otherPdfFile, sasFile.getSize()
                                            .longValue()));
                        }
                        // A cube descriptor named after the run itself is recorded as the run's
                        // cube descriptor. Any other descriptor is listed as a separate risk cube
                        // result.
                        if (fileName.endsWith(".rskcdesc"))
                        {
                            String cubeName = StringUtils.substringBefore(fileName, ".rskcdesc");
                            if (cubeName.equalsIgnoreCase(runInstanceName))
                            {
                                runInstanceResultsPaths.setCubeDescriptor(cubeName);
                            }
                            else
                            {
                                results.put(path, new ResultFileInfo(path, RunResultType.riskCube, sasFile
                                        .getSize().longValue()));
                            }
                        }
                    }
                    else
                    {
                        // Non-fixed files in logs or code are neither recorded nor counted towards
                        // the timestamp.
                        continue;
                    }

                    Date fileModifyTime = sasFile.getModificationTime().getTime();
                    // Keeps the newest time. For example, files changed at 10:00, 10:05 and 10:02
                    // leave 10:05, because the 10:02 file is not after the stored value and is
                    // skipped.
                    if (latestTimestamp != null && !latestTimestamp.before(fileModifyTime))
                        continue;
                    latestTimestamp = fileModifyTime;
                }
            }

            if (latestTimestamp != null)
            {
                runInstanceResultsPaths.setResultsTimestamp(new java.sql.Timestamp(latestTimestamp.getTime()));
                logger.debug("Last result timestamp for run instance \"" + runInstanceName + "\": "
                        + runInstanceResultsPaths.getResultsTimestamp());
            }

            if (logger.isDebugEnabled())
            {
                ArrayList<String> files = new ArrayList<String>(results.keySet());
                Collections.sort(files);
                logger.debug("Found result files: " + files);
            }

            return runInstanceResultsPaths;
        }
        catch (Exception e)
        {
            // Any listing or metadata failure aborts the whole scan as an internal error.
            logger.error("Failed to scan run instance directory structure under " + runInstanceName, e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToScanRunInstanceResults.txt"), e);
        }
    }


    @Override
    public OutputLocation getOutputDirectories(String outputName, String workGroupName) throws Exception
    {
        return getOutputDirectories(DirectoryType.OUTPUT_RUNS, outputName, workGroupName);
    }

    @Override
    public OutputLocation getOutputAttributionAnalysisDirectories(String outputName, String workGroupName)
            throws Exception
    {
        return getOutputDirectories(DirectoryType.OUTPUT_ATTRIBUTIONS, outputName, workGroupName);
    }

    private OutputLocation getOutputDirectories(DirectoryType dirType, String outputName, String workGroupName)
            throws Exception
    {
        // Resolves the runs or attributions folder of the named work group. OutputLocationHelper
        // then builds the location from that base and the fixed subfolder names.
        String baseDirPath = getDirPath(dirType, workGroupName);
        OutputLocationHelper configHelper = new OutputLocationHelper(getWorkspaceServiceInterface());
        OutputLocation config = null;
	    config = configHelper.getOutputLocation(outputName, baseDirPath, OUTPUT_SUMMARY_DIR, OUTPUT_LOGS_DIR,
	            OUTPUT_RESULTS_DIR, OUTPUT_DATA_DIR, OUTPUT_CODE_DIR, OUTPUT_CODE_SECTIONS_SUBDIR, OUTPUT_ENV_DIR,
	            OUTPUT_SUMMARY_DIR);

        return config;
    }

    private WorkspaceServiceInterface getWorkspaceServiceInterface()
    {
        try
        {
            // Connects with the current session on each call. Checked failures are rethrown
            // unchecked.
            WorkspaceServiceInterface wsi = factory.connect(RiskSessionHolder.getSession());
            return wsi;

        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    private FileServiceInterface getFileService()
    {
    	return ServiceHelper.getFileService(factory);
    }

    @Override
    public List<String> getSASLibrefDirectoryPaths(String libName) throws Exception
    {

        // Returns every physical path the libref reports. A libref with no physical name gives an
        // empty list and an error log entry.
        DataServiceInterface dataService = getWorkspaceServiceInterface().getDataService(null);
        UseLibref useLibRef = new UseLibref();
        useLibRef.setLibrefName(libName);
        LibrefServiceInterface libRef = dataService.useLibref(useLibRef);
        LevelInfoType levelInfoType = new LevelInfoType();
        levelInfoType.setIncludePhysicalName(true);
        levelInfoType.setIncludeInfoPropertyNames(true);
        levelInfoType.setIncludeInfoPropertyValues(true);
        levelInfoType.setIncludeLibraryAttrs(true);
        LevelInfoResponseType levelInfo = libRef.levelInfo(levelInfoType);
        List<String> itemList = levelInfo.getPhysicalName().getItem();
        int size = itemList != null ? itemList.size() : 0;
        if (size > 0)
        {
            return new ArrayList<String>(itemList);
        }
        else
        {
            Logger.getLogger(getClass()).error("No path for libref " + libName);
        }
        return new ArrayList<String>();
    }

    @Override
    public boolean doesDatasetExist(String datasetFullName) throws Exception
    {
        ensureLibrefsDefined(); // chance to make sure tmp libnames are intact
        // An unqualified name is looked up in WORK. For example, "mylib.tab" gives libref mylib
        // and name tab, and "tab" gives WORK and tab.
        String libName = "WORK";
        String name = datasetFullName;
        int dotIdx = datasetFullName.indexOf('.');
        if (dotIdx != -1)
        {
            libName = datasetFullName.substring(0, dotIdx);
            name = datasetFullName.substring(dotIdx + 1);
        }

        DataServiceInterface dataService = getWorkspaceServiceInterface().getDataService(null);
        // Both the libref and the data set lookups are case-insensitive, so "MyLib.Tab" matches
        // mylib.tab.
        List<String> existingLibrefs = new CaseInsensitiveList(dataService.listLibrefs());
        if (!existingLibrefs.contains(libName))
        {
            return false;
        }

        UseLibref useLibRef = new UseLibref();
        useLibRef.setLibrefName(libName);
        LibrefServiceInterface libRef = dataService.useLibref(useLibRef);
        DatasetList datasetListing = libRef.listDatasets();

        // A libref that lists no data sets reports the data set as absent.
        if (datasetListing == null)
        {
            return false;
        }

        List<String> datasetNames = new CaseInsensitiveList(datasetListing.getDatasetName());
        return datasetNames.contains(name);
    }

    @Override
    public boolean doesFileExist(String filePath, String fileName) throws FilePermissionException
    {
        return getFileService().doesFileExist(getFastSubDirPath(filePath, fileName));
    }

    @Override
    public boolean doesFileExist(String fileFullPath) throws FilePermissionException
    {
        // Splits at the last server separator. For example, "/a/b/f.txt" gives "/a/b" and "f.txt".
        // The path must contain the separator, because lastIndexOf returns -1 otherwise and the
        // substring call fails.
        String sep = getServerFileSeparator();
        String filePath = fileFullPath.substring(0, fileFullPath.lastIndexOf(sep));
        String fileName = fileFullPath.substring(fileFullPath.lastIndexOf(sep) + 1);

        return doesFileExist(filePath, fileName);
    }

    @Override
    public List<String> getDatasetVariables(DirectoryType dirType, String datasetName)
    {
        return getDatasetVariables(dirType, datasetName, null);
    }

    @Override
    public List<String> getDatasetVariables(DirectoryType dirType, String datasetName, String andWhere)
    {
        // Resolves the folder of the directory type under the working work group, then defers to
        // the path-based overload.
        return getDatasetVariables(getDirPath(dirType), datasetName, andWhere);
    }

    @Override
    public List<String> getDatasetVariables(String dirPath, String datasetName, String andWhere)
    {
        // A path equal to a predefined libref's folder reuses that libref. Any other path gets an
        // indexed temporary libref that starts with _MIPVA.
        LibRef libref = getLibref(dirPath, "_MIPVA");

        return executeWithinLibref(datasetName, libref.libref, libref.path, false,
                new LibrefCallable<List<String>>()
        {
            @Override
            public List<String> call(String libref, String datasetName, String librefPath)
            {
                String sql = "select name from dictionary.columns where libname = upper(?)" +
                        " and memname = upper(?)";
                // andWhere is appended to the SQL as it is, so it must start with a connective
                // such as "and" and may carry an order by clause.
                if (andWhere != null)
                {
                    sql += " " + andWhere;
                }
                logger.debug("Prepared statement params: " + Arrays.asList(libref, datasetName));
                List<String> variables = sasJdbcTemplate.queryForList(sql, String.class, libref, datasetName);
                variables = JdbcUtil.getTrimmed(variables);
                return variables;
            }
        });
    }

    @Override
    public boolean doesVariableExist(DirectoryType dirType, String datasetName, final String variable,
            final String variableType)
    {
        // A type with a predefined libname is queried through that libname. Otherwise a temporary
        // _MIPVE libref is assigned to the type's folder for the call.
        LibRef libref = getLibref(dirType, "_MIPVE");
        return executeWithinLibref(datasetName, libref.libref, libref.path, false,
                new LibrefCallable<Boolean>()
        {
            @Override
            public Boolean call(String libref, String datasetName, String librefPath)
            {
                return doesVariableExistInternal(libref, datasetName, variable, variableType);
            }
        });
    }

    @Override
    public boolean doesVariableExist(String dirPath, String datasetName, final String variable,
            final String variableType)
    {
        // Path form of the check. A folder of a predefined libref reuses that libref, and any
        // other folder gets a temporary _MIPVE libref.
        LibRef libref = getLibref(dirPath, "_MIPVE");
        return executeWithinLibref(datasetName, libref.libref, libref.path, false,
                new LibrefCallable<Boolean>()
        {
            @Override
            public Boolean call(String libref, String datasetName, String librefPath)
            {
                return doesVariableExistInternal(libref, datasetName, variable, variableType);
            }
        });
    }

    /**
     * Pairs a libref with an optional folder. A null path means the libref is already assigned.
     * Otherwise the path is where executeWithinLibref must assign a temporary libref based on that
     * name.
     */
    private static final class LibRef
    {
        final String path;
        final String libref;

        public LibRef(String path, String libref)
        {
            this.path = path;
            this.libref = libref;
        }
    }

    private LibRef getLibref(DirectoryType dirType, String tempLibref)
    {
        if (dirType.getLibname() != null)
        {
            return new LibRef(null, dirType.getLibname());
        }
        else
        {
            return new LibRef(getDirPath(dirType), tempLibref);
        }
    }

    private LibRef getLibref(String dirPath, String tempLibref)
    {
        // Resolves the folder of every mapped type, each through a work group lookup, and reuses
        // the first predefined libname whose folder equals the given path exactly as a string.
        for (DirectoryType directoryType : DIR_MAP.keySet())
        {
            if (directoryType.getLibname() != null && getDirPath(directoryType).equals(dirPath))
            {
                return new LibRef(null, directoryType.getLibname());
            }
        }
        return new LibRef(dirPath, tempLibref);
    }

    private boolean doesVariableExistInternal(String libref, String datasetName, String variable,
            String variableType)
    {
        // Case-insensitive match on the libref, table and column, optionally narrowed by type. For
        // example, variable "Scenario_Name" with type "char" matches a character column
        // scenario_name.
        String sql = "select count(*) from dictionary.columns where libname = upper(?)" +
                " and memname = upper(?) and upper(name) = upper(?)";
        ArrayList<String> params = new ArrayList<String>(Arrays.asList(libref, datasetName, variable));

        if (variableType != null)
        {
            sql += " and upper(type) = upper(?)";
            params.add(variableType);
        }
        logger.debug("Prepared statement params: " + params);
        Integer count = sasJdbcTemplate.queryForObject(sql,
                Integer.class, params.toArray(new Object[0]));
        return count > 0;
    }

    @Override
    public String getDirPath(DirectoryType directoryType)
    {
        // Uses the current working work group. The overload below takes an explicit one.
        return getBaseDir(directoryType, workGroupService.getWorkingWorkGroup());
    }

    @Override
    public String getDirPath(DirectoryType directoryType, String workGroupName)
    {
        return getBaseDir(directoryType, workGroupName);
    }

    protected String getBaseDir(DirectoryType directoryType, String workGroupName)
    {

        // Converts the stored forward slashes to the server separator, so "input/risk_data"
        // becomes input\risk_data on a backslash server.
        String parentTypeDirName = PARENT_DIR_MAP.get(directoryType.getParentDirType()).replace(
                "/", getServerFileSeparator());

        String dirName = DIR_MAP.get(directoryType);
        String dirPath;
        // These two types live under the root directory's commonData folder and do not depend on
        // any work group.
        if (directoryType == DirectoryType.SAS_ENV || directoryType == DirectoryType.COMMON_DATA_INPUT)
        {

            // The result is root/commonData/parent/name, with empty parts skipped. For example,
            // SAS_ENV gives <root>/commonData/<parent>/mimp_sas.
            dirPath = getFastSubDirPath(getRootDir(), "commonData", parentTypeDirName, dirName);
        }
        else
        {

	        // Every other type is resolved under the named work group's own path.
	        WorkGroupRep workGroup = workGroupService.getWorkGroup(workGroupName);
	        String workGroupPath = workGroup.getPath();
	        dirPath = getFastSubDirPath(workGroupPath, parentTypeDirName, dirName);
        }

        return dirPath;
    }

    public static void adjustPathForLax(DirectoryType directoryType, String suffix)
    {
        // The type must be in DIR_MAP, because a null entry would fail on endsWith. The method
        // only appends the suffix once: for example, "models" with suffix "_x" becomes "models_x",
        // and a second call leaves it unchanged.
        String path = DIR_MAP.get(directoryType);
        if (!path.endsWith(suffix))
        {
            path += suffix;
            DIR_MAP.put(directoryType, path);
            logger.info(String.format("Adjusted path for %s to \"%s\"", directoryType.name(), path));
        }
    }

    private String getServerFileSeparator()
    {

        // The separator is fetched from the server once per instance, then reused by every path
        // builder.
        if (serverFileSeparator == null)
        {
            fetchServerFileSeparator(getRootDir());
        }
        return serverFileSeparator;
    }

    @Override
    public String getRootDir()
    {

        if (rootDir == null)
        {
            // Read from the session's application properties. A null result is not cached, so the
            // next call reads the property again.
            rootDir = getApplicationProperty(ROOTDIR_PROPERTY);
        }
        return rootDir;
    }

    private void fetchServerFileSeparator(String rootDir)
    {
        try
        {
            // Asks the server to join a parent of known length with a child name. The character
            // right after the parent is the separator: "foo/bar" gives "/" at index 3, and
            // "foo\bar" gives "\".
            FullName fname = new FullName();
            fname.setParentName("foo");
            fname.setShortName("bar");

            FullNameResponse resp = getFileService().fullName(fname);
            String fullPath = resp.getFullPath();
            int dirNameLength = fname.getParentName().length();
            serverFileSeparator = fullPath.substring(dirNameLength, dirNameLength + 1);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

    }

    @Override
    public String getFastSubDirPath(String parentDir, String... subdirs)
    {
        // Builds the path locally, without a server call beyond the cached separator. Empty
        // segments are skipped: "/wg", "input", "" and "x" give "/wg/input/x". A null segment
        // fails.
        StringBuilder sb = new StringBuilder(parentDir);

        for (String subdir : subdirs)
        {
            if (subdir.length() > 0)
            {
                sb.append(getServerFileSeparator()).append(subdir);
            }
        }
        return sb.toString();
    }

    private String getApplicationProperty(String key)
    {
        try
        {
            // Needs the configuration resolver and a current session. Any failure is rethrown
            // unchecked with the key in the message.
            Properties applicationProperties = configurationResolver
                    .getApplicationProperties(RiskSessionHolder.getSession());
            return applicationProperties.getProperty(key);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to get application property " + key, e);
        }
    }

    private String getRunDirectoryPath(String runInstanceName, String workGroupName)
    {
        // Builds the run folder as work group path / output parent / run_instances / run name, so
        // the run name becomes the last segment.
        String outDirName = PARENT_DIR_MAP.get(DirectoryType.OUTPUT_RUNS.getParentDirType());
        String runInstanceDirName = DIR_MAP.get(DirectoryType.OUTPUT_RUNS);
        String workGroupPath = workGroupService.getWorkGroup(workGroupName).getPath();
        return getFastSubDirPath(workGroupPath, outDirName, runInstanceDirName, runInstanceName);
    }

    private String getAttributionAnalysisRunDirectoryPath(String runInstanceName, String workGroupName)
    {
        // Same layout as run folders, but below the attributions folder.
        String outDirName = PARENT_DIR_MAP.get(DirectoryType.OUTPUT_ATTRIBUTIONS.getParentDirType());
        String runInstanceDirName = DIR_MAP.get(DirectoryType.OUTPUT_ATTRIBUTIONS);
        String workGroupPath = workGroupService.getWorkGroup(workGroupName).getPath();
        return getFastSubDirPath(workGroupPath, outDirName, runInstanceDirName, runInstanceName);
    }

    public static String getDirectoryName(DirectoryType directoryType)
    {
        // Returns the current map entry, which reflects any suffix that adjustPathForLax added.
        return DIR_MAP.get(directoryType);
    }

    /** The folder of the work group's solution folder that holds the directory type's folder. */
    public static String getParentDirectoryName(DirectoryType directoryType)
    {
        return PARENT_DIR_MAP.get(directoryType.getParentDirType());
    }

    @Override
    public void deleteOutputDirectories(String runInstanceName, String workGroupName)
    {
        // The run folder is renamed first and then deleted in the background of this call's flow.
        // Failures in the delete step are only logged.
        String runInstancePath = getRunDirectoryPath(runInstanceName, workGroupName);
        deleteDirectoryWithRename(runInstancePath);
    }

    @Override
    public void deleteDirectory(String directoryToDeleteFullPath)
    {
        // An empty or null path is ignored. Any file left undeleted raises
        // MimInternalErrorException.
        if (StringUtils.isNotEmpty(directoryToDeleteFullPath))
        {
	        FileServiceInterface fileService = getFileService();
	        deleteDirectory(directoryToDeleteFullPath, fileService, true);
        }
    }
    
    @Override
    public void deleteFile(String filePath, String fileName) throws Exception 
    {
        // Deletes only when the file exists, so a missing file is not an error.
        if (doesFileExist(filePath, fileName))
        {
            FileServiceInterface fileService = getFileService();
            DeleteFile deleteFile = new DeleteFile();
            deleteFile.setPath(getFastSubDirPath(filePath, fileName));
            fileService.deleteFile(deleteFile);
        }
    }

    @Override
    public void deleteDirectoryWithRename(String directoryPath)
    {
        try
        {
            // A missing folder is treated as already deleted. A permission failure on the
            // existence check is reported as a permission error.
            if (!getFileService().doesFileExist(directoryPath))
                return;
        }
        catch (FilePermissionException e)
        {
            throw new MimPermissionException(
                    MimErrorType.PERMISSION,
                    MessageFormat.format(
                            Messages.getString("DirectoryServiceImpl.Error.CouldNotDelete.fmt"),
                                    directoryPath));
        }

        // Renaming first frees the original name at once, so a new folder with the same name can
        // be created even if some files later resist deletion.
        String renamedPath = getDeletedPath(directoryPath);
        try
        {
            RenameFile renameFile = new RenameFile();
            renameFile.setOldPath(directoryPath);
            renameFile.setNewPath(renamedPath);
            getFileService().renameFile(renameFile);
        }
        catch (GeneralServiceExceptionHolder e)
        {
            logger.error(String.format("Failed to rename \"%s\" into \"%s\"", directoryPath, renamedPath), e);
            throw new MimInternalErrorException(
                    MimErrorType.RENAME_RUN_INSTANCE_FAILED,
                    MessageFormat.format(
                            Messages.getString("DirectoryServiceImpl.Error.CouldNotRename.fmt"),
                            directoryPath), e);
        }

        // throwOnError=false: leftovers in the renamed folder are only logged as a warning.
        deleteDirectory(renamedPath, getFileService(), false);
    }

    private void deleteDirectory(String directoryPath, FileServiceInterface fileService, boolean throwOnError)
    {
        // Collects the path and message of every file or folder that could not be deleted. Any
        // entry makes the whole delete count as failed.
        Map<String, String> failures = new HashMap<String, String>();
        deleteDirectoryInternal(directoryPath, fileService, failures);

        if (failures.size() > 0)
        {
            String logMessage = String.format("Failed to delete files: \"%s\"", failures.values().toString());
            if (throwOnError)
            {
                logger.error(logMessage);
                throw new MimInternalErrorException(
                        MimErrorType.RENAME_RUN_INSTANCE_FAILED,
                        MessageFormat.format(
                                Messages.getString("DirectoryServiceImpl.Error.CouldNotDelete.fmt"),
                                directoryPath));
            }
            else
            {
                logger.warn(logMessage);
            }
        }
    }

    private void deleteDirectoryInternal(String directoryPath, FileServiceInterface fileService,
            Map<String, String> failedFiles)
    {
        try
        {
            // Post-order deletion: files and subfolders go first, then the folder itself.
            List<SASFile> files = DirectoryHelper.getDirectoryContent(fileService, directoryPath);
            Map<String, String> thisFolderFailedFiles = new HashMap<String, String>();

            for (SASFile file : files)
            {
                if (file.getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY)
                {
                    String filePath = getFastSubDirPath(directoryPath, file.getFileName());
                    // A subfolder's failures go into this folder's map, so a partly deleted
                    // subfolder also keeps its parent from being deleted.
                    deleteDirectoryInternal(filePath, fileService, thisFolderFailedFiles);
                }
                else
                {
                    String filePath = getFastSubDirPath(directoryPath, file.getFileName());
                    try
                    {
                        DeleteFile deleteFile = new DeleteFile();
                        deleteFile.setPath(filePath);
                        fileService.deleteFile(deleteFile);
                    }
                    catch (GeneralServiceExceptionHolder e)
                    {
                        thisFolderFailedFiles.put(filePath, e.getMessage());
                    }
                }
            }

            // The folder is deleted only when everything below it is gone. Otherwise the
            // individual failures are passed up instead.
            if (thisFolderFailedFiles.isEmpty())
            {
                try
                {
                    DeleteFile deleteFile = new DeleteFile();
                    deleteFile.setPath(directoryPath);
                    fileService.deleteFile(deleteFile);
                }
                catch (GeneralServiceExceptionHolder e)
                {
                    failedFiles.put(directoryPath, e.getMessage());
                }
            }
            else
            {
                failedFiles.putAll(thisFolderFailedFiles);
            }
        }
        catch (MimException e)
        {
            // Rethrown unchanged. Other failures here come from listing a folder and abort the
            // whole delete.
            throw e;
        }
        catch (Exception e)
        {
            logger.error(String.format("Could not list files in \"%s\": %s", directoryPath, e.getMessage()));
            throw new MimInternalErrorException(MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.CouldNotDelete.fmt"), directoryPath), e);
        }
    }

    private String getDeletedPath(String directoryPath)
    {
        // Prefixes the last segment with a dot and appends a timestamp. For example, "/w/out/run1"
        // at millis 12345 becomes "/w/out/.run1_12345.deleted".
        String separator = getServerFileSeparator();
        int lastSlashIdx = directoryPath.lastIndexOf(separator);
        StringBuilder sb = new StringBuilder(directoryPath);
        sb.insert(lastSlashIdx + 1, ".");
        sb.append("_").append(System.currentTimeMillis()).append(".deleted");
        return sb.toString();
    }

    /**
     * Asks the server to join the parent and child names. It does not check that either exists.
     */
    protected String getPathNoCheck(String parentDir, String subDir) throws Exception
    {
        FileServiceInterface fileService = getFileService();
        FullName fname = new FullName();
        fname.setParentName(parentDir);
        fname.setShortName(subDir);
        FullNameResponse resp = fileService.fullName(fname);
        String fullPath = resp.getFullPath();
        return fullPath;
    }

	@Override
	public void writeToServerFile(String code, String filePath) throws MimInternalErrorException, UnsupportedEncodingException
    {
	    // Encodes the text as UTF-8 before writing.
	    writeToServerFileInternal(code.getBytes(Charsets.UTF_8.name()), filePath);
    }
    
	@Override
	public void writeToServerFile(byte[] dataToWrite, String filePath) throws MimInternalErrorException
    {
	    writeToServerFileInternal(dataToWrite, filePath);
    }
    
    private void writeToServerFileInternal(byte[] contentsToWrite, String filePath) throws MimInternalErrorException
    {
        // Assigns a fileref to the path and opens a binary stream on it. Both are released in
        // finally, even when the write fails.
        BinaryStreamServiceInterface binaryStream = null;
        FilerefServiceInterface newFile = null;

        try
        {
            FileServiceInterface fileService = getFileService();
            boolean doesExist = fileService.doesFileExist(filePath);
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(filePath);
            newFile = fileService.assignFileref(assignment);
            // An existing file is appended to, not replaced. Callers that need a fresh file, such
            // as writeDataExportFile, delete it first.
            StreamOpenModeType mode = doesExist ? StreamOpenModeType.APPEND : StreamOpenModeType.WRITE;
            binaryStream = newFile.openBinaryStream(mode);

            binaryStream.writeBytes(contentsToWrite);

        }
        catch (Exception e)
        {
            String msg = MessageFormat.format(
                    Messages.getDebugString("DirectoryServiceHelper.Error.WriteFile.Failed.fmt"), filePath);
            logger.error(msg, e);
            // The user-facing message names only the last folder of the path, while the log entry
            // keeps the full path.
            String lastDirName = Utils.getLastDirName(filePath);
            throw new MimInternalErrorException(MessageFormat.format(
                    Messages.getString("DirectoryServiceHelper.Error.WriteFile.Failed.fmt"), lastDirName), e);
        }
        finally
        {
            // The stream is destroyed before the fileref. A failure in either step is logged and
            // does not hide the original error.
            if (binaryStream != null)
                try
                {
                    binaryStream.destroy();
                }
                catch (Exception w)
                {
                    logger.error("Error in stream destroy for file " + filePath, w);
                }
            if (newFile != null)
                try
                {
                    newFile.destroy();
                }
                catch (Exception e)
                {
                    logger.error("Error in File Ref destroy for file " + filePath, e);
                }
        }
    }

    @Override
    public void writeDataExportImportLog(String filename, DirectoryType dirType, String contentsToWrite,
            ImportDataContentType contentType) throws Exception
    {
        String filePath = null;
        // Each content type writes into a logs folder. Modeling-system and content-package types
        // go under their own subfolders, and any other type writes nothing. An existing log is
        // appended to.
        if (contentType == ImportDataContentType.alaCarte)
        {
            filePath = getFastSubDirPath(getDirPath(dirType), "logs", filename);
        }
        else if (contentType == ImportDataContentType.modelingSystem)
        {
            filePath = getFastSubDirPath(getDirPath(dirType), MODELING_SYSTEMS, "logs", filename);
        }
        else if (contentType == ImportDataContentType.blackBoxModelGroup)
        {
            filePath = getFastSubDirPath(getDirPath(dirType), CONTENT_PACKAGES, "logs", filename);
        }
        else
            return;
        writeToServerFileInternal(contentsToWrite.getBytes(Charsets.UTF_8.name()), filePath);
    }
    
    @Override
    public void writeDataExportFile(String filename, byte[] contentToWrite, ImportDataContentType contentType) throws Exception
    {
        String filePath = null;
        boolean fileExists = false;
        if ( contentType == ImportDataContentType.alaCarte)
        {
            // The à la carte export path is joined by the server, while the other two are joined
            // locally. The existence check in each branch uses the same folder as the path.
            filePath = getPathNoCheck(getDirPath(DirectoryType.DATA_EXPORT), filename);
            fileExists = doesFileExist(getDirPath(DirectoryType.DATA_EXPORT), filename);
        }
        else if ( contentType == ImportDataContentType.modelingSystem)
        {
            filePath = getFastSubDirPath(getDirPath(DirectoryType.DATA_EXPORT), MODELING_SYSTEMS, filename);
            fileExists = doesFileExist(getFastSubDirPath(getDirPath(DirectoryType.DATA_EXPORT), MODELING_SYSTEMS), filename);
        }
        else if ( contentType == ImportDataContentType.blackBoxModelGroup)
        {
            filePath = getFastSubDirPath(getDirPath(DirectoryType.DATA_EXPORT), CONTENT_PACKAGES, filename);
            fileExists = doesFileExist(getFastSubDirPath(getDirPath(DirectoryType.DATA_EXPORT), CONTENT_PACKAGES), filename);
        }
        else
            return;

        // if the file exists on the server then delete it
        if (fileExists)
        {
            // Deleting first makes the following write use WRITE mode instead of appending to an
            // old export.
            DeleteFile fileToDelete = new DeleteFile();
            fileToDelete.setPath(filePath);
            getFileService().deleteFile(fileToDelete);
        }
        
        writeToServerFileInternal(contentToWrite, filePath);

    }
   
    @Override
    public void readFromServerFile(String filePathOnServer, StringBuilder intoBuffer)
            throws MimInternalErrorException, UnsupportedEncodingException
    {
        byte[] fileContents = readFromServerFileInternal(filePathOnServer);
        // Decodes the whole file as UTF-8 and appends it to the caller's buffer.
        intoBuffer.append(new String(fileContents, Charsets.UTF_8.name()));
    }
           
    @Override
    public void copyServerFile(final String filename, final String workGroupName,
    		final DirectoryType sourceDirectoryType, final String sourceSubpath,
    		final DirectoryType targetDirectoryType, final String targetSubpath, boolean replace)
    {
        try
        {
            // An empty or null subpath means the directory type's folder itself.
            String sourcePath = 
            		sourceSubpath == null || sourceSubpath.isEmpty() ?
            				getDirPath(sourceDirectoryType, workGroupName) :
            					getFastSubDirPath(getDirPath(sourceDirectoryType, workGroupName), sourceSubpath);
            // The source path is resolved through the file service, so a missing source fails here
            // with FileNotFoundException. The target is joined locally, because it may not exist
            // yet.
            String sourceFile = getSubDirPath(sourcePath, filename);
            String targetPath = 
            		targetSubpath == null || targetSubpath.isEmpty() ?
            				getDirPath(targetDirectoryType, workGroupName) :
            					getFastSubDirPath(getDirPath(targetDirectoryType, workGroupName), targetSubpath);
            String targetFile = getFastSubDirPath(targetPath, filename); 

            // if the file exists on the server then delete it, or without replace fail the copy
            if (replace)
            {
                // With replace set, an existing target is deleted first. Without it, an existing
                // target fails the copy.
                boolean fileExists = doesFileExist(targetPath, filename);
                if (fileExists)
                {
                    DeleteFile fileToDelete = new DeleteFile();
                    fileToDelete.setPath(targetFile);
                    getFileService().deleteFile(fileToDelete);
                }
            }
            else if (doesFileExist(targetPath, filename))
                throw new FileAlreadyExistsException(targetFile);
            
            // Reads the whole source into memory, then writes it to the target, which does not
            // exist at this point.
            byte[] fileContents = readFromServerFileInternal(sourceFile);
            writeToServerFileInternal(fileContents, targetFile);

        }
        catch(FileNotFoundException fnfe)
        {
            logger.error(String.format("File not found exception encountered when attempting to copy file %s - %s", filename, fnfe.getMessage()));
            throw new MimInternalErrorException(MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToCopyFile.fmt"), filename), fnfe);
        }
        catch(FilePermissionException fnfe)
        {
            logger.error(String.format("File not found exception encountered when attempting to copy file %s - %s", filename, fnfe.getMessage()));
            // A permission problem becomes a permission error. Any other failure, including an
            // existing target, becomes an internal error.
            throw new MimPermissionException(MimErrorType.PERMISSION, MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToCopyFile.fmt"), filename));
        }
        catch (Exception e)
        {
            logger.error(String.format("Exception encountered when attempting to copy file %s - %s", filename, e.getMessage()));
            throw new MimInternalErrorException(MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToCopyFile.fmt"), filename), e);
        }
    }
    
    @Override
    public byte[] readFromServerFile(String filePathOnServer)
    {
        // Reads the file's size from the server before reading.
        return readFromServerFileInternal(filePathOnServer, null);
    }
    

    private byte[] readFromServerFileInternal(String filePathOnServer)
            throws MimInternalErrorException
    {
        return readFromServerFileInternal(filePathOnServer, null);
    }
    
    private byte[] readFromServerFileInternal(String filePathOnServer, Long fileSize)
            throws MimInternalErrorException
    {  
        FilerefServiceInterface newFile = null;
        BinaryStreamServiceInterface binaryStream = null;
        byte[] buffer;
        String filerefname = null;
        // Reads the whole file in one request. The caller can pass the size to skip the file-info
        // lookup.
        FileServiceInterface fileService = getFileService();

        try
        {
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(filePathOnServer);
            newFile = fileService.assignFileref(assignment);
            if (fileSize == null)
            {
                FileInfo fileInfo = newFile.getFileInfo();
                
                // The server reports the size as a double, which is converted to a long here.
                fileSize = Double.valueOf(fileInfo.getFilesize()).longValue();
            }

            binaryStream = newFile.openBinaryStream(StreamOpenModeType.READ);
            // The size is narrowed to an int for the buffer and the request, so it must fit in an
            // int. The buffer is then replaced by the data actually returned.
            buffer = new byte[fileSize.intValue()];

            ReadBytes readBytes = new ReadBytes();
            readBytes.setRequestedLength(fileSize.intValue());

            ReadBytesResponse readBytesResponse = binaryStream.readBytes(readBytes);
            buffer = readBytesResponse.getBinaryData();

            return buffer;
        }
        catch (Exception e)
        {
            String lastDirName = Utils.getLastDirName(filePathOnServer);
            String msg = MessageFormat.format(
                    Messages.getString("DirectoryServiceHelper.Error.ReadFile.Failed.fmt"), lastDirName);
            logger.error(msg, e);

            throw new MimInternalErrorException(msg, e);
        }
        finally
        {
            if (binaryStream != null)
                try
                {
                    binaryStream.destroy();
                }
                catch (Exception e)
                {
                    logger.error("Error in stream destroy for file " + filePathOnServer, e);
                }
            if (newFile != null)
                try
                {
                    newFile.destroy();
                }
                catch (Exception e)
                {
                    logger.error("Error in File Ref destroy for file " + filePathOnServer, e);
                }

            if (filerefname != null && fileService != null)
            {
                try
                {
                    DeassignFileref df = new DeassignFileref();
                    df.setName(filerefname);
                    fileService.deassignFileref(df);
                }
                catch (Exception e)
                {
                    logger.error("Error in deassigning File Ref destroy for file " + filePathOnServer, e);
                }
            }
        }
    }
    
    @Override
    public byte[] readDataImportFile(String filename, ImportDataContentType importType, Long fileSize)
    {
        String filePathAndName = null;
        // The file lives in the import folder, or in its modeling-system or content-package
        // subfolder. An unsupported type returns null without reading anything.
        if (importType == ImportDataContentType.alaCarte)
        {
          filePathAndName =  getFastSubDirPath(getDirPath(DirectoryType.DATA_IMPORT), filename);
        }
        else if (importType == ImportDataContentType.modelingSystem)
        {
            filePathAndName =  getFastSubDirPath(getDirPath(DirectoryType.DATA_IMPORT), MODELING_SYSTEMS, filename);
        }
        else if (importType == ImportDataContentType.blackBoxModelGroup)
        {
            filePathAndName =  getFastSubDirPath(getDirPath(DirectoryType.DATA_IMPORT), CONTENT_PACKAGES, filename);
        }
        else
            return null;
        return readFromServerFileInternal(filePathAndName, fileSize);
    }
    
    @Override
    public List<ImportDataFileRep> getDataImportFiles(ImportDataContentType importType)
    {
        List<ImportDataFileRep> fdReps = new ArrayList<ImportDataFileRep>();
        try
        {
            // Each import type has its own folder. An unsupported type throws, but the catch below
            // turns every failure into a log entry and an empty or partial list.
            String importPath = null;
            if (importType == ImportDataContentType.alaCarte)
            {
                importPath = getDirPath(DirectoryType.DATA_IMPORT);
            }
            else if (importType == ImportDataContentType.modelingSystem)
            {
                importPath = getFastSubDirPath(getDirPath(DirectoryType.DATA_IMPORT), MODELING_SYSTEMS);
            }
            else if (importType == ImportDataContentType.blackBoxModelGroup)
            {
                importPath = getFastSubDirPath(getDirPath(DirectoryType.DATA_IMPORT), CONTENT_PACKAGES);
            }
            else
                throw new IllegalArgumentException("Import type not supported: " + importType);
				
            List<SASFile> filesInImportPath = getDirectoryContent(importPath);
            if (CollectionUtils.isNotEmpty(filesInImportPath))
            {
                for (SASFile sFile : filesInImportPath)
                {
                    String extension = sFile.getExtension();
                    String fileName = null;
                    // Keeps only files whose extension equals the import type's extension exactly.
                    // A null extension never matches a non-null one.
                    if (StringUtils.equals(extension, importType.fileExtension))
                    {
                        fileName = sFile.getFileName();
                        // strip the extension from the name
                        fileName = fileName.substring(0, fileName.length() - 6);
                    }
                    // The name kept is the file name minus its final six characters, and the full
                    // name adds the extension back.
                    if (fileName != null)
                    {
                        ImportDataFileRep importDataFileRep = new ImportDataFileRep();
                        importDataFileRep.setName(fileName);
                        importDataFileRep.setFullName(fileName + "." + extension);
                        importDataFileRep.setSize(sFile.getSize().longValue());
                        importDataFileRep.setTimestamp(new java.sql.Timestamp(sFile.getModificationTime().getTimeInMillis()));
                        fdReps.add(importDataFileRep);
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(String.format("Exception encountered getting available import files: \"%s\"", e.getMessage()), e);
        }

        return fdReps;
    }

	@Override
	public boolean canReadDataImportFile(ImportDataContentType importType, String filename)
	{
        // An unsupported type leaves the path null, and that null is passed on to canReadFile.
        String importFilePathAndName = null;
        if (importType == ImportDataContentType.alaCarte)
        {
          importFilePathAndName =  getFastSubDirPath(getDirPath(DirectoryType.DATA_IMPORT), filename);
        }
        else if (importType == ImportDataContentType.modelingSystem)
        {
            importFilePathAndName =  getFastSubDirPath(getDirPath(DirectoryType.DATA_IMPORT), MODELING_SYSTEMS, filename);
        }
        else if (importType == ImportDataContentType.blackBoxModelGroup)
        {
            importFilePathAndName =  getFastSubDirPath(getDirPath(DirectoryType.DATA_IMPORT), CONTENT_PACKAGES, filename);
        }
	    return canReadFile(importFilePathAndName);
	}
	
    @Override
    public boolean canReadFile(String filePathOnServer)
    {
        // Reports readability by assigning a fileref and opening a read stream. Only
        // GeneralServiceExceptionHolder gives false; other runtime failures propagate.
        BinaryStreamServiceInterface binaryStream = null;
        FileServiceInterface fileService = getFileService();
        String filerefname = null;
        AssignFileref assignment = new AssignFileref();
        assignment.setExternalFile(filePathOnServer);
        try
        {
            FilerefServiceInterface newFile = fileService.assignFileref(assignment);
            filerefname = newFile.getFilerefName();
            binaryStream = newFile.openBinaryStream(StreamOpenModeType.READ);
        }
        catch (GeneralServiceExceptionHolder e)
        {
            return false;
        }
        finally
        {
            if (binaryStream != null)
                try
                {
                    binaryStream.destroy();
                }
                catch (Exception e)
                {
                    logger.warn("Error in stream destroy for file " + filePathOnServer, e);
                }


            // The fileref is released by name through the file service once its name is known.
            if (filerefname != null && fileService != null)
            {
                try
                {
                    DeassignFileref df = new DeassignFileref();
                    df.setName(filerefname);
                    fileService.deassignFileref(df);
                }
                catch (Exception e)
                {
                    logger.warn("Error in deassigning file ref for file " + filePathOnServer, e);
                }
            }
            
        }
        return true;
    }
    
    @Override
    public boolean canWriteToDirectory(String directoryPath)
    {
        FileServiceInterface fileService = getFileService();
        try
        {
            // Probes write access by creating a fixed test subfolder and deleting it again. Any
            // failure in either step gives false.
            String writeDirPath = DirectoryHelper.createDir(fileService, directoryPath, "~__T3st_d1rect0ry__4S@S~");
            deleteDirectory(writeDirPath, fileService, true);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public void populateRunResultFullPath(Collection<RunInstanceRep> runInstances)
    {
        for (RunInstanceRep runInstance : runInstances)
        {
            // Each result name is split on "/" and rejoined with the server separator under the
            // run folder. For example, "results/x.sas7bdat" becomes <run>\results\x.sas7bdat on a
            // backslash server.
            String runPath = getRunDirectoryPath(runInstance.getName(), runInstance.getWorkGroupName());
            for (RunInstanceResultRep result : runInstance.getResults())
            {
                // Risk cube results get no file path.
                if (result.getType() == RunResultType.riskCube)
                    continue;

                String fileNameElements[] = result.getResultName().split("/");

                String filePath = getFastSubDirPath(runPath, fileNameElements);
                result.setFilePath(filePath);
            }
        }
    }

    @Override
    public List<CurrencyRep> getCurrencies() 
    {
        // Fetched once per instance and shared by all later callers. The lock keeps concurrent
        // first calls from fetching twice.
        synchronized (sasJdbcTemplate)
        {
            if (currencies == null)
                currencies = fetchCurrencies();
            return currencies;
        }
    }
    
    private List<CurrencyRep> fetchCurrencies()
            throws MimInternalErrorException
    {
        try
        {
            // Submits a PROC RISK step, reads risksamp.currencies through the SAS template, then
            // submits code that clears the risksamp libref. The query depends on the libref being
            // available at that point.
            SubmitSASHelper submitHelper = new SubmitSASHelper(getWorkspaceServiceInterface(),"proc risk; run;");
            submitHelper.submitSASCode();
            List<CurrencyRep> currencies = sasJdbcTemplate.query(
            	"select * from risksamp.currencies",
            	new CurrencyRepMapper()
            );
            submitHelper = new SubmitSASHelper(getWorkspaceServiceInterface(),"libname risksamp;");
            submitHelper.submitSASCode();
            return currencies;
        }
        catch (Exception e)
        {
            logger.error("Failed to get currencies", e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchCurrencies.txt"), e);
        }
        
    }
    
    @Override
    public List<MipProgramRep> get22PostExecutionPrograms()
    {
        try
        {
            String postExecProgramDir = getDirPath(DirectoryType.POST_EXECUTION_PROGRAMS);
            // A missing folder means there is nothing to migrate and gives an empty list.
            if (!getFileService().doesFileExist(postExecProgramDir))
            {
                logger.info("No 2.2 post-execution programs directory found, skipping migration");
                return new ArrayList<MipProgramRep>();
            }
            FilesInPathType listFilesInParentPath = new FilesInPathType();
            listFilesInParentPath.setPath(postExecProgramDir);
            ListFilesResponse resultFileInfos = getFileService().listFilesInPath(listFilesInParentPath);

            List<MipProgramRep> reps = new ArrayList<MipProgramRep>();
            
            String sasExt = ".sas";
            for (SASFile file : resultFileInfos.getFiles())
            {
                String fileName = file.getFileName();
                if (fileName.endsWith(sasExt))
                {
                    MipProgramRep rep = new MipProgramRep();
                    rep.setType(MipProgramType.postExecutionProgram);
                    // Builds a program name from the file name without ".sas", cut to 32
                    // characters.
                    String name = fileName.substring(0, fileName.length() - sasExt.length());
                    if (name.length() > 32)
                    {
                        name = name.substring(0, 32);
                    }
                    // If the name fails the SAS name pattern, every character outside letters,
                    // digits and underscore becomes an underscore, so "my prog-1" becomes
                    // "my_prog_1". If the first character alone still fails, it is replaced by an
                    // underscore.
                    if (!ValidationHelper.SAS_NAME_PATTERN.matcher(name).matches())
                    {
                        name = name.replaceAll("[^a-zA-Z_0-9]", "_");
                        if (!ValidationHelper.SAS_NAME_PATTERN.matcher(name.substring(0, 1)).matches())
                        {
                            name = name.replaceFirst("^.", "_");
                        }
                    }
                    // A clash with an earlier program gets a generated name from nanoTime, and the
                    // original file name is kept in the description.
                    if (findByName(name, reps) != null)
                    {
                        name = "_migrated_" + System.nanoTime();
                    }
                    rep.setName(name);
                    rep.setDescription(fileName);
                    String fullPath = getFastSubDirPath(postExecProgramDir, fileName);
                    StringBuilder buffer = new StringBuilder();
                    // Reads the program's code as UTF-8 from the server.
                    readFromServerFile(fullPath, buffer);
                    rep.setCode(buffer.toString());
                    reps.add(rep);
                }
            }
            return reps;
        }
        catch (Exception e)
        {
            logger.error("Failed to fetch post-execution programs", e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToGetPostExecutionPrograms.txt"), e);
        }
    }
    
    private static <T extends MipProgramRep> T findByName(String name, List<T> reps)
    {
        // Exact, case-sensitive match, and the first match wins.
        for (T rep : reps)
        {
            if (rep.getName().equals(name))
                return rep;
        }
        return null;
    }

    @Override
    public String getFullFilePath(DirectoryType directoryType, String fileName) throws Exception
    {
        // Joins the type's folder under the working work group with the file name. It does not
        // check that the file exists.
        return getFastSubDirPath(getDirPath(directoryType), fileName);
    }
    
    @Override
    public String getHostMiscPath() throws Exception
    {
        String datasetName = "WORK._rskmimpl_properties_";
        try
        {
            // Reads a properties table in WORK without validation. The value comes from the first
            // row, trimmed, and an empty table fails and is reported as an internal error.
            return executeWithinLibref(datasetName, null, null, false,
                    new LibrefCallable<String>()
            {
                public String call(String libref, String datasetName, String librefPath)
                {
                    String sql = String.format("select host_misc_path from %s.%s", libref, datasetName);
                    List<String> paths = sasJdbcTemplate.queryForList(sql, String.class);
                    String hostMiscPath = paths.get(0).trim();
                    return hostMiscPath;
                }
            });
        }
        catch (Exception e)
        {
            logger.error("Failed to fetch host misc path from the data set" + datasetName, e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToGetHostMiscPath.txt"), e);
        }
    }


    @Override
    public List<String> getCashflowLegList(String datasetName)
    {
        try
        {
            String libname = DirectoryType.INPUT_CASHFLOW_DATA.getLibname();
            return executeWithinLibref(datasetName, libname, null, true,
                    new LibrefCallable<List<String>>()
            {
                public List<String> call(String libref, String datasetName, String librefPath)
                {
                    // Returns the distinct lower-cased valtype values other than maturity and
                    // repricing. For example, values Maturity, principal and interest give
                    // principal and interest.
                    String sql = String.format("select distinct lower(valtype) " +
                            "from %s.%s where lower(valtype) not in (%s)", libref, datasetName,
                            SQLHelper.getStringListForSql(CASHFLOW_SYSTEM_LEG_LIST));
                    List<String> cashflowLegList = sasJdbcTemplate.queryForList(sql, String.class);
                    cashflowLegList = JdbcUtil.getTrimmed(cashflowLegList);
                    return cashflowLegList;
                }
            });
        }
        catch (DataAccessException e)
        {
            logger.error("Failed to fetch cashflow legs from " + datasetName, e);
            String message = MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.InvalidCashflowFile.fmt"),
                    datasetName);
            throw new MimBadRequestException(MimErrorType.BAD_ID, message);
        }
        catch (Exception e)
        {
            logger.error("Failed to fetch cashflow legs from " + datasetName, e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToGetCashflowLegList.txt"), e);
        }
    }

    
    @Override
    public List<String> getKeyValuesFromEconData(String econDataDirName, String datasetName)
    {
        List<String> keyValues = new ArrayList<String>();
        try
        {
            // Looks for character columns other than scenario_name. A key column is used only when
            // exactly one such column exists, and otherwise the result is an empty list.
            String andWhere = "and lowcase(type) eq \"char\" and lowcase(name) ne \"scenario_name\"";
            String econDataDirPath = getEconDataDirPath(econDataDirName);
            List<String> keyVars = getDatasetVariables(econDataDirPath, datasetName, andWhere);
            if (keyVars != null && keyVars.size() == 1)
            {
                final String keyVar = keyVars.get(0);
                // Reads the distinct, lower-cased and trimmed values of that column through a
                // temporary _MIPKV libref on the economic-data folder.
                return executeWithinLibref(datasetName, "_MIPKV", econDataDirPath, true,
                        new LibrefCallable<List<String>>()
                {
                    public List<String> call(String libref, String datasetName, String librefPath)
                    {
                        String sql = String.format("select distinct lower(%s) from %s.%s", keyVar, libref,
                                datasetName);
                        List<String> keyValues = sasJdbcTemplate.queryForList(sql, String.class);
                        keyValues = JdbcUtil.getTrimmed(keyValues);
                        return keyValues;
                    }
                });
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to fetch key values from " + datasetName, e);
            throw new MimInternalErrorException(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToGetKeyValues.txt"), e);
        }
        return keyValues;
    }

    @Override
    public List<String> getPortfolioIDVars(String datasetName)
    {
        // Returns the ID alias columns ordered by upper-case name. A data set with both gives [ID,
        // INSTID] in that order.
        String andWhereFmt = " and lowcase(name) in (%s) order by upcase(name)";
        String andWhere = String.format(andWhereFmt,
                SQLHelper.getStringListForSql(PORTFOLIO_ID_COLUMN_ALIASES));
        return getDatasetVariables(DirectoryType.INPUT_PORFOLIO, datasetName, andWhere);
    }

    @Override
    public String getCounterpartyIDVar(String datasetName)
    {
        String andWhereFmt = " and lowcase(name) in (%s) order by upcase(name)";
        String andWhere = String.format(andWhereFmt,
                SQLHelper.getStringListForSql(PORTFOLIO_COUNTERPARTYID_COLUMN_ALIASES));
        // Returns the first alias found by upper-case order, so COUNTERPARTYID comes before
        // CPTYID. With neither column it returns an empty string.
        List<String> idVars = getDatasetVariables(DirectoryType.INPUT_COUNTERPARTY_DATA, datasetName, andWhere);
        if (idVars.size() == 0)
            return "";
        else
            return idVars.get(0);
    }

    @Override
    public List<String> getResultCubeDescriptors(RunDirectoryStructure directoryStructure, String name)
    {
        try
        {
            String runInstanceResultDir = directoryStructure.getDirectoryPath("results");

            // Collects every descriptor below the results folder, including subfolders, each as a
            // path without the extension.
            List<String> cubeDescriptors = getCubeDescriptors(runInstanceResultDir);
            // put the current cube descriptor at end of the list
            String runInstanceCube = getFastSubDirPath(runInstanceResultDir, name);
            // Moves the run's own cube to the end of the list. When the run has no cube of its
            // own, the order is left as listed.
            if (cubeDescriptors.contains(runInstanceCube))
            {
                cubeDescriptors.remove(runInstanceCube);
                cubeDescriptors.add(runInstanceCube);
            }
            return cubeDescriptors;
        }
        catch (Exception e)
        {
            logger.error(String.format(
                    "Failed to fetch result cube descriptors for the run/AA %s", name), e);
            String msg = MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToGetRunInstanceResultCubeDescriptors.fmt"),
                    name);
            throw new MimInternalErrorException(msg, e);
        }
    }
    
    public List<String> getCubeDescriptors(String directoryPath) throws Exception
    {
        // A missing folder gives an empty list instead of an error.
        if (!getFileService().doesFileExist(directoryPath))
        {
            logger.debug("Cube descriptor directory does not exist: " + directoryPath);
            return new ArrayList<String>();
        }
        FilesInPathType listFilesInParentPath = new FilesInPathType();
        listFilesInParentPath.setPath(directoryPath);
        ListFilesResponse resultFileInfos = getFileService().listFilesInPath(listFilesInParentPath);
        List<String> cubeDescriptors = new ArrayList<String>();

        for (SASFile file : resultFileInfos.getFiles())
        {
            String fileName = file.getFileName();
            String fileFullPath = getFastSubDirPath(directoryPath, fileName);
            if (file.getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY)
            {
                // Recurses into subfolders, so descriptors at any depth are included.
                cubeDescriptors.addAll(getCubeDescriptors(fileFullPath));
            }
            if (fileName.endsWith(".rskcdesc"))
            {
                // Cuts the path at the first ".rskcdesc" and keeps the part before it.
                cubeDescriptors.add(StringUtils.substringBefore(fileFullPath, ".rskcdesc"));
            }
        }
        return cubeDescriptors;
    }
    
    @Override
    public String getEconDataDirPath(String econDataDirName)
    {
        // A libref-qualified name has no folder and gives an empty string.
        if (DirectoryHelper.isEconDataWithLibref(econDataDirName))
        {
            return StringUtils.EMPTY;
        }
        String econDir = getDirPath(DirectoryType.INPUT_ECONOMIC_DATA);
        String econDatadirPath = getFastSubDirPath(econDir, econDataDirName);
        return econDatadirPath;

    }

    @Override
    public List<String> getEconDataSetNames(String econDataDirName)
    {
        // A libref-qualified name lists the tables of the part before the first dot. A folder name
        // lists the tables through a temporary libref on that folder.
        if (DirectoryHelper.isEconDataWithLibref(econDataDirName))
        {
            String parts[] = econDataDirName.split("\\.");
            return DirectoryHelper.getSASTablesInLibref(parts[0], true, sasJdbcTemplate);
        }
        return getSASTablesInPath(getEconDataDirPath(econDataDirName));
    }

    @Override
    public List<BaseDataRep> getRiskDataObjects(RiskDataObjectType type)
    {
        // Only cash flow, PMX and value data are supported. Any other type throws
        // IllegalArgumentException.
        DirectoryType dataType = getDataType(type);
        return getTheDatas(dataType, BaseDataRep.class);
    }

    private static DirectoryType getDataType(RiskDataObjectType type)
    {
        DirectoryType dataType;
        switch (type)
        {
        case pmxData:
            dataType = DirectoryType.INPUT_PMX_DATA;
            break;
        case valueData:
            dataType = DirectoryType.INPUT_VALUE_DATA;
            break;

        case cashFlow:
            dataType = DirectoryType.INPUT_CASHFLOW_DATA;
            break;
        default:
            throw new IllegalArgumentException("Invalid risk data type: " + type);
        }
        return dataType;
    }

    @Override
    public BaseDataRep getRiskDataObject(RiskDataObjectType type, String name)
    {
        DirectoryType dataType = getDataType(type);
        // Looks up one table through the type's libname, validating that the libref and table
        // exist.
        return executeWithinLibref(name, dataType.getLibname(), null, true,
                new LibrefCallable<BaseDataRep>()
        {
            @Override
            public BaseDataRep call(String libref, String datasetName, String librefPath)
            {
                BaseDataRep dataRep = new BaseDataRep();
                dataRep.setLibref(libref.toLowerCase());
                dataRep.setName(datasetName.toLowerCase());
                dataRep.setLabel(DirectoryHelper.getLabel(dataRep));
                dataRep.setFullName(DirectoryHelper.getFullName(dataRep));
                return dataRep;
            }
        });
    }

    private <T extends DataRepBase> List<T> getTheDatas(DirectoryType dataType, Class<T> clazz)
    {
        try
        {
            // Lists the tables of the libref, makes one rep per table and sorts them for the
            // session locale. Any failure becomes an internal error that names the directory type.
            List<T> pmxDatas = getTheDatasInternal(clazz, dataType.getLibname());
            sortDataReps(pmxDatas);
            return pmxDatas;
        }
        catch (Exception e)
        {
            logger.error(
                    MessageFormat.format(
                            Messages.getDebugString("DirectoryServiceImpl.Error.FailedToFetchRiskDataObjects.fmt"),
                            dataType),
                    e);
            throw new MimInternalErrorException(
                    MessageFormat.format(
                            Messages.getString("DirectoryServiceImpl.Error.FailedToFetchRiskDataObjects.fmt"),
                            dataType),
                    e);
        }
    }

    private <T extends DataRepBase> List<T> getTheDatasInternal(Class<T> clazz, String libref)
    {
        // The libref is a predefined one, so the session librefs must be assigned before listing.
        ensureLibrefsDefined();
        List<String> tablenames = JdbcHelper.getSASTablesInLibref(libref, sasJdbcTemplate);

        try
        {
            List<T> pmxDatas = new ArrayList<T>();
            for (String tablename : tablenames)
            {
                // Reflection needs an accessible no-argument constructor on the rep class.
                T pmxData = clazz.newInstance();
                pmxData.setName(tablename.toLowerCase());
                pmxDatas.add(pmxData);
            }
            return pmxDatas;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> getScenarioNames(String econDataDirName)
    {
        // Scenario names are read from the first data set only. With no data sets the result is
        // empty.
        List<String> datasets = getEconDataSetNames(econDataDirName);
        if (datasets.size() == 0)
        {
            return new ArrayList<String>();
        }
        String econDir = getEconDataDirPath(econDataDirName);
        String dataSet = datasets.get(0);
        // Qualifying the data set with its libref makes executeWithinLibref use that libref
        // directly, so the empty folder path returned for this form is not used.
        if (DirectoryHelper.isEconDataWithLibref(econDataDirName))
        {
            String parts[] = econDataDirName.split("\\.");
            String libref = parts[0];
            dataSet = libref + "." + dataSet;
        }
        return executeWithinLibref(dataSet, "_MIPSC", econDir, false,
                new LibrefCallable<List<String>>()
        {
            @Override
            public List<String> call(String libref, String datasetName, String librefPath)
            {
                List<String> scenarioNames = getScenarioNames(libref, datasetName);
                if (scenarioNames.size() == 0)
                {
                    // With no scenario column or no values, a single default name is built from
                    // the folder name before its first dot. For example, "baseline.v2" uses
                    // "baseline".
                    String defaultScenarioName = VariableUtil.getValidScenarioName(econDataDirName.replaceFirst(
                            "\\..*", ""));
                    scenarioNames.add(defaultScenarioName);
                }
                // Removes the empty-string entry, if any, before sorting for the session locale.
                scenarioNames.remove("");
                sortStrings(scenarioNames);
                return scenarioNames;
            }
        });
    }

    private List<String> getScenarioNames(String libref, String datasetName)
    {
        List<String> scenarioNames = new ArrayList<String>();

        // The column must exist and be character. Otherwise the list is empty and the caller's
        // default applies.
        if (!doesVariableExistInternal(libref, datasetName, ECON_SCENARIO_NAME_VAR, "char"))
        {
            return scenarioNames;
        }

        scenarioNames = getDistinctValuesInternal(datasetName, libref, ECON_SCENARIO_NAME_VAR);
        return scenarioNames;
    }

    @Override
    public String getContentPackageDirPath(String contentPackageName, String contentPackageVersion)
    {
        String contentRootDir = getDirPath(DirectoryType.CONTENT);
        String nameVersionDir = getNameVersionContentDirName(contentPackageName, contentPackageVersion);
        // The package folder is <content root>/<name>~<version> under the working work group.
        return getFastSubDirPath(contentRootDir, nameVersionDir);
    }

    private String getNameVersionContentDirName(String contentName, String contentVersion)
    {
        return contentName + NAME_VERSION_PATH_SEPARATOR + contentVersion;
    }

    @Override
    public FilerefServiceInterface getLogFile(String fileName, DirectoryType dirType, String... subdirs)
    {
        try
        {
            // The path is the type's folder plus the given subfolders. fileName is not added to
            // the path and appears only in the error messages.
            String filePathAndName = getFastSubDirPath(getDirPath(dirType), subdirs);
            FileServiceInterface fileService = getFileService();
            if (!fileService.doesFileExist(filePathAndName))
            {
                logger.warn("Log file not found: " + filePathAndName);
                throw new MimNotFoundException(MimErrorType.INVALID_PATH,
                        Messages.getString("DirectoryServiceImpl.Error.LogFileNotFound.txt"),
                        Arrays.asList(fileName));
            }
            else
            {
                AssignFileref assignment = new AssignFileref();
                assignment.setExternalFile(filePathAndName);
                // The returned fileref is open, and releasing it is left to the caller.
                return fileService.assignFileref(assignment);
            }
        }
        catch(MimException e)
        {
            throw e;
        }
        catch (FilePermissionException e)
        {
            logger.warn("No permission to log file: " + e.getMessage());
            throw new MimPermissionException(MimErrorType.PERMISSION,
                    Messages.getString("DirectoryServiceImpl.Error.AccessDeniedToLogFile.txt"),
                    Arrays.asList(fileName));
        }
        catch (GeneralServiceExceptionHolder e)
        {
            throw new RuntimeException(e);
        }

    }

    @Override
    public Map<String, String> getMethodNamesFromContentPackage(String contentPackageName,
            String contentPackageVersion)
    {
        try
        {
            String packageDir = getContentPackageDirPath(contentPackageName, contentPackageVersion);
            // The method-name table lives in the package's cmpsubs subfolder and is read through a
            // temporary _MIPCP libref.
            String packageMethodDataDir = getFastSubDirPath(packageDir, "cmpsubs");
            return executeWithinLibref("method_name", "_MIPCP", packageMethodDataDir, true,
                    new LibrefCallable<HashMap<String, String>>()
            {

                public HashMap<String, String> call(String libref, String datasetName, String librefPath)
                {
                    String sql = "select * from  " + libref + "." + datasetName;
                    final HashMap<String, String> methodNameMap = new HashMap<String, String>();
                    sasJdbcTemplate.query(sql, new RowCallbackHandler()
                    {
                        public void processRow(ResultSet rs) throws SQLException
                        {
                            // Maps each trimmed, lower-cased model_id to its trimmed method name.
                            // A repeated model_id keeps the last row.
                            String modelId = rs.getString("model_id").trim().toLowerCase();
                            String methodName = rs.getString("method_name").trim();
                            methodNameMap.put(modelId, methodName);
                        }
                    });
                    return methodNameMap;
                }
            });
        }
        catch (DataAccessException e)
        {
            logger.error(String.format("Failed to fetch method names for the content package %s.",
                    contentPackageName + contentPackageVersion), e);
            String message = MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.InvalidMethodNameFile.fmt"),
                    contentPackageName + contentPackageVersion);
            throw new MimBadRequestException(MimErrorType.IMPORT_ERROR, message);
        }
        catch (Exception e)
        {
            logger.error(String.format("Failed to fetch method names for the content package %s.",
                    contentPackageName + contentPackageVersion), e);
            String message = MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToFetchMethodNames.fmt"),
                    contentPackageName + contentPackageVersion);
            throw new MimInternalErrorException(message, e);
        }
    }

    @Override
    public List<FunctionSetRep> getFunctionSets()
    {
        // Lists the function set tables of the predefined function-sets libref, sorted for the
        // session locale.
        List<FunctionSetRep> functionSets = getTheDatas(DirectoryType.INPUT_FUNCTION_SETS, FunctionSetRep.class);
        return functionSets;
    }

    @Override
    public FunctionSetRep getFunctionSet(final String functionSetId, final ModelingSystemRep modelingSystem)
    {
        String dir;
        String libname;
        // A modeling system's sets are read from its own name~version folder through a temporary
        // _MIPFS libref. Without a modeling system, the predefined function-sets libref is used.
        if (modelingSystem != null)
        {
            dir = getModelingSystemFuncsDirPath(modelingSystem);
            libname = "_MIPFS";
        }
        else
        {
            dir = null;
            libname = DirectoryType.INPUT_FUNCTION_SETS.getLibname();
        }
        try
        {
            return executeWithinLibref(functionSetId, libname, dir, true, new LibrefCallable<FunctionSetRep>()
            {
                @Override
                public FunctionSetRep call(String libref, String datasetName, String librefPath)
                {
                    FunctionSetRep functionSetRep = new FunctionSetRep();
                    functionSetRep.setName(datasetName);
                    // The shared function-sets folder stands in when no path was given and the
                    // name is not libref-qualified.
                    if (librefPath == null && !DirectoryHelper.isDataWithLibref(datasetName))
                        librefPath = getDirPath(DirectoryType.INPUT_FUNCTION_SETS);

                    if (librefPath != null)
                    {
                        String filename = DirectoryHelper.getSasDatasetFileName(datasetName);
                        String fullPath = getFastSubDirPath(librefPath, filename);
                        functionSetRep.setFilePath(fullPath);
                    }
                    List<String> columns = JdbcUtil.getSasTableColumns(libref, datasetName, sasJdbcTemplate);
                    // Every required column must appear in the table's column list. Otherwise the
                    // set is rejected as invalid.
                    if (!CollectionUtils.isSubCollection(FUNCTION_SET_REQ_COLUMNS, columns))
                    {
                        throw new MimBadRequestException(
                                MimErrorType.INVALID_FUNCTION_SET,
                                MessageFormat.format(Messages
                                        .getString("DirectoryServiceImpl.Error.FunctionSetDoesNotHaveRequiredColumns.fmt"),
                                        datasetName), FUNCTION_SET_REQ_COLUMNS);
                    }

                    // Package header rows map each package key to its description. Rows with a
                    // blank name are skipped below.
                    String sql1 = String
                            .format("select _key_, name from %s.%s t1 where lower(type) = 'header' and lower(subtype) = 'package' and continue <= 1",
                                    libref, datasetName.toUpperCase());
                    SqlRowSet packageResultSet = sasJdbcTemplate.queryForRowSet(sql1);
                    // Function header rows. A correlated subquery picks, from the row with the
                    // same key, a name of FUNCTION or SUBROUTI as the function type.
                    String sql2 = String
                            .format("select _key_, name, (select name from %s.%s t2 where t1._key_ = t2._key_ and upper(name) in ('FUNCTION', 'SUBROUTI') and continue <= 1) as fn_type from %s.%s t1 where lower(type) = 'header' and lower(subtype) = 'function'",
                                    libref, datasetName.toUpperCase(), libref, datasetName.toUpperCase());
                    SqlRowSet functionResultSet = sasJdbcTemplate.queryForRowSet(sql2);

                    String keyColumn = "_key_";
                    String nameColumn = "name";
                    String functionTypeColumn = "fn_type";

                    HashMap<String, String> packageMap = new HashMap<String, String>();
                    while (packageResultSet.next())
                    {
                        String description = packageResultSet.getString(nameColumn);
                        if (StringUtils.isNotBlank(description))
                        {                           
                            String packageName = packageResultSet.getString(keyColumn);
                            packageMap.put(packageName.trim(), description.trim());
                        }
                    }

                    ArrayList<FunctionRep> functionItems = new ArrayList<FunctionRep>();
                    functionSetRep.setFunctions(functionItems);

                    while (functionResultSet.next())
                    {
                        String functionName = functionResultSet.getString(keyColumn);
                        String functionDescription = functionResultSet.getString(nameColumn);

                        functionName = functionName.trim();
                        // Removes a leading "F." or "f." from the key before it is split into
                        // package and function.
                        functionName = functionName.replaceFirst("^[Ff]\\.", "");


                        if (StringUtils.isNotBlank(functionDescription))
                            functionDescription = functionDescription.trim();
                        else
                            functionDescription = null;

                        FunctionRep funcRep = new FunctionRep();
                        String funcName, packageName;
                        // Splits at the first dot. For example, "pkg.calc" gives package pkg and
                        // function calc, and "a.b.c" gives package a and function b.c. A key with
                        // no dot has no package.
                        int lastIndexOfDot = functionName.indexOf('.');
                        if (lastIndexOfDot > 0)
                        {
                            funcName = functionName.substring(lastIndexOfDot + 1, functionName.length());
                            packageName = functionName.substring(0, lastIndexOfDot);
                        }
                        else
                        {
                            funcName = functionName;
                            packageName = null;
                        }
                        funcRep.setName(funcName);
                        funcRep.setPackageName(packageName);
                        funcRep.setDescription(functionDescription);

                        // The type, its message key function_type.<type>.txt and the package
                        // description are set only when the subquery found a type.
                        String functionType = functionResultSet.getString(functionTypeColumn);
                        if (functionType != null)
                        {
                            functionType = functionType.trim();
                            funcRep.setType(functionType);
                            String functionTypeName = Messages.getString(
                                    String.format("function_type.%s.txt", functionType.toLowerCase()));
                            funcRep.setTypeName(functionTypeName);
                            if (packageMap.containsKey(packageName))
                            {
                                funcRep.setPackageDescription(packageMap.get(packageName));
                            }
                        }

                        functionItems.add(funcRep);
                    }
                    return functionSetRep;
            }
        });
        }
        catch (MimNotFoundException e)
        {
            // Any not-found error, including a missing table, is replaced by one that names the
            // requested function set ID.
            throw new MimNotFoundException(MimErrorType.BAD_ID,
                    Messages.getString("DirectoryServiceImpl.Error.FunctionSetCouldNotBeFound.txt"),
                    Arrays.asList(functionSetId));
        }
    }

    @Override
    public String getModelingSystemFuncsDirPath(ModelingSystemRep modelingSystem)
    {
        // Same name~version folder that createModelingSystemFunctionSetDirectory creates.
        String nameVersionDir = getNameVersionContentDirName(modelingSystem.getName(),
                modelingSystem.getEntityVersion());
        String inputFuncDir = getDirPath(DirectoryType.INPUT_FUNCTION_SETS);
        String functionsSetDir = getFastSubDirPath(inputFuncDir, nameVersionDir);
        return functionsSetDir;
    }
    
    @Override
    public String getWorkGroupDirPath()
    {
        // Returns the path of the current working work group.
        String workGroupName = workGroupService.getWorkingWorkGroup();
        return workGroupService.getWorkGroup(workGroupName).getPath();

    }

    @Override
    public int getNumWorkerNodesFromGridNodesDS()
    {
        // The gridnodes data set in the work group directory lists the worker nodes
        String workGroupLib  = "_MIPWG";
        String gridNodesDSFullName = new StringBuilder().append(workGroupLib)
                                                        .append(".")
                                                        .append("gridnodes").toString();
        // -1 is returned when the work group has no gridnodes data set, which lets getMaxGridNodes
        // fall back to configuration.
        int numNodes = -1;
        
        try
        {
            String workGroupDir = getWorkGroupDirPath();
            if (!doesFileExist(workGroupDir, "gridnodes.sas7bdat")) 
                return numNodes;
            // Assigns libref _MIPWG to the work group folder so the data set can be queried by
            // name.
            sasJdbcTemplate.execute(JdbcUtil.createLibnameStatement(workGroupDir, workGroupLib));
            String sqlFmt = "select count(*) from %s where role='W'";
            String sql = String.format(sqlFmt, gridNodesDSFullName);
            // Counts the rows whose role is W.
            numNodes = sasJdbcTemplate.queryForObject(sql, Integer.class);        
        }
        catch (Exception e)
        {
            String debugMessage = MessageFormat.format(
                    Messages.getDebugString("DirectoryServiceImpl.Error.FailedToFetchNodesList.gridnodes.ds.fmt"),
                    "gridnodes");
            logger.error(debugMessage);
            String message = MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToFetchNodesList.gridnodes.ds.fmt"),
                    "gridnodes");
            throw new MimInternalErrorException(MimErrorType.INTERNAL_ERROR, message, e);
        }
        
        // Zero worker nodes is an error of its own, separate from a missing data set.
        if (numNodes == 0)
        {
            logger.error(String.format("The number of worker nodes in the data set %s is zero.", "gridnodes"));
            String message = MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.ZeroWorkNodes.gridnodes.ds.fmt"),
                    "gridnodes");
            throw new MimInternalErrorException(MimErrorType.ZERO_WORKER_NODES, message);           
        }
        
        return numNodes;
        
    }
    
    @Override
    public String getGridFilePath()
    {
        String workGroupName = workGroupService.getWorkingWorkGroup();
        // Returns the grid path recorded on the current working work group.
        return workGroupService.getWorkGroup(workGroupName).getGridPath();

    }

    @Override
    public Integer getMaxGridNodes()
    {
        Integer maxNodes = null;
        String gridMode = gridConfigurationService.getGridMode();
        
        // In "DISTRIBUTED" grid mode the number of worker nodes limits the nodes to use.
        if ("DISTRIBUTED".equalsIgnoreCase(gridMode))
        {         
            // first try to get the actual number of worker nodes from the gridnodes data set.
            maxNodes = getNumWorkerNodesFromGridNodesDS();
            // if the gridnodes.sas7bdat file does not exist (maxNodes will be equal to -1),
            // use the configured number of nodes unless it is missing or "ALL",
            // in which case set maxNodes to null;
            if (maxNodes < 0)
            {
                String maxNodesStr = gridConfigurationService.getGridNNodes();
                // "ALL" is matched case-sensitively here, unlike the grid mode. For example, "8"
                // gives 8 and "ALL" gives null, and a non-numeric value fails with
                // NumberFormatException.
                if (maxNodesStr != null && !maxNodesStr.equals("ALL"))
                    maxNodes = Integer.parseInt(maxNodesStr);
                else
                    maxNodes = null;
            }
        }
        // Any other grid mode uses a single worker node.
        else
        {
            maxNodes = 1;
        }

        return maxNodes;
    }
    
    @Override
    public void ensureLibrefsDefined()
    {
        // The flag object comes from the session, with a new false flag as the fallback. Both the
        // check and the definition run while holding that object's lock.
        MutableBoolean librefsDefined = (MutableBoolean) SessionUtils.getSessionAttribute(
                STATIC_LIBREFS_DEFINED_ATTR_NAME, new MutableBoolean(false));
        synchronized (librefsDefined)
        {
            if (librefsDefined.booleanValue() != true)
            {
                LibnameStatementRep userLibnameStatements = getUserLibnameStatements();
                final String code = userLibnameStatements.getCode();
                // User librefs are assigned first, then the fixed ones. The flag is set only after
                // both succeed, so a failure leaves it false and the next call tries again.
                defineUserLibrefs(code);
                defineFixedLibrefs();
                librefsDefined.setValue(true);
            }
        }
    }

    private void applyNewUserLibrefs(String code)
    {
        MutableBoolean librefsDefined = (MutableBoolean) SessionUtils.getSessionAttribute(
                STATIC_LIBREFS_DEFINED_ATTR_NAME, new MutableBoolean(false));
        synchronized (librefsDefined)
        {
            // The flag stays false until the new code and the fixed librefs are assigned. If the
            // user code fails, the session is left with no librefs and a false flag.
            librefsDefined.setValue(false); // will re-enabled in the end
            clearAllLibrefs();
            try
            {
                defineUserLibrefs(code);
            }
            catch (MimException e)
            {
                logger.info("User library statements failed");
                throw e;
            }
            defineFixedLibrefs();
            // user library definitions successfully assigned
            librefsDefined.setValue(true);
        }
    }

    @Override
    public void clearLibrefs()
    {
        MutableBoolean libnamesDefined = (MutableBoolean) SessionUtils.getSessionAttribute(
                STATIC_LIBREFS_DEFINED_ATTR_NAME, new MutableBoolean(false));
        synchronized (libnamesDefined)
        {
            // Clears only when librefs are marked as assigned, so repeated calls are harmless.
            if (libnamesDefined.booleanValue() == true)
            {
                libnamesDefined.setValue(false);
                clearAllLibrefs();
            }
        }
    }

    private void clearAllLibrefs()
    {
        // The internal librefs are cleared before the user ones.
        clearFixedLibnames();
        clearAllUserLibrefs();
    }

    private void clearAllUserLibrefs()
    {
        // Clears the stored user librefs and empties the session list in place.
        ArrayList<String> userLibnames = (ArrayList<String>) SessionUtils.getSessionAttribute(
                USER_LIBNAMES_ATTR_NAME, new ArrayList());
        if (userLibnames.isEmpty())
        {
            return;
        }
        clearLibnames(userLibnames);
        userLibnames.clear();
    }

    private void defineUserLibrefs(String code)
    {
        // Blank code defines nothing and leaves the session's user libref list as it is.
        if (StringUtils.isBlank(code))
        {
            return;
        }
        logger.debug("Defining user librefs");
        try
        {
            List<String> oldLibrefs = null;
            WorkspaceServiceInterface workspaceServiceInterface = getWorkspaceServiceInterface();
            DataServiceInterface dataService = workspaceServiceInterface.getDataService(null);
            try
            {
                // Records the librefs before the user code runs, so the ones the code adds can be
                // found by difference.
                oldLibrefs = com.ralnoro.risk.modimp.common.CollectionUtils.getLowerCased(dataService
                        .listLibrefs());
                SubmitSASHelper sh = new SubmitSASHelper(workspaceServiceInterface, code);
                sh.submitSASCode();

                // verify that the session still runs code after the user statements
                try
                {
                    logger.info("Running libname safeguard code");
                    // The value is the current time, so a stale macro variable from an earlier
                    // check cannot match.
                    String expectedValue = String.valueOf(System.currentTimeMillis());
                    // define a macro variable holding a known value
                    String codeStr = String.format(SAFEGUARD_SAS_CODE_FMT, expectedValue);
                    SubmitSASHelper safeguardSubmit = new SubmitSASHelper(workspaceServiceInterface, codeStr);
                    safeguardSubmit.submitSASCode();
    
                    GetOutputVariablesResponse outputVariables = SubmitUtils.getMacroOutputVars(Arrays
                            .asList(SAFEGUARD_SAS_OUT_VARIABLE), dataService);
    
                    String mipSanityCheckValue = SubmitUtils.getMacroVariableValue(outputVariables,
                            SAFEGUARD_SAS_OUT_VARIABLE);
    
                    // Fails when the submit did not succeed or the value read back differs, which
                    // shows the session no longer runs code as expected.
                    if (!safeguardSubmit.isSubmitSuccessful() || !expectedValue.equals(mipSanityCheckValue))
                    {
                        throw new RuntimeException("Libname safeguard code failed to return the output variable");
                    }
                }
                catch (Exception e)
                {
                    logger.info("Libname safeguard code failed: " + e.getMessage());
                    try
                    {
                        // try to reset the queue
                        SubmitSASHelper safeguardSubmit = new SubmitSASHelper(workspaceServiceInterface,
                                ";*\';*\";*/;run;quit;");
                        // Submits statement terminators, quote and comment closers and run/quit to
                        // end any open statement. Its own failure is ignored.
                        safeguardSubmit.submitSASCode();
                    }
                    catch (Exception cleanupException)
                    {
                    }
                    // Raised as a submit failure carrying a fixed message, which the
                    // SASSubmitException handler below turns into a bad request.
                    SASSubmitException ex = new SASSubmitException();
                    ex.setFullRunLog(Messages.getString("DirectoryServiceImpl.Error.UserLibnameCodeFailed.txt"));
                    throw ex;
                }

                // The user librefs are the lower-cased new list minus the old one. For example,
                // old [work, sashelp] and new [WORK, SASHELP, MYLIB] give [mylib].
                List<String> newLibrefs = dataService.listLibrefs();
                List<String> userLibrefs = com.ralnoro.risk.modimp.common.CollectionUtils.getLowerCased(newLibrefs);
                userLibrefs.removeAll(oldLibrefs);
                checkLibnameConflicts(userLibrefs);
                SessionUtils.setSessionAttribute(USER_LIBNAMES_ATTR_NAME, userLibrefs);
                logger.info(String.format("Found %d total librefs, %d user librefs: %s", newLibrefs.size(),
                        userLibrefs.size(), StringUtils.join(userLibrefs, ", ")));
                logger.debug("All librefs: " + StringUtils.join(newLibrefs, ", "));
            }
            catch (SASSubmitException e)
            {
                // Removes whatever the failed code managed to assign before reporting the run log
                // as a bad request.
                List<String> newLibrefs = dataService.listLibrefs();
                clearUserLibrefs(oldLibrefs, newLibrefs);
                throw new MimBadRequestException(MimErrorType.BAD_USER_LIBNAMES, Messages
                        .getString("DirectoryServiceImpl.Error.CouldNotDefineLibrefs.txt"),
                        Arrays.asList(e.getFullRunLog()));
            }
            catch (MimException e)
            {
                // oldLibrefs is null only if listing the librefs itself failed, and then there is
                // nothing to diff.
                if (oldLibrefs != null)
                {
                    // libnames that were attempted
                    List<String> newLibrefs = dataService.listLibrefs();
                    clearUserLibrefs(oldLibrefs, newLibrefs);
                }
                throw e;
            }
            catch (Exception e)
            {
                logger.error("Failed to run user libnames", e);
                if (oldLibrefs != null)
                {
                    // libnames that were attempted
                    List<String> newLibrefs = dataService.listLibrefs();
                    clearUserLibrefs(oldLibrefs, newLibrefs);
                }
                throw new MimInternalErrorException(
                        Messages.getString("DirectoryServiceImpl.Error.CouldNotDefineLibrefs.txt"), e);
            }
        }
        catch (GeneralServiceExceptionHolder e)
        {
            // Thrown when getting the data service fails, before any user code has run.
            throw new RuntimeException(e);
        }
    }

    // this version of the method wil try to clear partially assigned libnames
    private void clearUserLibrefs(List<String> oldLibrefs, List<String> newLibrefs)
    {
        // The session list is reset before clearing, so it ends up empty even if clearing fails.
        List<String> userLibnames = com.ralnoro.risk.modimp.common.CollectionUtils.getLowerCased(newLibrefs);
        userLibnames.removeAll(oldLibrefs);
        SessionUtils.setSessionAttribute(USER_LIBNAMES_ATTR_NAME, new ArrayList<String>());
        if (userLibnames.size() > 0)
        {
            logger.warn("Clearing partially assigned user librefs: " + StringUtils.join(userLibnames, ", "));
            try
            {
                clearLibnames(userLibnames);
            }
            catch (Exception ex)
            {
                logger.error(
                        "Failed to clear partially assigned user librefs, some librefs may stay until user relogs in",
                        ex);
            }
        }
    }

    private void checkLibnameConflicts(List<String> userLibrefs)
    {

        // Conflicts are user librefs that equal an internal one or start with _MIP in any case.
        // For example, user librefs [mylib, _mipx, mimp_sas] give [mimp_sas, _mipx].
        List<String> overlapList = getAllInternalLibrefs();
        overlapList.retainAll(userLibrefs);
        List<String> overlapTempList = getOverlappingWithTemporary(userLibrefs);
        overlapList.addAll(overlapTempList);
        if (overlapList.size() > 0)
        {
            logger.error("User libnames overlap with internal ones: " + overlapList);
            throw new MimBadRequestException(MimErrorType.BAD_USER_LIBNAMES, Messages
                    .getString("DirectoryServiceImpl.Error.OverridingInternalLibrefsNotAllowed.txt"),
                    overlapList);
        }
    }

    private List<String> getOverlappingWithTemporary(List<String> userLibrefs)
    {
        java.util.ArrayList<String> list = new java.util.ArrayList<String>();
        for (String libref : userLibrefs)
        {
            // The prefix check ignores case, so "_mipx" matches.
            if (libref.toUpperCase().startsWith(MIP_INTERNAL_LIBREF_PREFIX))
            {
                list.add(libref);
            }
        }
        return list;

    }

    private List<String> getAllInternalLibrefs()
    {
        // Internal librefs are the fixed directory libnames, the code-generation librefs and
        // mimp_sas, all lower-cased. The set removes duplicates.
        List<String> fixedLibnames = com.ralnoro.risk.modimp.common.CollectionUtils.getLowerCased(DirectoryType
                .getFixedLibnames());
        HashSet<String> overlapList = new HashSet<String>(com.ralnoro.risk.modimp.common.CollectionUtils
                .getLowerCased(getCodeGenLibrefs()));
        overlapList.addAll(fixedLibnames);
        overlapList.add(MIMP_SAS_LIBREF);
        return new ArrayList<String>(overlapList);
    }

    private void defineFixedLibrefs()
    {
        logger.debug("Defining fixed librefs");
        // Builds one libname statement per directory type that has a libname, for the working work
        // group's folders, and submits them as one batch.
        StringBuilder sb = new StringBuilder();
        for (DirectoryType dirType : DirectoryType.values())
        {
            if (dirType.getLibname() == null)
                continue;

            String dirPath = getDirPath(dirType);

            String libnameStatement = JdbcUtil.createLibnameStatement(dirPath, dirType.getLibname());
            sb.append(libnameStatement).append(";\n");
        }
        try
        {
            SubmitSASHelper sh = new SubmitSASHelper(getWorkspaceServiceInterface(), sb.toString());
            sh.submitSASCode();
        }
        catch (SASSubmitException e)
        {
            throw new MimInternalErrorException(Messages
                    .getString("DirectoryServiceImpl.Error.CouldNotDefineLibrefs.txt"), e);
        }
    }

    private void clearFixedLibnames()
    {
        // Clears every internal libref name, including ones that may not be assigned at the time.
        clearLibnames(getAllInternalLibrefs());
    }

    private void clearLibnames(List<String> names)
    {
        logger.debug(String.format("Clearing librefs: %s", StringUtils.join(names, ", ")));
        StringBuilder sb = new StringBuilder();
        for (String name : names)
        {
            // A bare "libname name;" statement clears that libref.
            String libnameStatement = String.format("libname %s;\n", name);
            sb.append(libnameStatement);
        }
        try
        {
            SubmitSASHelper sh = new SubmitSASHelper(getWorkspaceServiceInterface(), sb.toString());
            sh.submitSASCode();
        }
        catch (SASSubmitException e)
        {
            // A failed clear is reported as a conflict, without the run log.
            throw new MimConflictException(MimErrorType.LIBREF_PROBLEM,
                    Messages.getString("DirectoryServiceImpl.Error.CouldNotClearLibrefs.txt"));
        }
    }

    @Override
    public LibnameStatementRep getUserLibnameStatements()
    {
        RiskUser currentUser = RiskSessionHolder.getSession().getUser();
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        
        String sql = "select libnames_txt from user_properties where user_nm = ?";
        // The work group constraint is appended, and its placeholder follows the user name in the
        // parameter list.
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);
        List<String> libnames = jdbcTemplate.queryForList(sql, String.class, currentUser.getName(), workingWorkGroup);
        LibnameStatementRep libnameStatementRep = new LibnameStatementRep();
        
        // Only exactly one stored row is used. With no row the returned rep has no code.
        if (libnames.size() == 1)
        {
            String code = libnames.get(0);
            // Stored code may be encoded. Plain code is returned as it is.
            if (StringUtils.isNotBlank(code) && SasPasswordString.isEncoded(code))
            {
                try
                {
                    code = SasPasswordString.decode(code);                
                }
                catch (SasPasswordEncodingException e)
                {
                    logger.error("Failed to decrypt user libnames", e);
                    throw new MimInternalErrorException(Messages
                            .getString("DirectoryServiceImpl.Error.FailedToDecryptUserLibnames.txt"));
                }
            }
            libnameStatementRep.setCode(code);
        }
        return libnameStatementRep;
    }

    @Override
    public LibnameStatementRep updateUserLibnameStatements(LibnameStatementRep userLibnames)
    {
        RiskUser currentUser = RiskSessionHolder.getSession().getUser();
        String workingWorkGroup = workGroupService.getWorkingWorkGroup();
        
        String code = userLibnames.getCode();
        // The length limit is checked on the plain code, before encoding.
        ValidationHelper.validateLength(MimErrorType.FIELD_TOO_LONG, Messages
                        .getString("DirectoryServiceImpl.Error.UserDefinedLibrariesLimitExceeded.fmt"),
                code, LibnameStatementRep.MAX_LENGTH);
        if (StringUtils.isNotBlank(code))
        {
            // Applying comes before saving, so code that fails to run is never stored. Blank code
            // is saved without changing the session's librefs.
            applyNewUserLibrefs(code);
        }
        String sql = "update user_properties set libnames_txt = ? where user_nm = ?";
        sql += WorkGroupHelper.getWorkGroupConstraint(sql, SQLHelper.SqlParameterType.POSITIONAL);
        if (StringUtils.isNotBlank(code))
        {
            try
            {
                code = SasPasswordString.encode(code);
            }
            catch (SasPasswordEncodingException e)
            {
                logger.error("Failed to encrypt user libnames", e);
                throw new MimInternalErrorException(Messages
                        .getString("DirectoryServiceImpl.Error.FailedToEncryptUserLibnames.txt"));
            }
        }
        // Updates the user's row for the work group, and inserts a row when none matched.
        int count = jdbcTemplate.update(sql, code, currentUser.getName(), workingWorkGroup);
        
        if (count == 0)
        {
            sql = "insert into user_properties (user_nm, work_group_nm, libnames_txt) values (?, ?, ?)";
            jdbcTemplate.update(sql, currentUser.getName(), workingWorkGroup, code);
        }
        return userLibnames;
    }

    @Override
    public List<String> getUserLibnames()
    {
        ensureLibrefsDefined(); // this will make sure that the user libnames
                                // are loaded when not available
        return (List<String>)RiskSessionHolder.getSession().getAttribute(USER_LIBNAMES_ATTR_NAME);
    }

    @Override
    public @Nonnull
    List<String> getSASTablesInPath(@Nonnull String path) throws DataAccessException
    {
        // Lists the tables through an indexed temporary _MIPTB libref on the folder. No data set
        // name is involved and nothing is validated.
        return executeWithinLibref("_MIPTB", path, false,
                new LibrefCallable<List<String>>()
        {

            @Override
            public List<String> call(String libref, String datasetName, String librefPath)
            {
                List<String> tables = JdbcHelper.getSASTablesInLibref(libref, sasJdbcTemplate);
                logger.trace(String.format("Got %d tables: %s", tables.size(), tables));
                return tables;
            }
        });
    }
    
    private static void sortDataReps(List<? extends DataRepBase> dataReps)
    {
        // Sorts by name with a comparator built for the session locale.
        Collections.sort(dataReps, new com.ralnoro.risk.modimp.common.CollectionUtils.BaseDataRepComparator(
                RiskSessionHolder.getSession().getLocale()));
    }

    @Override
    public List<String> getDatasetColumns(String datasetName, String libname)
    {
        // Validates that the libref and table exist, then returns the table's columns as JdbcUtil
        // reports them.
        return executeWithinLibref(datasetName, libname, null, true,
                new LibrefCallable<List<String>>()
        {
            @Override
            public List<String> call(String libref, String datasetName, String librefPath)
            {
                return JdbcUtil.getSasTableColumns(libref, datasetName, sasJdbcTemplate);
            }
        });
    }
    
    @Override
    public <T> T executeWithinLibref(String datasetName, String tempLibrefName, String librefPath, 
    		boolean validate, LibrefCallable<T> callable)
    {
    	// A libref-qualified name is read through its own libref. A plain name uses either a
    	// temporary libref assigned to librefPath or, with no path, tempLibrefName as an
    	// already-assigned libref.
    	boolean predefinedLibref = DirectoryHelper.isDataWithLibref(datasetName);
    	boolean temporaryLibref = false;
    	
    	// Runs before every lookup, because the fixed and user librefs may have been cleared.
    	ensureLibrefsDefined();
    	
    	String libref, datasetShortName;
    	
    	if (!predefinedLibref)
        {
    		if (librefPath != null)
    		{
    			// The indexed name returned here replaces the prefix and is the one that is
    			// assigned, handed to the callable and cleared afterwards.
    			tempLibrefName = DirectoryHelper.getIndexedLibname(tempLibrefName);
    			defineLibname(tempLibrefName, librefPath, sasJdbcTemplate);

    			temporaryLibref = true;
                libref = tempLibrefName;
    		}
    		else
    		{
    			// With no path, tempLibrefName must already be assigned, for example a fixed
    			// directory libname.
    			libref = tempLibrefName;
    		}
            datasetShortName = datasetName;
        }
    	else 
        {
            // Splits at the dot. For example, "mylib.port" gives libref mylib and table port. When
            // validating, the libref must exist or MimNotFoundException is thrown.
            String[] parts = datasetName.split("\\.");
            libref = parts[0];
            datasetShortName = parts[1];
            if (validate)
            {
                validateLibref(libref, sasJdbcTemplate);
            }
        }
    	if ( validate == true)
    	{
	        logger.debug("Prepared statement params: " + Arrays.asList(libref,datasetShortName));
	        // Counts matching table names in dictionary.columns. Zero means the table is missing
	        // and gives MimNotFoundException.
	        Integer tableCount = sasJdbcTemplate.queryForObject(
	            "select count(distinct(memname)) from dictionary.columns" +
	                    " where libname = upper(?) and memname = upper(?)", Integer.class, libref,
	                    datasetShortName);
	        if (tableCount == 0)
	        {
	            throw new MimNotFoundException(MimErrorType.BAD_DATA, MessageFormat.format(Messages
	                    .getString("DirectoryHelper.Error.DatasetCouldNotBeFound.fmt"), datasetName));
	        }
    	}
        try
        {
            return callable.call(libref, datasetShortName, librefPath);
        }
        finally
        {
            // The temporary libref is cleared whether the callable returns or throws, and its name
            // is then removed from the session set under that set's lock.
            if (temporaryLibref)
            {
                clearLibname(tempLibrefName, sasJdbcTemplate);
                Set<String> indexLibnameSetForSession = getIndexLibnameSetForSession();
                synchronized (indexLibnameSetForSession)
                {
                    indexLibnameSetForSession.remove(tempLibrefName);
                }
            }
        }
  
    }


    @Override
    public <T> T executeWithinLibref(String tempLibrefName, String librefPath, 
            boolean validate, LibrefCallable<T> callable)
    {
    	boolean temporaryLibref = false;
    	
    	// With a path, an indexed temporary libref is assigned there. With no path, the name is
    	// used as an existing libref. The callable always gets a null data set name.
    	if (librefPath != null)
        {
    		tempLibrefName = DirectoryHelper.getIndexedLibname(tempLibrefName);
			defineLibname(tempLibrefName, librefPath, sasJdbcTemplate);

			temporaryLibref = true;
        }
        
        try
        {
            return callable.call(tempLibrefName, null, librefPath);
        }
        finally
        {
            if (temporaryLibref)
            {
                clearLibname(tempLibrefName, sasJdbcTemplate);
                Set<String> indexedLibnameSet = getIndexLibnameSetForSession();
                synchronized (indexedLibnameSet)
                {
                    indexedLibnameSet.remove(tempLibrefName);
                }
            }
        }
  
    }
    
    private static void validateLibref(String libref, JdbcTemplate sasJdbcTemplate)
    {
        // Fails with MimNotFoundException when the libref is not assigned in the session.
        Integer librefCount = sasJdbcTemplate.queryForObject("select count(*) from dictionary.libnames" +
                " where libname = upper(?)", Integer.class, libref);
        if (librefCount == 0)
        {
            throw new MimNotFoundException(MimErrorType.BAD_LIBREF, MessageFormat.format(Messages
                    .getString("DirectoryHelper.Error.LibrefCouldNotBeFound.fmt"), libref));
        }
    }

    private static Set<String> getIndexLibnameSetForSession()
    {
        RiskSession session = RiskSessionHolder.getSession();

        Set<String> indexedLibnameSet;

        // Created lazily under the session lock, so concurrent first calls share one set. Callers
        // lock the set itself when they change it.
        synchronized (session)
        {
            indexedLibnameSet = (Set<String>)session.getAttribute(WORKSPACE_LIBNAMES_SESSION_ATTR);

            if (indexedLibnameSet == null)
            {
                indexedLibnameSet = new HashSet<String>();
                session.setAttribute(WORKSPACE_LIBNAMES_SESSION_ATTR, indexedLibnameSet);
            }
        }

        return indexedLibnameSet;
    }

    private void defineLibname(String tempLibrefName, String librefPath, JdbcTemplate sasJdbcTemplate)
    {
        try
        {
            // Assigns the libref by submitting code. A submit failure is rethrown unchecked.
            String libnameStmt = JdbcUtil.createLibnameStatement(librefPath, tempLibrefName);
            SubmitSASHelper sh = new SubmitSASHelper(getWorkspaceServiceInterface(), libnameStmt+";");
            
            sh.submitSASCode();
        }
        catch (SASSubmitException e)
        {
            throw new RuntimeException(e);
        }
    }

    
    private void clearLibname(String libname, JdbcTemplate sasJdbcTemplate)
    {
        try
        {
            // Failures are only logged, so clearing in a finally block never replaces the
            // callable's result or exception.
            String libnameStmt = String.format("libname %s;", libname);
            SubmitSASHelper sh = new SubmitSASHelper(getWorkspaceServiceInterface(), libnameStmt);
            sh.submitSASCode();
        }
        catch (Exception e)
        {
            logger.error("Failed to clear libname " + libname, e);
        }
    }

    @Override
    public List<String> getCodeGenLibrefs()
    {
        try
        {
            // Reflection failures are rethrown unchecked.
            return getCodeGenLibrefsInternal();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

    }

    List<String> getCodeGenLibrefsInternal() throws IllegalArgumentException, IllegalAccessException
    {
        List<String> allCodeGenLibrefs = new ArrayList<String>();

        CodeGenLibrefs codeGenLibrefs = new CodeGenLibrefs();

        Field[] fields = codeGenLibrefs.getClass().getDeclaredFields();

        // If, somehow, this returns null then the list will just be empty.
        if (fields != null)
        {
            // Right now, this works simply because all the String variables will be libref string constants.

            for (Field f : fields)
            {
                // Reads every private String field of a new CodeGenLibrefs through reflection.
                // Repeated values are kept once, in declaration order.
                if ((f.getType() == java.lang.String.class) && Modifier.isPrivate(f.getModifiers()))
                {
                    f.setAccessible(true);
                    String libname = (String)f.get(codeGenLibrefs);

                    if (!allCodeGenLibrefs.contains(libname))
                    {
                        allCodeGenLibrefs.add(libname);
                    }
                }
            }
        }

        return allCodeGenLibrefs;
    }

    @Override
    public List<LibraryRep> getLibraries(Map<String, String> filterMap)
    {
        ensureLibrefsDefined();
        // The user librefs come from the session, falling back to an empty list.
        List<String> userLibnames = (List<String>) SessionUtils.getSessionAttribute(USER_LIBNAMES_ATTR_NAME, new ArrayList());

        // copying list & sorting it
        userLibnames = new ArrayList<String>(userLibnames);
        sortStrings(userLibnames);

        ArrayList<LibraryRep> libraries = new ArrayList<LibraryRep>();

        String dataType = filterMap.get("dataType");
        // The economic-data filter lists the readable economic folders as built-in folder
        // libraries instead of the fixed librefs.
        if (LibraryDataType.economicData.name().equals(dataType))
        {
            List<EconomicDataRep> economicDatas = getEconomicDatas();
            for (EconomicDataRep economicDataRep : economicDatas)
            {
                LibraryRep library = new LibraryRep();
                library.setName(economicDataRep.getName());
                library.setLabel(library.getName());
                library.setType(LibraryType.builtIn);
                library.setCategory(LibraryCategory.folder);
                libraries.add(library);
            }
        }
        else
        {
            String filterLibref = null;

            try
            {
                if (dataType != null)
                {
                    // An unknown name or a type missing from the map is caught below, and the
                    // filter is then left off, so all fixed librefs are listed.
                    LibraryDataType libDataType = com.ralnoro.risk.modimp.common.CollectionUtils.enumValueOf(
                            LibraryDataType.class, dataType, false);
                    filterLibref = libraryDataTypeToInternalMap.get(libDataType).getLibname();
                }
            }
            catch (Exception e)
            {
                logger.warn("Unknown data type passed in for filtering librefs: " + dataType);
            }

            for (String libref : DirectoryType.getFixedLibnames())
            {
                // With a filter, only the fixed libref that matches ignoring case is kept.
                if (filterLibref != null && !libref.equalsIgnoreCase(filterLibref))
                    continue;

                LibraryRep library = new LibraryRep();
                library.setName(libref.toLowerCase());
                library.setLabel(library.getName());
                library.setType(LibraryType.builtIn);
                libraries.add(library);
            }
        }

        // User librefs are appended after the built-in ones, whatever the filter.
        for (String libref : userLibnames)
        {
            LibraryRep library = new LibraryRep();
            library.setName(libref.toLowerCase());
            library.setLabel(library.getName());
            library.setType(LibraryType.userDefined);
            libraries.add(library);
        }

        return libraries;
    }

    @Override
    public List<BaseDataRep> getLibraryDatasets(String libraryName)
    {
        ensureLibrefsDefined();
        // Lists the tables of the given libref, using the same helper as the libref-qualified
        // economic data, after making sure the session librefs are assigned.
        List<String> names = DirectoryHelper.getSASTablesInLibref(libraryName, true, sasJdbcTemplate);
        ArrayList<BaseDataRep> datasets = new ArrayList<BaseDataRep>();
        for (String name : names)
        {
            BaseDataRep dataset = DirectoryHelper.createDataRep(libraryName, name);
            datasets.add(dataset);
        }
        return datasets;
    }




    private List<String> validateDatasetColumns(String libref, String datasetName, List<String> columns)
    {
        // Returns the columns present among the requested ones. Names are compared lower-cased, so
        // the requested names must be lower case.
        String findColumnSql = "select name from dictionary.columns " +
                "where libname = upper(?) and lower(name) in (%s) and upper(memname) = upper(?)";
        findColumnSql = String.format(findColumnSql, SQLHelper.getStringListForSql(columns));
        return sasJdbcTemplate.queryForList(findColumnSql, String.class, libref, datasetName);
    }

    @Override
    public List<String> getRunInstanceScenarios(String runInstanceName, String workGroupName)
    {
        RunDirectoryStructure directoryStructure = getRunInstanceDirectoryStructure(runInstanceName, workGroupName);
        // Reads the distinct scenario_name values from econdata_scenarios in the run's data
        // folder, through a temporary _RNSCE libref, then trims them.
        final String directoryPath = directoryStructure.getDirectoryPath("data");
        logger.debug(String.format("Getting scenarios for run \"%s\"", runInstanceName));
        List<String> scenarios = executeWithinLibref("econdata_scenarios", "_RNSCE", directoryPath, true,
                new LibrefCallable<List<String>>()
        {
            @Override
            public List<String> call(String libref, String datasetName, String librefPath)
            {
                return sasJdbcTemplate.queryForList(String.format(
                        "select distinct(scenario_name) from %s.%s", libref, datasetName), String.class);
            }
        });
        return JdbcUtil.getTrimmed(scenarios);
    }

    @Override
    public String getCodeSegmentIncludeFilePath(String datasetName, String path,
            final CodeSegmentType codeSegmentType)
    {
        // Returns the include path of the code segment from main_include_file_path_nm.
        return getCodeSegmentAttribute(datasetName, path, "main_include_file_path_nm", codeSegmentType);
    }

    @Override
    public String getCodeSegmentFilePath(String datasetName, String path, final CodeSegmentType codeSegmentType)
    {
        // Returns the file path of the code segment from file_path_nm.
        return getCodeSegmentAttribute(datasetName, path, "file_path_nm", codeSegmentType);
    }
    
    private String getCodeSegmentAttribute(String datasetName, String path, final String attributeColumn,
    		final CodeSegmentType codeSegmentType)
    {
        try
        {
            return executeWithinLibref(datasetName, "_MIPCS", path, true,
                    new LibrefCallable<String>()
            {
                @Override
                public String call(String libref, String datasetName, String librefPath)
                {
                    // The column, table and segment type are inserted by formatting. For example,
                    // type MAIN gives "... where segment_type_cd = "MAIN"". The first row's value
                    // is used, trimmed, and no row gives an empty string.
                    String sql = String.format("select %s from %s.%s where segment_type_cd = \"%s\"",
                    		attributeColumn, libref, datasetName,
                            codeSegmentType.name());

                    List<String> includeFilePaths = sasJdbcTemplate.queryForList(sql, String.class);
                    if (includeFilePaths.size() > 0)
                        return includeFilePaths.get(0).trim();
                    else
                        return StringUtils.EMPTY;
                }
            });
        }
        catch (DataAccessException e)
        {
            logger.error(String.format("Failed to fetch the file path of the code segment %s from %s",
                    codeSegmentType.name(), datasetName), e);
            String message = MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.InvalidCodeSegmentFile.fmt"),
                    codeSegmentType.name(), datasetName);
            throw new MimBadRequestException(MimErrorType.BAD_ID, message);
        }
        catch (Exception e)
        {
            logger.error(String.format("Failed to fetch the file path of the code segment %s from %s",
                    codeSegmentType.name(), datasetName), e);
            throw new MimInternalErrorException(MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.FailedToGetCodeSegmentFilePath.fmt"),
                    codeSegmentType.name()), e);
        }
    }
    
    @Override
    public String getCommonPortIdVar(String dataSet1, String dataSet2)
    {
        List<String> run1PortIdVars = new CaseInsensitiveList(getPortfolioIDVars(dataSet1));
        List<String> run2PortIdVars = new CaseInsensitiveList(getPortfolioIDVars(dataSet2));
        String commonIdVars = "";
        // Walks the aliases in list order and keeps the last one that both data sets share. When
        // both have id and instid, instid is returned. With none, the result is an empty string.
        for (String var : PORTFOLIO_ID_COLUMN_ALIASES)
        {
            if (run1PortIdVars.contains(var) && run2PortIdVars.contains(var))
            {
                commonIdVars = var;
            }
        }
        return commonIdVars;
    }
    
    @Override
    public List<String> getDistinctValues(String datasetName, String path, final String columnName,
    		final String andWhere)
    {
        try
        {
            // Reads the distinct values through a temporary _MIPDV libref on the path, or through
            // the data set's own libref. andWhere is placed after "where" as it is.
            return executeWithinLibref(datasetName, "_MIPDV", path, true,
                    new LibrefCallable<List<String>>()
            {
                @Override
                public List<String> call(String libref, String datasetName, String librefPath)
                {
                	return getDistinctValuesInternal(datasetName, libref, columnName, andWhere);
                }
            });
        }
        catch (DataAccessException e)
        {
            logger.error(String.format("Failed to fetch values of the column %s from the data set %s", 
            		columnName, datasetName), e);
            String message = MessageFormat.format(
            		Messages.getString("DirectoryServiceImpl.Error.FetchValues.fmt"),
                    columnName, datasetName);
            throw new MimBadRequestException(MimErrorType.BAD_ID, message);
        }
        catch (Exception e)
        {
            logger.error(String.format("Failed to fetch values of the column %s from the data set %s", 
            		columnName, datasetName), e);
            throw new MimInternalErrorException(MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.FetchValues.fmt"),
                    columnName, datasetName), e);
        }
    }

    private String getPortfolioIDVar(String datasetName)
    {
        // Returns the first ID alias column by upper-case order, or an empty string when there is
        // none.
        List<String> ids = getPortfolioIDVars(datasetName);
        if (ids.size() == 0)
            return "";
        else
            return ids.get(0);
    }
    
    @Override
    public Integer getVariableLength(String datasetName, String path, final String columnName)
    {
        try
        {
            return executeWithinLibref(datasetName, "_MIPVL", path, true,
                    new LibrefCallable<Integer>()
            {
                @Override
                public Integer call(String libref, String datasetName, String librefPath)
                {
                	// Reads the column's declared length from sashelp.vcolumn, matching the
                	// libref, table and column name ignoring case.
                	String findColumnSql = "select length from sashelp.vcolumn where libname = upper(?)"
                            + " and memname = upper(?) and upper(name) = upper(?)";
                	List<Integer> lengths = sasJdbcTemplate.queryForList(findColumnSql, Integer.class,
                			libref, datasetName, columnName);
                	if (lengths.size() == 0)
                	{
                		throw new MimBadRequestException(MimErrorType.INVALID_FORMAT, MessageFormat.format(
                		        Messages.getString("DirectoryServiceImpl.Error.NotColumnFound.fmt"),
                                columnName, datasetName));
                	}
                	return lengths.get(0);
                }
            });
        }
        catch (Exception e)
        {
            logger.error(String.format("Failed to fetch the length of the column %s in the data set %s", 
            		columnName, datasetName), e);
            throw new MimInternalErrorException(MessageFormat.format(
                    Messages.getString("DirectoryServiceImpl.Error.FetchVariableLength.fmt"),
                    columnName, datasetName), e);
        }
    }

    @Override
    public Integer getPortfolioIDLength(String datasetName)
    {
        String idVar = getPortfolioIDVar(datasetName);
        String path = null;
    	// A plain name is looked up in the portfolio folder. A libref-qualified one needs no path.
    	// With no ID column the empty name matches nothing, and the call fails.
    	if (!DirectoryHelper.isDataWithLibref(datasetName))
        {
    		path = getDirPath(DirectoryType.INPUT_PORFOLIO);
    	}
        return getVariableLength(datasetName, path, idVar);
    }

    @Override
    public Integer getCounterpartyIDLength(String datasetName)
    {
        String idVar = getCounterpartyIDVar(datasetName);
        String path = null;
    	// Same as the portfolio case, but using the counterparty folder and the counterparty ID
    	// column.
    	if (!DirectoryHelper.isDataWithLibref(datasetName))
        {
    		path = getDirPath(DirectoryType.INPUT_COUNTERPARTY_DATA);
    	}
        return getVariableLength(datasetName, path, idVar);
    }

}
