package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.dimensions.objs.vars.RiskDimVariable;
import com.ralnoro.risk.common.dimensions.types.RiskDimVarDataType;

/**
 *
 * <p>Interface for all Risk Dimension PortfolioInstrVarValueData Objects.</p>
 *
 *
 */
public interface RiskDimPortfolioInstrVarValueData
{
    /**
     * Returns the variable name.
     * @return Returns the variable name.
     */
    public String getName();
    
    /**
     * Returns the variable description.
     * @return The variable description.
     */
    public String getDescription();
    

    /**
     * Returns the variable format.
     * @return The variable format.
     */
    public String getFormat();
    
    /**
     * Returns the variable value.
     * @return The variable value.
     */
    public Object getValue();

    /** 
     * Returns the associated variable definition.
     * @return Returns the associated variable definition.
     */
    public RiskDimVariable getVariable();
    
    /**
     * Returns the data type, or null if undetermined.
     * @return The data type, or null if undetermined.
     */
    public RiskDimVarDataType getDataType();
 }
