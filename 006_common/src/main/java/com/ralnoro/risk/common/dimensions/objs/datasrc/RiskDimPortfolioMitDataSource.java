package com.ralnoro.risk.common.dimensions.objs.datasrc;

/**
 * This interface defines a RiskDimPortfolioMitDataSource definition object.
 * 
 */
public interface RiskDimPortfolioMitDataSource extends RiskDimPortfolioDataSource {


	/**
	 * A boolean flag with a matching setter; it defaults to false in Java if never set.
	 */
	public boolean isTargetNetting();
	public void    setTargetNetting( boolean bValue );
}
