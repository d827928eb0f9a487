package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimVolatilityDataSource definition object.
 * 
 */
public interface RiskDimVolatilityDataSource extends RiskDimMarketDataSource {

}
