/*
 * Declares a portfolio data source: a source type string, its variables as name pairs, and lookups
 * that split those variables into required and optional sets, returned either as variable objects
 * or as names. The name lookups come in a plain form and a form that takes an int type filter, and
 * every lookup can throw RiskException.
 */
package com.ralnoro.risk.common.dimensions.objs.datasrc;

import com.ralnoro.risk.common.RiskException;
import com.ralnoro.risk.common.dimensions.objs.RiskDimNamePair;
import com.ralnoro.risk.common.dimensions.objs.vars.RiskDimVariable;

/**
 * This interface defines a RiskDimPortfolioDataSource definition object.
 * 
 */
public interface RiskDimPortfolioDataSource extends RiskDimDataSource {
	
    /**
     * These are the candidate values, 0 to 2, for the iType argument of the filtered name lookups
     * below.
     */
    public static final int NUMBERS = 0;
    public static final int CHARS   = 1;
    public static final int ALL     = 2;

    public String getSourceType();
    public void setSourceType( String szSourceType );
    
    public RiskDimNamePair[] getVariables();
    public void setVariables( RiskDimNamePair[] aVariables );

    public RiskDimVariable[] getRequiredVariables() throws RiskException;
    public RiskDimVariable[] getOptionalVariables() throws RiskException;

    public String[] getRequiredVariableNames() throws RiskException;
    public String[] getOptionalVariableNames() throws RiskException ;

    public String[] getRequiredVariableNames( int iType ) throws RiskException;
    public String[] getOptionalVariableNames( int iType ) throws RiskException;
}
