/*
 * Checked exception that carries, besides its message and cause, a scenario name/version string
 * and a flag read back through isNameAlreadyIncluded; the no-arg constructor leaves the name null
 * and the flag false.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

public class ExportException extends Exception {

	private String scenarioNameVersion; 
	private boolean nameIncluded;
	
	public ExportException() {
		super();
	}
	
	public ExportException(String scenarioNameVersion, String message, Throwable throwable, boolean nameIncluded) {
		super(message, throwable);
		this.scenarioNameVersion = scenarioNameVersion;
		this.nameIncluded = nameIncluded;
	}
 
	public boolean isNameAlreadyIncluded() {
		return nameIncluded; 
	}
	
	public String getScenarioNameVersion() {
		return scenarioNameVersion;
	}
}
