/*
 * Reads the codeGenStatus dataset that a run writes to its output log directory, using a JDBC
 * connection made through the workspace service. Both public methods take the same path: connect,
 * derive a short libref name from the clock, allocate it to the run's output log directory through
 * createLibref, query the dataset, and close the connection in a finally block.
 * getLatestRunProgress turns the latest important row into a RunInstanceProgressRep.
 * checkProgressDataForErrors scans every row in time order and returns a localized message when a
 * row is flagged as failed or when no completed row exists. Failures are logged and returned as
 * null, so null from either method also covers "could not check".
 */
package com.ralnoro.risk.modimp.domain;

import com.ralnoro.risk.common.wip.WorkspaceServiceBasedJdbcConnectionFactory;
import com.ralnoro.risk.modimp.codegen.CodeExecutionStepType;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceProgressRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Retrieves data from the code generation status dataset of a run, located in the run's output log directory. The data is used to report
 * the latest progress of a run and to detect errors in runs that the backend reports as completed.
 *
 */
public class JobProgressDataHelper {

    /**
     * Placeholders are libref, table, libref, table. The subquery finds the newest step_dttm among
     * rows with importance_val = 1, and the outer query returns every row carrying that timestamp;
     * the caller reads only the first row returned.
     */
    private static final String PROGRESS_SELECT_STRING = "select * from %s.%s where step_dttm = (select max(step_dttm) from %s.%s where importance_val = 1); ";

    /**
     * A row counts as proof of success only when it has this action name and the task name MAIN,
     * both compared after trimming.
     */
    private static final String STATUS_SUCCESS_ACTION_NM = CodeExecutionStepType.runExecCompleted.getSimpleKey();

    private static final String STATUS_STEP_TASK_NM = "MAIN";

    private static final String PROGRESS_TABLE_TASK_COL = "TASK_NM";

    private static final String PROGRESS_TABLE_ACTION_COL = "ACTION_NM";
    private static final String PROGRESS_TABLE_DESC_COL = "DESCRIPTION_TXT";
    private static final String PROGRESS_TABLE_STEP_COL = "STEP_CNT";

    private static final String PROGRESS_TABLE_TOTAL_COL = "TOTAL_CNT";
    private static final String PROGRESS_TABLE_FAIL_COL = "FAILURE_FLG";
    private Logger logger = Logger.getLogger(JobProgressDataHelper.class);

    private WorkspaceServiceInterface workspaceService;

    public JobProgressDataHelper(WorkspaceServiceInterface workspaceService) {
        this.workspaceService = workspaceService;
    }

    public RunInstanceProgressRep getLatestRunProgress(String runInstanceName, OutputLocation runInstanceDirs) throws Exception {

        // Null inputs return null before any connection is opened; checkProgressDataForErrors has
        // no such early check and relies on createLibref instead.
        if (runInstanceName == null || runInstanceDirs == null) {
            return null;
        }
        WorkspaceServiceBasedJdbcConnectionFactory sasConnectionFactory = new WorkspaceServiceBasedJdbcConnectionFactory();

        Connection jdbcConnection = null;
        try {

            jdbcConnection = sasConnectionFactory.connect(workspaceService, null);

            // The libref is "_m" plus the last six digits of the current millisecond clock, which
            // keeps it at eight characters; for example, 1700000123456 gives "_m123456".
            String libname = (System.currentTimeMillis() + "");
            libname = "_m" + libname.substring(libname.length() - 6);

            // look for a job status file for this run.
            boolean librefCreationFailed = createLibref(runInstanceName, runInstanceDirs, jdbcConnection, libname);
            // createLibref reports failure by returning true, so true here means the dataset
            // cannot be read.
            if (librefCreationFailed) {
                logger.error(String.format("The status dataset check for run instance %s could not create the libref to validate the status dataset. ",
                                           runInstanceName));
                return null;
            }
            
            RunInstanceProgressRep latestProgressRep = getLatestProgressRep(runInstanceName, jdbcConnection, libname);
            return latestProgressRep;
            
        } catch (Exception e) {
            // Reached mainly when connect fails, because both helpers catch their own exceptions;
            // callers get null, just as when there is no progress.
            logger.error(String.format("Exception encountered creating sas jdbc connection for run instance named %s msg: %s", runInstanceName, e.getMessage()), e);
            return null;
        } finally {
            // The connection is closed on every path, and a failure while closing is only logged
            // so it cannot replace the value being returned.
            if (jdbcConnection != null) {
                try {
                    jdbcConnection.close();
                } catch (Exception w) {
                    logger.error("Exception encountered trying to close jdbc connection.", w);
                }
            }
        }
    }

