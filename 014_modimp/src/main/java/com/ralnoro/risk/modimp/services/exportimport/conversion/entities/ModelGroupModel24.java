/*
 * Pairs one Model24 with a BigDecimal override, forming one entry of a model group's list of
 * models.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.math.BigDecimal;

public class ModelGroupModel24 
{
	private Model24 model;
	private BigDecimal override;
	
	public Model24 getModel()
	{
		return model;
	}
	
	public void setModel(Model24 model)
	{
		this.model = model;
	}
	
	public BigDecimal getOverride()
	{
		return override;
	}
	
	public void setOverride(BigDecimal override)
	{
		this.override = override;
	}
	
}
