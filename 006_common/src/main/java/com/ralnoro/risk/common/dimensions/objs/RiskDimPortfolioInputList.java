package com.ralnoro.risk.common.dimensions.objs;

/**
 *
 * <p>Interface for all Risk Dimension PortfolioInputList Objects.</p>
 *
 *
 */
public interface RiskDimPortfolioInputList extends RiskDimObject
{
    /**
     * Returns the portfolio input list data source names.
     * @return the portfolio input list data source names.
     */
    public String[] 	getDataSourceNames();

    /**
     * Sets the portfolio input list data source names.
     * @param lines The portfolio input list data source names.
     */
    public void     	setDataSourceNames(String[] lines);
}
