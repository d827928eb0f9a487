/*
 * Service contract for reading, creating, updating and deleting model group mappings, and for
 * listing the model groups of one mapping. Lists are narrowed by a ModelGroupMapFilter together
 * with RequestParams.
 */
package com.ralnoro.risk.modimp.services.modelgroupmap;

import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;

import java.util.List;

public interface ModelGroupMapService {

    public List<ModelGroupMapRep> getModelGroupMappingReps(ModelGroupMapFilter filter,
            RequestParams requestParams);

    public ModelGroupMapRep getModelGroupMappingRep(int id);

    /**
     * The depth sets which ModelDepth level of model data comes with the mapping.
     */
    public ModelGroupMapRep getModelGroupMappingRep(int id, ModelDepth depth);

    public ModelGroupMapRep createModelGroupMapping(ModelGroupMapRep modelGroupMapping);

    public ModelGroupMapRep updateModelGroupMapping(ModelGroupMapRep modelGroupMapping);

    @Deprecated
    public void deleteModelGroupMapping(List<Integer> ids);

    /**
     * The cascade flag is the difference from the deprecated overload, which takes only the ids.
     */
    public void deleteModelGroupMapping(List<Integer> ids, boolean cascade);

    public List<ModelGroupRep> getModelGroupMappingModelGroups(int id);

    public void populateModelGroupMappingFields(ModelGroupMapRep rep);

}
