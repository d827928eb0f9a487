package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

/**
 * An enumeration of known Risk market data types.  Used to reference specific market data tables used for analysis.
 * 
 * 
 */
public enum RiskDimMarketDataSourceType
	implements RiskDimEnumType, Serializable
{
	/**
	 * The curve changes table populated by risk factor type configuration.
	 */
	CHANGES("changes"),
	
	/**
	 * The correlation structure data table populated by risk factor
	 * type configuration.
	 */
	CORRELATION("correlation"),	
	
	/**
	 * The covariance structure data table populated by risk factor
	 * type configuration.
	 */
	COVARIANCE("covariance"),
	
	/**
	 * The current market data table populated by risk factor type configuration.
	 */
	CURRENT("current"),
	
	/**
	 * The transformation data table used for calculating changes in market rates 
	 * according to its representation in the markettran intermediate table.
	 */
	TRANSFORM("transform"),
	
	/**
	 * The parameter data table populated by risk factor type configuration.
	 */
	PARAMETERS("parameters"),
	
	
	/**
	 * The scenario data table populated by risk factor type configuration.
	 */
	SCENARIOS("scenarios"),	
	
  /**
   * A time series export table populated by interactions with the Portfolio Risk Summary Graph control.
   */
	TIMESERIES("timeseries"),
	
	/**
	 * A downward-compatible table specialized in Graph Volatility surface work
	 */
	VOLATILITY("volatility"),
	
	/**
	 * A table used for scenario analysis 
	 */
	SCENARIO("scenario"),	
	/**
	 * A cholesky table used for covariance sim
	 */
	CHOLESKY("cholesky"),	
	
	/**
	 * An aggregation config table used for covariance sim
	 */
	AGGR("aggrConfig"),	
	
	/**
	 * An config table used for covariance sim
	 */
	RAREEVENT("rareEvent"),	

	/**
	 * An config table used for scenario sim
	 */
	SCENARIOCF("scenarioCF");	
	
	/** The identifying tag for this market data source type enumeration */
	private String _tag;

	/**
	 * Private constructor.  Creates a market data source type enumeration using the specified
	 * tag value.
	 * @param id The unique string ID for this market data source type
	 */
	private RiskDimMarketDataSourceType(String id)
	{
      _tag = id;
	}
	
    public String tag()
    {
    	return _tag;
    }

    public String toFlexTag()
    {
    	return _tag;
    }
    
    
    /**
     * Tags here mix cases, such as "aggrConfig"; matching upper-cases both sides so "AGGRCONFIG"
     * still finds AGGR.
     */
    public static RiskDimMarketDataSourceType fromFlexTag(String flexTag)
    {
    	if ((flexTag == null) || (flexTag.trim().length() == 0))
    	{
    		return null;
    	}
    	
    	String flexTagUpper = flexTag.trim().toUpperCase();
    	RiskDimMarketDataSourceType[] allTypes = values();
    	for (int i = 0; i < allTypes.length; i++)
    	{
    		if (allTypes[i].tag().toUpperCase().equals(flexTagUpper))
    			return allTypes[i];
    	}
    	
    	try
    	{
    		// For AGGR, RAREEVENT and SCENARIOCF the constant name differs from the tag, so input
    		// "AGGR" resolves here.
    		return valueOf(flexTag);
    	} 
    	catch (Exception e)
    	{
    		return null;
    	}
    }    

}
