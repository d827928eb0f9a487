package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.reps.ModelGroupCodePreview;
import com.ralnoro.stress.rest.reps.ModelGroupLoadResultsResponse;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.reps.ModelGroupRunRequest;
import com.ralnoro.stress.rest.services.model_group.SingleRunContext;

import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * Provides services for running model groups.
 */
public interface IModelGroupExecService {

  // Generate code for preview and debugging
  ModelGroupCodePreview previewModelGroup(ModelGroup rep) throws Exception;

  // Run user-specified model groups
  void runUserModelGroups(int projectId, ModelGroupRunRequest request, String iterationName) throws Exception;

  // List and load results
  List<ModelGroupRun> listRuns(int projectId) throws Exception;
  /**
   * startTime is the run start used while loading its results.
   */
  ModelGroupLoadResultsResponse loadRunResultsIntoProjectData(int runId, Timestamp startTime) throws Exception;

  /**
   * Re-executes an existing run and returns the new run.
   */
  ModelGroupRun rerun(int runId) throws Exception;

  /**
   * Removes the runs of a project for the given object type.
   */
  void deleteRun(int projectId, ObjectType objectType);

  void deleteRunsForProjects(List<Integer> projectIds);

  /**
   * Persists and executes the list of run contexts
   * @param runContexts: A list of run contexts for model group executions.
   */
  void createRuns(List<SingleRunContext> runContexts);

  /**
   * Single-context form of createRuns.
   */
  void createRun(SingleRunContext singleRunContext);

  /**
   * Runs one context under the named iteration.
   */
  void runGroup(SingleRunContext singleRunContext, String iterationName);

  /**
   * Reuses the outputs of an earlier run for this context.
   */
  void reuseRun(SingleRunContext singleRunContext);

  /**
   * ignoreErrors lets the launch carry on past errors.
   */
  void launch(SingleRunContext cx, boolean ignoreErrors);

  /**
   * Download a file used for a model run
   * @param runId: the run id
   * @param fileName: the name of the file to download
   * @param output: the output stream
   */
  String downloadRunFile(int runId, String fileName, OutputStream output) throws Exception;

    /**
     * Combines run specific business assumptions with the base business assumptions
     *
     * @return the business assumptions to use at run time
     */
   Map<String, String> combineForRuntime(List<ModelGroup.BusinessAssumption> baseAssumptions, List<ModelGroup.BusinessAssumption> overrideAssumptions);

    /**
     * Name implies the project must exist, unlike a plain get.
     */
    Project getRequiredProject(int projectId);

    /**
     * Lookup that requires the run to exist for the object type.
     */
    ModelGroupRun getRequiredRun(int runId, ObjectType objectType);
}
