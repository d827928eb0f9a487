package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupsBatchCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionComparisonRep;
import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.MSAInputRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStateRep;
import com.ralnoro.risk.modimp.services.system.SystemReferencesRep;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Service for querying, creating, deleting and inspecting run instances and their cubes, results,
 * scenarios and transition matrices.
 */
public interface RunInstanceService
{

    /**
     * Returns the collection of run instances based on the given filter.
     *
     *
     * @param runInstanceFilter Filter can take a variety of values for filtering (run
     * instance name, run instance type, run status, if deployed, user name and so on). All wildcard characters in
     *                          the filter are standardized to (%) Eg: (run_instance_nm=myrunch*) all returned
     *                          run instances will have names starting with myrunch followed by any characters. (run_instance_nm=*blah)
     *                          all returned run instances will have names ending with blah. The filter parameters
     *                          other than run instance name (run_instance_id, run_instance_type_cd, run_status_cd,
     *                          if_deployed, user_nm) are not wildcard searchable as they are either single valued or comma-separated.
     *                          *Also, wildcard searches for run_instance_nm are not case-sensitive*.
     * @return List of run instances that satisfy the given filter.
     */
    List<RunInstanceRep> getRunInstances(RunInstanceFilter runInstanceFilter);

    /**
     * Returns the run instance with the given id.
     *
     * @param runInstanceId id of the run instance(s)
     * @return run instance representation
     */
    RunInstanceRep getRunInstance(int runInstanceId);

    /**
     * Create a new run instance.
     *
     * @param runInstanceRep new run instance to be created
     * @return the new run instance representation
     */
    RunInstanceRep createRunInstance(RunInstanceRep runInstanceRep);

    /**
     * Deletes the run instance with the given id.
     *
     * @param id id of the run instance(s)
     * @param deleteCubeFlag true to delete the cube.
     * @param deleteResultsFlag true to delete results.
     */
    void deleteRunInstance(int id, boolean deleteCubeFlag, boolean deleteResultsFlag);

    /**
     * Deletes the run instances with the given id's.
     *
     * @param ids list of run instance id's.
     * @param deleteCubeFlag true to delete the cube
     */
    void deleteRunInstances(List<Integer> ids, boolean deleteCubeFlag);

    /**
     * Dissociates run instances with given id's from the reference object by id and
     * reference type.
     *
     * @param runInstanceIds list of run instance id's.
     * @param referencedBy Entity by which run instances have to be dissociated.
     */
    void dissociateRunInstances(List<Integer> runInstanceIds, SystemReferencesRep referencedBy);

    /**
     * Aborts the run instances with given id's, which are in running state.
     *
     * @param runInstanceIds id of the run instance to be aborted.
     */
    void abortRunInstances(Integer runInstanceIds);

    /**
     * Returns run instance status representation.
     *
     * @param runInstanceId run instance Id of the run instance
     * @return run instance status information
     */
    List<RunInstanceStateRep> getRunInstanceStates(List<Integer> runInstanceId);

    /**
     * Returns run instance status representation.
     *
     * @param runInstances list of all run instances available for a modeling system.
     * @return list of all run instances statuses
     */
    List<RunInstanceStateRep> getRunInstanceStates2(List<RunInstanceRep> runInstances);

    /**
     * Returns the run instance results file.
     * @param runInstanceId run instance id
     * @param resultName the name of the result text file.
     * @return results filer file.
     */
    FilerefServiceInterface getRunResultsFile(int runInstanceId, String resultName);

    /**
     * The percentage completed of the run instance. The progress is based on the
     * number of the model in the run that have completed.
     *
     * @param runInstance run instance to get progress information for.
     * @return progress information.
     */
    String getRunInstanceProgress(RunInstanceRep runInstance);

    /**
     * The percentage completed of the run instance. The progress is based on the
     * document name in the execute instance plan the completed and not yet completed.
     *
     * @param runInstanceState is latest information on run instance execution.
     * @return progress information.
     */
    String getRunInstanceProgress(RunInstanceStateRep runInstanceState);

    /**
     * Get a list of all run instances that use this cube as its
     * source from the database to resolve ambiguity.
     *
     * @param rootRunInstanceId source cube id.
     * @return array of cubes of type RunInstanceRep.
     */

    List<RunInstanceRep> getCubeRootRunInstances(@Nullable Integer rootRunInstanceId);

    /**
     * Drops a cube from Risk Cube Manager.
     * @param runInstanceId id of the run instance owning the cube
     */
    void cleanRiskCube(int runInstanceId);

    /**
     * Terminates an execution by aborting the controlling process.
     *
     * @param runInstanceId id of the run instance
     */
    void terminateExecutionTasks(int runInstanceId);

