/*
 * Lists measurement levels for a variable, each with a lowercase tag that tag() and toFlexTag()
 * return. getDefault gives RATIO, and fromFlexTag maps text to a constant or null.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimVarMeasLevelType 
	implements RiskDimEnumType, Serializable {

	RATIO ("ratio"),
	INTERVAL ("interval"),
	UNDEFINED ("undefined"),
	
	;
	
	//
	//	methods to test enumeration type
	//
	
	public static RiskDimVarMeasLevelType getDefault() {
		
		return RiskDimVarMeasLevelType.RATIO;
	}
	

	//
	//	formatted string tag <-> enumeration
	//
	
	private String _tag;
	
	private RiskDimVarMeasLevelType (String id) {
		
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
	
	public static RiskDimVarMeasLevelType fromFlexTag (String displayStr) {
		
		// Null, empty and whitespace-only input all return null here, not the getDefault value, so
		// callers must handle a missing level themselves.
		if ( displayStr == null || displayStr.trim().length() == 0 ) {
			return null;
		}
		
		String tag = displayStr.trim().toUpperCase();
		
		RiskDimVarMeasLevelType[] enums = RiskDimVarMeasLevelType.values();
		
		for (int iTag = 0; iTag < enums.length; iTag++) {
			if ( enums[iTag].tag().toUpperCase().equals(tag)) {
				return enums[iTag];
			}

		}

		try {
			return (Enum.valueOf(RiskDimVarMeasLevelType.class, displayStr));

		} catch (Exception e) {
			return null;
		}
	}	
}
