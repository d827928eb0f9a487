package com.ralnoro.risk.modimp.services.modelgroupmap;

import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataGroupedRep;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Interface providing API for managing Product-to-ModelGroup Map object
 * collection ({@link ModelGroupMapRep}).
 * 
 */
public interface ModelGroupMapService {

    /**
     * Gets a list of ModelGroupMapRep objects.
     * 
     * @param filter
     *            ModelGroupMapFilter containing filter information
     * @param requestParams
     *            the request params
     * @return the model group map reps
     */
    List<ModelGroupMapRep> getModelGroupMappingReps(ModelGroupMapFilter filter, RequestParams requestParams);

    /**
     * Gets a single ModelGroupMapRep object.
     * 
     * @param modelGroupMappingSk
     *            the model group mapping sk
     * @return the model group mapping rep
     */
    ModelGroupMapRep getModelGroupMappingRep(int modelGroupMappingSk);

    /**
     * Gets a single ModelGroupMapRep object.
     * 
     * @param modelGroupMappingSk
     *            the model group mapping sk
     * @param depth
     *            Depth of the rep details requested from the service. Use null
     *            for basic details
     * @return the model group mapping rep
     */
    ModelGroupMapRep getModelGroupMappingRep(int modelGroupMappingSk, ModelDepth depth);

    /**
     * Creates a single ModelGroupMapRep object.
     * 
     * @param modelGroupMappingRep
     *            ModelGroupMapRep to be created.
     * @param validationResponse
     *            OPTIONAL: passing a list for collecting validation errors.
     *            When {@code null} then first found errors throws
     *            MimBadRequestException, otherwise, errors are collected into
     *            this output parameter and exception is NOT thrown.
     * @return Rep of the newly created object
     */
    ModelGroupMapRep createModelGroupMapping(ModelGroupMapRep modelGroupMappingRep,
            List<MimException> validationResponse);

    /**
     * Updates a single ModelGroupMapRep object.
     * 
     * @param modelGroupMappingRep
     *            ModelGroupMapRep to be updated.
     * @param modifiedDttm
     *            Initial timestamp of the updated entity.
     * @return Rep of the updated object.
     */
    ModelGroupMapRep updateModelGroupMapping(ModelGroupMapRep modelGroupMappingRep,
            String modifiedDttm);

    /**
     * Deletes the Model Group Map objects with the given IDs.
     * 
     * @param modelGroupMapSks
     *            IDs of the Model Group Map objects to be deleted.
     * @param delHiddenObj
     *            whether hidden objects are deleted as well
     */
    void deleteModelGroupMapping(List<Integer> modelGroupMapSks, boolean delHiddenObj);

    /**
     * Gets the list of ModelGroupRep objects for the ModelGroup map.
     * 
     * @param modelGroupSk
     *            ID of the Model Group map.
     * @return the model group reps
     */
    List<ModelGroupRep> getModelGroupMappingModelGroups(int modelGroupSk);

    /**
     * Populates implicitly linked fields for this ModelGroup map object.
     * 
     * @param modelGroupMapping
     *            ModelGroup map object to fill out
     *
     */
    void populateModelGroupMappingFields(ModelGroupMapRep modelGroupMapping);

    /**
     * Gets output variables of existing maps.
     * 
     * @param mapSks
     *            map sks.
     * @param allOutputVariables
     *            Should include all output variables rather than only output
     *            variables for cashflow cube.
     * 
     * @return Output variables.
     */
    List<OutputVariableRep> getOutputVariables(List<Integer> mapSks, boolean allOutputVariables);

    /**
     * Gets output variables of the given maps.
     * 
     * @param modelGroupMapReps
     *            Model Group map objects.
     * @param allOutputVariables
     *            Should include all output variables of mapped model groups
     *            rather than only output variables participating in cashflow
     *            cube.
     * 
     * @return Output variables.
     */
    List<OutputVariableRep> getOutputVariablesForMaps(List<ModelGroupMapRep> modelGroupMapReps, boolean allOutputVariables);

    /**
     * Gets output variables of these model groups.
     * 
     * @param modelGroups
     *            Model groups.
     * @param allOutputVariables
     *            Should include all output variables or only
     *            cashflow cube participating ones.
     * 
     * @return Output variables.
     */
    List<OutputVariableRep> getOutputVariablesForModelGroups(Collection<ModelGroupRep> modelGroups,
            boolean allOutputVariables);

    /**
     * Gets grouped risk data objects required for the given maps.
     *
     * @param modelGroupMapSks
     *            Unique identifiers of the Model Group Map objects.
     * @return Aggregated risk data objects required for the given model group maps.
     */
    List<RiskDataGroupedRep> getRiskDataObjectsForMaps(List<Integer> modelGroupMapSks);

    /**
     * Gets grouped risk data objects required for the given model groups.
     *
     * @param modelGroups
     *            Model Group objects.
     * @return Aggregated risk data objects required for the given model groups.
     */
    List<RiskDataGroupedRep> getRiskDataObjectsForModelGroups(Collection<ModelGroupRep> modelGroups);

    /**
     * Get all cash flow legs contained in selected map entities (model groups)
     * 
     * @param mapSks
     *            map SKs
     * @return cash flow legs with the model groups containing them
     */
    Map<CashFlowLegRep, List<ModelGroupRep>> getCashFlowLegsForMaps(List<Integer> mapSks);
}
