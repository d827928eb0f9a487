package com.ralnoro.risk.modimp.jobexecution.exceptions;

import com.ralnoro.risk.modimp.jobexecution.RB;

import java.text.MessageFormat;
import java.util.MissingResourceException;

/**
 * Exception ojbect returned when a user calls a JobExecution Service and something doesn't work.
 * This class contains several static convenience methods for creating exceptions returned on one
 * or more job services.  These methods each create a message that contains an optional message
 * fragment, a standard message, and the job ID for which the operation was tried.
 *
 */
public class JobExecException extends java.lang.Exception {

    /**
     * The java.io.Serializable serial version UID.
     */
    private static final long serialVersionUID = -7174334771353043565L;

    /**
     * Creates a new instance of <code>JobExecException</code> without detail message.
     */
    public JobExecException() {
        // Default constructor.
    }

    /**
     * Constructs an instance of <code>JobExecException</code> with the specified detail message.
     *
     * @param message
     *            the detail message.
     * @param e
     *            a <code>Throwable</code> object.
     */
    public JobExecException(final String message, final Throwable e) {
        super(message, e);
    }

    /**
     * Constructs an instance of <code>JobExecException</code> with the specified detail message.
     *
     * @param msg
     *            the detail message.
     */
    public JobExecException(final String msg) {
        super(msg);
    }

    /**
     * Constructs an instance of <code>JobExecException</code> with a
     * Throwable as the reason for the exception.
     * @param thrwble
     *            a <code>Throwable</code> actually cause this exception.
     */
    public JobExecException(final Throwable thrwble) {
        super(thrwble);
    }

    /**
     * Creates a JobExecException with information about the job and the exception.
     * @param jobID The ID of the job being released.
     * @param addMessage The additional information.
     * @param addException The Exception that was thrown.
     * @return The new JobExecException that was thrown.
     */
    public static JobExecException jobReleaseException(final String jobID, final String addMessage,
            final Exception addException) {
        // The job ID fills placeholder {0} of the format text. No plain key is passed, so a null
        // jobID is formatted into the text too.
        String msg = formattedMessage(addMessage, null, "Job.exception.releasing.jobs.fmt", jobID); //$NON-NLS-1$
        return new JobExecException(msg, addException);
    }

    /**
     * Creates a JobExecException with information about the job and the exception.
     * @param jobID The ID of the job to retrieve.
     * @param addMessage The additional information.
     * @param addException The Exception that was thrown.
     * @return The new JobExecException that was thrown.
     */
    public static JobExecException getSASLogException(final String jobID, final String addMessage,
            final Exception addException) {
        // No plain key is passed, so a null jobID is formatted into the text too.
        String msg = formattedMessage(addMessage, null, "Job.exception.getting.sas.log.fmt", jobID); //$NON-NLS-1$
        return new JobExecException(msg, addException);
    }

    /**
     * Creates a JobExecException with information about the job and the exception.
     * @param jobID The ID of the job to retrieve
     * @param addMessage Additional info to display
     * @param addException The Exception that was thrown.
     * @return The new JobExecExecption that was thrown.
     */
    public static JobExecException getJobStatusException(final String jobID, final String addMessage,
            final Exception addException) {
        // Both keys are passed. A non-null jobID uses the ".fmt" text with the ID filled in, and a
        // null jobID falls back to the plain ".txt" text.
        String msg = formattedMessage(addMessage, "Job.exception.getting.jobs.status.txt", //$NON-NLS-1$
                "Job.exception.getting.job.status.fmt", jobID); //$NON-NLS-1$
        return new JobExecException(msg, addException);
    }

    /**
     * Creates a JobExecException with information about the job and the exception.
     * @param addMessage The additional information.
     * @param addException The Exception that was thrown.
     * @return The new JobExecException that was thrown.
     */
    public static JobExecException queryJobsException(final String addMessage, final Exception addException) {
        // No job ID applies, so only the plain key is used and the message carries no ID.
        String msg = formattedMessage(addMessage, "Job.exception.querying.jobs.txt", null, null); //$NON-NLS-1$
        return new JobExecException(msg, addException);
    }

