/*
 * Declares script management and execution: creating, reading, updating and deleting scripts,
 * creating and running script runs, and fetching their logs.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.reps.CreateScriptRunRequest;
import com.ralnoro.stress.rest.reps.RunScriptRequest;
import com.ralnoro.stress.rest.reps.SASLog;
import com.ralnoro.stress.rest.reps.Script;
import com.ralnoro.stress.rest.reps.ScriptRun;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public interface IScriptService {

	public Script createScript(Script script);

	public Script getRequiredScript(int scriptId);
	
	public Script updateScript(Script script);
	
	public void deleteScripts(List<Integer> scriptIds) throws Exception;
	
	/**
	 * Returns a primitive int, so unlike a boxed key it cannot signal absence with null.
	 */
	public int getScriptKey(String name, String version);
	
	public Script getScript(String name, String version);
	
	public List<Script> listScripts();
	
	public ScriptRun createScriptRun(CreateScriptRunRequest request);
	
	public void deleteScriptRun(int scriptRunId);
	
	public ScriptRun run(RunScriptRequest request);
	
	public SASLog getSasLog(int scriptRunId, Locale locale) throws IOException;
	
	/**
	 * Returns a File, while getSasLog returns a SASLog; both take a Locale and can throw
	 * IOException.
	 */
	public File getTempSasLogFile(int scriptRunId, Locale locale) throws IOException;

	public ScriptRun getRequiredRun(int scriptRunId) throws Exception;
}
