/*
 * Names the end-point conditions for interpolation, each with a lowercase tag that tag() and
 * toFlexTag() return. getDefault supplies NOTAKNOT, and fromFlexTag turns text back into a
 * constant or null.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimVarInterpEndPtType 
	implements RiskDimEnumType, Serializable {

	NONE ("none"),
	NOTAKNOT ("notaknot"),
	SLOPE ("slope"),
	CURVATURE ("curvature"),
	NATURAL ("natural"),
	
	;
	
	//
	//	methods to test enumeration type
	//
	
	public static RiskDimVarInterpEndPtType getDefault() {
		
		return RiskDimVarInterpEndPtType.NOTAKNOT;
	}
	

	//
	//	formatted string tag <-> enumeration
	//
	
	private String _tag;
	
	private RiskDimVarInterpEndPtType (String id) {
		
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
	
	public static RiskDimVarInterpEndPtType fromFlexTag (String displayStr) {
		
		if ( displayStr == null || displayStr.trim().length() == 0 ) {
			return null;
		}
		
		String tag = displayStr.trim().toUpperCase();
		
		RiskDimVarInterpEndPtType[] enums = RiskDimVarInterpEndPtType.values();
		
		// Comparison is on uppercased tags, so " Slope " becomes "SLOPE" and matches the tag
		// "slope" of SLOPE; null or blank input has already returned null above.
		for (int iTag = 0; iTag < enums.length; iTag++) {
			if ( enums[iTag].tag().toUpperCase().equals(tag)) {
				return enums[iTag];
			}

		}

		try {
			return (Enum.valueOf(RiskDimVarInterpEndPtType.class, displayStr));

		} catch (Exception e) {
			return null;
		}
	}	
}
