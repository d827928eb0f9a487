/*
 * Declares a market data source that holds a boxed Integer seed, which can be null, with declared
 * bounds from 0 to Integer.MAX_VALUE.
 */
package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimRareEventsDataSource definition object.
 * 
 */
public interface RiskDimRareEventsDataSource extends RiskDimMarketDataSource {

	public static final int SEED_MIN = 0;
    public static final int SEED_MAX = Integer.MAX_VALUE;
	
    public Integer  getSeed();
    public void     setSeed( Integer iSeed );
    	
}
