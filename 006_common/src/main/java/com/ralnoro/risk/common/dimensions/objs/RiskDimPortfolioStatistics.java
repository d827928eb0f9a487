/*
 * Declares portfolio statistics that hold a collection of statistic requests, which callers read
 * as an array or change one request at a time.
 */
package com.ralnoro.risk.common.dimensions.objs;

/**
 *
 * <p>Interface for all Risk Dimension PortfolioStatistics Objects.</p>
 *
 *
 */
public interface RiskDimPortfolioStatistics extends RiskDimObject
{
    public RiskDimStatisticRequest[] getStatisticRequests();

    public boolean addStatisticRequest(RiskDimStatisticRequest statisticRequests);

    public boolean removeStatisticRequest(RiskDimStatisticRequest statisticRequests);
}
