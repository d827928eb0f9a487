package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimScenarioDataSource definition object.
 * 
 */
public interface RiskDimScenarioDataSource extends RiskDimMarketDataSource {

}
