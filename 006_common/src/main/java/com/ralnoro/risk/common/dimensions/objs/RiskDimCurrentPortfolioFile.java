package com.ralnoro.risk.common.dimensions.objs;

/**
 *
 * <p>Interface for all Risk Dimension CurrentPortfolioFile Objects.</p>
 *
 *
 */
public interface RiskDimCurrentPortfolioFile extends RiskDimPortfolioFile
{

}
