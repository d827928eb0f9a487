/*
 * Collects the results of one job run (its ids, the four lifecycle timestamps copied from a
 * JobStatus, a completion code, a SYSERR code, a status string and five message lists) and renders
 * them as one bannered log block. Callers construct it with the two ids, fill it through the add,
 * set and updateFromJobStatus methods in any order, then call getLogData. getLogData only reads
 * state, so it can be called more than once and shows whatever has been added so far. Every label
 * comes from a Messages key filled in with MessageFormat.
 */
package com.ralnoro.risk.modimp.domain;

import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.jobexecution.client.JobStatus;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Job completion information
 */
public class JobCompletionInfo {
    /**
     * Printed on its own line in the log block with no label, unlike the system job id.
     */
    private String jobId;
    private String jobSystemId;
    private Date submittedTime;
    private Date queuedTime;
    private Date startedTime;
    private Date completedTime;
    private String completionCode;
    private String sysErrCode; // SYSERR code.
    /**
     * Kept as free text rather than the ExecutionStatus enum, so whatever string is set is printed
     * unchanged.
     */
    private String executionStatus;
    
    /**
     * Each of the five lists stays null until its first add; getLogData treats null and empty
     * alike and leaves out that section and its heading.
     */
    @Nullable
    private List<String> missingTables;
    @Nullable
    private List<String> progressErrors;
    @Nullable
    private List<String> errorMessages;
    @Nullable
    private List<String> completionErrorMessages;
    @Nullable
    private List<String> executionStatusMessages;

    /**
     * Ctor.
     * 
     * @param jobId
     * @param jobSystemId
     */
    public JobCompletionInfo(String jobId, String jobSystemId) {
        this.jobId = jobId;
        this.jobSystemId = jobSystemId;
    }

    /**
     * Adds an error message to the exceptions error collection.
     * 
     * @param errorMessage
     */
    public void addErrorMessage(String errorMessage) {
        // Created lazily, so a job with no errors never allocates the list; messages keep their
        // insertion order and duplicates are kept.
        if (errorMessages == null) {
            errorMessages = new ArrayList<String>();
        }
        errorMessages.add(errorMessage);
    }

    /**
     * Adds an error message to the completions error collection.
     * @param errorMessage
     */
    public void addCompletionErrorMessage(String errorMessage) {
        if (completionErrorMessages == null) {
            completionErrorMessages = new ArrayList<String>();
        }
        completionErrorMessages.add(errorMessage);
    }

    /**
     * Adds a list of table names to the missing tables collection.
     * 
     * @param missingTableNames
     */
    public void addMissingTables(List<String> missingTableNames) {
        if (missingTables == null) {
            missingTables = new ArrayList<String>();
        }
        // A null argument makes ArrayList.addAll throw NullPointerException. An empty list still
        // creates the field, but getLogData prints nothing for it because its size is zero.
        missingTables.addAll(missingTableNames);
    }

    /**
     * Adds a progress error message.
     * 
     * @param progressError
     */
    public void addProgressError(String progressError) {
        if (progressErrors == null) {
            progressErrors = new ArrayList<String>();
        }
        progressErrors.add(progressError);
    }
    
    /**
     * Adds a error status message.
     * 
     * @param statusMessage
     */
    public void addExecutionStatusMessage(String statusMessage) {
        if (executionStatusMessages == null) {
            executionStatusMessages = new ArrayList<String>();
        }
        executionStatusMessages.add(statusMessage);
    }
    /**
     * Called to update the intermediate completion time values.
     * 
     * @param jobStatus
     */
    public void updateFromJobStatus(JobStatus jobStatus) {
        // All four times are overwritten on every call, including with nulls, so the block always
        // shows the latest status snapshot rather than merged values.
        this.submittedTime = jobStatus.getSubmittedTime();
        this.queuedTime = jobStatus.getQueuedTime();
        this.startedTime = jobStatus.getStartedTime();
        this.completedTime = jobStatus.getCompletedTime();
    }

    public void setCompletionCode(String completionCode) {
        this.completionCode = completionCode;
    }
    
    public void setSysErrCode(String sysErrCode) {
        this.sysErrCode = sysErrCode;
    }
    public void setExecutionStatus(String executionStatus) {
        this.executionStatus = executionStatus;
    }

