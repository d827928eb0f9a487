package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimAggrConfigDataSource definition object.
 * 
 */
public interface RiskDimAggrConfigDataSource extends RiskDimMarketDataSource {

}
