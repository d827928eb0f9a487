package com.ralnoro.risk.common.dimensions.objs.datasrc;

import com.ralnoro.risk.common.dimensions.types.RiskDimPortfolioDataSourceFmtType;

/**
 * This interface defines a RiskDimPortfolioInstDataSource definition object.
 * 
 */
public interface RiskDimPortfolioInstDataSource extends RiskDimPortfolioDataSource {
    /**
     * The format type is read-only here, since no setter is declared.
     */
    public RiskDimPortfolioDataSourceFmtType getFormat(); 
}
