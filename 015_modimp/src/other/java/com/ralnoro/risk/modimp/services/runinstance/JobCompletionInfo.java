/*
 * Collects the outcome of one job run and renders it as a framed, multi-line log report. Callers
 * build an instance with the two identifiers, then fill it in any order through the add and set
 * methods and updateFromJobStatus, and finally call getLogData, which reads whatever state is
 * present at that moment. Message lists are created only on their first add, so a category that
 * never received anything stays null and its report section is left out. Scalar fields that were
 * never set reach MessageFormat as null and print as "null".
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.jobexecution.client.JobStatus;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

public class JobCompletionInfo {
    private String jobId;
    private String jobSystemId;
    private Date submittedTime;
    private Date queuedTime;
    private Date startedTime;
    private Date completedTime;
    private String completionCode;
    private String sysErrCode;
    private String executionStatus;
    /**
     * Each of these lists is null until its first add; getLogData treats null and empty the same
     * way and skips the section.
     */
    @Nullable private List<String> missingTables;
    @Nullable private List<String> progressErrors;
    @Nullable private List<String> errorMessages;
    @Nullable private List<String> completionErrorMessages;
    @Nullable private List<String> executionStatusMessages;

    public JobCompletionInfo(String jobId, String jobSystemId) {
        this.jobId = jobId;
        this.jobSystemId = jobSystemId;
    }

    public void addErrorMessage(String errorMessage) {
        if (errorMessages == null) {
            errorMessages = new ArrayList<>();
        }
        errorMessages.add(errorMessage);
    }

    public void addCompletionErrorMessage(String errorMessage) {
        if (completionErrorMessages == null) {
            completionErrorMessages = new ArrayList<>();
        }
        completionErrorMessages.add(errorMessage);
    }

    /**
     * Appends every name in the given list, duplicates included; a null argument makes addAll
     * throw a NullPointerException.
     */
    public void addMissingTables(List<String> missingTableNames) {
        if (missingTables == null) {
            missingTables = new ArrayList<>();
        }
        missingTables.addAll(missingTableNames);
    }

    public void addProgressError(String progressError) {
        if (progressErrors == null) {
            progressErrors = new ArrayList<>();
        }
        progressErrors.add(progressError);
    }

    public void addExecutionStatusMessage(String statusMessage) {
        if (executionStatusMessages == null) {
            executionStatusMessages = new ArrayList<>();
        }
        executionStatusMessages.add(statusMessage);
    }

    /**
     * Overwrites all four timestamps, including with null when the status lacks one; the codes and
     * execution status are untouched and must be set separately.
     */
    public void updateFromJobStatus(JobStatus jobStatus) {
        submittedTime = jobStatus.getSubmittedTime();
        queuedTime = jobStatus.getQueuedTime();
        startedTime = jobStatus.getStartedTime();
        completedTime = jobStatus.getCompletedTime();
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
     * Sections appear in a fixed order: the title banner, the identifiers, the four times, the
     * completion code with its errors, the system error code, the status with its cause, and then
     * missing tables, progress errors and exceptions. List entries are indented by five spaces,
     * each on its own line.
     */
    public String getLogData(String taskName) {
        StringBuffer LOGMSG = new StringBuffer();
        LOGMSG.append('\n');
        LOGMSG.append('\n');
        LOGMSG.append("***************************************************************");
        LOGMSG.append('\n');
        // Date and other arguments are formatted by MessageFormat according to the resource
        // pattern, so a plain placeholder renders a Date in the locale's short date-time form.
        LOGMSG.append(MessageFormat.format(Messages.getString("JobCompletionInfo.title.fmt"), taskName));
        LOGMSG.append('\n');
        LOGMSG.append("***************************************************************");
        LOGMSG.append('\n');
        LOGMSG.append('\n');
        // The job id is written on its own line with no label, unlike the system job id below it.
        LOGMSG.append(jobId);
        LOGMSG.append('\n');
        LOGMSG.append(MessageFormat.format(Messages.getString("JobCompletionInfo.system.job.id.fmt"), jobSystemId));
        LOGMSG.append('\n');
        LOGMSG.append('\n');
        LOGMSG.append(MessageFormat.format(Messages.getString("JobCompletionInfo.submitted.time.fmt"), submittedTime));
        LOGMSG.append('\n');
        LOGMSG.append(MessageFormat.format(Messages.getString("JobCompletionInfo.queued.time.fmt"), queuedTime));
        LOGMSG.append('\n');
        LOGMSG.append(MessageFormat.format(Messages.getString("JobCompletionInfo.started.time.fmt"), startedTime));
        LOGMSG.append('\n');
        LOGMSG.append(MessageFormat.format(Messages.getString("JobCompletionInfo.completed.time.fmt"), completedTime));
        LOGMSG.append('\n');
        LOGMSG.append('\n');
        LOGMSG.append(MessageFormat.format(Messages.getString("JobCompletionInfo.system.completion.code.fmt"), completionCode));
        LOGMSG.append('\n');

        // Completion errors sit between the completion code and the system error code, so they
        // read as detail for that code.
        if ((completionErrorMessages != null) && (completionErrorMessages.size() > 0)) {
            LOGMSG.append(Messages.getString("JobCompletionInfo.execution.errors.heading.txt"));
            LOGMSG.append('\n');
            for (String completionErrors : completionErrorMessages) {
                LOGMSG.append("     " + completionErrors);
                LOGMSG.append('\n');
            }
        }

        LOGMSG.append(MessageFormat.format(Messages.getString("JobCompletionInfo.syser.code.fmt"), sysErrCode));
        LOGMSG.append('\n');
        LOGMSG.append(MessageFormat.format(Messages.getString("JobCompletionInfo.completion.status.fmt"), executionStatus));
        LOGMSG.append('\n');
        if ((executionStatusMessages != null) && (executionStatusMessages.size() > 0)) {
            LOGMSG.append(Messages.getString("JobCompletionInfo.completion.status.cause.txt"));
            // With a single message the cause goes inline after the heading text, for example
            // ["timeout"] gives "<cause text> timeout". With two or more, the heading ends its
            // line and each message follows indented, for example ["a","b"] gives the heading and
            // then "     a" and "     b".
            if (executionStatusMessages.size() > 1) {
                LOGMSG.append('\n');
                for (String statusMsg: executionStatusMessages) {
                    LOGMSG.append("     " + statusMsg);
                    LOGMSG.append('\n');
                }
            } else {
                LOGMSG.append(" " + executionStatusMessages.get(0));
                LOGMSG.append('\n');
            }
        }
        // This blank line always separates the status block from the optional list sections, even
        // when none of them follow.
        LOGMSG.append('\n');

        if ((missingTables != null) && (missingTables.size() > 0)) {
            LOGMSG.append(Messages.getString("JobCompletionInfo.resultstables.missing.heading.txt"));
            LOGMSG.append('\n');
            for (String missingTableName : missingTables) {
                LOGMSG.append("     " + missingTableName);
                LOGMSG.append('\n');
            }
        }

        if ((progressErrors != null) && (progressErrors.size() > 0)) {
            LOGMSG.append(Messages.getString("JobCompletionInfo.execution.progress.errors.heading.txt"));
            LOGMSG.append('\n');
            for (String progressErrorMsg :progressErrors) {
                LOGMSG.append("     " + progressErrorMsg);
                LOGMSG.append('\n');
            }
        }

        if ((errorMessages != null) && (errorMessages.size() > 0)) {
            LOGMSG.append(Messages.getString("JobCompletionInfo.exceptions.txt"));
            LOGMSG.append('\n');
            for (String exceptionMsg : errorMessages) {
                LOGMSG.append("     " + exceptionMsg);
                LOGMSG.append('\n');
            }
        }
        // The closing rule has no trailing newline, so the caller controls what follows the
        // report.
        LOGMSG.append('\n');
        LOGMSG.append("***************************************************************");
        return LOGMSG.toString();
    }

}
