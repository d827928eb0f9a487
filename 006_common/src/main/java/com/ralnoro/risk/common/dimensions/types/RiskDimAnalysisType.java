package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

/**
 * The enumeration of the types of analyses that we can perform in Risk Dimensions.
 * Note that this includes both the analysis types exposed to the user as well as "hidden" 
 * types that are required for other analysis types in the tool.
 * 
 */
public enum RiskDimAnalysisType
implements RiskDimEnumType, Serializable
{
	/** An analysis that measures the sensitivity of a portfolio to changes in the underlying market data. */
	SENSITIVITY("sensitivity"),
	
	/** 
	 * An analysis that examines the relationship between the changes in a single market data input
	 * and the change in the portfolio value. 
	 */
	PLCURVE("plcurve"),
	
	/** 
	 * An analysis that is similar to a {@link #PLCURVE}, but provides the change in the portfolio value 
	 * when two market data inputs are being examined (such as changes to a credit spread curve and an
	 * interest rate curve simultaneously.  
	 */
	PLSURFACE("plsurface"),
	
	/** 
	 * An analysis that examines the change in a portfolio value when changing market data according to a series
	 * of user-defined updates.
	 */
	SCENARIO("scenario"),
	
	/**
	 * An analysis that generates changes in the market data inputs according to a configured
	 * covariance matrix.
	 */
	COVARIANCESIM("covariancesim"),

	/**
	 * An analysis that generates changes in the market data inputs according to a configured
	 * distribution.
	 */
	MONTECARLOSIM("montecarlosim"),
	
	/**
	 * An analysis that generates changes in the market datra inputs according to a historical
	 * samle of data.
	 */
	HISTORICALSIM("historicalsim"),
	
	/**
	 * 	An analysis that generates scenarios in market data inputs based upon user-specified scenario sets.
	 */
	SCENARIOSIM("scenariosim"),
	
	/**
	 * An analysis that perfomrs simulation analysis assuming that the portfolio value shifts linearly
	 * with changes in the market data inputs.
	 */
	DELTANORMAL("deltanormal"),
	
	/**
	 * An anlaysis that generates the anticipated cash flows for a portfolio of CCAR instruments.
	 */
	CASHFLOW("cashflow"),
	
	/**
	 * An analysis that generates the anticipated curent exposure for a portfolio of counterparty instruments.
	 */
	CUREXPOSURE("curexposure"),
	
	/**
	 * An analysis that generates the anticipated potential exposure for a portfolio of counterparty instruments.
	 */
	POTEXPOSURE("potexposure"),
	
	/**
	 * An analysis that generates the anticipated portfolio optimization statistics for a portfolio of instruments.
	 */
	PORTOPT("portopt"),
	
	/** 
	 * A project type that performs multiple standard underlying analyses and takes measurements from those numbers.  
	 * It is used when multiple analysis types are required for a project, 
	 * such as a project requiring a {@link #COVARIANCESIM} and {@link #DELTANORMAL} simultaneously.
	 */
	MIXED("mixed");
	
	/** The identifying tag for this analysis type enumeration */
	private String _tag;
	
	/**
	 * The default analysis type used when no sensitivity type is specified for a project.
	 * @return The default analysis type
	 */
	public final static RiskDimAnalysisType getDefault()
	{
		// Used when a project gives no analysis type.
		return MONTECARLOSIM;
	}
	
	/**
	 * The analysis type used for default configuration of our hidden simulation sensitivity behavior for project perspectives.
	 * @return The default analysis type
	 */
	public final static RiskDimAnalysisType getHidden()
	{
		// Used for the hidden simulation set-up of project perspectives, separate from the
		// user-facing default.
		return COVARIANCESIM;
	}
	
	/**
	 * Whether the given analysis type is a risk factor type of analysis.
	 * @param analysisType The type of analysis to check
	 * @return Whether the analysis type is a risk factor analysis 
	 */
	public final static boolean isRiskFactorAnalysis(RiskDimAnalysisType analysisType)
	{
		// equals on a constant handles a null argument, which yields false rather than an
		// exception.
		return PLSURFACE.equals(analysisType) || PLCURVE.equals(analysisType) || SCENARIO.equals(analysisType);
	}
	
	/**
	 * Creates the analysis type with the given unique string identifier value. 
	 * @param id The unique string value for this analysis type. 
	 */
	private RiskDimAnalysisType(String id)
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
	 * Matches the tag ignoring case and surrounding blanks, so " PLCurve " gives PLCURVE; null or
	 * blank input gives null.
	 */
	public static RiskDimAnalysisType fromFlexTag(String flexTag)
	{
		if ((flexTag == null) || (flexTag.trim().length() == 0))
		{
			return null;
		}
		
		String flexTagUpper = flexTag.trim().toUpperCase();
		RiskDimAnalysisType[] allTypes = values();
		for (int i = 0; i < allTypes.length; i++)
		{
			if (allTypes[i].tag().toUpperCase().equals(flexTagUpper))
				return allTypes[i];
		}
		
		// Falls back to the constant name; this only helps where the name differs from the tag,
		// and an unknown name gives null instead of throwing.
		try
		{
			return valueOf(flexTag);
		}
		catch (Exception e)
		{
			return null;
		}
	}

}
