/*
 * Shared base for tasks that submit or watch a run; subclasses supply progress updating, retry
 * handling, and the run key and name used in every log line. checkProgress calls updateRunProgress
 * and hands any failure, or a failed-check counter at the limit, to checkAttemptCount.
 * checkTaskCompletionCode and checkSysErr inspect the job service's status and output parameters,
 * record messages in a JobCompletionInfo, and return true for a bad outcome. createLibref assigns
 * a SAS libref over the run's log folder through a JDBC connection, giving access to the progress
 * status datasets there.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.risk.common.wip.WorkspaceServiceBasedJdbcConnectionFactory;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.jobexecution.client.CompletionCode;
import com.ralnoro.svcs.jobexecution.client.JobExecutionServiceInterface;
import com.ralnoro.svcs.jobexecution.client.TaskResults;
import com.ralnoro.svcs.jobexecution.client.TaskStatus;

import java.sql.Connection;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Base class for run execution and execution monitoring tasks.
 * 
 * Includes methods for managing run status including run progress and management of abort status.
 * 
 * Handles run failures and exceptions during run progress monitoring.
 * 
 * Polling interval for monitoring is literal in this code and currently set to 3000 ms.
 * 
 */
public abstract class RunExecutionTask {

    private static final Log logger = LogFactory.getLog(RunExecutionTask.class);

    protected static final int INTERVAL = 3000;

    protected static final int HEARTBEAT_THRESHOLD = 10;
    
    /**
     * Threshold compared against failedProgressCheckCounter in checkProgress. Once it is reached,
     * checkAttemptCount runs before each further update attempt.
     */
    protected static int CHECK_COUNT_LIMIT = 5;
    
    /**
     * %s takes a libref name; only rows with importance_val 1 are selected, ordered with the
     * oldest step_dttm first.
     */
    protected static final String ALL_PROGRESS_SELECT_STRING = "select * from %s.runstatus where importance_val = 1 order by step_dttm; ";

    protected RunInstanceSystemService runInstanceSystemService;
    
    protected JobExecutionServiceInterface jobExecutionService;

    protected DirectoryService directoryService;

    protected final WorkspaceServiceBasedJdbcConnectionFactory sasJdbcConnectionFactory;

    protected final SessionCachedMvaConnectionFactory sasMvaConnectionFactory;

    protected int heartbeatCount;
    
    protected boolean completed = false;

    /**
     * abort only sets this flag; it neither interrupts waitForCompletionThread nor stops the job.
     */
    protected boolean aborted = false;
    
    /**
     * Compared with CHECK_COUNT_LIMIT in checkProgress; this class only reads it.
     */
    protected int failedProgressCheckCounter = 0;
                
    protected Thread waitForCompletionThread;
    
    protected String jobId;

    protected OutputLocation runInstanceDirs;
    
    public RunExecutionTask(
            final String jobId,
            final DirectoryService directoryService,
            final RunInstanceSystemService runInstanceSystemService,
            final JobExecutionServiceInterface jobExecutionService,
            final SessionCachedMvaConnectionFactory sasConnectionFactory) {
        sasMvaConnectionFactory = sasConnectionFactory;
        // A new JDBC factory is created for each task, while the MVA factory comes from the
        // caller.
        sasJdbcConnectionFactory = new WorkspaceServiceBasedJdbcConnectionFactory();
        this.jobId = jobId;
        this.runInstanceSystemService = runInstanceSystemService;
        this.jobExecutionService = jobExecutionService;
        this.directoryService = directoryService;
    }

    public Thread getWaitForCompletionThread() {
        return waitForCompletionThread;
    }

    public void setWaitForCompletionThread(final Thread waitForCompletionThread) {
        this.waitForCompletionThread = waitForCompletionThread;
    }

    /**
     * Marks the task aborted and logs the request; it returns at once without waiting for the run
     * to stop.
     */
    public void abort() {
        logger.debug(String.format("Run Execution Task: Abort/cancel execution for run ID %d - \"%s\" requested.", getExecutionEntityKey(), getExecutionEntityName()));
        aborted = true;
    }

    protected abstract void updateRunProgress() throws Exception;
    
    protected abstract void checkAttemptCount();
    
    protected abstract int getExecutionEntityKey();
    
    protected abstract String getExecutionEntityName();
    
    /**
     * Returns true only for a non-null status whose completion code is not NORMAL. The code name
     * is always recorded in jobCompInfo first. On failure, a localized status message is added,
     * and the task exception's text becomes a completion error when present; otherwise the
     * formatted message is only logged. A null status counts as good and leaves jobCompInfo
     * untouched.
     */
    protected boolean checkTaskCompletionCode(final TaskStatus taskStatus, final JobCompletionInfo jobCompInfo) {

        CompletionCode compCode = null;
        boolean isBadCompletion = false;
        if (taskStatus == null) return isBadCompletion;
        
        compCode = taskStatus.getCompletionCode();
        jobCompInfo.setCompletionCode(compCode.name());
        
        if (logger.isDebugEnabled()) {	
            logger.debug(String.format("Task completion code '%s' returned for run ID=\"%d\", job/task ID=\"%s\".", compCode.name(), getExecutionEntityKey(), getExecutionEntityName()));
        }
        
        // Abnormal completion: record the status message and log the failure
        if (compCode != CompletionCode.NORMAL) {
            jobCompInfo.addExecutionStatusMessage(Messages.getString("JobCompletionInfo.indication.compcode.txt"));
            isBadCompletion = true;
            final String runJobErrMsg = String.format("Code submission failed. Exception returned in TaskStatus (code=%s) for run ID=\"%d\", job/task ID=\"%s\" ",
                    compCode.name(), getExecutionEntityKey(), getExecutionEntityName());
            final Exception exception = taskStatus.getException();
            if (exception != null) {
                final String executionErrorMsg = exception.toString();
                logger.error(executionErrorMsg, exception);
                jobCompInfo.addCompletionErrorMessage(executionErrorMsg);
            } else {
                logger.error(runJobErrMsg);
            }
        }
        
        return isBadCompletion;

    }

