/*
 * Holds a named model group map for export and import: a description, a kind and a collection of
 * ProductModelGroup24 entries, each only stored and returned.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;

import java.util.Collection;

public class ModelGroupMap24 extends ModelingSystemMipEntityBase24 
{
	private String name;
	private String description;
	/**
	 * Starts as evaluation, the same default ModelGroup24 uses, so a map read without a kind gets
	 * that kind.
	 */
	private ModelGroupKind kind = ModelGroupKind.evaluation;
	private Collection<ProductModelGroup24> mapEntries;
	
	@Override
	public String getName()
	{
		return name;
	}
	
	public void setName(String modelGroupName)
	{
		this.name = modelGroupName;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public ModelGroupKind getKind()
	{
		return kind;
	}
	
	public void setKind(ModelGroupKind kind)
	{
		this.kind = kind;
	}
	
	public Collection<ProductModelGroup24> getMapEntries()
	{
		return mapEntries;
	}
	
	public void setMapEntries(Collection<ProductModelGroup24> productTypeModelGroup)
	{
		this.mapEntries = productTypeModelGroup;
	}
}
