package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimChangeScenariosDataSource definition object.
 * 
 */
public interface RiskDimChangeScenariosDataSource extends RiskDimMarketDataSource {

}
