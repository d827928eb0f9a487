package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.RiskException;
import com.ralnoro.risk.common.dimensions.types.RiskDimValuationRecType;

import java.util.Map;

/**
 *
 * <p>Interface for all Risk Dimension instrumentType Objects.</p>
 *
 *
 */
public interface RiskDimInstrumentType extends RiskDimPortfolioObjectType
{

    /**
     * Applicable only if the type is in use other than superclass, else returns 'this'.
     * @return The superclass type referred to by this class if the class is in use, else 'null'.
     * @throws RiskException
     */
    public RiskDimInstrumentType getBaseType() throws RiskException;

    /**
     * Sets the valuation record used.
     * @param valRecType  The valuation record used.
     * @return true if the value was properly set.
     */
    public boolean                  setValuationRecord(RiskDimValuationRecType valRecType);

    /**
     * Returns the valuation record used, or null if none used.
     * @return  The valuation record used, or null if none used.
     */
    public RiskDimValuationRecType  getValuationRecord();


    /**
     * Returns an alias value for the current instrument type.
     * @return The alias value for the current instrument type.
     */
    public String                   getAlias();


    /**
     * Sets the alias for the current instrument type.
     * @param aliasName The alias value to use.
     */
    public void                     setAlias(String aliasName);


    /**
     * Returns a map containing the default values for the instrument variables.
     * @return A map containing the default values for the instrument variables.
     */
    public Map<String,Object>       getDefaultValues();


    /**
     * Sets a map to use for the default values for this instrument type.
     * @param values The values to use for the instrument type default values.
     */
    public void                     setDefaultValues(Map<String,Object> values);

    /**
     * Returns whether FX should be honored.
     * @return Returns true if FX should be honored.
     */
    public boolean                      isHonorFX();

    /**
     * Sets whether FX should be honored.
     * @param honorFX Whether FX should be honored.
     */
    public void                         setHonorFX(boolean honorFX);
}
