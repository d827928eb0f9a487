/*
 * Entity kinds whose ids a cleanup request can carry for deletion.
 */
package com.ralnoro.risk.modimp.services.system;

public enum CleanupEntityType {
    model,
    modelGroup,
    modelGroupMap,
    mitigationMap,
    program,
    timeBucket,
    modelingSystem,    
    runInstance
}
