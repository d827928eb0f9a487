package com.ralnoro.risk.common.dimensions.objs.vars;

/**
 * This interface defines a RiskDimSystemDefinedVariable definition object.
 * 
 */
public interface RiskDimSystemDefinedVariable extends RiskDimVariable {

}
