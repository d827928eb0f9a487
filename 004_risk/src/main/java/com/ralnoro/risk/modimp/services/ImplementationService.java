package com.ralnoro.risk.modimp.services;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupsBatchCodeRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceCubeRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceStatusRep;
import com.ralnoro.risk.modinv.rest.reps.NamedEntityRep;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.risk.modinv.services.MimNotFoundException;
import com.ralnoro.risk.modinv.services.RequestParams;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;

import java.util.List;

/**
 * Service interface to query Implementation Run Instances managed by the MIM
 * Risk Manager.
 * 
 */
public interface ImplementationService {

	/**
	 * Retrieves a list of RunInstanceReps that represent RunInstances that are
	 * managed by the Model Implementation Manager. If activeOnly is set to
	 * false, all managed Run Instances are returned regardless of their runtime
	 * status, otherwise only active Run Instances are returned.
	 * 
	 * @param activeOnly
	 *            Flag indicating whether to only return active RunInstances or
	 *            all RunInstances regardless of the runtime status.
	 * @param filter the run instance filter
	 * @return a list of RunInstanceReps that represent RunInstance tables in
	 *         the Risk Manager.
	 */
	List< RunInstanceRep > getRunInstances(boolean activeOnly,
										   RunInstanceFilter filter);

	/**
	 * Retrieves a single RunInstanceRep by Id.
	 * 
	 * @param id
	 *            The RunInstance Id.
	 * @return The RunInstanceRep object.
	 * @throws MimNotFoundException
	 *             if the RunInstance object does not exist.
	 */
	RunInstanceRep getRunInstance(int id) throws MimNotFoundException;

	/**
	 * Creates a new RunInstanceRep mart in the Risk Manager for the given
	 * RunInstance.
	 * 
	 * @param runInstance
	 *            the runInstance
	 * @return the run instance rep
	 * @throws MimException
	 *             mim exception
	 */
	RunInstanceRep createRunInstance(RunInstanceRep runInstance) throws MimException;

	/**
	 * Cancels the Run Instance.
	 * 
	 * @param id
	 *            the RunInstance the request Id to cancel.
	 * @throws MimException
	 *             if the RunInstance could not be cancelled.
	 */
	void cancelRunInstance(int id) throws MimException;

	/**
	 * Deletes a RunInstance from the Risk Manager metadata table.
	 * 
	 * @param id
	 *            The RunInstance Id.
	 * @throws MimException
	 *             if the RunInstance could not be deleted.
	 */
	void deleteRunInstance(int id) throws MimException;

	/**
	 * Deletes the given List of RunInstance numbers.
	 * @param ids
	 *            the list of Ids to delete.
	 * @throws MimException
	 *             the mIM exception
	 */
	void deleteRunInstances(List < Integer > ids) throws MimException;

	/**
	 * Retrieves a list of RunInstanceStatusRep object for each of the requested Id.
	 * 
	 * @param ids
	 *            A list of Ids for which the RunInstanceStatusRep objects are being requested.
	 * @return A list of RunInstanceStatusRep objects matching the ids.
	 */
	List< RunInstanceStatusRep > getRunInstanceStatuses(List< Integer > ids);

	/**
	 * Retrieves the list of Interval objects. This list can be used to provide the valid list of Intervals for a user to
	 * choose from when creating a new RunInstanceReps.
	 * @return the list of Interval objects.
	 */
	List< NamedEntityRep > getIntervals();

	/**
	 * Returns a reference to the Results File.
	 * 
	 * @param runInstanceId the id of the run instance
	 * @param resultsType The results file type.
	 * @return The Results File reference.
	 * @throws MimException
	 *             the mIM exception
	 */
	FilerefServiceInterface getRunResultsFile(int runInstanceId, RunResultType resultsType) throws MimException;

	/**
	 * Checks if the requested Run Results files exist on the server.
	 * 
	 * @param resultFiles A list of result files.
	 * @return The list of ResultFileLinkHelper that indicates if the result file exists.
	 */
	List< ResultFileLinkHelper > checkResultsFilesExist(List< ResultFileLinkHelper > resultFiles);

