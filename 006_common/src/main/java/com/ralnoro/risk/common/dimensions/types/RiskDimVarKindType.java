/*
 * Enumerates the kinds of variable, each with a camel-case tag used by tag() and toFlexTag().
 * fromFlexTag reads text back, first against the tags while ignoring case and surrounding spaces,
 * then against the constant names.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimVarKindType
	implements RiskDimEnumType, Serializable {


	INSTRUMENT ("instrument"),
	COUNTERPARTY ("counterparty"),
	MITIGATION ("mitigation"),
	LAGGED_RISK_FACTOR ("laggedRiskFactor"),
	OUTPUT ("output"),
	PARAMETER ("parameterMatrix"),
	PROJECT ("project"),
	REFERENCE ("reference"),
	RISK_FACTOR ("riskFactor"),
	STATE ("state"),
	SYSTEM ("system"),
	
	;

	//
	//	formatted string tag <-> enumeration
	//
	
	private String _tag;
	
	private RiskDimVarKindType (String id) {
		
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
	
	public static RiskDimVarKindType fromFlexTag (String displayStr) {
		
		if ( displayStr == null || displayStr.trim().length() == 0 ) {
			return null;
		}
		
		String tag = displayStr.trim().toUpperCase();
		
		RiskDimVarKindType[] enums = RiskDimVarKindType.values();
		
		for (int iTag = 0; iTag < enums.length; iTag++) {
			if ( enums[iTag].tag().toUpperCase().equals(tag)) {
				return enums[iTag];
			}

		}

		// Names and tags differ here: "PARAMETER" misses the tag "parameterMatrix" but matches the
		// constant name, whereas lowercase "parameter" fails both and gives null.
		try {
			return (Enum.valueOf(RiskDimVarKindType.class, displayStr));

		} catch (Exception e) {
			return null;
		}
	}	
}
