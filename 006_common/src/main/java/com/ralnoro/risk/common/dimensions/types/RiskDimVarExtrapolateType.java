/*
 * Maps each extrapolation setting to a lowercase tag, which both tag() and toFlexTag() return, and
 * parses text back with fromFlexTag. Parsing first matches tags while ignoring case and
 * surrounding spaces, then tries the constant name.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimVarExtrapolateType 
	implements RiskDimEnumType, Serializable {

	NONE ("none"),
	MISSING ("missing"),
	CONSTANT ("constant"),
	
	;
	
	//
	//	methods to test enumeration type
	//
	
	public static RiskDimVarExtrapolateType getDefault() {
		
		return RiskDimVarExtrapolateType.MISSING;
	}
	

	//
	//	formatted string tag <-> enumeration
	//
	
	private String _tag;
	
	private RiskDimVarExtrapolateType (String id) {
		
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
	
	public static RiskDimVarExtrapolateType fromFlexTag (String displayStr) {
		
		if ( displayStr == null || displayStr.trim().length() == 0 ) {
			return null;
		}
		
		String tag = displayStr.trim().toUpperCase();
		
		RiskDimVarExtrapolateType[] enums = RiskDimVarExtrapolateType.values();
		
		for (int iTag = 0; iTag < enums.length; iTag++) {
			if ( enums[iTag].tag().toUpperCase().equals(tag)) {
				return enums[iTag];
			}

		}

		// Reached only when no tag matches; here the untrimmed input must equal a constant name
		// exactly, and any failure yields null rather than an exception.
		try {
			return (Enum.valueOf(RiskDimVarExtrapolateType.class, displayStr));

		} catch (Exception e) {
			return null;
		}
	}	
}
