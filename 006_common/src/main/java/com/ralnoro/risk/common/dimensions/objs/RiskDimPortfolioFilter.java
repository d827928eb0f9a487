package com.ralnoro.risk.common.dimensions.objs;

/**
 *
 * <p>Interface for all Risk Dimension PortfolioFilter Objects.</p>
 *
 *
 */
public interface RiskDimPortfolioFilter extends RiskDimObject
{
    /**
     * Returns the PortfolioFilter filter lines.
     * @return the RiskDimPortfolioFilter filter lines.
     */
    public String[] 	getFilterLines();

    /**
     * Sets the portfolio filter lines.
     * @param lines The portfolio filter lines to use.
     */
    public void     	setFilterLines(String[] lines);
}
