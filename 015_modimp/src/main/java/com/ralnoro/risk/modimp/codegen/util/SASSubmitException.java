package com.ralnoro.risk.modimp.codegen.util;

/**
 * Exception indicating problems submitting code to SAS.
 * This class also stores information from the SAS runtime log.
 */
public class SASSubmitException extends Exception {

	/**
	 * The submitted code and each log portion are kept apart so callers can show the errors
	 * without parsing the full log.
	 */
	private String submittedCode;

	private String errorLog;

	private String warningLog;
	
	private String fullRunLog;

	/**
	 * Constructor
	 */
	public SASSubmitException() {
    	// A checked exception, so callers that submit code must handle or declare a failed
    	// submission.
    	super();
    }

    /**
     * Constructor 
     * @param message
     */
    public SASSubmitException(String message) {
    	super(message);
    }

    /**
     * Constructor
     * 
     * @param cause
     */
    public SASSubmitException(Throwable cause) {
    	super(cause);

    }
    /**
     * This is the only constructor that fills in the code and log fields; the others leave them
     * null until the setters are called.
     */
    public SASSubmitException(String message,Throwable cause, String submittedCode, String errorLog,String warnLog,String fullLog) {
    	super(message, cause);
    	this.submittedCode = submittedCode;
    	this.errorLog = errorLog;
    	this.warningLog = warnLog;
    	this.fullRunLog = fullLog;
    }

	/**
	 * @return the submitted code
	 */
	public String getSubmittedCode() {
		return submittedCode;
	}

	/**
	 * @param submittedCode the submitted code to set
	 */
	public void setSubmittedCode(String submittedCode) {
		this.submittedCode = submittedCode;
	}

	/**
	 * @return the error issue portion of the SAS log
	 */
	public String getErrorLog() {
		return errorLog;
	}

	/**
	 * @param errorLog the error issue portion of the SAS log
	 */
	public void setErrorLog(String errorLog) {
		this.errorLog = errorLog;
	}

	/**
	 * @return the warning log 
	 */
	public String getWarningLog() {
		return warningLog;
	}

	/**
	 * @param warningLog the warning log
	 */
	public void setWarningLog(String warningLog) {
		this.warningLog = warningLog;
	}

	
	/**
	 * @return the full run log from SAS
	 */
	public String getFullRunLog() {
		return fullRunLog;
	}

	/**
	 * @param fullRunLog the full run log from SAS
	 */
	public void setFullRunLog(String fullRunLog) {
		this.fullRunLog = fullRunLog;
	}
 
}
