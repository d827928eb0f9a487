package com.ralnoro.risk.common.dimensions.objs.vars;

/**
 * This interface defines a RiskDimReferenceVariable definition object.
 * 
 */
public interface RiskDimReferenceVariable extends RiskDimVariable {

}
