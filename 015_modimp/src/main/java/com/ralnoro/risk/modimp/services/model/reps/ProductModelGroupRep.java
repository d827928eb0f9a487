/*
 * Pairs a string key with one ModelGroupRep in a bean whose getters and setters only store and
 * return, so JSON can be read into it and written from it.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.ComparableRep;

import org.codehaus.jackson.annotate.JsonIgnore;

public class ProductModelGroupRep implements ComparableRep {
	
	public static final String MODEL_GROUP_MODEL_MEDIA_TYPE =
			  "application/vnd.sas.modimp.rest.product.model.group";
	
	private String mapEntryKey;
    
    private ModelGroupRep modelGroup;
    
    public String getMapEntryKey() {
        return mapEntryKey;
    }
    
    public void setMapEntryKey(final String productType) {
        this.mapEntryKey = productType;
    }
    
    public ModelGroupRep getModelGroup() {
        return modelGroup;
    }

    public void setModelGroup(final ModelGroupRep modelGroup) {
        this.modelGroup = modelGroup;
    }
	
	@Override
	public String toString() {
		return "ProductModelGroupRep [mapEntry=" + mapEntryKey + ", modelGroup=" + modelGroup + "]";
	}

	@Override
	@JsonIgnore
	public String getCompareId() {
		return this.mapEntryKey;
	}
}
