/*
 * Resolves the server-side folder layout for work groups and run instances, and reads the input
 * datasets kept there, using a JDBC template over a SAS workspace and a remote file service. Paths
 * come from getBaseDir, which joins the configured root, a work-group level, a parent-type folder
 * and a leaf folder taken from two static maps, using a server separator that is fetched once and
 * cached. Dataset lookups assign a temporary libref to a folder, query sashelp.vcolumn,
 * dictionary.columns or the table itself, and in most methods clear the libref in a finally block.
 * Server files are read and written through a fileref and a binary stream, which are destroyed in
 * finally blocks. Run-instance folders are deleted by first renaming them with a suffix and then
 * removing their contents bottom-up.
 */
package com.ralnoro.risk.modimp.services.directory;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.risk.common.config.ConfigurationResolver;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.common.DirectoryStructure;
import com.ralnoro.risk.modimp.domain.RunResultType;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.jdbc.MvaJdbcDataSource;
import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.MimNotFoundException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.OutputLocationHelper;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.ServiceHelper;
import com.ralnoro.risk.modimp.services.ValidationHelper;
import com.ralnoro.risk.modimp.services.directory.reps.BaseDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.CashflowDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.CounterpartyDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.EconSimulationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.EconomicDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.MitigationDataRep;
import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataContentType;
import com.ralnoro.risk.modimp.services.exportimport.ImportDataFileRep;
import com.ralnoro.risk.modimp.services.mapper.CurrencyRepMapper;
import com.ralnoro.risk.modimp.services.model.reps.ModelOverridesRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;
import com.ralnoro.risk.modimp.services.workgroup.WorkGroupService;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.risk.modimp.util.Messages;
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
import com.ralnoro.svcs.workspace.client.types.LevelInfoResponseType;
import com.ralnoro.svcs.workspace.client.types.LevelInfoType;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.RenameFile;
import com.ralnoro.svcs.workspace.client.types.SASFile;
import com.ralnoro.svcs.workspace.client.types.TypeCategoriesType;
import com.ralnoro.svcs.workspace.client.types.UseLibref;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.nio.file.FileAlreadyExistsException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import org.apache.commons.codec.Charsets;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Directory service implementation.
 */
public class DirectoryServiceImpl implements DirectoryService {

    private static final Logger logger = Logger.getLogger(DirectoryServiceImpl.class);

    private static final String IGNORE_DATASET_PREFIX = "_";
    private static final String SASHELP_TABLE_NAME_COLUMN = "memname";
    private static final String SASHELP_COLUMN_NAME_COLUMN = "name";
    /**
     * Boolean.getBoolean reads a JVM system property once, when the class loads. When it is true,
     * getBaseDir may swap the two environment folders for sibling folders whose names end in _lax.
     */
    public static final String TEST_LAX_DATASET_PROPERTY = "com.ralnoro.risk.modimp.mid.test_lax_dataset";
    private static final boolean TEST_LAX_DATASET = Boolean.getBoolean(TEST_LAX_DATASET_PROPERTY);
    /**
     * Application-property key whose value is the root of every absolute path this class builds.
     * getRootDirMetadataKey also returns it.
     */
    private static final String ROOTDIR_PROPERTY = "root.dir";

    /**
     * Leaf folder name for each directory type. An empty name makes the type resolve to its
     * parent-type folder itself, because getFastSubDirPath skips empty segments.
     * INPUT_RISK_ENVIRONMENT and CUSTOMER_BASE_ENV share the name mimp_env.
     */
    private static final Map<DirectoryType, String> DIR_MAP = new HashMap<DirectoryType, String>();
    /**
     * Folder name for each parent directory type. It forms the level between the work-group folder
     * and the leaf folder in getBaseDir and getRunDirectoryName.
     */
    private static final Map<DirectoryType.ParentDirectoryType, String> PARENT_DIR_MAP = new HashMap<DirectoryType.ParentDirectoryType, String>();

    // Run instance sub-directory names
    private static final String OUTPUT_CODE_DIR = "code";
    private static final String OUTPUT_CODE_SECTIONS_SUBDIR = "sections";
    /**
     * The summary and results folders share the name "results". So when scanRunInstanceResults
     * lists the results folder, its comparison against OUTPUT_SUMMARY_DIR is true and the extra
     * result files are picked up.
     */
    private static final String OUTPUT_SUMMARY_DIR = "results";
    private static final String OUTPUT_RESULTS_DIR = "results" ;
    private static final String OUTPUT_LOGS_DIR = "logs";
    private static final String OUTPUT_DATA_DIR = "data";
    private static final String OUTPUT_ENV_DIR = "env";
    /**
     * Appended to a run folder's path before the folder is deleted. deleteDirectory also looks for
     * a path with this suffix, so it can finish removing a renamed folder that still exists.
     */
    private static final String DELETED_FILE_SUFFIX = ".deleted";

    // Directory used to partition import/export files
    private static final String MODELING_SYSTEMS = "modeling_systems";

    static {
        // Each leaf name pairs with PARENT_DIR_MAP in getBaseDir. For example, INPUT_MODEL for
        // work group wg1 resolves to root, wg1, the folder of its parent type, then models.
        DIR_MAP.put(DirectoryType.INPUT_GLOBAL_VARIABLE, "global_variables");
        DIR_MAP.put(DirectoryType.INPUT_MODEL, "models");
        DIR_MAP.put(DirectoryType.INPUT_MODEL_OVERRIDES, "overrides");
        DIR_MAP.put(DirectoryType.INPUT_RISK_ENVIRONMENT, "mimp_env");
        DIR_MAP.put(DirectoryType.INPUT_CODE_TEMPLATE, "code_templates");
        DIR_MAP.put(DirectoryType.DATA_IMPORT, "import");
        DIR_MAP.put(DirectoryType.INPUT_PORFOLIO, "portfolios");
        DIR_MAP.put(DirectoryType.INPUT_ECONOMIC_DATA, "economics");
        DIR_MAP.put(DirectoryType.INPUT_ECON_SIMULATION_DATA, "econsimulations");
        DIR_MAP.put(DirectoryType.INPUT_COUNTERPARTY_DATA, "counterparties");
        DIR_MAP.put(DirectoryType.INPUT_CASHFLOW_DATA, "cashflows");
        DIR_MAP.put(DirectoryType.INPUT_MITIGATION_DATA, "mitigants");
        DIR_MAP.put(DirectoryType.POST_EXECUTION_PROGRAMS, "PostExecutionPrograms");
        DIR_MAP.put(DirectoryType.CUSTOMER_BASE_ENV, "mimp_env");
        DIR_MAP.put(DirectoryType.OUTPUT_RUNS, "run_instances");
        DIR_MAP.put(DirectoryType.SUMMARY_REPORT_CFG, "rpt_config");
        DIR_MAP.put(DirectoryType.DATA_EXPORT, "export");
        DIR_MAP.put(DirectoryType.INPUT, "");
        DIR_MAP.put(DirectoryType.SAS_CUSTOME_CODE, "");
        DIR_MAP.put(DirectoryType.CUSTOM_DATA, "");
        DIR_MAP.put(DirectoryType.SAS_ENV, "mimp_sas");
    }


    static {
        PARENT_DIR_MAP.put(DirectoryType.ParentDirectoryType.INPUT, "input");
        PARENT_DIR_MAP.put(DirectoryType.ParentDirectoryType.OUTPUT, "output");
        PARENT_DIR_MAP.put(DirectoryType.ParentDirectoryType.SASCUSTOMCODE, "SASCustomCode");
        PARENT_DIR_MAP.put(DirectoryType.ParentDirectoryType.CUSTOMDATA, "CustomData");
    }

    /**
     * Lower-case column names accepted as a portfolio's id. SQLHelper.getStringListForSql turns
     * these alias lists into IN lists, which are compared against lowcase(name) in the catalog
     * queries.
     */
    public static final List<String> PORTFOLIO_ID_COLUMN_ALIASES = Arrays.asList("id", "instid");
    public static final List<String> PORTFOLIO_COUNTERPARTYID_COLUMN_ALIASES = Arrays.asList("counterpartyid", "cptyid");
    public static final List<String> PORTFOLIO_COUNTERPARTYTYPE_COLUMN_ALIASES = Arrays.asList("counterpartytype", "cptytype");
    /**
     * Holds one alias list for the counterparty id column and one for the counterparty type
     * column. getCounterpartyDatas passes both to JdbcUtil.getSasTablesWithAliasedColumns to
     * choose which tables to list.
     */
    private static final List<List<String>> COUNTERPARTY_COLUMN_ALIAS_LISTS = Arrays.asList(PORTFOLIO_COUNTERPARTYID_COLUMN_ALIASES,
            PORTFOLIO_COUNTERPARTYTYPE_COLUMN_ALIASES);

    /**
     * Column names that JdbcUtil.getSasTablesWithColumns is given when getCashflows decides which
     * tables count as cashflow data.
     */
    private static final List<String> CASHFLOW_COLUMN_LIST = Arrays.asList("valdate", "instid", "valtype", "valamount");
    private static final String MITIGATIONTYPE_COLUMN = "mitigationtype";
    /**
     * Column names used by getMitigations to choose mitigation tables. MITIGATIONTYPE_COLUMN also
     * supplies the distinct types in getMitigationData.
     */
    private static final List<String> MITIGATION_COLUMN_LIST = Arrays.asList("exposureid", "mitigantid", MITIGATIONTYPE_COLUMN);
    /**
     * valtype values that getCashflowLegList leaves out, so only the other legs are returned.
     */
    private static final List<String> CASHFLOW_SYSTEM_LEG_LIST = Arrays.asList("maturity", "repricing");

    /**
     * Connects a Statement for the raw JDBC calls in getDatasetVariables and doesVariableExist. It
     * is connected through the session's workspace interface.
     */
    private final SessionCachedJdbcConnectionFactory sasJDBCFactory;
    private final SessionCachedMvaConnectionFactory factory;
    /**
     * Runs every libname statement and catalog query in this class. It is also the lock object
     * that guards the currency cache in getCurrencies.
     */
    private final JdbcTemplate sasJdbcTemplate;

    private ConfigurationResolver configurationResolver;

    /**
     * Filled on first use by getRootDir and never reset, so a change to the root property after
     * that call is not seen. While the property is absent the field stays null and each call looks
     * it up again.
     */
    private String rootDir;
    /**
     * Filled on first use by fetchServerFileSeparator. While it is null, getServerFileSeparator
     * keeps triggering that lookup.
     */
    private String serverFileSeparator = null;

    private String serverSwcName;

    /**
     * Currency list cached by getCurrencies after the first successful fetch.
     */
    private List<CurrencyRep> currencies;

    /**
     * Supplies the current working work group for the one-argument getDirPath.
     */
    @Autowired
    private WorkGroupService workGroupService;

