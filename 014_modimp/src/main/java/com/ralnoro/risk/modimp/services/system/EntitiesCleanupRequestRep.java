/*
 * Request body for a system cleanup, carrying ids of entities to delete. All ids live in one map
 * keyed by CleanupEntityType, and each typed getter and setter pair reads or replaces a single key
 * of that map, so the JSON properties and addEntity share the same store. getAllMapIds merges the
 * two map-type lists, and hasSystemEntities reports whether any of the six typed lists holds ids.
 */
package com.ralnoro.risk.modimp.services.system;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

@ApiModel(description = "Request for system cleanup action")
public class EntitiesCleanupRequestRep {
	/**
	 * Default written into version for every new instance.
	 */
	public static final int API_VERSION = 1;

	public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.system.cleanup.references";
	public static final String MEDIA_TYPE_JSON = "application/vnd.sas.risk.modimp.system.cleanup.references+json";

	@ApiModelProperty(value = "Media type version. Supported values in the set {"
			+ API_VERSION + "}.", readOnly = true)
	private Integer version = API_VERSION;
	
	/**
	 * Single store behind all typed accessors; modelingSystem and runInstance ids can only be
	 * added through addEntity.
	 */
	@ApiModelProperty(value = "ID's of entities to delete", required = true)
	private Map<CleanupEntityType, List<Integer>> cleanupIds = new HashMap<CleanupEntityType, List<Integer>>();

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * Creates the list for a type on its first id and keeps duplicates, so adding model 5 twice
	 * yields [5, 5].
	 */
	public void addEntity(CleanupEntityType type, Integer id) {
		if(!this.cleanupIds.containsKey(type))
		{
			this.cleanupIds.put(type, new ArrayList<>());
		}
		this.cleanupIds.get(type).add(id);
	}
	
	@ApiModelProperty("ID's of models to delete")
	public List<Integer> getModelIds() {
	    // Each getter returns the stored list itself, or null when the type was never set; each
	    // setter replaces the whole list, and null is stored as given.
	    return this.cleanupIds.get(CleanupEntityType.model);
	}
	public void setModelIds(List<Integer> ids) {
	    this.cleanupIds.put(CleanupEntityType.model, ids);
	}
	
	@ApiModelProperty("ID's of model groups to delete")
	public List<Integer> getModelGroupIds() {
	    return this.cleanupIds.get(CleanupEntityType.modelGroup);
	}
	public void setModelGroupIds(List<Integer> ids) {
	    this.cleanupIds.put(CleanupEntityType.modelGroup, ids);
	}
	
	@ApiModelProperty("ID's of model group maps to delete")
    public List<Integer> getModelGroupMapIds() {
        return this.cleanupIds.get(CleanupEntityType.modelGroupMap);
    }
    public void setModelGroupMapIds(List<Integer> ids) {
        this.cleanupIds.put(CleanupEntityType.modelGroupMap, ids);
    }
    
    @ApiModelProperty("ID's of mitigation maps to delete")
    public List<Integer> getMitigationMapIds() {
        return this.cleanupIds.get(CleanupEntityType.mitigationMap);
    }
    public void setMitigationMapIds(List<Integer> ids) {
        this.cleanupIds.put(CleanupEntityType.mitigationMap, ids);
    }		

    @ApiModelProperty("ID's of time bucket schemes to delete")
    public List<Integer> getTimeBucketIds() {
        return this.cleanupIds.get(CleanupEntityType.timeBucket);
    }
    public void setTimeBucketIds(List<Integer> ids) {
        this.cleanupIds.put(CleanupEntityType.timeBucket, ids);
    }
    
    @ApiModelProperty("ID's of programs to delete")
    public List<Integer> getProgramIds() {
        return this.cleanupIds.get(CleanupEntityType.program);
    }
    public void setProgramIds(List<Integer> ids) {
        this.cleanupIds.put(CleanupEntityType.program, ids);
    }   
    
    /**
     * Kept out of JSON output. The union drops duplicates, so model group maps [1, 2] and
     * mitigation maps [2, 3] give {1, 2, 3}, and null or empty lists are skipped.
     */
    @JsonIgnore
    public HashSet<Integer> getAllMapIds() {
        HashSet<Integer> mapIds = new HashSet<>();
        
        List<Integer> ids = getModelGroupMapIds();
        if(CollectionUtils.isNotEmpty(ids))
            mapIds.addAll(ids);
        
        ids = getMitigationMapIds();
        if(CollectionUtils.isNotEmpty(ids))
            mapIds.addAll(ids);

        return mapIds;
    }    
    
    /**
     * Only the six types with typed accessors count, so a request holding just modelingSystem or
     * runInstance ids returns false.
     */
    public boolean hasSystemEntities() {
        return CollectionUtils.isNotEmpty(getModelIds()) || CollectionUtils.isNotEmpty(getModelGroupIds()) || CollectionUtils.isNotEmpty(getModelGroupMapIds())
                || CollectionUtils.isNotEmpty(getMitigationMapIds()) || CollectionUtils.isNotEmpty(getTimeBucketIds()) || CollectionUtils.isNotEmpty(getProgramIds());
    }    
    
}