    /**
     * Creates a JobExecException with information about the job and the exception.
     * @param jobID The ID of the job to get the results of.
     * @param addMessage The additional information.
     * @param addException The Exception that was thrown.
     * @return The new JobExecException that was thrown.
     */
    public static JobExecException getJobResultsException(final String jobID, final String addMessage,
            final Exception addException) {
        // No plain key is passed, so a null jobID is formatted into the text too.
        String msg = formattedMessage(addMessage, null, "Job.exception.getting.results.fmt", jobID); //$NON-NLS-1$
        return new JobExecException(msg, addException);
    }

    /**
     * Creates a JobExecException with information about the job and the exception.
     * @param jobID The ID of the job to be cancelled.
     * @param addMessage The additional information.
     * @param addException The Exception that was thrown.
     * @return The new JobExecException that was thrown.
     */
    public static JobExecException jobCancelException(final String jobID, final String addMessage, final Exception addException) {
        // No plain key is passed, so a null jobID is formatted into the text too.
        String msg = formattedMessage(addMessage, null,
                "Job.exception.cancelling.job.fmt", jobID); //$NON-NLS-1$
        return new JobExecException(msg, addException);
    }

    /**
     * Creates a JobExecException with information about the job and the exception.
     * @param addMessage The additional information to display.
     * @param addException The Exception that was thrown.
     * @return The new JobExecException that was thrown.
     */
    public static JobExecException jobSubmitException(final String addMessage, final Exception addException) {
        // No job ID exists yet at submit time, so the plain key is used.
        String msg = formattedMessage(addMessage, "Job.exception.submitting.job.txt", null, null); //$NON-NLS-1$
        return new JobExecException(msg, addException);
    }

    /**
     * Creates a JobExecException with information about the job and the exception.
     * @param addMessage The additional info to display.
     * @param addException The Exception that was thrown.
     * @return The new JobExecException that was thrown.
     */
    public static JobExecException jobCreateException(final String addMessage, final Exception addException) {
        // No job ID exists yet at create time, so the plain key is used.
        String msg = formattedMessage(addMessage, "Job.exception.creating.job.txt", null, null); //$NON-NLS-1$
        return new JobExecException(msg, addException);
    }

    /*
     * Return the formatted form of a piece of text with the additionalMessage added.
     *
     * @param addMessage The additional message area.
     * @param key The key to the pure message.
     * @param formatKey The key to the message format to be applie to contentString.
     * @param contentString The string that is being embedded into formatKey
     * @return The formatted message.
     */
    private static String formattedMessage(final String addMessage, final String key, final String formatKey,
            final String contentString) {
        String msg = null;

        // The plain key is looked up when there is no format key, or when the content is null and
        // a plain key is given; otherwise the format branch is taken.
        if (((contentString == null) && (key != null)) || (formatKey == null)) {
            try {
                msg = RB.getString(key);
            } catch (MissingResourceException mre) { // NOPMD
                // A missing bundle entry does not fail the caller. The key text itself becomes the
                // message, so the exception still has a readable text.
                msg = key;
            }
        } else {
            try {
                String formatString = RB.getString(formatKey);
                // MessageFormat replaces {0} with the content. For a format "Error for job {0}"
                // and ID "J42", the result is "Error for job J42".
                msg = MessageFormat.format(formatString, contentString);
            } catch (MissingResourceException mre) { // NOPMD
                // If the format entry is missing, the raw format key is used and the job ID is
                // left out of the message.
                msg = formatKey;
            }
        }

        // A null addMessage leaves the base text unchanged. For a base "Cannot cancel" and
        // "timeout", the result is "Cannot cancel : timeout".
        if (addMessage != null) {
            msg = msg + " : " + addMessage; //$NON-NLS-1$
        }

        return msg;
    }

}
