/*
 * Declares the operations for model group runs: previewing generated code, creating standard and
 * sensitivity runs, launching and rerunning them, loading run results and deleting runs. Runs are
 * described by SingleRunContext values, and ModelGroupRun.HowToRun is passed through the creation
 * and rerun methods.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupCodePreview;
import com.ralnoro.stress.rest.reps.ModelGroupLoadResultsResponse;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.ModelGroupRunRequest;
import com.ralnoro.stress.rest.reps.ModelGroupSensitivityRun;
import com.ralnoro.stress.rest.reps.VariableShock;
import com.ralnoro.stress.rest.services.model_group.SingleRunContext;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

public interface IModelGroupExecService {
	public ModelGroupCodePreview previewModelGroup(ModelGroup request) throws Exception;

	/**
	 * Declared to throw Exception, so callers must catch or propagate a checked exception, unlike
	 * the sensitivity variant below, which declares none.
	 */
	public List<ModelGroupRun> createStandardMGRuns(int projectId, ModelGroupRunRequest request,
			String createdBy, ModelGroupRun.HowToRun howToRun)  throws Exception;

	public List<ModelGroupRun> createSensitivityAnalysisMGRuns(ModelGroupSensitivityRun request,
			String createdBy, ModelGroupRun.HowToRun howToRun);

	public List<ModelGroupRun> listRuns(int projectId);

	public ModelGroupLoadResultsResponse loadRunResultsIntoProjectData(int runId,
			Timestamp asOfDate) throws Exception;

	public ModelGroupRun rerun(int runId, ModelGroupRun.HowToRun howToRun) throws Exception;

	public void deleteRun(int runId, ObjectType objectType);

	public void deleteRunsForProjects(List<Integer> projectIds);

	public List<ModelGroupRun> createRuns(List<SingleRunContext> contexts);

	public void runGroup(SingleRunContext context, String workspaceConneciton);

	/**
	 * The same async flag is taken by createAndPrepRuns, which also takes a HowToRun for a whole
	 * batch of contexts.
	 */
	public void launch(SingleRunContext context, boolean async);

	/**
	 * Returns nothing, so any file content reaches the caller only through the given
	 * HttpServletResponse.
	 */
	public void downloadRunFile(int mgrunId, String requestFile, HttpServletResponse response) throws Exception;

	/**
	 * Takes a base list and a project list of business assumptions and returns one
	 * String-to-String map.
	 */
	public Map<String, String> combineForRuntime(List<ModelGroup.BusinessAssumption> base,
			List<ModelGroup.BusinessAssumption> projAssumptions);

	public Project getRequiredProject(int projectId);

	public ModelGroupRun getRequiredRun(int runId, ObjectType type);

	public void markAsRunning(SingleRunContext context, RiskSession riskSession);
	
	/**
	 * Without a modifier this method is still public and abstract, as every interface method is.
	 */
	List<ModelGroupRun> createAndPrepRuns(List<SingleRunContext> contexts, boolean async, ModelGroupRun.HowToRun howToRun);

	public List<VariableShock> listProjectVariableShocks(int projectId);
}