    /**
     * Builds the JdbcTemplate over the given data source. The two connection factories are kept
     * for the workspace, the file service and raw JDBC statements.
     */
    public DirectoryServiceImpl(SessionCachedMvaConnectionFactory factory,
                                SessionCachedJdbcConnectionFactory sasJDBCFactory,
                                MvaJdbcDataSource sasDataSource) {
        this.factory = factory;
        this.sasJDBCFactory = sasJDBCFactory;
        this.sasJdbcTemplate = new JdbcTemplate(sasDataSource);
    }

    /**
     * Must be set before any path is resolved, because getApplicationProperty reads the root
     * directory through it.
     */
    public void setConfigurationResolver(ConfigurationResolver configurationResolver) {
        this.configurationResolver = configurationResolver;
    }

    @Override
    public List<ModelOverridesRep> getOverrideImports() {
        // Lists every table in the overrides folder. Each name is paired with the full path of its
        // dataset file, as resolved by the file service. Any failure is replaced by a
        // MimInternalErrorException with a fixed message, and the cause is not logged.
        try {
            String path = getDirPath(DirectoryType.INPUT_MODEL_OVERRIDES);
            List<String> sasTables = DirectoryHelper.getSASTables(path, sasJdbcTemplate);
            List<ModelOverridesRep> overrides = new ArrayList<ModelOverridesRep>();

            for (String name : sasTables) {
                ModelOverridesRep override = new ModelOverridesRep();
                override.setName(name);

                String filename = DirectoryHelper.getSasDatasetFileName(name);
                String fullPath = DirectoryHelper.getSubDirPathString(getFileService(), path, filename);
                override.setFilePath(fullPath);
                overrides.add(override);
            }

            return overrides;
        } catch (Exception e) {
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.CouldNotLoadModelOverrideFiles.txt"));
        }
    }

