package com.ralnoro.risk.common.dimensions.objs.vars;

/**
 * This interface defines a RiskDimProjectVariable definition object.
 * 
 */
public interface RiskDimProjectVariable extends RiskDimVariable {

}
