package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimScenarioCFDataSource definition object.
 * 
 */
public interface RiskDimScenarioCFDataSource extends RiskDimMarketDataSource {

}
