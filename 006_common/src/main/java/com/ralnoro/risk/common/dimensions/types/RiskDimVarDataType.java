package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

/**
 * Remarks:
 * <pre>
 * basis - enumerated variables (risk factor bases)
 * interval - discrete variables that are zero and positive integers (e.g. risk factor lags or maturities)
 * array - arrays or list variables associated with risk factors (e.g. curves, surfaces, vectors, or sparse structures)
 * parametermatrix - two-dimensional weight variables (e.g. correlation matrix, factor loadings)
 * pointer - reference to another variable by kind, object, and asof date (i.e. adhoc overnights)
 * quadratic - compute quadratic approximations between variables (i.e. convexity, cross-gamma)
 * cashflows - flexible date to flattened cash flows to status bins
 * rfweights - convert risk-free rates to forward and spot rates for specific curve combinations
 * nameRef - reference by (unique) name to another variable by kind / role
 * irRef - reference to another interest rate variable (i.e. rate block cash flows, zero / par rates)
 * fxRef - reference to another foreign exchange variable (i.e. principal block cash flows, currency code)
 *
 * </pre>
 *
 */
public enum RiskDimVarDataType 
	implements RiskDimEnumType, Serializable {

	NUMBER ("number"),
	CHAR ("char"),
	DATE ("date"),
	DATETIME ("datetime"),
	BASIS ("basis"),
	INTERVAL ("interval"),
	CURRENCY_CODE ("currencycode"),
	ARRAY ("array"),
	PARAMETER_MATRIX ("parametermatrix"),
	POINTER ("pointer"),
	QUADRATIC_APPROX ("quadratic"),
	CASH_FLOWS ("cashflows"),
	RF_WEIGHTS ("rfweights"),
	NAME_REFERENCE ("nameRef"),
	IR_REFERENCE ("irRef"),
	FX_REFERENCE ("fxRef"),
	
	;
	
	//
	//	static methods to test enumeration type
	//

	/**
	 * @return true if the data type is a numeric.
	 */
	public static boolean isNumeric(RiskDimVarDataType type) {
		
		// Everything that is not ARRAY, CHAR, CURRENCY_CODE or NAME_REFERENCE counts as numeric,
		// including DATE, BASIS, POINTER, IR_REFERENCE and FX_REFERENCE, so a new constant is
		// numeric unless it is excluded here. A null type throws NullPointerException.
		if ( RiskDimVarDataType.isArray(type) ) return false;
		if (type.equals(CHAR)) return false;
		if (type.equals(CURRENCY_CODE)) return false;
		if (type.equals(NAME_REFERENCE)) return false;
		
		return true;
	}
	
	/**
	 * @return true if the data type is a character
	 */
	public static boolean isCharacter(RiskDimVarDataType type) {
		
		// Character is defined as the complement of numeric minus ARRAY, so it is exactly CHAR,
		// CURRENCY_CODE and NAME_REFERENCE.
		if (isNumeric(type)) return false;
		if (isArray(type)) return false;
		
		return true;
	}
	
	/**
	 * @return true if the data type is a array
	 */
	public static boolean isArray(RiskDimVarDataType type) {
		
		return type.equals(ARRAY);
	}

	/**
	 * @return true if the data type is of type DATE or DATETIME.
	 */
	public static boolean isDate(RiskDimVarDataType type) {
		
		return type.equals(DATE) || type.equals(DATETIME); 
	}

	/**
	 * @return true if the data type is of type INTERVAL.
	 */
	public static boolean isInterval(RiskDimVarDataType type) {
		
		return type.equals(INTERVAL); 
	}
	
	/**
	 * @return true if the data type is of type CURRENCY_CODE.
	 */
	public static boolean isCurrencyCode(RiskDimVarDataType type) {
		
		return type.equals(CURRENCY_CODE); 
	}

	/**
	 * get the default type for a given object type.
	 */
	public static RiskDimVarDataType getDefaultType(RiskDimVarObjectType objectType) {
		
		// Only a risk factor curve defaults to ARRAY; every other object type defaults to NUMBER.
		// A null objectType throws NullPointerException.
		if ( objectType.equals(RiskDimVarObjectType.RISK_FACTOR_CURVE)) {
			return RiskDimVarDataType.ARRAY;
		}
		else {
			return RiskDimVarDataType.NUMBER;
		}
	}

	//
	//	instance methods
	//
	
	public boolean isNumeric() {
		
		return RiskDimVarDataType.isNumeric(this);
	}
	
	public boolean isCharacter() {

		return RiskDimVarDataType.isCharacter(this);
	}
	
	public boolean isArray() {

		return RiskDimVarDataType.isArray(this);
	}
	
	public boolean isDate() {
		
		return RiskDimVarDataType.isDate(this);
	}

	public boolean isInterval() {
		
		return RiskDimVarDataType.isInterval(this);
	}
	
	public boolean isCurrencyCode() {
		
		return RiskDimVarDataType.isCurrencyCode(this);
	}

	public int getDefaultLength() {
		
		switch (this) {
			// NUMBER falls through to DATE, so both get 8.
			case NUMBER:
			case DATE: return 8;
			case CHAR: return 8;
			case CURRENCY_CODE: return 3;
			case INTERVAL: return 16;
			// ARRAY, reference, matrix and the other structured types get 0.
			default: return 0;
		}
	}
	
	//
	//	formatted string tag <-> enumeration
	//
	
	private String _tag;
	
	private RiskDimVarDataType (String id) {
		
		_tag = id;
	}
	
	@Override
	public String tag() {
		return _tag;
	}
	
	@Override
	public String toFlexTag() {
		
		return _tag;
	}
	
	public static RiskDimVarDataType fromFlexTag (String displayStr) {
		
		// Null, empty or blank input gives null instead of an exception.
		if ( displayStr == null || displayStr.trim().length() == 0 ) {
			return null;
		}
		
		// The tag match ignores case and surrounding blanks, so " CurrencyCode " matches
		// CURRENCY_CODE.
		String tag = displayStr.trim().toUpperCase();
		
		RiskDimVarDataType[] enums = RiskDimVarDataType.values();
		
		for (int iTag = 0; iTag < enums.length; iTag++) {
			if ( enums[iTag].tag().toUpperCase().equals(tag)) {
				return enums[iTag];
			}

		}

		// As a fallback, the constant name is accepted, but only in its exact case and untrimmed.
		// Any mismatch ends in null, never an exception.
		try {
			return (Enum.valueOf(RiskDimVarDataType.class, displayStr));

		} catch (Exception e) {
			return null;
		}
	}	
}
