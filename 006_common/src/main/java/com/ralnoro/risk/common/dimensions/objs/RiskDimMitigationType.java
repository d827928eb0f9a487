package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.RiskException;

/**
 *
 * <p>Interface for all Risk Dimension MitigationType Objects.</p>
 *
 *
 */
public interface RiskDimMitigationType extends RiskDimPortfolioObjectType
{


    /**
     * Applicable only if the type is in use other than superclass, else returns 'this'.
     * @return The superclass type referred to by this class if the class is in use, else 'null'.
     * @throws RiskException
     */
    public RiskDimMitigationType getBaseType() throws RiskException;

}
