package com.ralnoro.risk.common.dimensions.objs.vars;

/**
 * This interface defines a RiskDimStateVariable definition object.
 * 
 */
public interface RiskDimStateVariable extends RiskDimVariable {

}
