/*
 * Answers directory, portfolio and dataset questions for the current risk session by talking to a
 * SAS workspace. Path and output-folder calls go to a new DirectoryServiceHelper built for each
 * call from the session's workspace connection, the configuration resolver and the session itself,
 * so setConfigurationResolver has to run before any of them. Portfolio and variable lookups first
 * point a libref at the resolved directory with a libname statement, then read column metadata
 * from sashelp.vcolumn. A portfolio is a table with an INSTTYPE or PRODUCT column, and INSTTYPE
 * wins when a table has both. Libref and dataset existence checks use the workspace data service
 * rather than SQL.
 */
package com.ralnoro.risk.modimp.services;

import com.ralnoro.nls.collator.SASCollatorFactory;
import com.ralnoro.nls.collator.SASStringComparator;
import com.ralnoro.risk.common.config.ConfigurationResolver;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.modimp.services.directory.reps.PortfolioRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modinv.jdbc.MvaJdbcDataSource;
import com.ralnoro.risk.modinv.services.MimBadRequestException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.MimInternalErrorException;
import com.ralnoro.risk.modinv.services.MimNotFoundException;
import com.ralnoro.risk.modinv.util.DirectoryHelper;
import com.ralnoro.svcs.workspace.client.DataServiceInterface;
import com.ralnoro.svcs.workspace.client.LibrefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.DatasetList;
import com.ralnoro.svcs.workspace.client.types.LevelInfoResponseType;
import com.ralnoro.svcs.workspace.client.types.LevelInfoType;
import com.ralnoro.svcs.workspace.client.types.UseLibref;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class DirectoryServiceImpl implements DirectoryService
{

    private static final Logger logger = Logger.getLogger(DirectoryServiceImpl.class);

    /**
     * sashelp.vcolumn holds the member (table) name in memname and the column name in name; SAS
     * pads character values, so every read is trimmed.
     */
    private static final String SASHELP_TABLE_NAME_COLUMN = "memname";
    private static final String SASHELP_COLUMN_NAME_COLUMN = "name";

    /**
     * Builds JDBC connections on top of a workspace connection; used by the methods that run their
     * own Statement.
     */
    private SessionCachedJdbcConnectionFactory sasJDBCFactory;
    private SessionCachedMvaConnectionFactory factory;
    /**
     * Built once in the constructor and shared by every call; used by getPortfolio,
     * getEconomicDataFilenames and getDatasetVariables.
     */
    private JdbcTemplate sasJdbcTemplate;
    /**
     * Not set by the constructor, so it stays null until setConfigurationResolver runs; every
     * helper built by getDirServiceHelper receives its current value.
     */
    private ConfigurationResolver configurationResolver;

    @Autowired
    protected DirectoryServiceImpl(SessionCachedMvaConnectionFactory factory,
                                   SessionCachedJdbcConnectionFactory sasJDBCFactory,
                                   MvaJdbcDataSource sasDataSource)
    {

        this.factory = factory;
        this.sasJDBCFactory = sasJDBCFactory;
        sasJdbcTemplate = new JdbcTemplate(sasDataSource);

    }

    public void setConfigurationResolver(ConfigurationResolver configurationResolver)
    {
        this.configurationResolver = configurationResolver;
    }

    /**
     * Returns one PortfolioRep per table in the portfolio directory that has an INSTTYPE or
     * PRODUCT column, sorted by name. Example: table LOANS with both columns yields two rows; if
     * PRODUCT arrives first its rep is replaced when INSTTYPE arrives, and if INSTTYPE arrives
     * first the PRODUCT row is skipped, so the result is always loans/INSTTYPE.
     */
    @Override
    public List< PortfolioRep > getPortfolios() throws MimException
    {
        Statement stmt = null;

        try
        {
            List< PortfolioRep > portfolioDataFilenames = new ArrayList<>();
            String portfolioDir = getDirPath(DirectoryType.INPUT_PORFOLIO);
            // Only the statement is closed in finally; the connection is left open.
            stmt = getSASJDBCConnection().createStatement();

            // The same libref string is used in the libname statement and in the where clause, so
            // the two must stay identical and already in upper case, as sashelp stores librefs.
            String portfolioLib = "_PMIMPL";

            // Set Libname
            JdbcHelper.submitUpdate(stmt, createLibnameStatement(portfolioDir, portfolioLib));

            // Identify distinct portfolios in directory
            String sql = "select " + SASHELP_TABLE_NAME_COLUMN + ", " + SASHELP_COLUMN_NAME_COLUMN + " from sashelp.vcolumn where libname eq \"%s\" and upcase(name) in (\"%s\",\"%s\"); ";
            // upcase(name) lets columns match whatever case they were defined in.
            sql = String.format(sql, portfolioLib, "INSTTYPE", "PRODUCT");

            Map< String, PortfolioRep > rows = new HashMap<>();
            ResultSet rs = JdbcHelper.submitQuery(stmt, sql);

            while (rs.next())
            {
                // Lowercased table names serve as map keys and rep names; uppercased column names
                // become the product type and part of the message key.
                String tableName = rs.getString(SASHELP_TABLE_NAME_COLUMN).trim().toLowerCase();
                String columnName = rs.getString(SASHELP_COLUMN_NAME_COLUMN).trim().toUpperCase();

                // Keep one entry per table; when a table has both the INSTTYPE and the
                // PRODUCT column, the INSTTYPE column takes precedence.
                PortfolioRep pr = rows.get(tableName);

                // Skips only a PRODUCT row for a table already seen; an INSTTYPE row always
                // overwrites.
                if (pr != null && columnName.equalsIgnoreCase("PRODUCT"))
                {
                    continue;
                }

                pr = createPortfolio(tableName, columnName);
                rows.put(tableName, pr);
            }

            if (rows.size() > 0)
            {
                portfolioDataFilenames.addAll(rows.values());
            }

            // Needs a non-null session from RiskSessionHolder; without one the call throws and is
            // reported as an internal error.
            Collections.sort(portfolioDataFilenames, new PortfolioRepComparator(RiskSessionHolder.getSession().getLocale()));
            return portfolioDataFilenames;
        } catch (Exception e)
        {
            logger.error("Failed to pull portfolio data from sas", e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchPorfolios.txt"));
        } finally
        {
            if (stmt != null)
            {
                // Close errors are swallowed so they never replace the returned list or the
                // exception already in flight.
                try
                {
                    stmt.close();
                } catch (Exception w)
                {
                }

            }
        }
    }

    /**
     * Retrieves metadata about a single PortfolioRep.
     * 
     * @param portfolioId :
     *            The Portfolio Id
     * @return the PortfolioRep object
     * @throws MimException
     *             mim exception
     */
    @Override
    public PortfolioRep getPortfolio(final String portfolioId) throws MimException
    {
        try
        {

            String portfolioDir = this.getDirPath(DirectoryType.INPUT_PORFOLIO);

            // Set Libname
            String portfolioLib = "_PMIMPL";
            // The libname is run through the shared template, and both queries below depend on the
            // libref it assigns.
            sasJdbcTemplate.update(createLibnameStatement(portfolioDir, portfolioLib));

            // Find the product column of the portfolio table
            String findColumnSql = "select " + SASHELP_COLUMN_NAME_COLUMN + " from sashelp.vcolumn where libname eq \"%s\" and upcase(" + SASHELP_TABLE_NAME_COLUMN + ") eq \"%s\" and upcase(name) in (\"%s\",\"%s\") order by name; ";
            // The id is upper-cased to match upcase(memname), and double quotes are doubled so it
            // stays inside the SAS string literal; a"b becomes A""B.
            findColumnSql = String.format(findColumnSql, portfolioLib, portfolioId.toUpperCase().replace("\"", "\"\""), "INSTTYPE", "PRODUCT");
            // A table that has both INSTTYPE and PRODUCT returns two rows; as in getPortfolios,
            // the INSTTYPE column takes precedence. No row at all is treated as not-found.
            List< String > columnNames = sasJdbcTemplate.queryForList(findColumnSql, String.class);
            // No matching column is turned into the same not-found error as an unknown table by
            // the catch below.
            if (columnNames.isEmpty())
            {
                throw new EmptyResultDataAccessException(1);
            }
            // The loop exists because "order by name" sorts by stored case, so INSTTYPE is not
            // guaranteed to be first; ["PRODUCT","insttype"] still picks insttype.
            String columnName = columnNames.get(0);
            for (String candidate : columnNames)
            {
                if (candidate != null && candidate.trim().equalsIgnoreCase("INSTTYPE"))
                {
                    columnName = candidate;
                }
            }

            // Reached only when sashelp returns a null name for the selected row.
            if (columnName == null)
            {
                throw new MimBadRequestException(MimErrorType.INVALID_FORMAT,
                                                 String.format(Messages.getString("DirectoryServiceImpl.Error.NoProductColumnFound.fmt"),
                                                               "INSTTYPE",
                                                               "PRODUCT",
                                                               portfolioId));
            }

            // Create the Portfolio
            PortfolioRep portfolioRep = createPortfolio(portfolioId.toLowerCase(), columnName.trim().toUpperCase());

            // Use the member name as stored in the library rather than the requested id
            String findTableSql = "select distinct " + SASHELP_TABLE_NAME_COLUMN + " from sashelp.vcolumn where libname eq \"%s\" and upcase(" + SASHELP_TABLE_NAME_COLUMN + ") eq \"%s\"; ";
            findTableSql = String.format(findTableSql, portfolioLib, portfolioId.toUpperCase().replace("\"", "\"\""));
            // "distinct" collapses the one-row-per-column result to a single member name; no row
            // throws EmptyResultDataAccessException, which maps to not-found.
            String tableName = sasJdbcTemplate.queryForObject(findTableSql, String.class).trim();

            // Column and table names come from sashelp, not from the caller, and are placed
            // unquoted into the query.
            String sql = String.format("select DISTINCT %s from %s.%s", columnName, portfolioLib, tableName);

            List< String > products = sasJdbcTemplate.queryForList(sql, String.class);
            portfolioRep.setProducts(products);

            return portfolioRep;

        } catch (EmptyResultDataAccessException e)
        {
            logger.error("Failed to get portfolio data for " + portfolioId, e);
            throw new MimNotFoundException(MimErrorType.BAD_ID,
                                           Messages.getString("DirectoryServiceImpl.Error.FailedToGetPortfolioData.txt")
                                                   + portfolioId);
        }catch (Exception e)
        {
            logger.error("Failed to get portfolio data for " + portfolioId, e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToGetPortfolioData.txt")
                    + portfolioId);
        }
    }

    /**
     * Create libname statements to flush out the libref definition, without a FILELOCKWAIT option.
     * 
     * @param directory :
     *            The directory
     * @param libref :
     *            The libref
     * @return the folder libname statement
     */
    public static String createLibnameStatement(String directory, String libref)
    {
        // Passing 0 makes the overload below leave out FILELOCKWAIT.
        return createLibnameStatement(directory, libref, 0);
    }

    /**
     * Create libname statements to flush out the libref definition
     * 
     * @param directory :
     *            The directory
     * @param libref :
     *            the libref
     * @param fileLockWaitSeconds
     *            the number of seconds to wait on a file lock; with 0 or less the FILELOCKWAIT option is omitted
     * 
     * @return the folder libname statement
     */
    public static String createLibnameStatement(String directory, String libref, int fileLockWaitSeconds)
    {
        // Single quotes are doubled for the quoted SAS path; /data/o'brien becomes
        // '/data/o''brien'. The libref is inserted as given.
        String escapedPortfolioDir = directory.replace("'", "''");
        String definition = String.format("libname %s '%s';", libref, escapedPortfolioDir);

        // ("/d", "LIB", 30) gives libname LIB '/d' FILELOCKWAIT=30; and any value of 0 or less
        // keeps the plain form.
        if (fileLockWaitSeconds > 0)
        {
            definition = String.format("libname %s '%s' FILELOCKWAIT=%d;", libref, escapedPortfolioDir, fileLockWaitSeconds);
        }

        return definition;
    }

    /**
     * The display name comes from the message key Product.<type>.txt, so a type of INSTTYPE looks
     * up Product.INSTTYPE.txt.
     */
    private static PortfolioRep createPortfolio(final String name, final String type)
    {
        PortfolioRep portfolio = new PortfolioRep();
        portfolio.setName(name);
        portfolio.setProductType(type);
        portfolio.setProductTypeName(Messages.getString(String.format("Product.%s.txt", type)));
        return portfolio;
    }

    /**
     * Lists the SAS tables in the economic-data directory and sorts them with the session locale's
     * SAS collator; any failure becomes an internal error.
     */
    @Override
    public List< String > getEconomicDataFilenames() throws MimException
    {
        try
        {
            String econPath = getDirPath(DirectoryType.INPUT_ECONOMIC_DATA);
            List< String > tables = DirectoryHelper.getSASTables(econPath, sasJdbcTemplate);
            Collections.sort(tables, SASCollatorFactory.createCollator(RiskSessionHolder.getSession().getLocale()));
            return tables;
        } catch (Exception e)
        {
            logger.error("Failed to fetch economic data names", e);
            throw new MimInternalErrorException(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchEconomicDataNames.txt"));
        }
    }

    /**
     * Each call builds a new helper, which connects to the workspace again.
     */
    @Override
    public String getDirPath(DirectoryType directoryType) throws Exception
    {
        return getDirServiceHelper().getDirPath(directoryType);
    }

    protected String getBaseDir(DirectoryType directoryType) throws Exception
    {
        return getDirServiceHelper().getBaseDir(directoryType);
    }

    /**
     * Any failure returns an empty string, so callers cannot tell failure apart from an empty key;
     * the other two string getters below behave the same way.
     */
    @Override
    public String getOutputDirMetadataKey()
    {
        try
        {
            return getDirServiceHelper().getOutputDirMetadataKey();
        } catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public String getSoftwareComponentName()
    {
        try
        {
            return getDirServiceHelper().getSoftwareComponentName();
        } catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Unlike the string getters, helper exceptions propagate unchanged here and in
     * deleteOutputDirectories.
     */
    @Override
    public OutputLocation getOutputDirectories(String runInstanceName, boolean createIfDoesntExist) throws Exception
    {
        return getDirServiceHelper().getOutputDirectories(runInstanceName, createIfDoesntExist);
    }

    @Override
    public String getRunDirectoryName()
    {
        try
        {
            return getDirServiceHelper().getRunDirectoryName();
        } catch (Exception e)
        {
            return "";
        }
    }

    @Override
    public void deleteOutputDirectories(String runInstanceName) throws Exception
    {
        getDirServiceHelper().deleteOutputDirectories(runInstanceName);
    }

    /**
     * Connects with the session held by RiskSessionHolder at call time; callers rely on the
     * factory for any reuse.
     */
    protected WorkspaceServiceInterface getWorkspaceServiceInterface() throws Exception
    {
        WorkspaceServiceInterface wsi = factory.connect(RiskSessionHolder.getSession());
        return wsi;
    }

    protected Connection getSASJDBCConnection() throws Exception
    {
        WorkspaceServiceInterface wsi = getWorkspaceServiceInterface();
        return sasJDBCFactory.connect(wsi, null);
    }

    /**
     * Orders reps by name with the locale's SAS collator; names are already lowercased by
     * getPortfolios.
     */
    private static final class PortfolioRepComparator implements Comparator< PortfolioRep >
    {
        private final SASStringComparator collator;

        public PortfolioRepComparator(Locale locale)
        {
            this.collator = SASCollatorFactory.createCollator(locale);
        }

        @Override
        public int compare(PortfolioRep o1, PortfolioRep o2)
        {
            return collator.compare(o1.getName(), o2.getName());
        }
    }

    @Override
    public void writeToServerFile(String fileContents, String filePath) throws Exception
    {
        try
        {
            getDirServiceHelper().writeToServerFile(fileContents, filePath);
        } catch (Exception e)
        {
            // The caller's message names only the path; the cause's message and stack trace go to
            // the log.
            String msg = String.format(Messages.getString("DirectoryServiceImpl.Error.FailedFileWrite.fmt"), filePath);
            // Log the error as well to provide some detailed information
            Logger.getLogger(getClass()).error(msg + ' ' + e.getMessage(), e);
            throw new MimInternalErrorException(msg);
        }
    }

    /**
     * Asks the libref service for level info including physical names and returns a new list of
     * those names, or an empty list with an error logged when there are none.
     */
    @Override
    public List< String > getSASLibrefDirectoryPaths(String libprefix) throws Exception
    {
        // To query information about a libref, we need:
        // 1. Get a session to the IOM bridge
        // 2. Create a data service
        // 3. Ask for the libref service
        DataServiceInterface dataService = getWorkspaceServiceInterface().getDataService(null);
        UseLibref useLibRef = new UseLibref();
        useLibRef.setLibrefName(libprefix);

        LibrefServiceInterface libRef = dataService.useLibref(useLibRef);

        // 4. Determine what we want back about the libref
        LevelInfoType levelInfoType = new LevelInfoType();
        levelInfoType.setIncludePhysicalName(true);
        levelInfoType.setIncludeInfoPropertyNames(true);
        levelInfoType.setIncludeInfoPropertyValues(true);
        levelInfoType.setIncludeLibraryAttrs(true);

        // 5. Get the response back to parse out the directory information
        LevelInfoResponseType levelInfo = libRef.levelInfo(levelInfoType);
        List< String > itemList = levelInfo.getPhysicalName().getItem();
        // A null item list counts as size 0 and takes the empty-list branch.
        int size = (itemList != null ? itemList.size() : 0);
        if (size > 0)
        {
            return new ArrayList<>(itemList);
        } else
        {
            Logger.getLogger(getClass()).error("\nNo path for libref " + libprefix);
            return new ArrayList<>();
        }
    }

    @Override
    public boolean doesDatasetExist(String dataset) throws Exception
    {
        // Default to WORK library if not explicitly given
        String libName = "WORK";
        String name = dataset;

        // Splits at the first dot: mylib.loans gives libref mylib and name loans, a.b.c gives a
        // and b.c, and loans alone gives WORK.loans.
        int dotIdx = dataset.indexOf('.');
        if (dotIdx != -1)
        {
            libName = dataset.substring(0, dotIdx);
            name = dataset.substring(dotIdx + 1);
        }

        DataServiceInterface dataService = getWorkspaceServiceInterface().getDataService(null);
        // The case-insensitive list lets mylib match a stored MYLIB; an unknown libref returns
        // false without opening the libref.
        List< String > existingLibrefs = new CaseInsensitiveList(dataService.listLibrefs());
        if (!existingLibrefs.contains(libName))
        {
            return false;
        }

        // Get a list of datasets for the specified libref
        UseLibref useLibRef = new UseLibref();
        useLibRef.setLibrefName(libName);

        LibrefServiceInterface libRef = dataService.useLibref(useLibRef);
        DatasetList datasetListing = libRef.listDatasets();
        // A null listing is treated as an empty library.
        if (datasetListing == null)
        {
            return false;
        }
        List< String > datasetNames = new CaseInsensitiveList(datasetListing.getDatasetName());
        return datasetNames.contains(name);
    }

    @Override
    public List< String > getDatasetVariables(DirectoryType dirType, String dataset) throws MimException
    {
        Statement stmt = null;

        try
        {
            String dataDir = this.getDirPath(dirType);
            stmt = getSASJDBCConnection().createStatement();

            // SAS librefs are at most 8 characters long.
            String dataLib = "_PMIMPL_";

            // Set Libname
            JdbcHelper.submitUpdate(stmt, createLibnameStatement(dataDir, dataLib));

            // List the variables of the dataset
            String sql = "select " + SASHELP_COLUMN_NAME_COLUMN + " from sashelp.vcolumn where libname eq \"%s\" and " + SASHELP_TABLE_NAME_COLUMN + " eq \"%s\"; ";
            // memname is compared without upcase, so the dataset is upper-cased to match stored
            // member names and its quotes are doubled.
            sql = String.format(sql, dataLib, dataset.toUpperCase().replace("\"", "\"\""));

            // Wrapped so callers' contains checks ignore case.
            List< String > variables = new CaseInsensitiveList(sasJdbcTemplate.queryForList(sql, String.class));

            // Trim any possible whitespace from the variable names
            for (int i = 0; i < variables.size(); i++)
            {
                String var = variables.get(i);
                variables.set(i, var.trim());
            }

            return variables;
        } catch (Exception e)
        {
            logger.error("Failed to pull variable information from sashelp.vcolumn", e);
            throw new MimInternalErrorException(String.format(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchSASVariableData.fmt"),
                                                              dataset));
        } finally
        {
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (Exception w)
                {
                }
            }
        }
    }

    /**
     * Determines if the variable and dataset exist in the SAS library.
     * 
     * @param dirType
     *            The directory type of the dataset.
     * @param dataset
     *            The dataset name.
     * @param variable
     *            The variable name.
     * @param variableType
     *            The variable type.
     * @return true, if the variable exists in the dataset.
     * @throws MimException
     *             if an error happens.
     */
    @Override
    public boolean doesVariableExist(DirectoryType dirType,
                                     String dataset,
                                     String variable,
                                     String variableType) throws MimException
    {
        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            String portfolioDir = this.getDirPath(dirType);
            stmt = getSASJDBCConnection().createStatement();

            // Set Libname
            String portfolioLib = "_PMIMPL";
            JdbcHelper.submitUpdate(stmt, createLibnameStatement(portfolioDir, portfolioLib));

            // Validate input variables.
            String sql = "select " + SASHELP_COLUMN_NAME_COLUMN + " from sashelp.vcolumn where libname eq \"%s\" and " + SASHELP_TABLE_NAME_COLUMN + " eq \"%s\" and upcase(name) eq \"%s\" and upcase(type) eq \"%s\"; ";
            // All four values are upper-cased and quote-doubled; name and type are compared
            // through upcase, so variableType "char" matches a stored char type.
            sql = String.format(sql,
                                portfolioLib,
                                dataset.toUpperCase().replace("\"", "\"\""),
                                variable.toUpperCase().replace("\"", "\"\""),
                                variableType.toUpperCase().replace("\"", "\"\""));
            rs = JdbcHelper.submitQuery(stmt, sql);
            // True when at least one row matches; only the first row is read.
            return rs.next();
        } catch (Exception e)
        {
            logger.error("Failed to pull variable information from sashelp.vcolumn", e);
            throw new MimInternalErrorException(String.format(Messages.getString("DirectoryServiceImpl.Error.FailedToFetchSASVariableData.fmt"),
                                                              dataset));
        } finally
        {
            // The result set is closed before its statement, and each close failure is ignored.
            if (rs != null)
            {
                try
                {
                    rs.close();
                } catch (Exception w)
                {
                }
            }

            if (stmt != null)
            {
                try
                {
                    stmt.close();
                } catch (Exception w)
                {
                }
            }
        }
    }

    /**
     * A new helper is built on every call, capturing the workspace connection, the resolver and
     * the session as they are at that moment.
     */
    private DirectoryServiceHelper getDirServiceHelper() throws Exception
    {
        DirectoryServiceHelper directoryServiceHelper = new DirectoryServiceHelper(getWorkspaceServiceInterface(),
                                                                                   this.configurationResolver,
                                                                                   RiskSessionHolder.getSession());

        return directoryServiceHelper;
    }
}