    /**
     * Returns a mapping between model id and override amount found in the dataset provided
     */
    @Override
    public Map<String, BigDecimal> getModelOverrides(String modelOverrideImportTable) {
        // Assigns the overrides folder to a fixed libref, then reads each row's model_id and
        // override columns. Ids are trimmed and values rounded by SQLHelper.roundBigDecimal. When
        // an id appears more than once, the later row replaces the earlier one in the map.
        try {
            final String overridesDir = getDirPath(DirectoryType.INPUT_MODEL_OVERRIDES);
            final String modelOverrideLib = "_MIPMOVR";
            sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(overridesDir, modelOverrideLib));

            // sasTableName rejects a name that does not match the SAS name pattern before it
            // reaches the SQL. The IllegalArgumentException it throws is not a
            // DataAccessException, so it falls to the generic catch and becomes an internal error.
            String sql = "select * from  " + modelOverrideLib + "." + sasTableName(modelOverrideImportTable);
            final HashMap<String, BigDecimal> overrideMap = new HashMap<String, BigDecimal>();

            sasJdbcTemplate.query(sql, new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    String modelId = rs.getString("model_id").trim();
                    BigDecimal overrideValue = SQLHelper.roundBigDecimal(rs.getBigDecimal("override"));
                    overrideMap.put(modelId, overrideValue);
                }
            });

            return overrideMap;

        } catch (DataAccessException e) {
            logger.error("Failed to fetch overrides from " + modelOverrideImportTable, e);
            String message = MessageFormat.format(Messages.getString("DirectoryServiceImpl.Error.InvalidOverrideFile.fmt"), modelOverrideImportTable);
            throw new MimBadRequestException(MimErrorType.IMPORT_ERROR, message);
        } catch (Exception e) {
            logger.error("Failed to fetch overrides from " + modelOverrideImportTable, e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchOverrides.txt"));
        }
    }

    @Override
    public List<String> getModelImportFilenames() {
        // Keeps only the entries of the models folder that SASFileDirectoryPredicate accepts. It
        // maps them to their names and sorts them with a collator for the session locale.
        try {
            String path = getDirPath(DirectoryType.INPUT_MODEL);

            List<SASFile> directoryContent = DirectoryHelper.getDirectoryContent(getFileService(), path);
            CollectionUtils.filter(directoryContent, new SASFileDirectoryPredicate());

            List<String> filenames = (List<String>) CollectionUtils.collect(directoryContent, new SASFileToNameTransformer());
            Collections.sort(filenames, SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));

            logger.debug(String.format("Got %d directories for model import: %s", filenames.size(), filenames));

            return filenames;

        } catch (Exception e) {
            logger.error("Failed to fetch model load filenames", e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.CouldNotLoadModelLoadFiles.txt"));
        }
    }

    @Override
    public String getSubDirPath(String parentPath, String... subDirs) throws FileNotFoundException {
        // Resolves each sub-directory in turn through the file service. The declared
        // FileNotFoundException is what getCounterpartyData turns into a not-found error.
        return DirectoryHelper.getSubDirsPath(getFileService(), parentPath, subDirs);
    }

    @Override
    public List<SASFile> getDirectoryContent(String parentDirName) throws Exception {
        // Sorts the listing in place by file name, using the session locale's collation rules.
        List<SASFile> directoryContent = DirectoryHelper.getDirectoryContent(getFileService(), parentDirName);
        java.util.Collections.sort(directoryContent, new SASFileNameComparator(RiskSessionHolder.getSession().getLocale()));
        return directoryContent;
    }

    @Override
    public int getNumOfRowsFromDataSet(final String serverPath, String dataSet) throws DataAccessException {
        // Assigns serverPath to the libref cgimport and counts the rows of the table. The table
        // name is validated, and query failures propagate as DataAccessException.
        sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(serverPath, "cgimport"));
        String sql = "SELECT count(*) FROM cgimport." + sasTableName(dataSet);
        Integer cnt = sasJdbcTemplate.queryForObject(sql, Integer.class);
        return cnt;
    }

    @Override
    public List<PortfolioRep> getPortfolios() {
        // Builds one PortfolioRep for each table in the portfolio folder that has an INSTTYPE or a
        // PRODUCT column. The libref is cleared in finally, so it is released on failure as well.
        final String portfolioLib = "_PMIMPL";
        try {
            final String portfolioDir = getDirPath(DirectoryType.INPUT_PORFOLIO);
            sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(portfolioDir, portfolioLib));

            // The catalog query returns one row per matching column. A table with both columns
            // therefore yields two rows with the same memname.
            String sql = "select memname, name from sashelp.vcolumn where libname eq \"%s\" and upcase(name) in (\"%s\",\"%s\"); ";
            sql = String.format(sql, portfolioLib, "INSTTYPE", "PRODUCT");
            final Map<String, PortfolioRep> rows = new HashMap<String, PortfolioRep>();
            sasJdbcTemplate.query(sql, new RowCallbackHandler() {
                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    String tableName = rs.getString("memname").trim().toLowerCase();
                    String columnName = rs.getString("name").trim().toUpperCase();

                    // Rows come in no guaranteed order, so both orders are handled. If PRODUCT
                    // follows INSTTYPE, that row is skipped. If INSTTYPE follows PRODUCT, it
                    // replaces the PRODUCT-based entry. Either way, a table with both columns ends
                    // with INSTTYPE as its product type.
                    PortfolioRep pr = rows.get(tableName);
                    if (pr != null && columnName.equalsIgnoreCase("PRODUCT")) {
                        // skip product, since we already have insttype
                        return;
                    }

                    pr = createPortfolio(tableName, columnName, portfolioDir);
                    rows.put(tableName, pr);
                }
            });

            List<PortfolioRep> portfolioDataFilenames = new ArrayList<PortfolioRep>();
            if (rows.size() > 0) {
                portfolioDataFilenames.addAll(rows.values());
            }

            // Sorts by name with the session collator, so the result order does not depend on the
            // map's iteration order.
            Collections.sort(portfolioDataFilenames, new BaseDataRepComparator(RiskSessionHolder.getSession().getLocale()));

            return portfolioDataFilenames;
        } catch (Exception e) {
            logger.error("Failed to pull portfolio data from sas", e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchPorfolios.txt"));
        } finally {
            clearLibname(portfolioLib);
        }
    }

    @Override
    public PortfolioRep getPortfolio(String portfolioId, @Nullable List<String> fields) {
        final String portfolioLib = "_PMIMPL";
        // Finds which of INSTTYPE and PRODUCT the named table has. Because the rows are ordered by
        // upcase(name), INSTTYPE comes first when both exist, which matches the choice made in
        // getPortfolios.
        try {
            final String portfolioDir = getDirPath(DirectoryType.INPUT_PORFOLIO);
            sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(portfolioDir, portfolioLib));

            String findColumnSql = "select name from sashelp.vcolumn where libname = \"%s\" and upcase(memname) = \"%s\" and upcase(name) in (\"%s\",\"%s\") order by upcase(name)";
            // sqlLiteralText doubles any double quote in the upper-cased id, so the value stays
            // inside the double-quoted literal. For example, the id a"b becomes A""B.
            findColumnSql = String.format(findColumnSql, portfolioLib, sqlLiteralText(portfolioId.toUpperCase(), '"'), "INSTTYPE", "PRODUCT");
            List<String> columnNames = sasJdbcTemplate.queryForList(findColumnSql, String.class);
            // An empty list means the table is not in the folder or has neither column.
            if(columnNames.size() == 0){
                throw new MimBadRequestException(MimErrorType.INVALID_FORMAT, String.format(Messages.getString("DirectoryServiceImpl.Error.NoProductColumnFound.fmt"), "INSTTYPE", "PRODUCT", portfolioId));
            }
            String columnName = columnNames.get(0).trim();

            PortfolioRep portfolioRep = createPortfolio(portfolioId.toLowerCase(), columnName.toUpperCase(), portfolioDir);

            // Optional details are loaded only when their key is named in fields. A null fields
            // list skips both the distinct product values and the character-column list.
            if(hasField("products", fields)){
                List<String> products = getDistinctValues(portfolioId, portfolioLib, columnName);
                portfolioRep.setProducts(products);
            }

            if(hasField("crossClassVars", fields)){
                // Lists every character column of the table, ordered by upper-case name, with
                // padding trimmed.
                String charColumnsSql = "select name from sashelp.vcolumn where libname = \"%s\" and upcase(memname) = \"%s\" and upcase(type) = \"CHAR\" order by upcase(name)";
                charColumnsSql = String.format(charColumnsSql, portfolioLib, sqlLiteralText(portfolioId.toUpperCase(), '"'));
                List<String> vars = sasJdbcTemplate.queryForList(charColumnsSql, String.class);
                vars = JdbcUtil.getTrimmed(vars);
                portfolioRep.setCrossClassVars(vars);
            }

            return portfolioRep;
        } catch (EmptyResultDataAccessException e) {
            logger.error("Failed to get portfolio data for " + portfolioId + ": " + e.getMessage());
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("DirectoryServiceImpl.Error.FailedToGetPortfolioData.txt") + portfolioId);
        } catch (Exception e) {
            logger.error("Failed to get portfolio data for " + portfolioId, e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToGetPortfolioData.txt") + portfolioId);
        } finally {
            clearLibname(portfolioLib);
        }
    }

    /**
     * A null list means no optional fields were requested, so the answer is false.
     */
    private static boolean hasField(String string, @Nullable List<String> fields){
        return fields != null && fields.contains(string);
    }

    /**
     * Guards names that are spliced into SQL as table names. A null name, or one that fails
     * ValidationHelper.SAS_NAME_PATTERN, throws IllegalArgumentException. A valid name is returned
     * unchanged.
     */
    private static String sasTableName(String name) {
        if (name == null || !ValidationHelper.SAS_NAME_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException("Invalid SAS table name: " + name);
        }
        return name;
    }

    /**
     * Escapes a value for a literal delimited by quote by doubling each occurrence of that
     * character. For example, with quote ' the value o'b becomes o''b. A null value throws.
     */
    private static String sqlLiteralText(String value, char quote) {
        String q = String.valueOf(quote);
        return value.replace(q, q + q);
    }

    /**
     * Returns the distinct values of columnName in the table, ascending and trimmed. The caller
     * must already have assigned portfolioLib to the folder, and the table name is checked by
     * sasTableName.
     */
    private List<String> getDistinctValues(String portfolioId, String portfolioLib, String columnName) {
        String sql = String.format("SELECT DISTINCT %s from %s.%s ORDER BY %s ASC", columnName, portfolioLib, sasTableName(portfolioId), columnName);
        List<String> products = sasJdbcTemplate.queryForList(sql, String.class);
        products = JdbcUtil.getTrimmed(products);
        return products;
    }

    @Override
    public List<CounterpartyDataRep> getCounterpartyDatas() {
        // Lists the counterparty tables, lower-cased and sorted by the session collator. The
        // libref is cleared in finally, whether or not the lookup succeeds.
        String libname = "_PMIMCL";
        try {
            final String counterpartyDir = getDirPath(DirectoryType.INPUT_COUNTERPARTY_DATA);

            sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(counterpartyDir, libname));
            List<String> tablenames = JdbcUtil.getSasTablesWithAliasedColumns(libname, COUNTERPARTY_COLUMN_ALIAS_LISTS, sasJdbcTemplate);
            List<CounterpartyDataRep> counterpartyDatas = new ArrayList<CounterpartyDataRep>();

            for (String tablename : tablenames) {
                CounterpartyDataRep counterpartyData = new CounterpartyDataRep();
                counterpartyData.setName(tablename.toLowerCase());
                counterpartyDatas.add(counterpartyData);
            }

            Collections.sort(counterpartyDatas, new BaseDataRepComparator(RiskSessionHolder.getSession().getLocale()));

            return counterpartyDatas;
        } catch (Exception e) {
            logger.error("Failed to pull counterparty data from sas", e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchCounterpartyDataNames.txt"));
        } finally {
            clearLibname(libname);
        }
    }

    @Override
    public CounterpartyDataRep getCounterpartyData(String name, @Nullable List<String> fields) {
        // Builds the rep from the given name and resolves its file path through the file service.
        // A FileNotFoundException from that step is reported as not-found. It then finds the type
        // column by its aliases, under a libref that is always cleared.
        String libname = "_PMIMCL";
        try {
            CounterpartyDataRep counterpartyData = new CounterpartyDataRep();
            counterpartyData.setName(name);

            String counterpartyDir = getDirPath(DirectoryType.INPUT_COUNTERPARTY_DATA);
            String filename = DirectoryHelper.getSasDatasetFileName(name);
            String fullPath = getSubDirPath(counterpartyDir, filename);
            counterpartyData.setFilePath(fullPath);

            sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(counterpartyDir, libname));
            // Compares the lower-cased name against the alias list and the lower-cased table name.
            // This makes the lookup independent of how the column and table names are cased in the
            // catalog.
            String findColumnSql = "select name from dictionary.columns where libname = \"%s\" and lower(name) in (%s) and lower(memname) = '%s'";
            findColumnSql = String.format(findColumnSql, libname, SQLHelper.getStringListForSql(PORTFOLIO_COUNTERPARTYTYPE_COLUMN_ALIASES), sqlLiteralText(name.toLowerCase(), '\''));
            // queryForObject needs exactly one row. A table with no type alias, or with both
            // aliases, throws here, and the generic catch reports that as an internal error.
            String columnName = sasJdbcTemplate.queryForObject(findColumnSql, String.class);

            if(hasField("types", fields)) {
                List<String> counterpartyTypes = getDistinctValues(name, libname, columnName);
                counterpartyData.setTypes(counterpartyTypes);
            }

            return counterpartyData;
        } catch (FileNotFoundException e) {
            logger.error("Failed to get counterparty data for " + name, e);
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("DirectoryServiceImpl.Error.FailedToGetCounterpartyData.txt") + name);
        } catch (Exception e) {
            logger.error("Failed to pull counterparty data for " + name, e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToGetCounterpartyData.txt"));
        } finally {
            clearLibname(libname);
        }
    }

    @Override
    public List<CashflowDataRep> getCashflows() {
        // Same pattern as getCounterpartyDatas: assign the libref, select tables by the cashflow
        // column list, lower-case and sort the names, and clear the libref in finally.
        String libname = "_PMIMCL";
        try {
            final String counterpartyDir = getDirPath(DirectoryType.INPUT_CASHFLOW_DATA);

            sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(counterpartyDir, libname));
            List<String> tablenames = JdbcUtil.getSasTablesWithColumns(libname, CASHFLOW_COLUMN_LIST, sasJdbcTemplate);
            List<CashflowDataRep> cashflowDatas = new ArrayList<CashflowDataRep>();

            for (String tablename : tablenames) {
                CashflowDataRep cashflowData = new CashflowDataRep();
                cashflowData.setName(tablename.toLowerCase());
                cashflowDatas.add(cashflowData);
            }

            Collections.sort(cashflowDatas, new BaseDataRepComparator(RiskSessionHolder.getSession().getLocale()));

            return cashflowDatas;
        } catch (Exception e) {
            logger.error("Failed to pull cashflow data from sas", e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchCashflowDataNames.txt"));
        } finally {
            clearLibname(libname);
        }
    }

    @Override
    public CashflowDataRep getCashflowData(String name) {
        // Reuses the full listing and matches the name case-insensitively, so only a table that
        // passes the column check can be found. The file path is then joined locally, without a
        // file-service call.
        List<CashflowDataRep> cashflows = getCashflows();
        CashflowDataRep dataRep = findDataRep(name, cashflows);

        if (dataRep == null) {
            logger.error("Could not find cashflow data with name " + name);
            throw new MimNotFoundException(MimErrorType.FILE_NOT_FOUND, Messages.getString("DirectoryServiceImpl.Error.FailedToGetCashflowData.txt"));
        }

        updateFilePath(dataRep, DirectoryType.INPUT_CASHFLOW_DATA);

        return dataRep;
    }

    @Override
    public List<MitigationDataRep> getMitigations() {
        // Lists the mitigation tables, lower-cased and sorted. Unlike the counterparty and
        // cashflow listings, it has no finally block that clears its libref.
        try {
            String counterpartyDir = getDirPath(DirectoryType.INPUT_MITIGATION_DATA);
            final String libname = "_PMIMML";
            sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(counterpartyDir, libname));
            List<String> tablenames = JdbcUtil.getSasTablesWithColumns(libname, MITIGATION_COLUMN_LIST, sasJdbcTemplate);
            List<MitigationDataRep> mitigationDatas = new ArrayList<MitigationDataRep>();

            for (String tablename : tablenames) {
                MitigationDataRep mitigationData = new MitigationDataRep();
                mitigationData.setName(tablename.toLowerCase());
                mitigationDatas.add(mitigationData);

            }

            Collections.sort(mitigationDatas, new BaseDataRepComparator(RiskSessionHolder.getSession().getLocale()));

            return mitigationDatas;
        } catch(Exception e){
            logger.error("Failed to pull mitigation data from sas", e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchMitigationDataNames.txt"));
        }
    }

    @Override
    public MitigationDataRep getMitigationData(String name, @Nullable List<String> fields) {
        // Finds the rep through the full mitigation listing and sets its path. If types is
        // requested, it reads the distinct mitigationtype values through a separate libref that is
        // cleared in finally.
        List<MitigationDataRep> mitigations = getMitigations();
        MitigationDataRep dataRep = findDataRep(name, mitigations);

        if (dataRep == null) {
            logger.error("Could not find mitigation data with name " + name);
            throw new MimNotFoundException(MimErrorType.FILE_NOT_FOUND, Messages.getString("DirectoryServiceImpl.Error.FailedToGetMitigationData.txt"));
        }

        updateFilePath(dataRep, DirectoryType.INPUT_MITIGATION_DATA);

        if(hasField("types", fields)) {
            String libname = "_PMIMCL";
            try {
                String dir = getDirPath(DirectoryType.INPUT_MITIGATION_DATA);
                sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(dir, libname));
                List<String> types = getDistinctValues(name, libname, MITIGATIONTYPE_COLUMN);
                clearLibname(libname);
                dataRep.setTypes(types);
            } catch(Exception e){
                logger.error("Failed to pull mitigation data from sas", e);
                throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToGetMitigationData.txt"));
            } finally {
                clearLibname(libname);
            }
        }

        return dataRep;
    }

    @Override
    public List<EconomicDataRep> getEconomicDatas() {
        // Lists every table in the economics folder. Each rep carries only a name; getEconomicData
        // adds the file path for a single rep.
        try {
            String econPath = getDirPath(DirectoryType.INPUT_ECONOMIC_DATA);
            List<String> tables = DirectoryHelper.getSASTables(econPath, sasJdbcTemplate);

            Collections.sort(tables, SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));

            ArrayList<EconomicDataRep> economicDatas = new ArrayList<EconomicDataRep>();
            for (String table : tables) {
                EconomicDataRep economicDataRep = new EconomicDataRep();
                economicDataRep.setName(table);

                economicDatas.add(economicDataRep);
            }

            Collections.sort(economicDatas, new BaseDataRepComparator(RiskSessionHolder.getSession().getLocale()));

            return economicDatas;
        } catch (Exception e) {
            logger.error("Failed to fetch economic data names", e);

            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchEconomicDataNames.txt"));
        }
    }

    @Override
    public EconomicDataRep getEconomicData(String name) {
        // A name missing from the listing becomes a FILE_NOT_FOUND error whose message includes
        // that name.
        List<EconomicDataRep> economicDatas = getEconomicDatas();
        EconomicDataRep dataRep = findDataRep(name, economicDatas);

        if (dataRep == null) {
            logger.error("Could not find economic data with name " + name);
            throw new MimNotFoundException(MimErrorType.FILE_NOT_FOUND, MessageFormat.format(Messages.getString("DirectoryServiceImpl.Error.EconomicDataNotFound.txt"), name));
        }

        updateFilePath(dataRep, DirectoryType.INPUT_ECONOMIC_DATA);

        return dataRep;
    }

    @Override
    public List<EconSimulationDataRep> getEconSimulationDatas() {
        // Unlike the economic listing, each rep gets its file path here, at the cost of one
        // file-service call per table.
        try {
            String econSimulationPath = getDirPath(DirectoryType.INPUT_ECON_SIMULATION_DATA);
            List<String> tables = DirectoryHelper.getSASTables(econSimulationPath, sasJdbcTemplate);

            Collections.sort(tables, SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));

            ArrayList<EconSimulationDataRep> econSimulationDatas = new ArrayList<EconSimulationDataRep>();
            for (String table : tables) {
                EconSimulationDataRep econSimulationDataRep = new EconSimulationDataRep();
                econSimulationDataRep.setName(table);

                String filename = DirectoryHelper.getSasDatasetFileName(table);
                String fullPath = DirectoryHelper.getSubDirPathString(getFileService(), econSimulationPath, filename);
                econSimulationDataRep.setFilePath(fullPath);

                econSimulationDatas.add(econSimulationDataRep);
            }

            Collections.sort(econSimulationDatas, new BaseDataRepComparator(RiskSessionHolder.getSession().getLocale()));

            return econSimulationDatas;
        } catch (Exception e) {
            logger.error("Failed to fetch econ simulation data names", e);

            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchEconSimulationDataNames.txt"));
        }
    }

    /**
     * Returns the first rep whose name equals the given name, ignoring case, or null if there is
     * none. For example, CF1 matches a rep named cf1.
     */
    @Nullable
    private static <T extends BaseDataRep> T findDataRep(String name, List<T> dataReps) {
        for (T dataRep : dataReps) {
            if (dataRep.getName().equalsIgnoreCase(name)) {
                return dataRep;
            }
        }

        return null;
    }

    /**
     * Joins the type's folder and the dataset file name with the cached separator. The file
     * service is not asked, so the file's existence is not checked.
     */
    private void updateFilePath(BaseDataRep dataRep, DirectoryType directoryType) {
        String mitigationDir = getDirPath(directoryType);
        String filename = DirectoryHelper.getSasDatasetFileName(dataRep.getName());
        String fullPath = getFastSubDirPath(mitigationDir, filename);
        dataRep.setFilePath(fullPath);
    }

    /**
     * Submits a libname statement without a path, which deassigns the libref. Failures are only
     * logged, so cleanup in finally blocks never replaces the error that is already propagating.
     */
    public void clearLibname(String libname) {
        try {
            sasJdbcTemplate.update(String.format("libname %s;", libname));
        } catch (Exception e) {
           logger.error("Failed to clear libname " + libname, e);
        }
    }

    /**
     * The display name comes from the message key Product.<type>.txt, for example
     * Product.INSTTYPE.txt. The path is joined locally.
     */
    private PortfolioRep createPortfolio(String name, String type, String portfolioDir) {
        PortfolioRep portfolio = new PortfolioRep();
        portfolio.setName(name);
        portfolio.setProductType(type);
        portfolio.setProductTypeName(Messages.getString(String.format("Product.%s.txt", type)));

        String filename = DirectoryHelper.getSasDatasetFileName(name);
        String fullPath = getFastSubDirPath(portfolioDir, filename);
        portfolio.setFilePath(fullPath);

        return portfolio;
    }


    @Override
    public String createRunDirectoryStructure(String runInstanceName, String workGroupName) {
        // Creates the run folder under the work group's run_instances folder, then builds the
        // fixed tree from RunInstanceDirectoryStructure.DIRECTORY_STRUCTURE inside it. It returns
        // the run folder's path.
        try {
            String outRunsDir = getDirPath(DirectoryType.OUTPUT_RUNS, workGroupName);
            String runInstanceDir = DirectoryHelper.createDir(getFileService(), outRunsDir, runInstanceName);
            createDirectoryStructure(runInstanceDir, RunInstanceDirectoryStructure.DIRECTORY_STRUCTURE);
            return runInstanceDir;
        } catch (Exception e) {
            logger.error("Failed to create run instance directory structure under " + runInstanceName, e);

            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToCreateRunInstanceDirectoryStructure.txt"));
        }
    }

    /**
     * Create a directory tree.
     * @param parentDir Parent directory where the directory tree will live.
     * @param nodes A list of nodes describing the directory tree structure.
     */
    private void createDirectoryStructure(String parentDir,
                                          Collection<DirectoryStructure> nodes)
            throws GeneralServiceExceptionHolder, FilePermissionException {
        // Works depth-first: each node's folder is created before its children, which are created
        // inside the path that createDir returns. A node with an empty children collection ends
        // that branch.
        for(DirectoryStructure node: nodes){
            String dirPath = DirectoryHelper.createDir(getFileService(), parentDir, node.getPath());
            createDirectoryStructure(dirPath, node.getChildren());
        }
    }

    /**
     * Immutable record of one result file: its path relative to the run folder, for example
     * results/x.pdf, its result type, and the size the file service reported.
     */
    public static class ResultFileInfo {
        private final String relPath;
        private final RunResultType type;
        private final long size;
        public ResultFileInfo(String path, RunResultType type, long size){
            this.relPath = path;
            this.type = type;
            this.size = size;
        }
        public String getPath() {
            return relPath;
        }
        public long getSize() {
            return size;
        }
        public RunResultType getType() {
            return type;
        }
    }

    @Override
    public RunInstanceDirectoryStructure getRunInstanceDirectoryStructure(String runInstanceName, String workGroupName) {
        // Pure path computation: the root plus the relative run path from getRunDirectoryName. The
        // file service is reached only if the separator has not been fetched yet.
        String runInstanceDir = getRunDirectoryName(runInstanceName, workGroupName);
        String runInstancePath = getFastSubDirPath(getRootDir(), runInstanceDir);
        RunInstanceDirectoryStructure runInstanceResultsPaths = new RunInstanceDirectoryStructure(runInstanceName, workGroupName, runInstancePath);
        runInstanceResultsPaths.setPathSeparator(getServerFileSeparator());
        return runInstanceResultsPaths;
    }

    @Override
    public RunInstanceDirectoryStructure scanRunInstanceResults(String runInstanceName, String workGroupName) {
        return scanRunInstanceResults(runInstanceName, workGroupName, null);
    }

    @Override
    public RunInstanceDirectoryStructure scanRunInstanceResults(String runInstanceName, String workGroupName, @Nullable FileServiceInterface fileServiceProvided) {
        // Lists the results, logs and code folders of a run and records the recognised files into
        // the structure's result map. It also tracks the newest modification time and notes a cube
        // descriptor named after the run.
        try {
            // use the caller's file service if one is provided
            FileServiceInterface fileService;
            if (fileServiceProvided != null) {
                fileService = fileServiceProvided;
            } else {
                fileService = getFileService();
            }

            RunInstanceDirectoryStructure runInstanceResultsPaths = getRunInstanceDirectoryStructure(runInstanceName, workGroupName);
            Date latestTimestamp = null;
            String runInstanceDir = runInstanceResultsPaths.getRunInstanceDir();
            Map<String, RunResultType> fixedResultPaths = RunInstanceDirectoryStructure.getFixedResultFilePath();

            // The structure's own result map is filled in place, so the returned structure carries
            // the results.
            Map<String, ResultFileInfo> results = runInstanceResultsPaths.getResultFiles();

            // A run folder that does not exist returns the structure with no result files and no
            // timestamp, rather than an error.
            if(!fileService.doesFileExist(runInstanceDir)){
                return runInstanceResultsPaths;
            }

            // Only these three subfolders are scanned; the data and env folders are not listed.
            List<String> dirs = Arrays.asList(OUTPUT_RESULTS_DIR, OUTPUT_LOGS_DIR, OUTPUT_CODE_DIR);

            for(String dir: dirs) {

                FilesInPathType listFilesInParentPath = new FilesInPathType();
                listFilesInParentPath.setPath(getFastSubDirPath(runInstanceDir, dir));
                ListFilesResponse resultFileInfos = fileService.listFilesInPath(listFilesInParentPath);

                for(SASFile sasFile: resultFileInfos.getFiles()){
                    String subPath = RunInstanceDirectoryStructure.abstractPath(dir, sasFile.getFileName());
                    // A file whose relative path is one of the fixed result paths is recorded with
                    // its preset type, in any of the three folders.
                    if (fixedResultPaths.containsKey(subPath)) {
                        long size = sasFile.getSize().longValue();
                        ResultFileInfo resultFileInfo = new ResultFileInfo(subPath, fixedResultPaths.get(subPath), size);
                        results.put(subPath, resultFileInfo);
                    } else {
                        if (dir.equals(OUTPUT_SUMMARY_DIR)) {
                            String fileName = sasFile.getFileName();

                            // Names beginning with _ in the results folder are neither recorded
                            // nor checked as descriptors. They still count toward the latest
                            // timestamp.
                            if (fileName.startsWith("_")) {
                                // skip file/cube names starting with "_"
                                continue;
                            }

                            String path =  OUTPUT_RESULTS_DIR + "/" + fileName;

                            // A path that is already recorded, for example as a fixed result,
                            // keeps its existing entry.
                            if (results.containsKey(path)) {
                                continue;
                            }

                            // Only .sas7bdat and .pdf files become extra results. Any other
                            // extension is recorded only if it is a fixed path.
                            if(fileName.endsWith(".sas7bdat")) {
                                results.put(path, new ResultFileInfo(path, RunResultType.otherSasTable, sasFile.getSize().longValue()));
                            } else if (fileName.endsWith(".pdf")){
                                results.put(path, new ResultFileInfo(path, RunResultType.otherPdfFile, sasFile.getSize().longValue()));
                            }

                            // If we find a descriptor with the same name as the run instance, update the run instance
                            if (fileName.endsWith(".rskcdesc")) {
                                // A descriptor whose base name equals the run name, ignoring case,
                                // is taken as the run's own cube. For example, RUN1.rskcdesc
                                // matches run1.
                                String cubeName = StringUtils.substringBefore(fileName, ".rskcdesc");
                                if (cubeName.equalsIgnoreCase(runInstanceName)) {
                                    runInstanceResultsPaths.setCubeDescriptor(cubeName);
                                }
                            }
                        }
                    }
                    // Takes the newest modification time across every listed file, whether or not
                    // the file was recorded. For example, files modified at t1 and at a later t2
                    // give t2.
                    Date fileModifyTime = sasFile.getModificationTime().getTime();
                    if (latestTimestamp == null || latestTimestamp.before(fileModifyTime)){
                        latestTimestamp = fileModifyTime;
                    }
                }
            }

            if (latestTimestamp != null){
                runInstanceResultsPaths.setResultsTimestamp(new Timestamp(latestTimestamp.getTime()));
                logger.debug("Last result timestamp for run instance \"" + runInstanceName + "\": " + runInstanceResultsPaths.getResultsTimestamp());
            }

            // The sorted file list is built only when debug logging is on, so normal runs skip the
            // copy and the sort.
            if (logger.isDebugEnabled()){
                ArrayList<String> files = new ArrayList<String>(results.keySet());
                Collections.sort(files);
                logger.debug("Found result files: " + files);
            }

            return runInstanceResultsPaths;
        } catch (Exception e) {
            logger.error("Failed to scan run instance directory structure under " + runInstanceName, e);

            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToScanRunInstanceResults.txt"));
        }
    }

    @Override
    public OutputLocation getOutputDirectories(String outputName, String workGroupName) throws Exception {
        // Hands the run base folder and every sub-folder name to OutputLocationHelper.
        // OUTPUT_RESULTS_DIR is passed in both the third and the last positions.
        String baseDirPath = getDirPath(DirectoryType.OUTPUT_RUNS, workGroupName);

        OutputLocationHelper configHelper = new OutputLocationHelper(getWorkspaceServiceInterface());
        OutputLocation config = null;

        config = configHelper.getOutputLocation(outputName,
                baseDirPath,
                OUTPUT_SUMMARY_DIR,
                OUTPUT_LOGS_DIR,
                OUTPUT_RESULTS_DIR,
                OUTPUT_DATA_DIR,
                OUTPUT_CODE_DIR,
                OUTPUT_CODE_SECTIONS_SUBDIR,
                OUTPUT_ENV_DIR,
                OUTPUT_RESULTS_DIR
        );

        return config;
    }

    /**
     * Connects through the session-cached factory for the current session. Each call asks the
     * factory again, and the factory decides whether to reuse a connection.
     */
    private WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception {
        WorkspaceServiceInterface wsi = (WorkspaceServiceInterface)factory.connect(RiskSessionHolder.getSession());
        return wsi;
    }

    /**
     * Opens a JDBC connection over the session's workspace interface. The callers create a
     * Statement from it to assign a libref before they query.
     */
    private Connection getSASJDBCConnection() throws Exception  {
        WorkspaceServiceInterface wsi = getWorkspaceServiceInterface();
        return (Connection) sasJDBCFactory.connect(wsi, null);
    }

    /**
     * Each call fetches the file service through ServiceHelper from the session-cached factory.
     */
    private FileServiceInterface getFileService(){
        return ServiceHelper.getFileService(factory);
    }

    /**
     * Orders reps by name using the locale's SAS collator. This gives the same order as the
     * collator sorts applied to plain name lists in this class.
     */
    private static final class BaseDataRepComparator implements Comparator<BaseDataRep> {
        private final SASStringComparator collator;

        public BaseDataRepComparator(Locale locale) {
            super();
            this.collator = SASCollatorFactory.createCollator(locale);
        }

        @Override
        public int compare(BaseDataRep o1, BaseDataRep o2) {
            return this.collator.compare(o1.getName(), o2.getName());
        }
    }

    @Override
    public List<String> getSASLibrefDirectoryPaths(String libName) throws Exception {
        // Asks the workspace for the libref's physical names, with physical names and library
        // attributes included in the request. All returned paths are copied in order. An empty
        // result is logged and an empty list is returned.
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
        if (size > 0) {
            return new ArrayList<String>(itemList);
        }

        Logger.getLogger(getClass()).error("No path for libref " + libName);
        return new ArrayList<String>();
    }

    @Override
    public boolean doesDatasetExist(String datasetFullName) throws Exception {
        // Splits the name at the first dot: lib.ds gives libref lib and dataset ds, and a.b.c
        // gives lib a and name b.c. A name without a dot is looked up in WORK.
        String libName = "WORK";
        String name = datasetFullName;
        int dotIdx = datasetFullName.indexOf('.');
        if (dotIdx != -1) {
            libName = datasetFullName.substring(0, dotIdx);
            name = datasetFullName.substring(dotIdx + 1);
        }

        DataServiceInterface dataService = getWorkspaceServiceInterface().getDataService(null);

        // CaseInsensitiveList makes the libref and dataset checks ignore case. An unknown libref
        // returns false without being used.
        List<String> existingLibrefs = new CaseInsensitiveList(dataService.listLibrefs());
        if (!existingLibrefs.contains(libName)) {
            return false;
        }

        UseLibref useLibRef = new UseLibref();
        useLibRef.setLibrefName(libName);
        LibrefServiceInterface libRef = dataService.useLibref(useLibRef);

        DatasetList datasetListing = libRef.listDatasets();
        if (datasetListing == null) {
            return false;
        }

        List<String> datasetNames = new CaseInsensitiveList(datasetListing.getDatasetName());
        return datasetNames.contains(name);
    }

    @Override
    public boolean doesFileExist(String filePath, String fileName) throws Exception {
        // Joins the path locally and asks the file service whether it exists.
        return getFileService().doesFileExist(getFastSubDirPath(filePath, fileName));
    }

    @Override
    public List<String> getDatasetVariables(DirectoryType dirType, String datasetName) {
        // Same lookup without an extra filter.
        return getDatasetVariables(dirType, datasetName, null);
    }

    @Override
    public List<String> getDatasetVariables(DirectoryType dirType, String datasetName, String andWhere) {
        // Assigns the libref through a Statement on the session's JDBC connection, then runs the
        // catalog query through sasJdbcTemplate, which depends on seeing that assignment. The
        // Statement is closed in finally, and errors from closing it are ignored.
        Statement stmt = null;
        try {

            String dataDir = getDirPath(dirType);
            stmt = getSASJDBCConnection().createStatement();
            String dataLib = "_PMIMPL_";
            JdbcHelper.submitUpdate(stmt, JdbcUtil.createLibnameStatement(dataDir, dataLib));

            String sql = "select name from sashelp.vcolumn where libname eq \"%s\" and memname eq \"%s\" %s;";
            // andWhere is appended after the memname filter without changes. It may add conditions
            // and an order by clause; null adds nothing.
            if(andWhere == null){
                andWhere = "";
            }
            sql = String.format(sql, dataLib, sqlLiteralText(datasetName.toUpperCase(), '"'), andWhere);
            List<String> variables = new CaseInsensitiveList(sasJdbcTemplate.queryForList(sql, String.class));

            variables = JdbcUtil.getTrimmed(variables);

            return variables;
        } catch (Exception e) {
            logger.error("Failed to pull variable information from sashelp.vcolumn", e);

            throw new MimInternalErrorException(String.format(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchSASVariableData.fmt"), datasetName));
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception w) {

                }
            }
        }
    }

    @Override
    public boolean doesVariableExist(DirectoryType dirType, String datasetName, String variable, String variableType) throws MimException {
        // Returns true if the catalog has at least one matching row: the column exists in the
        // dataset and, when variableType is non-blank, its type matches ignoring case. Every value
        // is upper-cased and quote-escaped before it is spliced.
        Statement stmt = null;
        try {
            String portfolioDir = getDirPath(dirType);
            stmt = getSASJDBCConnection().createStatement();
            String portfolioLib = "_PMIMPL";
            JdbcHelper.submitUpdate(stmt, JdbcUtil.createLibnameStatement(portfolioDir, portfolioLib));

            String sql;
            if (variableType != null && variableType.trim().length() > 0){
                sql = "select name from sashelp.vcolumn where libname eq \"%s\" and memname eq \"%s\" and upcase(name) eq \"%s\" and upcase(type) eq \"%s\"; ";
                sql = String.format(sql, portfolioLib, sqlLiteralText(datasetName.toUpperCase(), '"'), sqlLiteralText(variable.toUpperCase(), '"'), sqlLiteralText(variableType.toUpperCase(), '"'));
            } else {
                sql = "select name from sashelp.vcolumn where libname eq \"%s\" and memname eq \"%s\" and upcase(name) eq \"%s\"; ";
                sql = String.format(sql, portfolioLib, sqlLiteralText(datasetName.toUpperCase(), '"'), sqlLiteralText(variable.toUpperCase(), '"'));
            }

            ResultSet rs = JdbcHelper.submitQuery(stmt, sql);
            return rs.next();
        } catch (Exception e) {
            logger.error("Failed to pull variable information from sashelp.vcolumn", e);

            throw new MimInternalErrorException(String.format(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchSASVariableData.fmt"), datasetName));
        }  finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception w) {

                }
            }
        }
    }

    @Override
    public String getDirPath(DirectoryType directoryType){
        // Uses the current working work group. Unlike the two-argument form, any failure
        // propagates unwrapped.
        return getBaseDir(directoryType, workGroupService.getWorkingWorkGroup());
    }

    @Override
    public String getDirPath(DirectoryType directoryType, String workGroupName) {
        // Wraps any failure in an internal error that names the type and the work group.
        try {
            return getBaseDir(directoryType, workGroupName);
        } catch (Exception e){
            logger.error("Failed to get directory path for " + directoryType + ", BU: " + workGroupName, e);
            throw new MimInternalErrorException(MimErrorType.INTERNAL_ERROR, MessageFormat.format(Messages.getString("DirectoryServiceImpl.Error.FailedToGetDirectoryPath.txt"), directoryType, workGroupName));
        }
    }

    /**
     * Joins root, work-group level, parent folder and leaf. For example, with root /r, separator
     * /, work group wg1, parent folder input and leaf models, the result is /r/wg1/input/models. A
     * type with an empty leaf ends at its parent folder.
     */
    protected String getBaseDir(DirectoryType directoryType, String workGroupName) {
        // /...root/
        String rootDir = getRootDir();
        // /...root/
        //             [input|output|SASCustomCode|CustomData]
        String parentTypeDirName = PARENT_DIR_MAP.get(directoryType.getParentDirType());
        // /...root/
        //             [input|output|SASCustomCode|CustomData]
        //                                                     [models|overrides|...]
        String dirName = DIR_MAP.get(directoryType);

        String buLevelDirName;
        // SAS_ENV always resolves under commonData, whatever work group is passed.
        if (directoryType == DirectoryType.SAS_ENV) {
            buLevelDirName = "commonData";
        } else {
            buLevelDirName = workGroupName;
        }

        String dirPath = getFastSubDirPath(rootDir, buLevelDirName, parentTypeDirName, dirName);

        // Applies only when the system property is set, the type is one of the two environment
        // types, and the server separator is /. In that case a sibling folder named with the _lax
        // suffix replaces the normal path if it exists.
        if (TEST_LAX_DATASET && (directoryType == DirectoryType.SAS_ENV || directoryType == DirectoryType.CUSTOMER_BASE_ENV) && "/".equals(getServerFileSeparator())) {
            String laxDirPath = dirPath + "_lax";
            try {
                if (getFileService().doesFileExist(laxDirPath)) {
                    logger.info("Using _lax version of the test data set: " + laxDirPath);
                    dirPath = laxDirPath;
                }
            } catch (FilePermissionException e) {
                throw new MimInternalErrorException("Failed to get test lax dataset");
            }
        }

        return dirPath;
    }

    /**
     * The first call resolves the separator from the root directory. Later calls return the cached
     * value.
     */
    private String getServerFileSeparator() {
        if (serverFileSeparator == null){
            fetchServerFileSeparator(getRootDir());
        }

        return serverFileSeparator;
    }

    @Override
    public String getRootDir(){
        // Loaded once from the application properties and then reused.
        if (rootDir == null){
            rootDir = getApplicationProperty(ROOTDIR_PROPERTY);
        }

        return rootDir;
    }

    /**
     * Used for getting the path separator on the server where SAS is running
     */
    private void fetchServerFileSeparator(String rootDir){
        // Resolves the full path of the data folder under the root and keeps whatever lies between
        // the root and data. For example, /r resolving to /r/data gives /. Any failure is rethrown
        // unchecked and nothing is cached, so the next call tries again.
        try {
            String publicDataDir = DirectoryHelper.getSubDirsPath(getFileService(), rootDir, "data");
            serverFileSeparator = publicDataDir.substring(rootDir.length(), (publicDataDir.length() - "data".length()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getFastSubDirPath(String parentDir, String ...subdirs){
        // Joins segments with the server separator, with no file-service call and no existence
        // check. Empty segments are skipped, so /r, "" and x give /r/x. A null segment throws
        // NullPointerException.
        StringBuilder sb = new StringBuilder(parentDir);
        for (String subdir : subdirs) {
            if (subdir.length() > 0) {
                sb.append(getServerFileSeparator()).append(subdir);
            }
        }
        return sb.toString();
    }

    @Override
    public String getRootDirMetadataKey() {
        return ROOTDIR_PROPERTY;
    }

    /**
     * Reads the property from the session's application properties on each call and returns null
     * when the key is absent. Any failure is rethrown as a RuntimeException that names the key.
     */
    private String getApplicationProperty(String key) {
        try {
            Properties applicationProperties = configurationResolver.getApplicationProperties(RiskSessionHolder.getSession());
            return applicationProperties.getProperty(key);
        } catch(Exception e){
            throw new RuntimeException("Failed to get application property " + key, e);
        }
    }

    @Override
    public String getSoftwareComponentName(){
        // Cached after the first non-null lookup, like the root directory.
        if (serverSwcName == null){
            serverSwcName = getApplicationProperty("server.software.component.name");
        }

        return serverSwcName;
    }

    @Override
    public String getRunDirectoryName(String runInstanceName, String workGroup){
        // Builds a path relative to the root, not an absolute one: the work group, the output
        // parent folder, run_instances, then the run name. Callers put the root in front.
        String outDirName = PARENT_DIR_MAP.get(DirectoryType.OUTPUT_RUNS.getParentDirType());
        String runInstanceDirName = DIR_MAP.get(DirectoryType.OUTPUT_RUNS);
        return getFastSubDirPath(workGroup, outDirName, runInstanceDirName, runInstanceName);
    }

    @Override
    public void deleteOutputDirectories(String outputName, String workGroupName) throws Exception {
        // Rename the run instance folder, then delete all files in it
        FileServiceInterface fileService = getFileService();
        // The folder is found by path computation only. deleteDirectory copes with a folder that
        // is already gone or already renamed.
        RunInstanceDirectoryStructure outDirs = getRunInstanceDirectoryStructure(outputName, workGroupName);
        String outputRootDir = outDirs.getRunInstanceDir();
        if (outputRootDir != null){
            deleteDirectory(outputRootDir, fileService);
        }
    }

    @Override
    public List<String> getWorkGroupDirectories() {
        // Every directory directly under the root counts as a work group, except commonData and
        // samples. Plain files are ignored.
        try {
            String rootDirPath = getRootDir();

            ArrayList<String> dirs = new ArrayList<String>();
            FileServiceInterface fileService = getFileService();
            FilesInPathType listFilesInPath = new FilesInPathType();
                listFilesInPath.setPath(rootDirPath);
            ListFilesResponse filesInPath = fileService.listFilesInPath(listFilesInPath);
            for(SASFile file: filesInPath.getFiles()){
                if (file.getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY &&
                        !Arrays.asList("commonData",
                                "commonData",
                                "samples").contains(file.getFileName())){
                    dirs.add(file.getFileName());
                }
            }
            return dirs;
        } catch(Exception e){
            logger.error("Failed to get work group directories", e);
            String message = Messages.getString("DirectoryServiceImpl.Error.FailedToGetWorkGroupDirectories.txt");
            throw new MimInternalErrorException(message);
        }
    }

    /**
     * Renaming first takes the run folder off its expected path before its contents are removed.
     * If the folder is missing but a renamed copy exists, only that copy is cleaned up. A
     * GeneralServiceExceptionHolder from the rename or the recursive delete becomes
     * RENAME_RUN_INSTANCE_FAILED.
     */
    private void deleteDirectory(String directoryPath, FileServiceInterface fileService) throws Exception {
        if(!fileService.doesFileExist(directoryPath)){
            String renamedPath = getDeletedPath(directoryPath);
            if(fileService.doesFileExist(renamedPath)){
                deleteDirectoryInternal(renamedPath, fileService);
            }
            return;
        }

        String renamedPath = getDeletedPath(directoryPath);
        try {
            RenameFile renameFile = new RenameFile();
            renameFile.setOldPath(directoryPath);
            renameFile.setNewPath(renamedPath);
            fileService.renameFile(renameFile);

            deleteDirectoryInternal(renamedPath, fileService);
        } catch (GeneralServiceExceptionHolder e) {
            logger.error(String.format("Failed to rename %s", directoryPath), e);

            throw new MimInternalErrorException(MimErrorType.RENAME_RUN_INSTANCE_FAILED, Messages.getString("DirectoryServiceImpl.Error.DeletingRunInstanceFolderFailed.txt"));
        }
    }

    /**
     * Removes the tree in post-order: sub-folders are emptied and removed recursively, files are
     * deleted one by one, and the folder itself is deleted last. Each child path is resolved
     * through the file service.
     */
    private void deleteDirectoryInternal(String directoryPath, FileServiceInterface fileService) throws Exception, FileNotFoundException, GeneralServiceExceptionHolder {
        List<SASFile> files = DirectoryHelper.getDirectoryContent(fileService, directoryPath);
        for(SASFile file: files){
            if(file.getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY){
                String filePath = DirectoryHelper.getSubDirPath(fileService, directoryPath, file.getFileName());
                deleteDirectoryInternal(filePath, fileService);
            } else {
                DeleteFile deleteFile = new DeleteFile();
                String filePath = DirectoryHelper.getSubDirPath(fileService, directoryPath, file.getFileName());
                deleteFile.setPath(filePath);
                fileService.deleteFile(deleteFile);
            }
        }

        DeleteFile deleteFile = new DeleteFile();
        deleteFile.setPath(directoryPath);
        fileService.deleteFile(deleteFile);
    }

    private String getDeletedPath(String directoryPath) {
        return directoryPath + DELETED_FILE_SUFFIX;
    }

    /**
     * Uses the file service's fullName call to build a child path for a file that may not exist
     * yet; writeDataExportFile uses it before writing.
     */
    protected String getPathNoCheck(String parentDir, String subDir) throws Exception{
        FileServiceInterface fileService = getFileService();

        FullName fname = new FullName();
        fname.setParentName(parentDir);
        fname.setShortName(subDir);

        FullNameResponse resp = fileService.fullName(fname);
        String fullPath = resp.getFullPath();

        return fullPath;
    }

    @Override
    public void writeToServerFile(String code, String filePath) throws MimInternalErrorException, UnsupportedEncodingException {
        // Encodes the code as UTF-8 before writing.
        writeToServerFileInternal(code.getBytes(Charsets.UTF_8.name()), filePath);
    }

    /**
     * Appends when the file already exists and creates a new file otherwise. Callers that need
     * fresh content delete the file first, as writeDataExportFile does and as copyServerFile does
     * when replace is set. The stream is destroyed before the fileref, and errors from either are
     * only logged.
     */
    private void writeToServerFileInternal(byte[] contentsToWrite, String filePath) throws MimInternalErrorException {
        BinaryStreamServiceInterface binaryStream = null;
        FilerefServiceInterface newFile = null;
        try{
            FileServiceInterface fileService = getFileService();
            boolean doesExist = fileService.doesFileExist(filePath);

            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(filePath);

            newFile = fileService.assignFileref(assignment);
            StreamOpenModeType mode =  doesExist? StreamOpenModeType.APPEND: StreamOpenModeType.WRITE;
            binaryStream = newFile.openBinaryStream(mode);
            binaryStream.writeBytes(contentsToWrite);
        }catch (Exception e) {
            String msg = MessageFormat.format(Messages.getString("DirectoryServiceHelper.Error.WriteFile.Failed.fmt"), filePath);
            logger.error(msg, e);
            throw new MimInternalErrorException(msg + " " + e.getMessage());
        }
        finally {
            if (binaryStream != null) {
                try {
                    binaryStream.destroy();
                }
                catch (Exception w) {
                    logger.error("Error in stream destroy for file " + filePath, w);
                }
            }
            if (newFile != null) {

                try {
                    newFile.destroy();
                }
                catch (Exception e) {
                    logger.error("Error in File Ref destroy for file " + filePath, e);
                }
            }
        }
    }

    @Override
    public void writeDataExportImportLog(String filename, DirectoryType dirType, String contentsToWrite, ImportDataContentType contentType) throws Exception {
        String filePath = null;

        if (contentType == ImportDataContentType.alaCarte) {
            filePath = getFastSubDirPath(getDirPath(dirType), "logs", filename);
        } else if (contentType == ImportDataContentType.modelingSystem) {
            filePath = getFastSubDirPath(getDirPath(dirType), MODELING_SYSTEMS, "logs", filename);
        } else {
            return;
        }

        writeToServerFileInternal(contentsToWrite.getBytes(Charsets.UTF_8.name()), filePath);
    }

    @Override
    public void writeDataExportFile(String filename, byte[] contentsToWrite, ImportDataContentType contentType) throws Exception {
        // The alaCarte path is resolved through the file service, while the modelingSystem path is
        // joined locally. Any existing file is deleted first, so the content replaces it instead
        // of being appended.
        String filePath = null;

        if (contentType == ImportDataContentType.alaCarte) {
            filePath = getPathNoCheck(getDirPath(DirectoryType.DATA_EXPORT), filename);
        } else if (contentType == ImportDataContentType.modelingSystem) {
            filePath = getFastSubDirPath(getDirPath(DirectoryType.DATA_EXPORT), MODELING_SYSTEMS, filename);
        } else {
            return;
        }

        boolean fileExists = getFileService().doesFileExist(filePath);
        if (fileExists) {
            DeleteFile fileToDelete = new DeleteFile();
            fileToDelete.setPath(filePath);
            getFileService().deleteFile(fileToDelete);
        }

        writeToServerFileInternal(contentsToWrite, filePath);
    }

    @Override
    public void readFromServerFile(String filePathOnServer, StringBuilder intoBuffer) throws MimInternalErrorException, UnsupportedEncodingException {
        // Decodes the whole file as UTF-8 and appends it to the buffer. Text already in the buffer
        // is kept.
        byte[] fileContents = readFromServerFileInternal(filePathOnServer);
        intoBuffer.append(new String(fileContents, Charsets.UTF_8.name()));
    }

    @Override
    public void copyServerFile(String filename, String workGroupName,
                               DirectoryType sourceDirectoryType, String sourceSubpath,
                               DirectoryType targetDirectoryType, String targetSubpath,
                               boolean replace) {
        // The source path is resolved through the file service and the target path is joined
        // locally. With replace set, an existing target is deleted. Without it, an existing target
        // raises FileAlreadyExistsException. Every failure, including that one, is reported as the
        // same copy error.
        try {
            // construct full path to source file
            String sourcePath = getDirPath(sourceDirectoryType, workGroupName);
            String sourceFile = StringUtils.isNotEmpty(sourceSubpath) ?
                    getSubDirPath(sourcePath, sourceSubpath, filename) :
                    getSubDirPath(sourcePath, filename);

            // construct full path to target file
            String targetPath = getDirPath(targetDirectoryType, workGroupName);
            String targetFile = StringUtils.isNotEmpty(targetSubpath) ?
                    getFastSubDirPath(targetPath, targetSubpath, filename) :
                    getFastSubDirPath(targetPath, filename);

            if (replace) {
                boolean fileExists = getFileService().doesFileExist(targetFile);
                if (fileExists) {
                    DeleteFile fileToDelete = new DeleteFile();
                    fileToDelete.setPath(targetFile);
                    getFileService().deleteFile(fileToDelete);
                }
            } else if (getFileService().doesFileExist(targetFile)) {
                throw new FileAlreadyExistsException(targetFile);
            }

            // Reads the whole source into memory and writes it in one call, so the file size is
            // limited by the int buffer used in the read.
            byte[] fileContents = readFromServerFileInternal(sourceFile);
            writeToServerFileInternal(fileContents, targetFile);
        } catch (FileNotFoundException fnfe) {
            logger.error(String.format("File not found exception encountered when attempting to copy file %s - %s", filename,
                    fnfe.getMessage()));
            throw new MimInternalErrorException(MessageFormat.format(Messages.getString("DirectoryServiceImpl.Error.FailedToCopyFile.fmt"), filename));
        } catch (Exception e) {
            logger.error(String.format("Exception encountered when attempting to copy file %s - %s", filename, e.getMessage()));
            throw new MimInternalErrorException(MessageFormat.format(Messages.getString("DirectoryServiceImpl.Error.FailedToCopyFile.fmt"), filename));
        }
    }

    /**
     * Passes no size, so the size is read from the file's info first.
     */
    private byte[] readFromServerFileInternal(String filePathOnServer) throws MimInternalErrorException {
        return readFromServerFileInternal(filePathOnServer, null);
    }

    /**
     * Reads the whole file with one readBytes request of fileSize bytes. fileSize must fit in an
     * int. The stream and fileref are destroyed in finally, and errors there are only logged.
     */
    private byte[] readFromServerFileInternal(String filePathOnServer, Long fileSize) throws MimInternalErrorException {

        FilerefServiceInterface newFile = null;
        BinaryStreamServiceInterface binaryStream = null;
        String filerefname = null;
        FileServiceInterface fileService = getFileService();

        try {
            AssignFileref assignment = new AssignFileref();
            assignment.setExternalFile(filePathOnServer);

            newFile = fileService.assignFileref(assignment);

            if (fileSize == null) {
                FileInfo fileInfo = newFile.getFileInfo();
                // The file service reports the size as a number that is truncated to a long. For
                // example, 1024.0 becomes 1024.
                fileSize = Double.valueOf(fileInfo.getFilesize()).longValue();
            }
            binaryStream = newFile.openBinaryStream(StreamOpenModeType.READ);

            byte[] buffer = new byte[fileSize.intValue()];

            ReadBytes readBytes = new ReadBytes();
            readBytes.setRequestedLength(fileSize.intValue());
            ReadBytesResponse readBytesResponse = binaryStream.readBytes(readBytes);
            buffer = readBytesResponse.getBinaryData();
            return buffer;
        } catch (Exception e) {
            String msg = MessageFormat.format(Messages.getString("DirectoryServiceHelper.Error.ReadFile.Failed.fmt"), filePathOnServer);
            logger.error(msg, e);
            throw new MimInternalErrorException(msg + " " + e.getMessage());
        }
        finally {
            if (binaryStream != null) {
                try {
                    binaryStream.destroy();
                }
                catch (Exception e) {
                    logger.error("Error in stream destroy for file " + filePathOnServer, e);
                }
            }
            if (newFile != null) {

                try {
                    newFile.destroy();
                }
                catch (Exception e) {
                    logger.error("Error in File Ref destroy for file " + filePathOnServer, e);
                }
            }

            if (filerefname != null && fileService != null) {

                try {
                    DeassignFileref df = new DeassignFileref();
                    df.setName(filerefname);
                    fileService.deassignFileref(df);
                }
                catch (Exception e) {
                    logger.error("Error in deassigning File Ref destroy for file " + filePathOnServer, e);
                }
            }
        }
    }

    @Override
    public byte[] readDataImportFile(String filename, ImportDataContentType importType, Long fileSize) {
        // Returns null for any content type other than the two supported. A caller that already
        // knows the size can pass it to skip the file-info lookup.
        String filePathAndName = null;

        if (importType == ImportDataContentType.alaCarte) {
            filePathAndName = getFastSubDirPath(getDirPath(DirectoryType.DATA_IMPORT), filename);
        } else if (importType == ImportDataContentType.modelingSystem) {
            filePathAndName = getFastSubDirPath(getDirPath(DirectoryType.DATA_IMPORT), MODELING_SYSTEMS, filename);
        } else {
            return null;
        }

        return readFromServerFileInternal(filePathAndName, fileSize);
    }

    @Override
    public List<ImportDataFileRep> getDataImportFiles(ImportDataContentType importType) {
        // Lists the zip files in the import folder, or in its modeling_systems sub-folder, with
        // the last four characters of the name removed, so a.zip becomes a. Every failure,
        // including an unsupported type, is only logged, and the list built so far is returned,
        // possibly empty.
        List<ImportDataFileRep> fdReps = new ArrayList<ImportDataFileRep>();
        try {
            String importPath = null;

            if (importType == ImportDataContentType.alaCarte) {
                importPath = getDirPath(DirectoryType.DATA_IMPORT);
            } else if (importType == ImportDataContentType.modelingSystem) {
                importPath = getFastSubDirPath(getDirPath(DirectoryType.DATA_IMPORT), MODELING_SYSTEMS);
            } else {
                throw new IllegalArgumentException("Import type not supported: " + importType);
            }

            List<SASFile> filesInImportPath = getDirectoryContent(importPath);
            if (CollectionUtils.isNotEmpty(filesInImportPath)) {
                for (SASFile sFile : filesInImportPath) {

                    if (StringUtils.equals(sFile.getExtension(), "zip")) {
                        String fileName = sFile.getFileName();
                        fileName = fileName.substring(0, fileName.length() - 4);
                        ImportDataFileRep importDataFileRep = new ImportDataFileRep();
                        importDataFileRep.setName(fileName);
                        importDataFileRep.setSize(sFile.getSize().longValue());
                        importDataFileRep.setTimestamp(new Timestamp(sFile.getModificationTime().getTimeInMillis()));
                        fdReps.add(importDataFileRep);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(String.format("Exception encountered getting available import files: \"%s\"", e.getMessage()), e);
        }

        return fdReps;
    }

    @Override
    public EconSimulationDataRep getEconSimulationData(String econSimulationDataId) {
        // Builds the rep's name and path, then lets EconomicSimulationDataHelper fill in the
        // dataset details through the template and the workspace.
        try {
            String econSimulationDir = getDirPath(DirectoryType.INPUT_ECON_SIMULATION_DATA);
            EconSimulationDataRep econSimulationDataRep = new EconSimulationDataRep();
            econSimulationDataRep.setName(econSimulationDataId);

            String filename = DirectoryHelper.getSasDatasetFileName(econSimulationDataId);
            String fullPath = DirectoryHelper.getSubDirPathString(getFileService(), econSimulationDir, filename);
            econSimulationDataRep.setFilePath(fullPath);

            // lets grab the info about the dataset
            WorkspaceServiceInterface workspaceServiceInterface = getWorkspaceServiceInterface();
            EconomicSimulationDataHelper.populateEconomicSimulationData(econSimulationDataRep, econSimulationDir, econSimulationDataId, sasJdbcTemplate, workspaceServiceInterface);

            return econSimulationDataRep;
        } catch (MimException e){
            throw e;
        } catch (EmptyResultDataAccessException e) {
            logger.error("Failed to get econ simulation data for " + econSimulationDataId, e);
            throw new MimNotFoundException(MimErrorType.BAD_ID, Messages.getString("DirectoryServiceImpl.Error.FailedToFetchEconSimulationDataNames.txt") + econSimulationDataId);
        } catch (Exception e) {
            logger.error("Failed to get econ simulation data for " + econSimulationDataId, e);

            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchEconSimulationDataNames.txt") + econSimulationDataId);
        }
    }

    @Override
    public void populateRunResultFullPath(Collection<RunInstanceRep> runInstances) {
        // Splits each result name on / and joins the parts under the run folder with the server
        // separator. For example, results/x.pdf becomes <root>/<run dir>/results<sep>x.pdf.
        String rootDir = getRootDir();
        for(RunInstanceRep runInstance: runInstances){
            String runDirectoryName = getRunDirectoryName(runInstance.getName(), runInstance.getWorkGroupName());
            String runPath = getFastSubDirPath(rootDir, runDirectoryName);
            for(RunInstanceResultRep result: runInstance.getResults()){
                String[] fileNameElements = result.getResultName().split("/");
                String filePath = getFastSubDirPath(runPath, fileNameElements);
                result.setFilePath(filePath);
            }
        }
    }

    @Override
    public List<CurrencyRep> getCurrencies() {
        // The currency list is fetched once and cached; access is synchronized.
        synchronized(sasJdbcTemplate) {
            // A failed fetch throws and leaves the cache null, so the next call tries again.
            if (this.currencies == null) {
                this.currencies = fetchCurrencies();
            }

            return this.currencies;
        }
    }

    /**
     * Submits SAS code first, then reads the currency table through the risksamp libref and clears
     * that libref. Any failure becomes an internal error and nothing is cached.
     */
    private List<CurrencyRep> fetchCurrencies() throws MimInternalErrorException {
        try {
            SubmitSASHelper submitHelper = new SubmitSASHelper(getWorkspaceServiceInterface(), "proc risk; run;");
            submitHelper.submitSASCode();
            List<CurrencyRep> currencies = sasJdbcTemplate.query("select * from risksamp.currencies", new CurrencyRepMapper());
            sasJdbcTemplate.update("libname risksamp");
            return currencies;
        } catch (Exception e) {
            logger.error("Failed to get currencies", e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchCurrencies.txt"));
        }
    }

    @Override
    public List<MipProgramRep> get22PostExecutionPrograms() {
        // Turns each .sas file in the post-execution folder into a program rep, using the whole
        // file as its code. A missing folder yields an empty list instead of an error.
        try {
            String postExecProgramDir = getDirPath(DirectoryType.POST_EXECUTION_PROGRAMS);
            if (!getFileService().doesFileExist(postExecProgramDir)){
                logger.info("No 2.2 post-execution programs directory found, skipping migration");
                return new ArrayList<MipProgramRep>();
            }

            FilesInPathType listFilesInParentPath = new FilesInPathType();
            listFilesInParentPath.setPath(postExecProgramDir);
            ListFilesResponse resultFileInfos = getFileService().listFilesInPath(listFilesInParentPath);

            List<MipProgramRep> reps = new ArrayList<MipProgramRep>();
            for(SASFile file: resultFileInfos.getFiles()){
                String fileName = file.getFileName();
                if (fileName.endsWith(".sas")){
                    MipProgramRep rep = new MipProgramRep();
                    rep.setType(MipProgramType.postExecutionProgram);

                    String name = fileName.substring(0, fileName.length() - ".sas".length());
                    // Names longer than 32 characters keep only their first 32.
                    if (name.length() > 32){
                        name = name.substring(0, 32);
                    }

                    // A name that fails the pattern has every character other than ASCII letters,
                    // digits and underscore replaced by _. If its first character still fails the
                    // pattern, that character also becomes _.
                    if (!ValidationHelper.SAS_NAME_PATTERN.matcher(name).matches()){
                        name = name.replaceAll("[^a-zA-Z_0-9]", "_");
                        if (!ValidationHelper.SAS_NAME_PATTERN.matcher(name.substring(0, 1)).matches()){
                            name = name.replaceFirst("^.", "_");
                        }
                    }

                    // A name already taken by an earlier file in this listing is replaced by
                    // _migrated_ followed by System.nanoTime(). The original file name survives in
                    // the description.
                    MipProgramRep existing = findByName(name, reps);
                    if (existing != null){
                        name = "_migrated_" + System.nanoTime();
                    }

                    rep.setName(name);
                    rep.setDescription(fileName);

                    // Each file is resolved through the file service and read whole as UTF-8.
                    String fullPath = DirectoryHelper.getSubDirPathString(getFileService(), postExecProgramDir, fileName);
                    StringBuilder buffer = new StringBuilder();
                    this.readFromServerFile(fullPath, buffer);
                    rep.setCodeText(buffer.toString());
                    reps.add(rep);
                }
            }
            return reps;
        } catch (Exception e){
            logger.error("Failed to fetch post-execution programs", e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToGetPostExecutionPrograms.txt"));
        }
    }

    /**
     * Exact, case-sensitive name match. Returns null when no rep has the name.
     */
    private static <T extends MipProgramRep> T findByName(String name, List<T> reps) {
        for(T rep: reps){
            if (rep.getName().equals(name)){
                return rep;
            }
        }

        return null;
    }

    @Override
    public String getFullFilePath(final DirectoryType directoryType, final String fileName) throws Exception {
        // Joins the type's folder and the file name locally, without checking that the file
        // exists.
        return getFastSubDirPath(getDirPath(directoryType), fileName);
    }

    @Override
    public List<String> getCashflowLegList(String datasetName) {
        // Returns the distinct lower-cased valtype values other than maturity and repricing,
        // trimmed. For example, MATURITY, Interest and interest give [interest]. JDBC failures
        // become a bad-request error. An invalid table name becomes an internal error.
        try {
            String cashflowDir = getDirPath(DirectoryType.INPUT_CASHFLOW_DATA);
            String libname = "_PMIMCL";
            sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(cashflowDir, libname));

            // Lower-cases valtype on both sides, so the exclusion also matches system legs stored
            // in upper or mixed case.
            String sql = String.format("select distinct lower(valtype) from %s.%s where lower(valtype) not in (%s)", libname, sasTableName(datasetName), SQLHelper.getStringListForSql(CASHFLOW_SYSTEM_LEG_LIST));
            List<String> cashflowLegList = sasJdbcTemplate.queryForList(sql, String.class);
            cashflowLegList = JdbcUtil.getTrimmed(cashflowLegList);
            return cashflowLegList;
        } catch (DataAccessException e) {
            logger.error("Failed to fetch cashflow legs from " + datasetName, e);
            String message = String.format(Messages.getString("DirectoryServiceImpl.Error.InvalidCashflowFile.fmt"), datasetName);
            throw new MimBadRequestException(MimErrorType.BAD_ID, message);
        } catch (Exception e) {
            logger.error("Failed to fetch cashflow legs from " + datasetName, e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToGetCashflowLegList.txt"));
        }
    }

    @Override
    public List<String> getKeyValuesFromEconData(String datasetName) {
        // The key variable must be the only character column other than scenario_name. If there
        // are no candidates or more than one, an empty list is returned. The key's distinct
        // lower-cased values are returned trimmed.
        List<String> keyValues = new ArrayList<String>();
        try {
            String andWhere = "and lowcase(type) eq \"char\" and lowcase(name) ne \"scenario_name\"";
            List<String> keyVars = getDatasetVariables(DirectoryType.INPUT_ECONOMIC_DATA, datasetName, andWhere);
            if (keyVars == null || keyVars.size() != 1){
                return keyValues;
            }
            final String keyVar = keyVars.get(0);
            String econDataDir = getDirPath(DirectoryType.INPUT_ECONOMIC_DATA);
            final String libname = "_PMIMEC";
            sasJdbcTemplate.update(JdbcUtil.createLibnameStatement(econDataDir, libname));

            String sql = String.format("select distinct lower(%s) from %s.%s", keyVar, libname, sasTableName(datasetName));
            keyValues = sasJdbcTemplate.queryForList(sql, String.class);
            keyValues = JdbcUtil.getTrimmed(keyValues);
            return keyValues;
        } catch (Exception e) {
            logger.error("Failed to fetch key values from " + datasetName, e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToGetKeyValues.txt"));
        }
    }

    @Override
    public List<String> getPortfolioIDVars(String datasetName) {
        // Returns whichever of id and instid exist, ordered by upper-case name, so ID comes before
        // INSTID.
        String andWhereFmt = " and lowcase(name) in (%s) order by upcase(name)";
        String andWhere = String.format(andWhereFmt, SQLHelper.getStringListForSql(PORTFOLIO_ID_COLUMN_ALIASES));
        return getDatasetVariables(DirectoryType.INPUT_PORFOLIO, datasetName, andWhere);
    }

    @Override
    public String getCounterpartyIDVar(String datasetName) {
        // Ordering by upper-case name puts COUNTERPARTYID before CPTYID, so the long alias wins
        // when both columns exist.
        String andWhereFmt = " and lowcase(name) in (%s) order by upcase(name)";
        String andWhere = String.format(andWhereFmt, SQLHelper.getStringListForSql(PORTFOLIO_COUNTERPARTYID_COLUMN_ALIASES));
        List<String> idVars = getDatasetVariables(DirectoryType.INPUT_COUNTERPARTY_DATA, datasetName, andWhere);
        // Returns an empty string instead of null when neither alias exists.
        if (idVars.size() == 0) {
            return "";
        }

        return idVars.get(0);
    }

    @Override
    public List<String> getRunInstanceResultCubeDescriptors(String runInstanceName, String workGroupName) {
        // Collects every cube descriptor under the run's summary folder and moves the run's own
        // cube to the end of the list.
        try {
           RunInstanceDirectoryStructure runInstanceDirectoryStructure = getRunInstanceDirectoryStructure(runInstanceName, workGroupName);
           String runInstanceResultDir = runInstanceDirectoryStructure.getDirectoryPath(OUTPUT_SUMMARY_DIR);

            List<String> cubeDescriptors = getCubeDescriptors(runInstanceResultDir);

            // Move the run instance cube to the end of the list.
            String runInstanceCube = getFastSubDirPath(runInstanceResultDir, runInstanceName);
            // Entries are full paths without the descriptor suffix, so the run's own cube matches
            // <summary dir><sep><run name> exactly and case-sensitively. If there is no match, the
            // order is left unchanged.
            if (cubeDescriptors.contains(runInstanceCube)) {
                cubeDescriptors.remove(runInstanceCube);
                cubeDescriptors.add(runInstanceCube);
            }

            return cubeDescriptors;
        } catch (Exception e) {
            logger.error(String.format("Failed to fetch result cube descriptors for the run instance %s", runInstanceName), e);
            throw new MimInternalErrorException(MessageFormat.format(Messages.getString("DirectoryServiceImpl.Error.FailedToGetRunInstanceResultCubeDescriptors.fmt"), runInstanceName));
        }
    }

    /**
     * Lists the folder through the file service and returns the descriptor files as full paths,
     * each cut before its first .rskcdesc.
     */
    public List<String> getCubeDescriptors(final String directoryPath) throws Exception {
        FilesInPathType listFilesInParentPath = new FilesInPathType();
        listFilesInParentPath.setPath(directoryPath);
        ListFilesResponse resultFileInfos = getFileService().listFilesInPath(listFilesInParentPath);

        List<String> cubeDescriptors = new ArrayList<String>();
        for (SASFile file: resultFileInfos.getFiles()) {
            String fileName = file.getFileName();
            String fileFullPath = getFastSubDirPath(directoryPath, fileName);

            // Sub-folders are searched depth-first. Their descriptors are inserted at the point
            // where the folder appears in the listing.
            if (file.getTypeCategory() == TypeCategoriesType.TYPE_CATEGORY_DIRECTORY) {
                // search inside the folders also
                cubeDescriptors.addAll(getCubeDescriptors(fileFullPath));
            }

            // substringBefore cuts at the first occurrence in the full path, so
            // /r/results/a.rskcdesc becomes /r/results/a.
            if (fileName.endsWith(".rskcdesc")) {
                cubeDescriptors.add(StringUtils.substringBefore(fileFullPath, ".rskcdesc"));
            }
        }

        return cubeDescriptors;
    }
}
