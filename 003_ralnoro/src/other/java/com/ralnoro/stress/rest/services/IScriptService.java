/*
 * Declares script operations: creating and deleting script runs by integer run id, running a
 * script from a request, fetching the SAS log of a run, listing and deleting scripts, and
 * resolving scripts or runs by key.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.SASLog;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.reps.ScriptRun;

import java.util.List;

public interface IScriptService {
	public ScriptRun createScriptRun(CreateScriptRunRequest scriptRunRequest);
	public void deleteScriptRun(int runId);
	public ScriptRun run(RunScriptRequest runRequest);
	public SASLog getSasLog(int runId) throws Exception;
	public void deleteScripts(List<Integer> scripts) throws Exception;
	public List<Script> listScripts() throws Exception;
	public Script getRequiredScript(int scriptKey);
	int getScriptKey(String name, String application);
	public ScriptRun getRequiredRun(int runId) throws Exception;
}
