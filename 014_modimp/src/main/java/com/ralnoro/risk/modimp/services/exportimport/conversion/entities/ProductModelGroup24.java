/*
 * Pairs a string key with one ModelGroup24 as a mutable bean whose getters and setters do no
 * checks.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

public class ProductModelGroup24
{

	private String mapEntryKey;

	private ModelGroup24 modelGroup;

	public String getMapEntryKey()
	{
		return mapEntryKey;
	}

	public void setMapEntryKey(String productType)
	{
		this.mapEntryKey = productType;
	}

	public ModelGroup24 getModelGroup()
	{
		return modelGroup;
	}

	public void setModelGroup(ModelGroup24 modelGroup)
	{
		this.modelGroup = modelGroup;
	}

}
