package com.ralnoro.risk.common.dimensions.objs.vars;

/**
 * This interface defines a RiskDimOutputVariable definition object.
 * 
 */
public interface RiskDimOutputVariable extends RiskDimVarOutInstSupport {

}