    /**
     * Returns the run instance representation for the given cube name.
     *
     * @param cubeNm The name of the cube
     * @return The representation of the run instance
     */
    @Nonnull
    RunInstanceRep getRunInstanceByCubeName(@Nonnull String cubeNm);
    /**
     * get default values for the run instance, if a user clicks on create run
     * instance button the client should show default values to user before
     * attempting to create anything
     *
     * @return run instance rep object with default values
     */
    RunInstanceRep getRunInstanceDefaultValues();

    /**
     * Clears run Instance results and reload the data from as configured by the data source
     * configuration settings.
     *
     * @param runInstanceSk The run instance to update.
     */
    void refreshRunInstanceResults(int runInstanceSk);

    /**
     * Validates the run instance data object. It configures all the default values prior to validation.
     * It throws a runtime exception if validation fails.
     * @param runInstance Run instance object to be validated.
     * @return Validated and configured run instance object.
     */
    RunInstanceRep validateRunData(RunInstanceRep runInstance);

    /**
     * Returns default values for all advanced options that will be not be overridden if their names match.
     * @param runInstance Run instance object for which the information is requested.
     *
     * @return Map containing advanced option name as key and advanced option value as value.
     */
    Map<String, String> getDefaultAdvancedOptions(final RunInstanceRep runInstance);

    /**
     * Returns the MSAInputRep for the given run instance.
     */
    MSAInputRep getMsaInput(RunInstanceRep runInstance);

    /**
     *  Build in-memory run instance from modeling system.
     * @param modelingSystem Modeling system to extract data from.
     * @return In-memory run instance.
     */
    RunInstanceRep getRunInstanceForModelingSystem(ModelingSystemRep modelingSystem);

    /**
     * Returns the list of functions found in the setting package.
     * @return The list of functions as the function set representation.
     */
    List<FunctionSetRep> getFunctionSetsForTheRun(RunInstanceRep runInstance);

    /**
     * Retrieve the full list of registered scenario names affiliated with a run instance. For Stress
     * Testing and Stress Testing (MDCalc), this also includes the baseline scenario if defined.
     * 
     * @param runInstanceId identifier for the run instance.
     * @return a list of all scenario names.
     */
    List<String> getRunInstanceScenarios(int runInstanceId);

    /**
     * Retrieve a list of scenario names containing cubes used to support the
     * management of the transition matrices associated with a
     * TransitionMatrixManager scenario.
     *
     * @param runInstanceId identifier for the run instance.
     * @return a list of scenario names associated with TMX.
     */
    List<String> getRunInstanceTransbalanceScenarios(int runInstanceId);

    /**
     * Return the list of transition matrix scenario names associated with
     * the run instance.
     * 
     * @param runInstanceId the run instance identifier.
     * @return a list of matrix names.
     */
    List<String> getRunInstanceTransitionMatrices(int runInstanceId);

    /**
     * Return the sparse representation of the transition matrix.  The
     * representation does not include matrix cells with zero or blank values.
     * 
     * @param runInstanceId the run instance identifier.
     * @param scenarioName the transition matrix scenario name.
     * @param matrixName the matrix name.
     * @return the slices of the transition matrix.
     */
    List<TmxTransitionRep> getRunInstanceTransitionRates(int runInstanceId,
            String scenarioName, String matrixName);

    /**
     * Return transition matrix comparison data.
     * 
     * @param runInstanceId the run instance identifier.
     * @param scenarioName the transition matrix scenario name.
     * @param matrixName the transition matrix name.
     * @param compareName the name of matrix to compare.
     * @return the comparison data.
     */
    List<TmxTransitionComparisonRep> getRunInstanceTransbalanceComparison(int runInstanceId,
            String scenarioName, String matrixName, String compareName);

    /**
     * Retrieve the full list of output variables for the modeling group(s) selected for the run.
     *
     * @param runInstanceId identifier for the run.
     * @return the collection of output variable representations.
     */
    List<OutputVariableRep> getRunEffectiveOutputVariables(int runInstanceId);

    /**
     * Return a sorted list of DISTINCT risk factors for the modeling systems
     * associated with the run.
     * @param runInstanceId identifier for the run.
     * @return the collection of risk factor names
     */
    List<String> getRunInstanceRiskFactors(int runInstanceId);

    /**
     * Returns the list of entities where the given run instances have been used.
     *
     * @param runinstanceids The list of run instance ids for which dependent entities are requested.
     * @return The list of dependent entities.
     */
    SystemReferencesRep getReferencingEntities(List<Integer> runinstanceids);

    /**
     * Drops the named cubes belonging to the run instance with the given sk.
     */
    void cleanRiskCube(List<String> cubeNm,int runInstanceSk);

	/**
	 * Builds batch code for the model groups named in the parameters and returns it in the same
	 * rep type.
	 */
	ModelGroupsBatchCodeRep generateModelGroupsBatchCode(ModelGroupsBatchCodeRep params);
}
