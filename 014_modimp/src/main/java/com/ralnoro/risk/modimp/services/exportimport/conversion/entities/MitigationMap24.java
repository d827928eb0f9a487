/*
 * Named mitigation map holding a description and a collection of entries, each entry pairing a
 * type with a method program.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.util.Collection;

public class MitigationMap24 extends ModelingSystemMipEntityBase24 {

	private String name;
	private String description;
	private Collection<MitigationMapItem24> mapEntries;

	public MitigationMap24() {
	}

    /**
     * Overrides the base-class getter so the name comes from this class's own field, which setName
     * fills.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String modelGroupName) {
        this.name = modelGroupName;
    }
	
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Collection<MitigationMapItem24> getMapEntries() {
		return mapEntries;
	}

	/**
	 * Stores the given collection itself, so later changes the caller makes show here.
	 */
	public void setMapEntries(Collection<MitigationMapItem24> productTypeModelGroup) {
		this.mapEntries = productTypeModelGroup;
	}
}