    /**
     * Method called to retrieve this objects accumulated data as a string formatted for writing to the log file.
     * 
     * @return the job completion data as a string
     */
    public String getLogData(String taskName) {

        StringBuffer writeLog = new StringBuffer();
        writeLog.append('\n');
        writeLog.append('\n');
        writeLog.append("***************************************************************");
        writeLog.append('\n');
        // The task name fills argument {0} of the localized title pattern.
        writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.title.fmt"), taskName));
        writeLog.append('\n');
        writeLog.append("***************************************************************");
        writeLog.append('\n');
        writeLog.append('\n');
        writeLog.append(this.jobId);
        writeLog.append('\n');
        writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.system.job.id.fmt"), this.jobSystemId));
        writeLog.append('\n');
        writeLog.append('\n');
        
        // A timestamp that was never set is passed as null, which MessageFormat prints as the text
        // "null".
        writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.submitted.time.fmt"), this.submittedTime));
        writeLog.append('\n');
        writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.queued.time.fmt"), this.queuedTime));
        writeLog.append('\n');
        writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.started.time.fmt"), this.startedTime));
        writeLog.append('\n');
        writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.completed.time.fmt"), this.completedTime));
        writeLog.append('\n');
        writeLog.append('\n');
        writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.system.completion.code.fmt"), this.completionCode));
        writeLog.append('\n');

        // Completion errors are printed between the completion code and the SYSERR code, one per
        // line, each indented five spaces.
        if (completionErrorMessages != null && completionErrorMessages.size() > 0) {
            writeLog.append(Messages.getString("JobCompletionInfo.execution.errors.heading.txt"));
            writeLog.append('\n');
            for (String completionErrors : completionErrorMessages) {
                writeLog.append("     " + completionErrors);
                writeLog.append('\n');
            }
        }
        writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.syser.code.fmt"), this.sysErrCode));
        writeLog.append('\n');
        writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.completion.status.fmt"), this.executionStatus));
        writeLog.append('\n');
        // The cause heading is shared by both layouts: one message goes on the heading's own line
        // after a space, while two or more go on separate indented lines below it. For example, a
        // single message "timeout" yields "<cause heading> timeout".
        if (executionStatusMessages != null && executionStatusMessages.size() > 0) {
            writeLog.append(Messages.getString("JobCompletionInfo.completion.status.cause.txt"));
            if (executionStatusMessages.size() > 1) {
                writeLog.append('\n');
                for (String statusMsg : executionStatusMessages) {
                    writeLog.append("     " + statusMsg);
                    writeLog.append('\n');
                }
            } else {
                writeLog.append(" " + executionStatusMessages.get(0));
                writeLog.append('\n');
            }
        }

        // Blank line separating the status part from the optional lists of missing tables,
        // progress errors and exceptions that follow.
        writeLog.append('\n');

        if (missingTables != null && missingTables.size() > 0) {
            writeLog.append(Messages.getString("JobCompletionInfo.resultstables.missing.heading.txt"));
            writeLog.append('\n');

            for (String missingTableName : missingTables) {
                writeLog.append("     " + missingTableName);
                writeLog.append('\n');
            }
        }
        
        if (progressErrors != null && progressErrors.size() > 0) {
            writeLog.append(Messages.getString("JobCompletionInfo.execution.progress.errors.heading.txt"));
            writeLog.append('\n');

            for (String progressErrorMsg : progressErrors) {
                writeLog.append("     " + progressErrorMsg);
                writeLog.append('\n');
            }
        }

        // Messages from addErrorMessage are printed last, under the exceptions heading.
        if (errorMessages != null && errorMessages.size() > 0) {
            writeLog.append(Messages.getString("JobCompletionInfo.exceptions.txt"));
            writeLog.append('\n');
            for (String exceptionMsg : errorMessages) {
                writeLog.append("     " + exceptionMsg);
                writeLog.append('\n');
            }
        }

        // The block ends with the closing banner and no trailing newline, while it begins with two
        // newlines.
        writeLog.append('\n');
        writeLog.append("***************************************************************");

        return writeLog.toString();
    }

}
