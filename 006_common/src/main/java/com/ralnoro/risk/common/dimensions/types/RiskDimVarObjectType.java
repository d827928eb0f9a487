package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimVarObjectType 
	implements RiskDimEnumType, Serializable {
	
	// These map to RiskDimVarKindType kinds
	SYSTEM (RiskDimVarKindType.SYSTEM.toFlexTag()),
	/**
	 * Constant names here must equal the RiskDimVarKindType names, because getType, getKind and
	 * toKind convert by name through valueOf.
	 */
	INSTRUMENT (RiskDimVarKindType.INSTRUMENT.toFlexTag()),
	/**
	 * The tag "riskfactor" differs from the kind tag "riskFactor" only in case, so fromFlexTag
	 * matches either.
	 */
	RISK_FACTOR ("riskfactor"),
	RISK_FACTOR_CURVE ("riskfactorcurve"),//Kind = RiskFactor
	STATE (RiskDimVarKindType.STATE.toFlexTag()),
	REFERENCE (RiskDimVarKindType.REFERENCE.toFlexTag()),
	OUTPUT (RiskDimVarKindType.OUTPUT.toFlexTag()),
	PROJECT (RiskDimVarKindType.PROJECT.toFlexTag()),
	LAGGED_RISK_FACTOR (RiskDimVarKindType.LAGGED_RISK_FACTOR.toFlexTag()),
	COUNTERPARTY (RiskDimVarKindType.COUNTERPARTY.toFlexTag()),
	MITIGATION (RiskDimVarKindType.MITIGATION.toFlexTag()),
	PARAMETER (RiskDimVarKindType.PARAMETER.toFlexTag());

	/**
	 * Get the object type for a kind; for risk factors the data type decides between a plain risk factor and a risk factor curve.
	 */
	 /*
	    RiskDimVarObjectType.RISK_FACTOR is used only in some general methods where it is appropriate
	       1.    RiskDimVarKindType does not have an equivalent of RiskDimVarObjectType.RISK_FACTOR_CURVE
	       2.    RiskDimVarKindType.RISK_FACTOR == RiskDimVarObjectType.RISK_FACTOR and RiskDimVarObjectType.RISK_FACTOR_CURVE
	*/
	public static RiskDimVarObjectType getType(RiskDimVarKindType kind, RiskDimVarDataType datatype)
	{
		if ( kind == null )
		{
			return null;
		}
		
		if ( RiskDimVarKindType.RISK_FACTOR.equals(kind) )			//  2.    RiskDimVarKindType.RISK_FACTOR == RiskDimVarObjectType.RISK_FACTOR and RiskDimVarObjectType.RISK_FACTOR_CURVE
		{
			if ( datatype != null && RiskDimVarDataType.ARRAY.equals(datatype) )
			{
				return RISK_FACTOR_CURVE;				
			}
			else
			{
				return RISK_FACTOR;				
			}
		}
		
		// Every other kind is mapped by its constant name. The null check after valueOf can never
		// be true, because valueOf throws instead of returning null.
		String kindstr = kind.name();
		
		try {
			RiskDimVarObjectType objectType = RiskDimVarObjectType.valueOf(kindstr);
			if ( objectType == null )
			{
				return null;
			}
			return objectType;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Get the kind for this object type; RISK_FACTOR and RISK_FACTOR_CURVE both map to RiskDimVarKindType.RISK_FACTOR,
	 * the others map to the kind with the same name.
	 */
	public RiskDimVarKindType getKind()
	{
		if ( this.equals(RISK_FACTOR_CURVE) || this.equals(RISK_FACTOR) )
		{
			return RiskDimVarKindType.RISK_FACTOR;
		}
		else
		{
			String kindstr = this.name();
			
			try {
				// valueOf throws for a name with no matching kind, and the catch turns that into
				// null.
				RiskDimVarKindType kindValue = RiskDimVarKindType.valueOf(kindstr);
				if ( kindValue == null )
				{
					return null;
				}
				return kindValue;
			} catch (Exception e) {
				return null;
			}			
		}
	}
	
	private String _tag;
	
	private RiskDimVarObjectType (String id) {
		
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
	public static RiskDimVarObjectType fromFlexTag (String displayStr) {
		
		if ( displayStr == null || displayStr.trim().length() == 0 ) {
			return null;
		}
		
		String tag = displayStr.trim().toUpperCase();
		
		RiskDimVarObjectType[] enums = RiskDimVarObjectType.values();
		
		for (int iTag = 0; iTag < enums.length; iTag++) {
			if ( enums[iTag].tag().toUpperCase().equals(tag)) {
				return enums[iTag];
			}

		}

		try {
			return (Enum.valueOf(RiskDimVarObjectType.class, displayStr));

		} catch (Exception e) {
			return null;
		}
	}	
			
	
	
	/**
	 * Gives the same result as getKind, but reaches it by assigning the kind and leaving it null
	 * on failure.
	 */
	public RiskDimVarKindType toKind()
	{
		String text = this.name();
		RiskDimVarKindType kind = null;
	
		if ( this.equals(RISK_FACTOR)) {
			return RiskDimVarKindType.RISK_FACTOR;
		} else if ( this.equals(RISK_FACTOR_CURVE)) {
			return RiskDimVarKindType.RISK_FACTOR;
		}

		try{
			kind = RiskDimVarKindType.valueOf(text);
		} catch (Exception e) {
			//no matching kind, null is returned
		}		
		
		return kind;
	}

}
