package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.common.wip.WorkspaceServiceBasedJdbcConnectionFactory;
import com.ralnoro.risk.modimp.codegen.CodeExecutionStepType;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceProgressRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * The job progress data helper object exists to expose helper methods for
 * examining progress data.
 * 
 */
public class JobProgressDataHelper {

    // Query selecting the latest progress row with importance 1
    private final static String PROGRESS_SELECT_STRING = "select * from %s.%s"
        + " where step_dttm = (select max(step_dttm) from %s.%s where importance_val = 1); ";

    // Last action assigned when job completed successfully.
    private final static String STATUS_SUCCESS_ACTION_NM = CodeExecutionStepType.runExecCompleted.getSimpleKey();

    // Task name of the final status row written at end of job.
    private final static String STATUS_STEP_TASK_NM = "MAIN";

    // Generated progress dataset field names
    private final static String PROGRESS_TABLE_TASK_COL = "TASK_NM";
    private final static String PROGRESS_TABLE_ACTION_COL = "ACTION_NM";
    private final static String PROGRESS_TABLE_DESC_COL = "DESCRIPTION_TXT";
    private final static String PROGRESS_TABLE_STEP_COL = "STEP_CNT";
    private final static String PROGRESS_TABLE_TOTAL_COL = "TOTAL_CNT";
    private final static String PROGRESS_TABLE_FAIL_COL = "FAILURE_FLG";

    // Action expected in the status dataset for runScenarios runs
    private final static String RUN_SCENARIOS_FAIL_ACTION = "HPR_STRESS_FINI";

    // Action expected in the status dataset for runEconSimulation runs
    private final static String RUN_ECON_SIMULATION_FAIL_ACTION = "HPR_PRICE_FINI";

    // Action expected in the status dataset for createPortfolioCube runs
    private final static String CREATE_PORTFOLIO_CUBE_FAIL_ACTION = "HPR_DIST_PORT_FINI";

    private Logger logger = Logger.getLogger(JobProgressDataHelper.class);

    /**
     * Hold on to a reference to the workspace data access service.
     */
    private WorkspaceServiceInterface workspaceService;

    /**
     * Main constructor that takes workspace data access service.
     * 
     * @param workspaceService The workspace data access service interface.
     */
    public JobProgressDataHelper(WorkspaceServiceInterface workspaceService) {
        this.workspaceService = workspaceService;
    }

    /**
     * Reads the latest progress row from the code gen status dataset of the run instance.
     * 
     * @param runInstanceName The name of the run instance being examined
     * @param runInstanceDirs The helper class supplying the run instance output locations
     * @return The latest progress, or null if it could not be determined.
     */
    public RunInstanceProgressRep getLatestRunProgress(String runInstanceName, OutputLocation runInstanceDirs)
        throws Exception {
        if (runInstanceName == null || runInstanceDirs == null) {
            return null;
        }

        // Create sas jdbc connection using workspace service
        WorkspaceServiceBasedJdbcConnectionFactory sasConnectionFactory =
                new WorkspaceServiceBasedJdbcConnectionFactory();
        Connection jdbcConnection = null;
        RunInstanceProgressRep latestProgressRep = null;
        try {
            // The connection is opened here and closed in the finally block, so every exit,
            // including the early return, releases it.
            jdbcConnection = sasConnectionFactory.connect(workspaceService, null);

            // Allocate the libref under a name derived from the current time.
            String libname = System.currentTimeMillis() + "";
            // Keeps the last six digits of the millisecond clock, so the name is "_m" plus six
            // digits, eight characters in all (for example 1700000123456 gives "_m123456"). Two
            // calls in the same millisecond, or exactly 1,000,000 ms apart, produce the same
            // libref name.
            libname = "_m" + libname.substring(libname.length() - 6);
            // createLibref returns true on failure, so a true result here means the status dataset
            // cannot be read.
            boolean librefCreationFailed = createLibref(runInstanceName, runInstanceDirs, jdbcConnection, libname);
            if (librefCreationFailed) {
                // Cannot read progress data.
                logger.error(String.format(
                    "The status dataset check for run instance %s could not create the libref to validate the status dataset. ",
                    runInstanceName));
                return null;
            }

            // libref was created and code gen status dataset can be read.
            latestProgressRep = getLatestProgressRep(runInstanceName, jdbcConnection, libname);
        }
        catch (Exception e) {
            logger.error(String.format(
                "Exception encountered creating sas jdbc connection for run instance named %s msg: %s",
                runInstanceName,
                e.getMessage()),
                e);
        }
        finally {
            if (jdbcConnection != null) {
                try {
                    jdbcConnection.close();
                }
                catch (Exception w) {
                    logger.error("Exception encountered trying to close jdbc connection.", w);
                }
            }
        }

        return latestProgressRep;
    }

