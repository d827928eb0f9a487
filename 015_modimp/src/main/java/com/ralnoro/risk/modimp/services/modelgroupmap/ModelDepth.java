/*
 * Three depth levels, passed alongside an id to ModelGroupMapService.getModelGroupMappingRep.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap;

public enum ModelDepth {
    withoutModels,
    withModelsRootVars,
    withModelsAllVars,
    ;
}
