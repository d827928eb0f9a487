package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

/**
 * regular - regular output variable
 * postvar - post variable calculated only after regular output variables has been calculated
 * pricing - do analytic pricing separately
 */

public enum RiskDimVarPostProcessingType
	implements RiskDimEnumType, Serializable {

	REGULAR ("regular"),
	POSTVAR ("postvar"),
	PRICING ("pricing"),
	
	;
	
	//
	//	formatted string tag <-> enumeration
	//
	
	private String _tag;
	
	private RiskDimVarPostProcessingType (String id) {
		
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
	
	/**
	 * Tags match ignoring case and blanks; blank, null or unknown input returns null. A constant
	 * name is also accepted, but only in its exact case.
	 */
	public static RiskDimVarPostProcessingType fromFlexTag (String displayStr) {
		
		if ( displayStr == null || displayStr.trim().length() == 0 ) {
			return null;
		}
		
		String tag = displayStr.trim().toUpperCase();
		
		RiskDimVarPostProcessingType[] enums = RiskDimVarPostProcessingType.values();
		
		for (int iTag = 0; iTag < enums.length; iTag++) {
			if ( enums[iTag].tag().toUpperCase().equals(tag)) {
				return enums[iTag];
			}

		}

		try {
			return (Enum.valueOf(RiskDimVarPostProcessingType.class, displayStr));

		} catch (Exception e) {
			return null;
		}
	}	
	
}
