/*
 * Collects what is known about one job run: its two identifiers, four timestamps, completion and
 * system error codes, an execution status, and five optional lists of messages. getLogData then
 * renders all of it as a framed text block for a log. Callers fill the object through the add, set
 * and updateFrom methods in any order, and getLogData reports whatever has been set at the time it
 * is called. Each message list stays null until its first add, so the matching log section appears
 * only once something has been recorded for it.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.jobexecution.client.JobStatus;
import com.ralnoro.svcs.jobexecution.client.TaskStatus;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class JobCompletionInfo {

	private String jobId;
	private String jobSystemId;
	
	private Date submittedTime;
	private Date queuedTime;
	private Date startedTime;
	private Date completedTime;
	
	private String completionCode; // SAS completion code
	private String sysErrCode; // system error code
	private String executionStatus;
	
	/**
	 * Each of these lists is created on its first add. Null means nothing was recorded, and
	 * getLogData then leaves out that section.
	 */
	@Nullable private List<String> errorMessages; // general error messages
	@Nullable private List<String> missingTables; // results tables missing
	@Nullable private List<String> progressErrors; // execution progress error messages
	@Nullable private List<String> completionErrorMessages; // error messages from SAS code when execution failure occurs
	@Nullable private List<String> executionStatusMessages; // the codes related to the overall status value
	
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
	 * Appends every name in the given list. The argument must be non-null, because addAll on a
	 * null collection throws NullPointerException.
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
	 * Overwrites all four timestamps with the values from the status. This replaces whatever an
	 * earlier updateFromTaskStatus call set, so the last update wins.
	 */
	public void updateFromJobStatus(JobStatus jobStatus) {
		submittedTime = jobStatus.getSubmittedTime();
		queuedTime = jobStatus.getQueuedTime();
		startedTime = jobStatus.getStartedTime();
		completedTime = jobStatus.getCompletedTime();
	}
	
	public void updateFromTaskStatus(TaskStatus taskStatus) {
		submittedTime = taskStatus.getSubmittedTime();
		queuedTime = taskStatus.getQueuedTime();
		startedTime = taskStatus.getStartedTime();
		completedTime = taskStatus.getCompletedTime();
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
	 * The block opens with a blank line pair and an asterisk rule around the localized title. It
	 * then lists the job id, system id, times, completion code and status, followed by any
	 * optional sections. Each line comes from a Messages resource pattern filled by MessageFormat,
	 * and a field that was never set is printed as "null".
	 */
	public String getLogData(String taskName) {
		StringBuffer writeLog = new StringBuffer();
		writeLog.append('\n');
		writeLog.append('\n');
		writeLog.append("***************************************************************");
		writeLog.append('\n');
		writeLog.append(Messages.getString("JobCompletionInfo.title.txt"));
		writeLog.append('\n');
		writeLog.append("***************************************************************");
		writeLog.append('\n');
		writeLog.append('\n');
		writeLog.append(jobId);
		writeLog.append('\n');
		writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.system.job.id.fmt"), jobSystemId));
		writeLog.append('\n');
		writeLog.append('\n');
		
		// The Date objects are passed through unchanged, so their text form depends on the pattern
		// stored in the message resource.
		writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.submitted.time.fmt"), submittedTime));
		writeLog.append('\n');
		writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.queued.time.fmt"), queuedTime));
		writeLog.append('\n');
		writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.started.time.fmt"), startedTime));
		writeLog.append('\n');
		writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.completed.time.fmt"), completedTime));
		writeLog.append('\n');
		writeLog.append('\n');
		
		writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.system.completion.code.fmt"), completionCode));
		writeLog.append('\n');
		
		// any error messages generated when problem happened during SAS execution
		if (completionErrorMessages != null && completionErrorMessages.size() > 0) {
		    writeLog.append(Messages.getString("JobCompletionInfo.execution.errors.heading.txt"));
		    writeLog.append('\n');
		    
		    for (String completionErrors : completionErrorMessages) {
		        writeLog.append("     " + completionErrors);
		        writeLog.append('\n');
		    }
		}
		
		// The completion code line is always written, but the system error code line appears only
		// when that code is neither null nor empty.
		if (StringUtils.isNotEmpty(sysErrCode)) {
			writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.syser.code.fmt"), sysErrCode));
			writeLog.append('\n');
		}
		
		writeLog.append(MessageFormat.format(Messages.getString("JobCompletionInfo.completion.status.fmt"), executionStatus));
		writeLog.append('\n');
		
		if (executionStatusMessages != null && executionStatusMessages.size() > 0) {
			
			writeLog.append(Messages.getString("JobCompletionInfo.completion.status.cause.txt"));
			
			// With one message, the cause stays on the heading line after a space, as in
			// "cause-heading X". With two or more, the heading ends its line and each message
			// follows on an indented line.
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
		
		// A blank line separates the status part from the list sections. Those sections follow in
		// a fixed order: missing tables, progress errors, then exceptions.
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
		
		if (errorMessages != null && errorMessages.size() > 0) {
			writeLog.append(Messages.getString("JobCompletionInfo.exceptions.txt"));
			writeLog.append('\n');
			for (String exceptionMsg : errorMessages) {
				writeLog.append("     " + exceptionMsg);
				writeLog.append('\n');
			}
		}
		// The closing rule has no newline after it.
		writeLog.append('\n');
		writeLog.append("***************************************************************");
		
		return writeLog.toString();
	}
}
