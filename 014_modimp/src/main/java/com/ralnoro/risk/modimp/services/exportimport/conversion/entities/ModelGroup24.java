/*
 * Holds one model group for export and import: its name, its kind, a Udl24 value, the models it
 * contains with their overrides, and its transition matrices. Each member only stores a value;
 * kind starts as evaluation and hidden starts as false when input does not set them.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import com.ralnoro.risk.modimp.services.model.reps.ModelGroupKind;

import java.util.List;

public class ModelGroup24 extends ModelingSystemMipEntityBase24
{

	private String name;
	private String description;
	/**
	 * Stored on its own; nothing here keeps it equal to the size of modelGroupModels.
	 */
	private int modelCount;
	private boolean monteCarlo;
	/**
	 * Defaults to evaluation, so a group read without a kind counts as an evaluation group;
	 * setKind(null) replaces the default with null.
	 */
	private ModelGroupKind kind = ModelGroupKind.evaluation;
	private Udl24 udl;
	private List<ModelGroupModel24> modelGroupModels;
	private List<ModelTransitionMatrix24> transitionMatrices;
	private boolean hidden = false;

	@Override
	public String getName()
	{
		return name;
	}
	
	public void setName(String modelGroupName)
	{
		this.name = modelGroupName;
	}
	
	public int getModelCount()
	{
		return modelCount;
	}
	
	public void setModelCount(int modelCount)
	{
		this.modelCount = modelCount;
	}
	
	public ModelGroupKind getKind()
	{
		return kind;
	}
	
	public void setKind(ModelGroupKind kind)
	{
		this.kind = kind;
	}
	
	public Udl24 getUdl()
	{
		return udl;
	}
	
	public void setUdl(Udl24 udl)
	{
		this.udl = udl;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public List<ModelGroupModel24> getModelGroupModels()
	{
		return modelGroupModels;
	}
	
	public boolean isHidden()
	{
		return hidden;
	}
	
	public void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}
	
	public void setModelGroupModels(List<ModelGroupModel24> modelGroupModelReps)
	{
		this.modelGroupModels = modelGroupModelReps;
	}
	
	public List<ModelTransitionMatrix24> getTransitionMatrices()
	{
		return transitionMatrices;
	}
	
	public void setTransitionMatrices(List<ModelTransitionMatrix24> transitionMatrices)
	{
		this.transitionMatrices = transitionMatrices;
	}

	public boolean isMonteCarlo()
	{
		return monteCarlo;
	}

	public void setMonteCarlo(boolean isMonteCarlo)
	{
		this.monteCarlo = isMonteCarlo;
	}
}
