/*
 * Gathers what a script run needs: the script run id, business assumptions that override the
 * default parameters, a base URL and a SASCodeExecutorCapture. toString goes to Utils.toLogString.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.SASCodeExecutorCapture;
import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class RunScriptRequest {
	private int scriptRunId;
	private List<ModelGroup.BusinessAssumption> overriddenParms = new ArrayList<ModelGroup.BusinessAssumption>();
	private String urlBase;
	
	/**
	 * Stays null until setExec is called; no constructor supplies it.
	 */
	private SASCodeExecutorCapture exec;

	public int getScriptRunId() {
		return this.scriptRunId;
	}

	public void setScriptRunId(int runId) {
		this.scriptRunId = runId;
	}

	public List<ModelGroup.BusinessAssumption> getOverriddenParameters() {
		// Returns the held list itself, so a caller can add overrides to this request directly.
		return this.overriddenParms;
	}

	public void setOverriddenParameters(List<ModelGroup.BusinessAssumption> list) {
		this.overriddenParms = Utils.nonull(list);
	}
	
	public void setExec(SASCodeExecutorCapture exec) {
		this.exec = exec;
	}

	public SASCodeExecutorCapture getExec() { return this.exec; }

	public void setUrlBase(String urlBase) {
		this.urlBase = urlBase;
	}

	public String getUrlBase() {
		return this.urlBase;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
