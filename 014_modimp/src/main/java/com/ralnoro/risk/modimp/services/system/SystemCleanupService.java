package com.ralnoro.risk.modimp.services.system;

/**
 * Cleanup service at the system level
 */
public interface SystemCleanupService {
    /**
     * Fetches the dependant entities for all the models, model groups, mitigation maps that belong
     * to the specified modeling system ID
     *
     * @param modelingSystemId The modeling system ID
     * @return system references representation
     */
    SystemReferencesRep getModelingSystemEntityReferences(int modelingSystemId);

    /**
     * Deletes the information ensuring right dependencies in place across all the entity-types that belongs
     * to the specified modeling system ID; If force is false, it checks for the dependencies between and
     * associated entities; if any exists then it doesnt proceed to offer a selective and explicit deletion
     *
     * @param modelingSystemId The system id whose entities to be deleted
     * @param force            boolean indicating forceful cleanup
     */
    void cleanModelingSystem(int modelingSystemId, boolean force);

    /**
     * Returns the cleanup reference check for the entities when specific of them are requested for cleanup
     * of the specific entity types; The method returns objects of SystemReferencesRep back to the caller
     * with the corresponding entity references carried under of modeling system reference
     * un-correlated to the given list of runs
     *
     * @param entityCleanupRequestRep the cleanup request
     * @return system references representation
     */
    SystemReferencesRep getEntityReferences(EntitiesCleanupRequestRep entityCleanupRequestRep);

    /**
     * Deletes the system and the associated entities for given system id; If force is set to true,
     * proceeds with deleting the reference entities before deleting the system and other entities
     *
     * @param entityCleanupRequestRep representation of this resource
     * @param force                   set to true for forceful deletion of the entities
     */
    void cleanEntities(EntitiesCleanupRequestRep entityCleanupRequestRep, boolean force);

    /**
     * Validates the cleanup request on the following rules:
     * 1. When the onlyUncorrelatedRuns attribute set to true, then the entityIds attribute
     * should *only* have references to the runs
     * 2. When the onlyUnCorrelatedRuns is defaulted or set to false, then it proceeds with
     * the entityIds for inclusion
     *
     * @param entityCleanupRequestRep the cleanup request to validate
     */
    void validateCleanupRequest(EntitiesCleanupRequestRep entityCleanupRequestRep);
}
