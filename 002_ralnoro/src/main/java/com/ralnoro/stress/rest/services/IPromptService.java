/*
 * Declares lookups of script parameter sets and runtime details, with overloads that add project,
 * model group run or run detail ids.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.util.ParameterSetDefinition;
import com.ralnoro.stress.util.ScriptRuntimeDetail;

import java.util.List;

public interface IPromptService {

	public List<ParameterSetDefinition> getScriptParameters(int scriptIdOrMdefTaskId);
	
	public List<ParameterSetDefinition> getScriptParameters(int scriptIdOrMdefTaskId, int projectId, List<Integer> mgRunId );

	public ScriptRuntimeDetail getScriptRuntimeDetail(int scriptIdOrMdefTaskId);

	/**
	 * Takes a second id for a specific run detail.
	 */
	public ScriptRuntimeDetail getScriptRuntimeDetail(int scriptId, int scriptRunDetailId);

	

}
