package com.ralnoro.risk.common.regrpt.xbrlrend;

/**
 * The interface for defining the implementation of XBRL Properties which can be used for helping XBRL context elements populations.
 * 
 * 
 */
public interface XBRLProperties {

	/** XBRL schemaRef element */
	public static final String XBRL_SCHEMA_REF				= "XBRL_SCHEMA_REF";

	/** XBRL decimalNo element */
	public static final String XBRL_DECIMALNO 				= "XBRL_DECIMALNO";

	/** XBRL iSO4217 prefix */
	public static final String XBRL_PREFIX_ISO4217			= "XBRL_PREFIX_ISO4217";

	/** XBRL LEI indicator */
	public static final String XBRL_LEI_IND 				= "XBRL_LEI_IND";

	/** XBRL decimal m */
	public static final String XBRL_DECIMAL_M 				= "XBRL_DECIMAL_M";

	/** XBRL decimal p */
	public static final String XBRL_DECIMAL_P 				= "XBRL_DECIMAL_P";

	/** Entity value */
	public static final String ENTITY_VALUE					= "ENTITY_VALUE";

	/** unit ID */
	public static final String UNIT_ID 						= "UNIT_ID";

	/** unit measure */
	public static final String UNIT_MEASURE 				= "UNIT_MEASURE";

	/** pure unit ID */
	public static final String UNIT_PURE_ID 				= "UNIT_PURE_ID";

	/** pure unit measure */
	public static final String UNIT_PURE_MEASURE 			= "UNIT_PURE_MEASURE";

	/** report date */
	public static final String REPORT_DATE 					= "REPORT_DATE";

	/**
	 * returns the property value for the input propertyId
	 * 
	 * @param propertyId
	 *            The propertyId which is required to be returned
	 * @return Value of the property corresponding to the given propertyId
	 */
	public String getPropertyValue(String propertyId);

}
