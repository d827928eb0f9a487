/*
 * Base for entities that belong to a modeling system, adding that system and a developer name to
 * the secured base and making every subclass supply getName.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;

public abstract class ModelingSystemMipEntityBase24 extends SecuredMipEntityBase24
{
	private ModelingSystemRep modelingSystem;
	private String developer;

	public ModelingSystemRep getModelingSystem()
	{
		return modelingSystem;
	}
	
	public void setModelingSystem(ModelingSystemRep modelingSystem)
	{
		this.modelingSystem = modelingSystem;
	}
	
	public String getDeveloper()
	{
		return developer;
	}

	public void setDeveloper(String authorName)
	{
		this.developer = authorName;
	}
	
	public abstract String getName();
}
