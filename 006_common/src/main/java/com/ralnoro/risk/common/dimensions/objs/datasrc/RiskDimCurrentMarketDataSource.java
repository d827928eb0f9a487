package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimCurrentMarketDataSource definition object.
 * 
 */
public interface RiskDimCurrentMarketDataSource extends RiskDimMarketDataSource {

}