    /**
     * Reads the SYSERR output parameter and stores it in jobCompInfo, even when it is null. Only a
     * non-empty value other than "0" or "4" is bad: "4" returns false, while "1012" adds a status
     * message and returns true. Null results or a missing parameter map count as good.
     */
    protected boolean checkSysErr(final TaskResults taskResults, final JobCompletionInfo jobCompInfo) {

        String sysErr = null;
        boolean isBadSysErr = false;
        if (taskResults == null) return isBadSysErr;
        final Map<String,String> parms = taskResults.getOutputParameters();
        if (parms != null) {
            sysErr = parms.get("SYSERR");
            jobCompInfo.setSysErrCode(sysErr);
            if (logger.isDebugEnabled()) {	
                logger.debug(String.format("SYSERR code '%s' returned for run instance ID=\"%d\", job/task ID=\"%s\".", sysErr, getExecutionEntityKey(), getExecutionEntityName()));
            }
            if (StringUtils.isNotEmpty(sysErr) && !sysErr.equals("0") && !sysErr.equals("4")) {
                jobCompInfo.addExecutionStatusMessage(Messages.getString("JobCompletionInfo.indication.syserr.txt"));
                isBadSysErr = true;
                logger.error(String.format("Code submission failed. SYSERR code '%s' returned for run ID=\"%d\", job/task ID=\"%s\".", sysErr, getExecutionEntityKey(), getExecutionEntityName()));
            }
        }
        return isBadSysErr;
    }

    /**
     * Runs checkAttemptCount before the update once the counter has reached the limit. It runs
     * again after any exception from updateRunProgress, which is logged as a warning and not
     * rethrown.
     */
    protected void checkProgress() {

        if (failedProgressCheckCounter >= CHECK_COUNT_LIMIT) {
            checkAttemptCount();
        } 
        try {
            // Update progress status
            updateRunProgress();
        } catch (final Exception e) {
            final String errorMsg = MessageFormat.format(Messages.getString("JobProgressMonitor.Error.GeneralException.fmt"),
                    getExecutionEntityKey(),
                    getExecutionEntityName(),
                    e.getMessage());
            logger.warn(errorMsg);
            checkAttemptCount();
        }
    }

    /**
     * Returns true on failure and false on success. Missing inputs, a blank log folder path or an
     * error from the statement are logged and yield true. With libname "st" and path
     * "/runs/r1/logs " it trims the path and executes libname st "/runs/r1/logs";.
     */
    protected boolean createLibref(final String runInstanceName, final OutputLocation runInstanceDirs, final Connection jdbcConnection, final String libname) {

        if (runInstanceDirs == null || jdbcConnection == null || libname == null || libname.trim().length() == 0) {
            logger.error("Missing check data is null?  ri=" + (runInstanceDirs == null) + " jc=" + (jdbcConnection == null) + " libname=" + libname);
            return true;
        }

        String statusDirPath = null;
        String createLibTxt;
        Statement createLibStatement = null;

        try {
            statusDirPath = runInstanceDirs.getOutputLogDirPath();
            if (statusDirPath == null || statusDirPath.trim().length() == 0) {
                logger.error(String.format("Failed to retrieve job progress. The progress status dataset directory path was not set for run named %s", runInstanceName));
                return true;
            }
            statusDirPath = statusDirPath.trim();
            createLibTxt = "libname %s \"%s\";";
        } catch (final Exception e) {
            logger.error(String.format("Exception encountered retrieving progress status dataset directory path for run named %s msg: %s", runInstanceName, e.getMessage()), e);
            return true;
        }
        try {
            createLibStatement = jdbcConnection.createStatement();
            createLibStatement.executeUpdate( String.format(createLibTxt, libname, statusDirPath) );
        } catch (final Exception e) {
            logger.error(String.format("Exception encountered creating progress status dataset libref for run named %s msg: %s", runInstanceName, e.getMessage()), e);
            return true;
        } finally {
            // The statement is closed whether or not the update succeeded, and close errors are
            // ignored so they cannot change the returned result.
            if (createLibStatement != null) try { createLibStatement.close(); } catch (final Exception ignore) { }
        }
        return false;
    }

    /**
     * Joins the parts with "::", so ("load", 2, 5) gives "load::2::5".
     */
    protected String encodeProgressKey(final String actionKey, final int stepCount, final int totalCount) {
        return String.format("%s%s%d%s%d", actionKey, "::", stepCount, "::", totalCount);
    }

}
