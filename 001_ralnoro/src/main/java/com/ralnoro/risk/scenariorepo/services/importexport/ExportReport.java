/*
 * Mutable holder for the outcome of a scenario export: where the output went, which scenarios were
 * requested, succeeded or failed, and exceptions keyed per scenario. The constructor starts every
 * list and the map empty, and each list setter turns null into a new empty list, so those getters
 * never return null. setScenarioExceptions has no such guard and stores null as given. Nothing
 * keeps the three lists consistent with each other; callers fill them.
 */
package com.ralnoro.risk.scenariorepo.services.importexport;

import com.ralnoro.risk.scenariorepo.api.ScenarioDetails;
import com.ralnoro.risk.scenariorepo.api.ServerLocationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportReport {
	
	/**
	 * Starts as an empty array rather than null, so its length can be read before setColumnNames
	 * runs; the setter itself stores null unchanged.
	 */
	private String[] columnNames = new String[0]; 
	
	private String location;
	private String fileName; 
	
	private List<ScenarioDetails> requested;
	private List<ScenarioDetails> successful;
	private List<ScenarioDetails> failed;

	private boolean combinedNameVersion;

	/**
	 * Null until setBodyException is called; kept apart from the per-scenario exceptions.
	 */
	private Exception _bodyException = null; 
	
	/**
	 * Returned live by its getter, so callers add entries to this map directly.
	 */
	private Map<String, Exception>scenarioExceptions;

	public ExportReport() {
		requested = new ArrayList<ScenarioDetails>();
		successful = new ArrayList<ScenarioDetails>();
		failed = new ArrayList<ScenarioDetails>();
		scenarioExceptions = new HashMap<String, Exception>();
	}
	
	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] writeColumns) {
		this.columnNames = writeColumns;
	}
	
	public String getLocation() {
		return location;
	}
	
	public void setLocation(String loc) {
		location = loc;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setFileName(String filename) {
		fileName = filename;
	}
	
	/**
	 * Defaults to LIBNAME until setLocationType runs; the setter also accepts null.
	 */
	private ServerLocationType locationType = ServerLocationType.LIBNAME; 
	
	public ServerLocationType getLocationType() {
		return locationType;
	}
	
	public void setLocationType(ServerLocationType lt) {
		locationType = lt; 
	}
	
	
	/**
	 * Both stay at their defaults, false and null, until set.
	 */
	private boolean executed = false;  
	private com.ralnoro.commons.rest.util.Error failureCause; 
	
	public boolean isExecuted() {
		return executed;
	}
	
	public void setExecuted(boolean b) {
		executed = b;
	}
	
	public com.ralnoro.commons.rest.util.Error getFailureCause() {
		return failureCause;
	}
	
	public void setFailureCause(com.ralnoro.commons.rest.util.Error e) {
		failureCause = e;
	}
	
	/**
	 * The live list is returned, not a copy, so a caller's changes alter this report.
	 */
	public List<ScenarioDetails> getRequested() {
		return requested;  
	}
	
	public void setRequested (List<ScenarioDetails> details) {
		requested = (details == null ? new ArrayList<ScenarioDetails>() : details);  	
	}
	
	public List<ScenarioDetails> getSuccessful() {
		return successful;
	}
	
	public void setSuccesful(List<ScenarioDetails> success) {
		successful = (success == null ? new ArrayList<ScenarioDetails>() : success);
	}
	
	public List<ScenarioDetails> getFailed() {
		return failed;  
	}
	
	public void setFailed(List<ScenarioDetails> f) {
		failed = (f == null ? new ArrayList<ScenarioDetails>() : f);  
	}
	
	
	
	public boolean isCombineNameVersion() {
		return combinedNameVersion;  
	}
	
	public void setCombineNameVersion(boolean c) {
		combinedNameVersion = c;
	}
	
	public Exception getBodyException() {
		return _bodyException;
	}
	
	public void setBodyException(Exception e) {
		_bodyException = e; 
	}

	public Map<String, Exception> getScenarioExceptions() {
		return scenarioExceptions;
	}

	public void setScenarioExceptions(Map<String, Exception> scenarioExceptions) {
		this.scenarioExceptions = scenarioExceptions;
	}
	
	
	
	
}
