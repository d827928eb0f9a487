package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.RiskException;

/**
 *
 * <p>Interface for all Risk Dimension CounterpartyType Objects.</p>
 *
 *
 */
public interface RiskDimCounterpartyType extends RiskDimPortfolioObjectType
{
    /**
     * Applicable only if the type is in use other than superclass, else returns 'this'.
     * @return The superclass type referred to by this class if the class is in use, else 'null'.
     * @throws RiskException
     */
    public RiskDimCounterpartyType  getBaseType() throws RiskException;

    /**
     * Sets the name of the OMR model (version).
     * @param OMRModelName The name of the OMR model (version)
     * @return Returns true if the name was set properly.
     */
    public boolean              setOMRModelName(String OMRModelName);


    /**
     * Returns the name of the OMR model (version) used by this type.
     * @return The name of the OMR model (version) used by this type.
     */
    public String                   getOMRModelName();

}
