package com.ralnoro.risk.common.dimensions.objs.vars;

/**
 * This interface defines a RiskDimInstrumentVariable definition object.
 * 
 */
public interface RiskDimInstrumentVariable extends RiskDimVarOutInstSupport {

}
