package com.ralnoro.risk.common.dimensions.objs;

import java.util.Date;

/**
 *
 * <p>Interface for all Risk Dimension CashFlow Objects.</p>
 *
 *
 */
public interface RiskDimCashFlow
{
    /**
     * Returns the currency code for the cash flow.
     * @return the currency code for the cash flow.
     */
    public String   getCurrencyCode();

    /**
     * Returns the date for the cashflow.
     * @return the date for the cash flow.
     */
    public Date     getDate();

    /**
     * Returns the cash flow dollar value.
     * @return the cash flow dollar value.
     */
    public double   getValue();
}
