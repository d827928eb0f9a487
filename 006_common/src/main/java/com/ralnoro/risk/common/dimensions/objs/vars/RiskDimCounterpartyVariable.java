package com.ralnoro.risk.common.dimensions.objs.vars;

/**
 * This interface defines a RiskDimCounterpartyVariable definition object.
 * 
 */
public interface RiskDimCounterpartyVariable extends RiskDimVariable {

}
