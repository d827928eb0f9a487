package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.dimensions.types.RiskDimValuationRecType;

/**
 *
 * <p>Interface for all Risk Dimension Valuation Objects.</p>
 *
 *
 */
public interface RiskDimValuation
{
    /**
     * Every valuation, including cash flows and quadratic approximations, reports the record type
     * it uses.
     */
    public RiskDimValuationRecType getValuationRecord();
}