	/**
	 * Gets the run instance progress.
	 * 
	 * @param runInstance the run instance
	 * @return the run instance progress
	 */
	String getRunInstanceProgress(RunInstanceRep runInstance);

	/**
	 * Gets the run instance progress for the specified run instance status.
	 *
	 * @param runInstance
	 * 				The run instance status object.
	 * @return The progress representation as a string.
	 */
	String getRunInstanceProgress(RunInstanceStatusRep runInstance);

	/**
	 * Gets a list of cube run instances that are considered roots, and thus
	 * may have sub-cube run instances associated with them.
	 * 
	 * @return the list of run instances.
	 */
	List< RunInstanceCubeRep > getCubeRootRunInstances();

	/**
	 * Gets a list of model group mapping reps based on the filtering 
	 * parameters in the request.
	 * 
	 * @param params Filters query parameters to apply.
	 * @return List of ModelGroupMappingRep objects.
	 * @throws MimException if metadata fetch error occurs.
	 */
	List< ModelGroupMappingRep > getModelGroupMappingReps(RequestParams params) throws MimException;

	/**
	 * Return the model group mapping based on mappingId without attributes
	 * 
	 * @param mappingId
	 *            ID of mapping to be retrieved
	 * @return information about specified model group mapping
	 * @throws MimException
	 *             mim exception
	 */
	ModelGroupMappingRep getModelGroupMappingRep(int mappingId) throws MimException;

	/**
	 * Return the model group mapping based on mappingId
	 * 
	 * @param mappingId
	 *            ID of mapping to be retrieved
	 * @param includeAttributes - if true, the attributes for the mapping will be retrieved
	 * @return information about specified model group mapping
	 * @throws MimException
	 *             mim exception
	 */
	ModelGroupMappingRep getModelGroupMappingRep(int mappingId, boolean includeAttributes) throws MimException;

	/**
	 * Create a new ModelGroupMapping in the system based upon the given
	 * ModelGroupMappingRep.
	 * 
	 * 
	 * @param mappingRep
	 *            Representation describing the Model Group Mapping that will be
	 *            created.
	 * @return ModelGroupMappingRep
	 * 
	 * @throws MimException
	 *             If an error or exception occurs.
	 */
	ModelGroupMappingRep createModelGroupMapping(ModelGroupMappingRep mappingRep) throws MimException;

	/**
	 * Update details of an existing model group mapping.
	 * 
	 * @param mappingRep
	 *            Representation describing the updated Model Group Mapping.
	 * @return the updated ModelGroupMappingRep
	 * @throws MimException
	 *             If an error or exception occurs.
	 */
	ModelGroupMappingRep updateModelGroupMapping(ModelGroupMappingRep mappingRep) throws MimException;

	/**
	 * Deletes the ModelGroupMapping resources with the given IDs.
	 * 
	 * @param mappingIds the mapping ids
	 * @throws MimException
	 *             If an error or exception occurs.
	 */
	void deleteModelGroupMapping(List< Integer > mappingIds) throws MimException;

	/**
	 * Retrieves list of Model Forms in the system.
	 * @return the Model Forms in system.
	 */
	List< NamedEntityRep > getModelForms();

	/**
	 * Generate Code for ModelGroups.
	 * 
	 * @param modelGroupsBatchCode  model groups batch code
	 * @return The ModelGroupBatchCode rep with code string
	 * @throws MimException the mim exception
	 */
	ModelGroupsBatchCodeRep generateModelGroupsBatchCode(ModelGroupsBatchCodeRep modelGroupsBatchCode)
		throws MimException;
	
	/**
	 * Gets all cube files in the batch server.
	 * 
	 * @return the cube file names, including full parent folder paths
	 */
	List< String > getCubeFileNames();
	
	/**
	 * Cleans the risk cube after deleting a Risk Simulation run.
	 * 
	 * @param runInstanceId
	 * 			The run instance id
	 * @throws MimException
	 * 			if an error exists when trying to clean up
	 */
	void cleanRiskCube(int runInstanceId) throws MimException;
	
}
