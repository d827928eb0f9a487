package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.dimensions.types.RiskDimTimeGridUnitType;

/**
 *
 * <p>Interface for all Risk Dimension TimeGrid Objects.</p>
 *
 *
 */
public interface RiskDimTimeGrid extends RiskDimObject
{

    /**
     * Returns the array of TimeGrid values specified for this TimeGrid.
     * @return The array of TimeGrid values specified for this TimeGrid.
     */
    public RiskDimTimeGridValues[]  getValues();


    /**
     * Sets the array of TimeGrid values to use for this TimeGrid.
     * @param values The array of TimeGrid values to use.
     */
    public void                     setValues(RiskDimTimeGridValues[] values);


    /**
     * Adds an additional value to the time grid.
     * @param value The value to add. Requires a unit & number to define.
     */
    public void                     addValue(RiskDimTimeGridValues value);

    /**
     * Removes an existing TimeGrid value.
     * @param value The value to remove.
     */
    public void                     removeValue(RiskDimTimeGridValues value);


    /**
     * Adds an additional value to the time grid.
     * @param unit    The unit of the value to add.
     * @param number  The number of the value to add.
     */
    public void                     addValue(RiskDimTimeGridUnitType unit, double number);


    /**
     * Creates a new TimeGridValue record.
     * @param unit   The grid value type.
     * @param number The timegrid number.
     * @return A new TimeGridValue record.
     */
    public RiskDimTimeGridValues    createTimeGridValue(RiskDimTimeGridUnitType unit, double number);


}
