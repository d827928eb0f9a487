/*
 * Declares a mutable cash flow bucket made of a time grid name, a start type with a start date,
 * and a cash flow type, each with a getter and setter.
 */
package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.dimensions.types.RiskDimCashFlowBucketType;

import java.util.Date;

/**
 *
 * <p>Interface for all Risk Dimension  CashFlowBucket Objects.</p>
 *
 *
 */
public interface RiskDimCashFlowBucket
{
    public String getTimeGridName();
    public void setTimeGridName(String _name);

    public RiskDimCashFlowBucketType getStartType();
    public void setStartType(RiskDimCashFlowBucketType _type);

    public Date getStartDate();
    public void setStartDate(Date _date);

    public void setCashFlowType(String _type);
    public String getCashFlowType();


}
