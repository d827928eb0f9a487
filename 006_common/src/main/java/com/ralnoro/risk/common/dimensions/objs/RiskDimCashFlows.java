package com.ralnoro.risk.common.dimensions.objs;

/**
 *
 * <p>Interface for all Risk Dimension  CashFlows Objects.</p>
 *
 *
 */
public interface RiskDimCashFlows extends RiskDimValuation
{
    /**
     * Returns the maximum cash flow date value.
     * @return the maximum cash flow date value.
     */
    public int              getMaximum();

    /**
     * Returns the base cash flow value.
     * @return the base cash flow value.
     */
    public double           getBaseValue();

    /**
     *
     * Returns the array of cash flows.
     * @return the array of cash flows.
     */
    public RiskDimCashFlow[]   getCashFlows();

}