    /**
     * Retrieves the latest code gen progress detail for the run instance.
     * 
     * @param runInstanceName The name of the run instance to be examined
     * @param jdbcConnection A jdbc connection to the SAS object spawner
     * @param libname The name of the libref that contains the status dataset
     * @return The latest progress, or null if no row was found or an error occurred
     */
    private RunInstanceProgressRep getLatestProgressRep(
        String runInstanceName,
        Connection jdbcConnection,
        String libname) {
        // A missing connection or libref name gives null rather than an exception.
        if (jdbcConnection == null || libname == null || libname.trim().length() == 0) {
            return null;
        }
        // The table name appears twice because the subquery finds the newest step_dttm among
        // importance 1 rows and the outer query selects by that timestamp. Rows of any importance
        // that share that timestamp also match.
        String sql =
                String.format(
                    PROGRESS_SELECT_STRING,
                    libname,
                    "codeGenStatus",
                    libname,
                    "codeGenStatus");
        Statement stmt = null;
        ResultSet rs = null;
        RunInstanceProgressRep progressRep = null;
        try {
            stmt = jdbcConnection.createStatement();
            rs = stmt.executeQuery(sql);
            // Only the first matching row is read. If several rows share the maximum timestamp,
            // which one is returned depends on the row order SAS returns.
            boolean hasRow = rs.next();
            if (hasRow) {
                progressRep = new RunInstanceProgressRep();
                String actionName = rs.getString(PROGRESS_TABLE_ACTION_COL);
                // A null column is stored as an empty string, so callers never see null action or
                // description values.
                if (rs.wasNull() || (actionName == null)) {
                    actionName = "";
                }
                else {
                    actionName = actionName.trim();
                }
                progressRep.setActionName(actionName);
                String description = rs.getString(PROGRESS_TABLE_DESC_COL);
                if (rs.wasNull() || (description == null)) {
                    description = "";
                }
                else {
                    description = description.trim();
                }
                progressRep.setDescription(description);
                // getInt returns 0 for a missing numeric value, so missing counts read as 0.
                progressRep.setStepCount(rs.getInt(PROGRESS_TABLE_STEP_COL));
                progressRep.setTotalCount(rs.getInt(PROGRESS_TABLE_TOTAL_COL));
            }
            return progressRep;
        }
        catch (Exception e) {
            logger.error(String.format(
                "Exception encountered retrieving code gen status for run instance named %s msg: %s\nsql=%s",
                runInstanceName,
                e.getMessage(),
                sql),
                e);
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception w) {
                    logger.error("Exception encountered trying to close result set.", w);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception w) {
                    logger.error("Exception encountered trying to close statement.", w);
                }
            }
        }

        // Reached only after an exception. A query that finds no row returns null from inside the
        // try block.
        return null;
    }

    /**
     * Checks the job progress data for indications that the job completed or is currently
     * progressing, but without issues. If able to determine that there is a fatal error,
     * a message will be returned describing the error. If the job passes all the checks,
     * null is returned.
     * 
     * @param runInstanceName The name of the run instance being examined
     * @param runInstanceType The run instance type
     * @param runInstanceDirs The helper class supplying the run instance output locations
     * @return A message describing the fatal error detected, or null if no fatal error was detected.
     */
    public String checkProgressDataForErrors(
        String runInstanceName,
        RunInstanceType runInstanceType,
        OutputLocation runInstanceDirs) {

        // Create sas jdbc connection using workspace service
        WorkspaceServiceBasedJdbcConnectionFactory sasConnectionFactory =
                new WorkspaceServiceBasedJdbcConnectionFactory();
        Connection jdbcConnection = null;
        try {
            jdbcConnection = sasConnectionFactory.connect(workspaceService, null);

            // Allocate the libref under a name derived from the current time.
            String libname = System.currentTimeMillis() + "";
            libname = "_m" + libname.substring(libname.length() - 6);
            boolean librefCreationFailed = createLibref(runInstanceName, runInstanceDirs, jdbcConnection, libname);
            // A libref failure is reported as "no error detected" (null), so an unreadable status
            // dataset never fails the run.
            if (librefCreationFailed) {
                // Cannot validate progress data. Return indicating no error detected.
                logger.error(String.format(
                    "The status dataset check for run instance %s could not create the libref to validate the status dataset. ",
                    runInstanceName));
                return null;
            }

            // libref was created and code gen status dataset can be read. Perform detection algorithm.
            String errorMsg = detectProgressDataErrors(runInstanceName, runInstanceType, jdbcConnection, libname);
            if (errorMsg != null) {
                logger.error(String.format(
                    "The status dataset of run %s indicated the job completed with errors.",
                    runInstanceName));
            }

            // Null means no fatal error was found. A non-null value is the localized message that
            // will be shown to the user.
            return errorMsg;

        }
        catch (Exception e) {
            logger.error(String.format(
                "Exception encountered creating sas jdbc connection for run instance named %s msg: %s",
                runInstanceName,
                e.getMessage()),
                e);
        }
        finally {
            if (jdbcConnection != null) {
                try {
                    jdbcConnection.close();
                }
                catch (Exception w) {
                    logger.error("Exception encountered trying to close jdbc connection.", w);
                }
            }
        }

        return null;
    }

    /**
     * Retrieve all of the code gen status data sorted by time stamp ascending.
     * The first entry with a failure flag set (or missing) produces an error message
     * that includes the task, action, and description values. Otherwise the data
     * must contain the run type specific action row and a completed row.
     * 
     * @param runInstanceName The name of the run instance to be examined
     * @param runInstanceType The run instance type
     * @param jdbcConnection A jdbc connection to the SAS object spawner
     * @param libname The name of the libref that contains the status dataset
     * @return A message describing the fatal error detected, or null if no fatal error was detected.
     */
    private String detectProgressDataErrors(
        String runInstanceName,
        RunInstanceType runInstanceType,
        Connection jdbcConnection,
        String libname) {
        if (jdbcConnection == null || libname == null || libname.trim().length() == 0) {
            return null;
        }

        // Rows are read in time order, so the earliest failing row is the one that gets reported.
        String sql =
                String.format(
                    "select * from %s.%s order by STEP_DTTM",
                    libname,
                    "codeGenStatus");
        Statement stmt = null;
        ResultSet rs = null;
        String checkFailAction = null;

        // Determine the success detection logic based on the run instance type
        if (runInstanceType == RunInstanceType.runScenarios) {
            checkFailAction = RUN_SCENARIOS_FAIL_ACTION;
        }
        else if (runInstanceType == RunInstanceType.runEconSimulation) {
            checkFailAction = RUN_ECON_SIMULATION_FAIL_ACTION;
        }
        else if (runInstanceType == RunInstanceType.createPortfolioCube) {
            checkFailAction = CREATE_PORTFOLIO_CUBE_FAIL_ACTION;
        }
        else {
            logger.error(String
                .format(
                    "Unknown run instance type encountered when checking progress data for errors for run instance %s",
                    runInstanceName));
            return null;
        }

        boolean noFailActionDetected = false;

        try {
            stmt = jdbcConnection.createStatement();
            rs = stmt.executeQuery(sql);
            String taskName = "";
            String actionName = "";
            String description = "";
            Integer failureFlag = 0;
            boolean completedRowFound = false;

            while (rs.next()) {
                taskName = rs.getString(PROGRESS_TABLE_TASK_COL);
                if (rs.wasNull() || (taskName == null)) {
                    taskName = "";
                }
                else {
                    taskName = taskName.trim();
                }

                actionName = rs.getString(PROGRESS_TABLE_ACTION_COL);
                if (rs.wasNull() || (actionName == null)) {
                    actionName = "";
                }
                else {
                    actionName = actionName.trim();
                }

                description = rs.getString(PROGRESS_TABLE_DESC_COL);
                if (rs.wasNull() || (description == null)) {
                    description = "";
                }
                else {
                    description = description.trim();
                }

                // A missing FAILURE_FLG counts as a failure (1). getInt alone would return 0 and
                // hide it.
                failureFlag = rs.getInt(PROGRESS_TABLE_FAIL_COL);
                if (rs.wasNull()) {
                    failureFlag = 1;
                }
                // Any nonzero flag stops the scan at once. Later rows, including a completed row,
                // are not examined.
                if (failureFlag != 0) {
                    String errorMsg =
                            String
                                .format(
                                    "Run instance named %s failed to complete. task=%s action=%s errorCodeFlag=%d description=%s",
                                    runInstanceName,
                                    taskName,
                                    actionName,
                                    failureFlag,
                                    description);
                    logger.error(errorMsg);
                    // The message returned to the user omits the numeric flag, which appears only
                    // in the log text above.
                    errorMsg =
                            MessageFormat
                                .format(
                                    Messages.getString("JobProgressDataHelper.Error.HPRiskTaskFailed.fmt"),
                                    runInstanceName,
                                    taskName,
                                    actionName,
                                    description);
                    return errorMsg;
                }

                // Evidence that the job executed until completion is presence of a row
                // with action of "completed".
                if (!completedRowFound) {
                    // Once set, the flag stays true. A completed row must have task MAIN and the
                    // completed action key.
                    completedRowFound =
                            (STATUS_STEP_TASK_NM.equals(taskName) && STATUS_SUCCESS_ACTION_NM.equals(actionName));
                }

                // Evidence that the run type specific step was run is presence of a row
                // with action equal to a specific value.
                if (StringUtils.isNotEmpty(actionName) && actionName.equals(checkFailAction)) {
                    noFailActionDetected = true;
                }

            }

            String errorMsg = null;

            // Without the run type specific action row, HPRisk is considered not to have executed.
            if (!noFailActionDetected) {
                errorMsg =
                        String
                            .format(
                                "HPRisk failed to execute for run instance named %s. No \""
                                    + checkFailAction
                                    + "\" row was found in codegenstatus table.",
                                runInstanceName);
                logger.warn(errorMsg);
                errorMsg = Messages.getString("JobProgressDataHelper.Error.HPRiskFailedToExecute.txt");
            }

            // This check runs only when the marker row was present. Otherwise errorMsg is already
            // set.
            if (errorMsg == null && !completedRowFound) {
                errorMsg =
                        String
                            .format(
                                "Run instance named %s failed to complete. No \"completed\" row was found in codegenstatus table.",
                                runInstanceName);
                logger.warn(errorMsg);
                errorMsg =
                        MessageFormat.format(
                            Messages.getString("JobProgressDataHelper.Error.NoCompletedRow.fmt"),
                            runInstanceName);
                return errorMsg;
            }

            return errorMsg;
        }
        catch (Exception e) {
            logger.error(String.format(
                "Exception encountered retrieving code gen status for run instance named %s msg: %s\nsql=%s",
                runInstanceName,
                e.getMessage(),
                sql));
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception w) {
                    logger.warn(String.format("Exception encountered trying to close result set. %s", w.getMessage()));
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                }
                catch (Exception w) {
                    logger.warn(String.format("Exception encountered trying to close statement. %s", w.getMessage()));
                }
            }
        }

        return null;
    }

    /**
     * Create the libref to read the code generation status dataset.
     * 
     * @param runInstanceName The name of a run instance.
     * @param runInstanceDirs The helper class supplying the run instance output locations.
     * @param jdbcConnection The jdbc connection to SAS.
     * @param libname The name to use for the new libref.
     * @return true if the libref could not be created, false if it was created.
     */
    protected boolean createLibref(
        String runInstanceName,
        OutputLocation runInstanceDirs,
        Connection jdbcConnection,
        String libname) {
        // Returns true, meaning failure, in every early exit. Callers must read true as "libref
        // not created".
        if (runInstanceDirs == null || jdbcConnection == null || libname == null || libname.trim().length() == 0) {
            logger.error("Missing check data is null?  ri=" + (runInstanceDirs == null) + " jc="
                    + (jdbcConnection == null) + " libname=" + libname);
            return true;
        }

        // Resolve the status dataset directory path from the output location
        String statusDirPath = null;
        Statement createLibStatement = null;
        String createLibTxt = "libname %s \"%s\";";

        // If the run instance directory path is not available, we cannot create the libref and read
        // the status dataset.
        try {
            // The status dataset is expected in the output log directory, not a separate status
            // directory.
            statusDirPath = runInstanceDirs.getOutputLogDirPath();
            if (statusDirPath == null || statusDirPath.trim().length() == 0) {
                logger
                    .error(String
                        .format(
                            "Failed to retrieve job status. The status dataset directory path was not set for run instance named %s",
                            runInstanceName));
                return true;
            }
            statusDirPath = statusDirPath.trim();

        }
        catch (Exception e) {
            logger.error(
                String
                    .format(
                        "Exception encountered retrieving code generation status dataset directory path for run instance named %s msg: %s",
                        runInstanceName,
                        e.getMessage()),
                e);
            return true;
        }

        // At this point we have resolved all the paths that we need.
        try {
            // Now allocate the libref.
            createLibStatement = jdbcConnection.createStatement();
            // The path is placed inside double quotes in the LIBNAME statement. A path that itself
            // contains a double quote would break the statement.
            createLibStatement.executeUpdate(String.format(createLibTxt, libname, statusDirPath));
        }
        catch (Exception e) {
            logger.error(String.format(
                "Exception encountered allocating config dataset libref for run instance named %s msg: %s",
                runInstanceName,
                e.getMessage()),
                e);
            return true;
        }
        finally {
            // A failure to close the statement is ignored on purpose, so it never changes the
            // result.
            if (createLibStatement != null) {
                try {
                    createLibStatement.close();
                }
                catch (Exception e) {
                }
            }
        }

        return false;
    }
}
