/*
 * Describes one run of a script. It adds to CreateScriptRunRequest the run key, status,
 * timestamps, the running user, errors, the as-of date and output files, using the Status and
 * OutputFile types of ModelGroupRun. The run key also serves as the id through getId and setId.
 * Running time is computed from the start and end timestamps rather than stored. objectType is
 * fixed at ScriptRun and is left out of JSON by JsonIgnoreProperties.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.util.Utils;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A run of a Script, carrying the same run state as a ModelGroupRun.
 */
@JsonIgnoreProperties({"objectType"})
public class ScriptRun extends CreateScriptRunRequest {

	private int runKey;
	private ModelGroupRun.Status status;
	private Timestamp created;
	private Timestamp updated;
	private Timestamp started;
	private Timestamp ended;
	private String runByUserId="";
	private String runByUserName="";
	// No default, so getErrors returns null until a list is set.
	private List<String> errors;

	private Date asOfDate;

	private String outDir = "";
	private List<ModelGroupRun.OutputFile> outputFiles = new ArrayList<ModelGroupRun.OutputFile>();
	
	private ObjectType objectType = ObjectType.ScriptRun;

	public int getRunKey() {
		return this.runKey;
	}
	public void setRunKey(int runKey) {
		this.runKey = runKey;
	}
	
	// Alias over runKey, so an id and a runKey land in the same field.
	public int getId() { return getRunKey(); }
	public void setId(int id) { setRunKey(id); }

	public ModelGroupRun.Status getStatus() {
		return this.status;
	}
	public void setStatus(ModelGroupRun.Status status) {
		this.status = status;
	}

	public List<String> getErrors() {
		return this.errors;
	}
	public void setErrors(List<String> errors) {
		this.errors = errors;
	}

	public String getRunByUserId() {
		return this.runByUserId;
	}
	public void setRunByUserId(String runByLoginId) {
		this.runByUserId = Utils.nonNullTrim(runByLoginId);
	}

	public String getRunByUserName() {
		return this.runByUserName == null ? "" : this.runByUserName;
	}
	public void setRunByUserName(String runByUserName) {
		this.runByUserName = Utils.nonNullTrim(runByUserName);
	}

	public Timestamp getCreated() {
		return this.created;
	}
	public void setCreated(Timestamp created) {
		this.created = created;
	}

	public Timestamp getUpdated() {
		return this.updated;
	}
	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}

	public Timestamp getStarted() {
		return this.started;
	}
	public void setStarted(Timestamp started) {
		this.started = started;
	}

	public Timestamp getEnded() {
		return this.ended;
	}
	public void setEnded(Timestamp ended) {
		this.ended = ended;
	}

	// Accepts a value and discards it, so input carrying runningTimeInSeconds can be bound without
	// changing the computed result.
	public void setRunningTimeInSeconds(int notUsed) {
		//read only, the value is computed
	}
	// Whole seconds, truncated: a start of 10:00:00.000 and an end of 10:01:30.900 give 90900 ms /
	// 1000 = 90. With no end the current time is used, and with no start the result is 0.
	public int getRunningTimeInSeconds() {
		if (this.started != null) {
			if (this.ended != null) {
				return (int)((this.ended.getTime() - this.started.getTime())/1000);
			} else {
				return (int)((System.currentTimeMillis() - this.started.getTime())/1000);
			}
		}
		return 0;
	}

	public Date getAsOfDate() {
		return this.asOfDate;
	}
	public void setAsOfDate(Date asOfDate) {
		this.asOfDate = asOfDate;
	}

	public String getOutputDir() {
		return this.outDir == null ? "" : this.outDir;
	}
	public void setOutputDir(String outDir) {
		this.outDir = Utils.nonNullTrim(outDir);
	}

	public List<ModelGroupRun.OutputFile> getOutputFiles() {
		return this.outputFiles;
	}
	public void setOutputFiles(List<ModelGroupRun.OutputFile> list) {
		this.outputFiles = Utils.nonull(list);
	}

	public ObjectType getObjectType() { return this.objectType; }
	// Ignores its argument, so objectType stays ScriptRun.
	public void setObjectType( ObjectType notUsed) { }

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
