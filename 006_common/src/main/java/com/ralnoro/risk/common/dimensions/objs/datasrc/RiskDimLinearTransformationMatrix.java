package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimLinearTransformationMatrix definition object.
 * 
 */
public interface RiskDimLinearTransformationMatrix extends RiskDimMarketDataSource {

}