    private RunInstanceProgressRep getLatestProgressRep(String runInstanceName, Connection jdbcConnection, String libname) {
        // A missing connection or a blank libref gives null instead of a query error.
        if (jdbcConnection == null || libname == null || libname.trim().length() == 0) {
            return null;
        }

        String sql = String.format(PROGRESS_SELECT_STRING, libname, "codeGenStatus", libname, "codeGenStatus");

        Statement stmt = null;
        ResultSet rs = null;
        RunInstanceProgressRep progressRep = null;
        try {
            stmt = jdbcConnection.createStatement();
            rs = stmt.executeQuery(sql);
            // Only the first row is read. An empty dataset leaves progressRep null, so callers see
            // null both for "no progress yet" and for errors.
            boolean hasRow = rs.next();
            if (hasRow) {
                progressRep = new RunInstanceProgressRep();
                String actionName = rs.getString(PROGRESS_TABLE_ACTION_COL);
                // wasNull is checked straight after getString, as JDBC requires. Missing text
                // becomes "" and present text is trimmed to remove column padding.
                if (rs.wasNull() || actionName == null) {
                    actionName = "";
                } else {
                    actionName = actionName.trim();
                }
                progressRep.setActionName(actionName);
                String description = rs.getString(PROGRESS_TABLE_DESC_COL);
                if (rs.wasNull() || description == null) {
                    description = "";
                } else {
                    description = description.trim();
                }
                progressRep.setDescription(description);
                // getInt returns 0 for a null count, so missing step or total counts show up as 0.
                progressRep.setStepCount(rs.getInt(PROGRESS_TABLE_STEP_COL));
                progressRep.setTotalCount(rs.getInt(PROGRESS_TABLE_TOTAL_COL));
            }
            return progressRep;
        } catch (Exception e) {
            logger.error(String.format("Exception encountered retrieving code gen status for run instance named %s msg: %s\nsql=%s", runInstanceName, e.getMessage(), sql), e);
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception w) {
                    logger.error("Exception encountered trying to close result set.", w);
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception w) {
                    logger.error("Exception encountered trying to close statement.", w);

                }
            }
        }
    }

    /**
     * Returns null when no error is found and also when the check itself could not run; a non-null
     * value is a localized message for the user.
     */
    public String checkProgressDataForErrors(String runInstanceName, OutputLocation runInstanceDirs) {
        // check to see if job status file is present.
        WorkspaceServiceBasedJdbcConnectionFactory sasConnectionFactory = new WorkspaceServiceBasedJdbcConnectionFactory();

        Connection jdbcConnection = null;
        try {

            jdbcConnection = sasConnectionFactory.connect(workspaceService, null);

            String libname = (System.currentTimeMillis() + "");
            libname = "_m" + libname.substring(libname.length() - 6);

            // look for a job status file for this run.
            boolean librefCreationFailed = createLibref(runInstanceName, runInstanceDirs, jdbcConnection, libname);
            if (librefCreationFailed) {
                logger.error(String.format("The status dataset check for run instance %s could not create the libref to validate the status dataset. ",
                                           runInstanceName));
                return null;
            }

            // Only a non-null result is logged here; the details of the failing row were already
            // logged by detectProgressDataErrors.
            String errorMsg = detectProgressDataErrors(runInstanceName, jdbcConnection, libname);
            if (errorMsg != null) {
                logger.error(String.format("The status dataset of run %s indicated the job completed with errors.", runInstanceName));
            }
            return errorMsg;
        } catch (Exception e) {
            logger.error(String.format("Exception encountered creating sas jdbc connection for run instance named %s msg: %s", runInstanceName, e.getMessage()), e);
            return null;
        } finally {
            if (jdbcConnection != null) {
                try {
                    jdbcConnection.close();
                } catch (Exception w) {
                    logger.error("Exception encountered trying to close jdbc connection.", w);
                }
            }
        }
    }

    private String detectProgressDataErrors(String runInstanceName, Connection jdbcConnection, String libname) {
        if (jdbcConnection == null || libname == null || libname.trim().length() == 0) {
            return null;
        }

        // Rows are ordered by STEP_DTTM, so the earliest failing step is the one reported.
        String sql = String.format("select * from %s.%s order by STEP_DTTM", libname, "codeGenStatus");

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = jdbcConnection.createStatement();
            rs = stmt.executeQuery(sql);
            String taskName = "";
            String actionName = "";
            String description = "";
            // Values from the current row stay in these variables so the loop can build the
            // message for the first failing row it reaches.
            Integer failureFlag = 0;
            boolean completedRowFound = false;
            while (rs.next()) {
                taskName = rs.getString(PROGRESS_TABLE_TASK_COL);
                if (rs.wasNull() || taskName == null) {
                    taskName = "";
                } else {
                    taskName = taskName.trim();
                }
                actionName = rs.getString(PROGRESS_TABLE_ACTION_COL);
                if (rs.wasNull() || actionName == null) {
                    actionName = "";
                } else {
                    actionName = actionName.trim();
                }
                description = rs.getString(PROGRESS_TABLE_DESC_COL);
                if (rs.wasNull() || description == null) {
                    description = "";
                } else {
                    description = description.trim();
                }
                // getInt returns 0 for a null cell, so wasNull is needed to tell a real 0 from a
                // missing value; a missing flag is treated as a failure (1).
                failureFlag = rs.getInt(PROGRESS_TABLE_FAIL_COL);
                if (rs.wasNull()) {
                    failureFlag = 1;
                }

                // The first row with a non-zero flag ends the scan at once, so a failure is
                // reported even if a later row marks the run as completed.
                if (failureFlag != 0) {
                    String errorMsg = String.format("Run instance named %s failed to complete. task=%s action=%s errorCodeFlag=%d description=%s", runInstanceName, taskName, actionName,
                                                    failureFlag, description);
                    logger.error(errorMsg);

                    // The user-facing message leaves out the numeric flag that the log line above
                    // includes.
                    errorMsg = MessageFormat.format(Messages.getString("JobProgressDataHelper.Error.HPRiskTaskFailed.fmt"), runInstanceName, taskName, actionName, description);
                    return errorMsg;
                } else {
                    // Once set, completedRowFound stays true; it needs task MAIN and the completed
                    // action in the same row.
                    if (!completedRowFound) {
                        completedRowFound = STATUS_STEP_TASK_NM.equals(taskName)
                                        && STATUS_SUCCESS_ACTION_NM.equals(actionName);
                    }
                }
            }
            // A dataset that is empty, or that has no failing rows and no completed row, yields
            // the NoCompletedRow message; only a completed row with no failures returns null.
            String errorMsg = null;
            if (!completedRowFound) {
                errorMsg = String.format("Run instance named %s failed to complete. No \"completed\" row was found in codegenstatus table.", runInstanceName);
                logger.warn(errorMsg);
                errorMsg = MessageFormat.format(Messages.getString("JobProgressDataHelper.Error.NoCompletedRow.fmt"), runInstanceName);
            }
            return errorMsg;
        } catch (Exception e) {
            // An error in the query or the scan returns null, which callers cannot tell apart from
            // "no errors found".
            logger.error(String.format("Exception encountered retrieving code gen status for run instance named %s msg: %s\nsql=%s", runInstanceName, e.getMessage(), sql));
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception w) {
                    logger.warn(String.format("Exception encountered trying to close result set. %s", w.getMessage()));
                }
            }

            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception w) {
                    logger.warn(String.format("Exception encountered trying to close statement. %s", w.getMessage()));

                }
            }
        }
    }

    /**
     * Points the given libref at the run's output log directory with a libname statement. Returns
     * true on failure and false on success; every problem is logged rather than thrown.
     */
    protected boolean createLibref(String runInstanceName, OutputLocation runInstanceDirs, Connection jdbcConnection, String libname) {
        // allocate the libref so that we can access the job status
        // dataset.
        if (runInstanceDirs == null || jdbcConnection == null || libname == null || libname.trim().length() == 0) {
            logger.error("Missing check data is null?  ri=" + (runInstanceDirs == null) + " jc=" + (jdbcConnection == null) + " libname=" + libname);
            return true;
        }

        String statusDirPath = null;
        try {
            // Fetching the path is wrapped separately so that a failure there is reported as a
            // path problem, not as a libref allocation failure.
            statusDirPath = runInstanceDirs.getOutputLogDirPath();
            if (statusDirPath == null || statusDirPath.trim().length() == 0) {
                logger.error(String.format("Failed to retrieve job status. The status dataset directory path was not set for run instance named %s", runInstanceName));
                return true;
            } else {
                statusDirPath = statusDirPath.trim();
            }
        } catch (Exception e) {
            logger.error(String.format("Exception encountered retrieving code generation status dataset directory path for run instance named %s msg: %s", runInstanceName, e.getMessage()), e);
            return true;

        }

        Statement createLibStatement = null;
        // The directory path is placed inside double quotes; for example, libref _m123456 and path
        // /runs/r1/logs give: libname _m123456 "/runs/r1/logs";
        String createLibTxt = "libname %s \"%s\";";
        try {
            createLibStatement = jdbcConnection.createStatement();

            // Any exception from the statement, such as a path the server rejects, counts as a
            // failed allocation.
            createLibStatement.executeUpdate(String.format(createLibTxt, libname, statusDirPath));
        } catch (Exception e) {
            logger.error(String.format("Exception encountered allocating config dataset libref for run instance named %s msg: %s", runInstanceName, e.getMessage()), e);
            return true;
        } finally {
            if (createLibStatement != null) {
                try {
                    createLibStatement.close();
                } catch (Exception e) {
                    // nothing to do here.
                }
            }
        }
        // false means the libref is allocated, and callers can go on to query the dataset through
        // it.
        return false;
    }
}
