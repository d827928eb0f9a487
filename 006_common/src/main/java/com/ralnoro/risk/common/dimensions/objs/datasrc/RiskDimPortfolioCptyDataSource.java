package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimPortfolioCptyDataSource definition object.
 * 
 */
public interface RiskDimPortfolioCptyDataSource extends RiskDimPortfolioDataSource {

}
