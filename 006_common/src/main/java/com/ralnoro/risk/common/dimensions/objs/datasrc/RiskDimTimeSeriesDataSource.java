/*
 * Declares a market data source whose variables are looked up by date. getDates lists the dates,
 * and each variable lookup takes a Date, optionally narrowed by curve name or by variable name.
 */
package com.ralnoro.risk.common.dimensions.objs.datasrc;

import com.ralnoro.risk.common.dimensions.objs.vars.RiskDimVariable;

import java.util.Date;
import java.util.List;

/**
 * This interface defines a RiskDimTimeSeriesDataSource definition object.
 * 
 */
public interface RiskDimTimeSeriesDataSource extends RiskDimMarketDataSource {

	/**
	 * These return raw Lists, so callers must cast the elements themselves.
	 */
	public List getDates();	

	public List getVariables( Date dtValue );

	public List getVariables( String szCurveName, Date dtValue );
	public RiskDimVariable getVariable( String szVariable, Date dtValue );

	@Override
	public String getInterval();                
	@Override
	public void setInterval( String szInterval );
}
