package com.ralnoro.risk.common.dimensions.objs.vars;

/**
 * This interface defines a RiskDimMitigationVariable definition object.
 * 
 */
public interface RiskDimMitigationVariable extends RiskDimVariable {

}
