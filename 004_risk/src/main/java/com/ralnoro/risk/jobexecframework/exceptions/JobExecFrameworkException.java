package com.ralnoro.risk.jobexecframework.exceptions;

import com.ibm.icu.text.MessageFormat;
import com.ralnoro.risk.jobexecframework.RB;

import java.util.MissingResourceException;

/**
 * This class contains static factory methods for JobExecFrameWork exceptions that servies catch and presents.
 * Currently the intention of many of the methods is to provide three types of messages, a generic message, the output of the server side exception, and a detailed message.
 * This class provides the ability to return exceptions using this model
 */
public class JobExecFrameworkException extends Exception {

	private static final long serialVersionUID = -7174334771353043565L;

	public JobExecFrameworkException() {
		super();
	}
	
	public JobExecFrameworkException(String message, Throwable cause) {
		super(message, cause);
	}

	public JobExecFrameworkException(String message) {
		super(message);
	}
	
	public JobExecFrameworkException(Throwable cause) {
		super(cause);
	}
	
	public static JobExecFrameworkException jobReleaseException(String jobID, String addMessage, Exception e) {
		// No plain-text key is given, so a null jobID is formatted into the text too.
		String msg = formattedMessage(addMessage, null, "Job.exception.releasing.jobs.fmt", jobID);
		return new JobExecFrameworkException(msg, e);
	}
	
	public static JobExecFrameworkException getSASLogException(String jobID, String addMessage, Exception e) {
		String msg = formattedMessage(addMessage, "Job.exception.getting.sas.log.fmt", null, jobID);
		return new JobExecFrameworkException(msg, e);
	}
	
	
	/**
	 * Produce an exception for a failure to obtain the status of a job.
	 * <ul>
	 * <li>Based upon addMessage, msg becomes one of the following:
	 * 	<ol>
	 * 		<li>A generic error message with a colon : and the addMessage appended</li>
	 * 		<li>A message with jobID substituted into the message</li>
	 *      <li>A message with jobID substituted into the message and a colon : and the addMessage appended</li>
	 *  </ol>
	 * <li>Wrap the message in a JobExecFrameworkException with the passed exception e as the cause</li>
	 * </ul>
	 *
	 * @param jobID the Jobid for the job
	 * @param addMessage an additional message
	 * @param e the exception that was thrown
	 * @return the wrapped exception
	 */
	public static JobExecFrameworkException getJobStatusException(String jobID, String addMessage, Exception e) {
		// Supplies both keys, so a null jobID, as passed when several jobs were asked for, uses
		// the generic status text.
		String msg = formattedMessage(addMessage, "Job.exception.getting.jobs.status.txt", "Job.exception.getting.job.status.fmt", jobID);
		return new JobExecFrameworkException(msg, e);
	}
	
	public static JobExecFrameworkException queryJobsException(String addMessage, Exception e) {	
		String msg = formattedMessage(addMessage, "Job.exception.querying.jobs.txt", null, null);
		return new JobExecFrameworkException(msg, e);
	}
		
	public static JobExecFrameworkException getJobResultsException(String jobID, String addMessage, Exception e) {
		String msg = formattedMessage(addMessage, null, "Job.exception.getting.results.fmt", jobID);
		return new JobExecFrameworkException(msg, e);
	}
	
	
	public static JobExecFrameworkException jobCancelException(String jobID, String addMessage, Exception e) {
		String msg = formattedMessage(addMessage, null, "Job.exception.cancelling.job.fmt", jobID);
		return new JobExecFrameworkException(msg, e);
	}
	
	public static JobExecFrameworkException jobSubmitException(String addMessage, Exception e) {
		String msg = formattedMessage(addMessage, "Job.exception.submitting.job.txt", null, null);
		return new JobExecFrameworkException(msg, e);
	}
	
	public static JobExecFrameworkException jobCreateException(String addMessage, Exception e) {
		String msg = formattedMessage(addMessage, "Job.exception.creating.job.txt", null, null);
		return new JobExecFrameworkException(msg, e);
	}

	/**
	 * Internal utility method for creating specialized exception messages
	 * <ul>
	 * <li>For a simple message, that message that will display is provided as a key string
	 * <li>For a message containing a value, we provide the key and the value that will be contained and substituted into the message
	 * <li>We may also add an additional string addMessage to the message (in colon seperated format) 
	 * </ul>
	 * 
	 * @param addMessage an additional message that will be colon seperated appended to the message.
	 * @param key the key for a message, used if no addtionalKeyValue is provided
	 * @param additionalKey the key to a message in a MessageFormat, used if additonalKeyValue or no key is provided
	 * @param additionalKeyValue the value substituted into a message if additional key is provided
	 * @return the formatted string
	 */
	private static String formattedMessage(String addMessage, String key, String additionalKey,  String additionalKeyValue) 
	{
		// Stays null only if the chosen key is null and the lookup does not throw; a non-null
		// addMessage is then appended to the text "null".
		String msg = null;
		
		// The format key is used when it is non-null and either its value or no plain key is
		// given. Otherwise the plain key is used, so a call with jobID null falls back to the
		// generic text where one is given.
		if(additionalKey != null && (additionalKeyValue != null || key == null))
		{
			try
			{
				String formatString = RB.getString(additionalKey);
				// ICU MessageFormat substitutes the value for {0}; a format text "Cannot get
				// status of job {0}" with "42" gives "Cannot get status of job 42".
				msg = MessageFormat.format(formatString, new Object[]{additionalKeyValue});
			}
			catch(MissingResourceException mre)
			{
				// A missing bundle entry yields the raw key itself, so the message is never lost,
				// just unlocalized.
				msg = additionalKey;
			}
		}
		else
		{
			try
			{
				msg = RB.getString(key);
			}
			catch(MissingResourceException mre)
			{
				msg = key;
			}
		}
		
		// Appended with " : ", so "Failed" plus "timeout" gives "Failed : timeout".
		if(addMessage != null)
			msg += " : " + addMessage;
		
		return msg;
	}
	
}
