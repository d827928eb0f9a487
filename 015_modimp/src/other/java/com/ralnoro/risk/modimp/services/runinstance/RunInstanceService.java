package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupsBatchCodeRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceDefaultValuesRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStatusRep;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Service interface class for RunInstance
 *
 */
public interface RunInstanceService {

    /**
     * Retrieves a list of all Run Instances.
     * <p/>
     *
     * @param withDetails  whether to fetch full detail or not
     * @param runInstanceFilter object containing filter properties
     * @return List of Run Instances.
     */
    List<RunInstanceRep> getRunInstances(boolean withDetails, RunInstanceFilter runInstanceFilter);

    /**
     * Retrieves the Run Instance definition.
     * <p/>
     *
     * @param id  The ID of the entity
     * @return RunInstanceRep object
     */
    RunInstanceRep getRunInstance(int id);

    /**
     * Creates a run instance entity. 
     * *
     * @param runInstance the instance object.
     * @return the newly created run instance record.
     */
    RunInstanceRep createRunInstance(RunInstanceRep runInstance);

    /**
     * Deletes a run instance.
     *
     * @param id  The id of the run instance
     * @param cleanupRiskCubeFolder Option to also cleanup the risk cube folder
     *
     */
    void deleteRunInstance(int id, boolean cleanupRiskCubeFolder);
    
    /**
	 * Deletes Run Instances
	 *
	 * @param ids the Run Instance identifiers
	 */
	void deleteRunInstances(List<Integer> ids);

    /**
     * Gets the current Job Execution statuses of the run instances
     *
     * @param ids The ids of the run instances
     */
	List<RunInstanceStatusRep> getRunInstanceStatuses(List<Integer> ids);	

    /**
     * Gets the various intervals than can be use by a run instance
     */
	List<NamedEntityRep> getIntervals();

	/**
	 * Returns a fileref for the named result file of the given run.
	 */
	FilerefServiceInterface getRunResultsFile(int runInstanceId, String resultName);

	/**
	 * Returns a slightly more descriptive progress value for the 
	 * run instance. Provides a more human-readable value.
	 * 
	 * @return the progress message for the run instance
	 */
	String getRunInstanceProgress(RunInstanceRep runInstance);

	/**
	 * Returns a slightly more descriptive progress value for the 
	 * run instance. Provides a more human-readable value.
	 * 
	 * @return the progress message for the run instance
	 */
	String getRunInstanceProgress(RunInstanceStatusRep runInstanceStatus);

	/**
	 * Lists run instances whose cubes are cube roots. A non-null id is left out of the list, and
	 * null ignores none.
	 */
	List<RunInstanceRep> getCubeRootRunInstances(@Nullable Integer runInstanceIdToIgnore);

	/**
	 * Returns the names of the cube files that exist.
	 */
	List<String> getCubeFileNames();

	/**
	 * Removes the risk cube output of the given run.
	 */
	void cleanRiskCube(int runInstanceId);

	/**
	 * Terminates any running tasks for this run instance.
	 */
	void terminateExecutionTasks(int runInstanceId);

	/**
	 * Get a run instance by run instance cube name
	 * @param cubeName the risk cube name
	 * @return a run instance for the cube name value
	 */
	RunInstanceRep getRunInstanceByCubeName(String cubeName);
	
	/**
	 * Gives the default values used to fill in a new run instance.
	 */
	RunInstanceDefaultValuesRep getRunInstanceDefaultValues();

	/**
	 * Re-reads the result records of the given run so that they match its produced outputs.
	 */
	void refreshRunInstanceResults(int runInstanceId);

	
	/**
	 * Checks a run instance definition and returns the rep as it stands after the check.
	 */
	RunInstanceRep validateRunInstance(RunInstanceRep runInstance);


	/**
	 * Builds batch code for the model groups named in the parameters and returns it in the same
	 * rep type.
	 */
	ModelGroupsBatchCodeRep generateModelGroupsBatchCode(ModelGroupsBatchCodeRep params);

    /**
     * Returns the advanced option names and values that apply to this run when none are set.
     */
    Map<String,String> getDefaultAdvancedOptions(RunInstanceRep runInstance);

}
