package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.dimensions.types.RiskDimStatisticType;

/**
 *
 * <p>Interface for all Risk Dimension StatisticRequest Objects.</p>
 *
 *
 */
public interface RiskDimStatisticRequest
{
    /**
     * Returns the statistic to request.
     * @return the statistic to request.
     */
    public RiskDimStatisticType getStatistic();

    /**
     * Sets the statistic to retrieve.
     * @param statistic The statistic to retrieve.
     */
    public void                 setStatistic(RiskDimStatisticType statistic);

    /**
     * Returns the variable name to use or null to use defaults.
     * @return The variable name to use or null to use defaults.
     */
    public String               getVariableName();

    /**
     * Sets the variable name to use.
     * @param varName The variable name to use or null to use defaults.
     */
    public void                 setVariableName(String varName);


    /**
     * Returns the label to use or null to use defaults.
     * @return The label name to use or null to use defaults.
     */
    public String               getVariableLabel();

    /**
     * Sets the label to use or null to use defaults.
     * @param label The label to use or null to use defaults.
     */
    public void                 setVariableLabel(String label);


    /**
     * Returns the ResultName to use, or null for the default.
     * @return The ResultName to use, or null for the default.
     */
    public String               getResultName();

    /**
     * Sets the ResultName to use, or null for the default.
     * @param resultLabel The ResultName to use or null for the default.
     */
    public void                 setResultName(String resultLabel);


}
