package com.ralnoro.risk.common.dimensions.objs.datasrc;

import com.ralnoro.risk.common.RiskException;
import com.ralnoro.risk.common.dimensions.objs.vars.RiskDimVariable;
import com.ralnoro.risk.common.dimensions.types.RiskDimMarketDataSourceType;

import java.util.List;

/**
 * This interface defines a RiskDimMarketDataSource definition object.
 * 
 */
public interface RiskDimMarketDataSource extends RiskDimDataSource {
	
	/**
	* Constants
	*/

	public static final  Double TOLERANCE_MAX = Double.MAX_VALUE;
	/**
	 * The allowed tolerance range runs from TOLERANCE_MIN up to TOLERANCE_MAX, which is
	 * Double.MAX_VALUE. These are boxed Doubles, so compare them with equals or doubleValue, not
	 * ==.
	 */
	public static final  Double TOLERANCE_MIN = new Double(1.0E-16);
	/**
	 * The recommended range, 1.0E-16 to 1.0E-4, lies inside the allowed range. Its lower end
	 * equals TOLERANCE_MIN, so a value such as 1.0E-3 is allowed but above the recommendation.
	 */
	public static final  Double TOLERANCE_RECOMMEND_MIN = new Double(1.0E-16);
	public static final  Double TOLERANCE_RECOMMEND_MAX = new Double(1.0E-4);

	/**
	 * This method returns the RiskDimMarketDataSourceType of the RiskDimMarketDataSource object.
	 * 
	 * @return RiskDimMarketDataSourceType
	 */
	public RiskDimMarketDataSourceType getMarketDataSourceType();

	/**
	 * This method sets the RiskDimMarketDataSourceType of the RiskDimMarketDataSource object.
     *
     * @param RiskDimMarketDataSourceType 
     */
	public void setTypeEnum( RiskDimMarketDataSourceType enType );
	
	/**
	 * This method validates the RiskDimMarketDataSourceType set for the RiskDimMarketDataSource object.
     *
     * @return void 
     */
	public void validateType() throws RiskException;
	
	/**
	 * This method returns true if this RiskDimMarketDataSource object is of type 
	 * RiskDimMarketDataSourceType.PRICING
	 *    
	 * @return true if this RiskDimMarketDataSource object is of type PRICING
	 */
	public boolean isPricing();
	
	/**
	 * This method returns true if this RiskDimMarketDataSource object is of type 
	 * RiskDimMarketDataSourceType.VOLATILITIES
	 *    
	 * @return true if this RiskDimMarketDataSource object is of type VOLATILITIES
	 */
	public boolean isVolatilities();
	
	/**
	 * This method returns true if this RiskDimMarketDataSource object has derived as well as
	 * non derived curves
	 *    
	 * @return true if this RiskDimMarketDataSource object has derived curves
	 */
	public boolean hasRiskFactorCurves(); 
	
	/**
	 * This method returns a list of the Risk Factor Curve names.
	 * 
	 * @return a List of the Risk Factor Curve names as String objects
	 */
    public List<String> getRiskFactorCurveNames();

    /**
     * This method returns the Risk Factor Curves defined.
     * 
     * @return the Risk Factor Curves.
     */
    public List<RiskDimVariable> getRiskFactorCurves();

    /**
     * This method returns the variable names contained in this market data source object.
     * 
     * @return List of variable names
     */
    public List<String> getVariableNames();

    /**
     * This method return the variables that exist for this risk factor curve.
     * 
     * @param szCurveName 
     * @return List of RiskDimVariables that get returned.
     */
    public List<RiskDimVariable> getVariables( String szCurveName );

    /**
     * This method returns a specific variables within this data source definition.
     * 
     * @param szVariable name to return.
     * @return RiskDimVariable that gets returned.
     */
    public RiskDimVariable getVariable( String szVariable );
    
    /**
     * This method sets a tolerance value for this marketdata source.
     * 
     * @param dTolerance value for this object.
     */
    public void setTolerance( Double dTolerance );
    
    /**
     * This method gets the tolerance value defined for this market data source.
     * 
     * @return dTolerance as Double
     */
    public Double getTolerance();
    
    /**
     * This method returns the PSD verified flag for the correlation matrix.
     * 
     * @return true if the correlation matrix is PSD verified
     */
    public boolean isPSDVerified();
    
    /**
     * Sets the flag that isPSDVerified returns. It is a plain boolean and is separate from the
     * tolerance value.
     */
    public void setPSDVerified( boolean bVerified );
	
	
    /**
     * Interval value to define the correlation matrix data source against.
     * 
     **/
	public String getInterval();    
	public void   setInterval( String szValue ); 

}
