/*
 * Lists the roll-up methods, each tagged with a camel-case string ending in "Rollup" that tag()
 * and toFlexTag() return. fromFlexTag accepts either the tag or the constant name.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimVarRollUpType
	implements RiskDimEnumType, Serializable {

	SIMPLE ("simpleRollup"),
	VALUE_WEIGHTED ("valueWeightedRollup"),
	EXP_WEIGHTED ("expWeightedRollup"),
	MTM_WEIGHTED ("mtmWeightedRollup"),

	;
		
	//
	//	formatted string tag <-> enumeration
	//
	
	private String _tag;
	
	private RiskDimVarRollUpType (String id) {
		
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
	
	public static RiskDimVarRollUpType fromFlexTag (String displayStr) {
		
		if ( displayStr == null || displayStr.trim().length() == 0 ) {
			return null;
		}
		
		String tag = displayStr.trim().toUpperCase();
		
		RiskDimVarRollUpType[] enums = RiskDimVarRollUpType.values();
		
		for (int iTag = 0; iTag < enums.length; iTag++) {
			if ( enums[iTag].tag().toUpperCase().equals(tag)) {
				return enums[iTag];
			}

		}

		// Plain constant names reach this fallback: "SIMPLE" misses the tag "simpleRollup" but
		// valueOf returns SIMPLE, while " SIMPLE" with a leading space fails and yields null.
		try {
			return (Enum.valueOf(RiskDimVarRollUpType.class, displayStr));

		} catch (Exception e) {
			return null;
		}
	}	
	
}
