/*
 * Lists the interpolation methods, each carrying a lowercase tag that both tag() and toFlexTag()
 * return. getDefault gives LINEAR, and fromFlexTag parses tags without regard to case, falling
 * back to the exact constant name.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimVarInterpolateType 
	implements RiskDimEnumType, Serializable {

	NONE ("none"),
	LINEAR ("linear"),
	LOGLINEAR ("loglinear"),
	CUBIC ("cubic"),
	SPLINE ("spline"),
	STEP ("step"),
	FWDRATE ("fwdrate"),
	
	;
	
	//
	//	methods to test enumeration type
	//
	
	public static RiskDimVarInterpolateType getDefault() {
		
		return RiskDimVarInterpolateType.LINEAR;
	}
	

	//
	//	formatted string tag <-> enumeration
	//
	
	private String _tag;
	
	private RiskDimVarInterpolateType (String id) {
		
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
	
	public static RiskDimVarInterpolateType fromFlexTag (String displayStr) {
		
		if ( displayStr == null || displayStr.trim().length() == 0 ) {
			return null;
		}
		
		String tag = displayStr.trim().toUpperCase();
		
		RiskDimVarInterpolateType[] enums = RiskDimVarInterpolateType.values();
		
		for (int iTag = 0; iTag < enums.length; iTag++) {
			if ( enums[iTag].tag().toUpperCase().equals(tag)) {
				return enums[iTag];
			}

		}

		// Each constant name here equals its tag uppercased, so any input this fallback accepts
		// would already have matched in the loop above; a miss returns null rather than throwing.
		try {
			return (Enum.valueOf(RiskDimVarInterpolateType.class, displayStr));

		} catch (Exception e) {
			return null;
		}
	}	
}
