/*
 * Declares settings shared by output and instrument variables: computation, roll-up and
 * post-processing types, plus three adjustment flags, each as a set/get pair.
 */
package com.ralnoro.risk.common.dimensions.objs.vars;

import com.ralnoro.risk.common.dimensions.types.RiskDimVarComputationType;
import com.ralnoro.risk.common.dimensions.types.RiskDimVarPostProcessingType;
import com.ralnoro.risk.common.dimensions.types.RiskDimVarRollUpType;

/**
 * This interface defines a RiskDimVarOutInstSupport definition object.
 * 
 */
public interface RiskDimVarOutInstSupport extends RiskDimVariable {

	
	public void setComputationType( RiskDimVarComputationType type );
	
	public RiskDimVarComputationType getComputationType();
	
	public void setRollUpType( RiskDimVarRollUpType type );
	
	
	public RiskDimVarRollUpType getRollUpType();
	
	/**
	 * These are three independent flags, one each for FX, holding and short-position adjustment.
	 * Their getters follow below in the same order.
	 */
	public void setNoFXAdjustment( boolean bValue );
	
	public void setNoHoldingAdjustment( boolean bValue );
	
	public void setNoShortPosAdjustment( boolean bValue );
	
	public boolean getNoFXAdjustment();
	
	public boolean getNoHoldingAdjustment();
	
	public boolean getNoShortPosAdjustment();
	
	public void setPostProcessingType( RiskDimVarPostProcessingType type );
	
	public RiskDimVarPostProcessingType getPostProcessingType();
	
	
}
