package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimScenariosDataSource definition object.
 * 
 */
public interface RiskDimScenariosDataSource extends RiskDimMarketDataSource {

}
