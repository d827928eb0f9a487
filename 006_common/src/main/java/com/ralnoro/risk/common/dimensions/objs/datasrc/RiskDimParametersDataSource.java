package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimParametersDataSource definition object.
 * 
 */
public interface RiskDimParametersDataSource extends RiskDimMarketDataSource {

}
