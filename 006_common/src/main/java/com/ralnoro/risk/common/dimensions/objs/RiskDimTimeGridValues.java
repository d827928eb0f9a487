package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.dimensions.types.RiskDimTimeGridUnitType;

/**
 *
 * <p>Interface for all Risk Dimension RiskDimTimeGridValues Objects.</p>
 *
 *
 */
public interface RiskDimTimeGridValues
{
    /**
     * Returns the time grid number.
     * @return The time grid number.
     */
    public double               getNumber();

    /**
     * Returns the  time grid unit.
     * @return The time grid unit.
     */
    public RiskDimTimeGridUnitType getUnit();

    /**
     * Sets the time grid number.
     * @param value The value to use.
     */
    public void                 setNumber(double value);

    /**
     * Sets the time grid unit type.
     * @param unit The unit type to use.
     */
    public void                 setUnit(RiskDimTimeGridUnitType unit);

}
