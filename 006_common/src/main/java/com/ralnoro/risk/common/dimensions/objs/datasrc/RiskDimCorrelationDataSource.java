/*
 * Declares a market data source for correlation data. It adds no members of its own and only
 * redeclares the inherited interval, tolerance and PSD-verified accessors with @Override.
 */
package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimCorrelationDataSource definition object.
 * 
 */
public interface RiskDimCorrelationDataSource extends RiskDimMarketDataSource {

	@Override
	public String  getInterval();
	@Override
	public void    setInterval( String szValue );
	
	@Override
	public Double  getTolerance();
	@Override
	public void    setTolerance(  Double dValue );
	
	@Override
	public boolean isPSDVerified();
	@Override
	public void    setPSDVerified( boolean bVerified );
}
