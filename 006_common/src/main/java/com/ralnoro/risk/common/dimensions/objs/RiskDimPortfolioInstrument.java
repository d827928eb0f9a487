package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.RiskException;
import com.ralnoro.risk.common.dimensions.objs.vars.RiskDimVariable;

import java.util.Map;

/**
 *
 * <p>Interface for all Risk Dimension PortfolioInstrument Objects.</p>
 *
 *
 */
public interface RiskDimPortfolioInstrument
{
    /**
     * Each accessor may throw RiskException, so reading an instrument can fail partway through.
     */
    public RiskDimInstrumentType   getType()
    throws RiskException;

    public String               getID()
    throws RiskException;

    public RiskDimVariable       getVariable(String varName)
    throws RiskException;

    public String[]             getVariableNames()
    throws RiskException;

    public Object               getVariableValue(String varName)
    throws RiskException;

    public RiskDimValuation      getValuation()
    throws RiskException;

    /**
     * Unlike getVariable, this does not declare RiskException, so it cannot raise a checked
     * failure.
     */
    public RiskDimPortfolioInstrVarValueData getVariableDetails(String varName);

    /**
     * Returns a map with the variables and value details.
     * @return A map with the variables and value details.
     */
    public Map<String, RiskDimPortfolioInstrVarValueData> getAllVariableDetails();

    /**
     * Sets the variable name / value details entries.
     * @param dataMap A map with the variables and value details.
     */
    public void setAllVariableDetails(Map<String, RiskDimPortfolioInstrVarValueData> dataMap);

    /**
     * Adds a new variable / value pair.
     * @param name  The name of the variable to use.
     * @param value The value of the variable to use.
     */
    public void              addValue(String name, Object value);

}
