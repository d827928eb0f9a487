package com.ralnoro.stress.rest.reps;

/**
 * Class to hold a SAS log
 */
public class SASLog {

	private String logText;
	
	public SASLog() {
		// empty
	}
	/**
	 * Create a new SAS log based on the log text input parameter
	 * @param log The text of the SAS log
	 */
	public SASLog(String log) {
		this.logText = log;
	}
	
	/**
	 * @return the logText of this SAS log
	 */
	public String getLogText() {
		return logText;
	}
	
	/**
	 * @param log The text of the SASLog
	 */
	public void setLogText(String log) {
		logText = log;
	}
}
