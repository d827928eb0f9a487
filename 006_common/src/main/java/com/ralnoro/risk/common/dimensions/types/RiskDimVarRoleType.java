package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

public enum RiskDimVarRoleType 
	implements RiskDimEnumType, Serializable
{
	CLASS ("class"),
	COMPUTED ("computed"),
	CONTROL ("control"),
	
	FX ("fx"),  //General FX rate or volatility ID - when unknown or where model does not differentiate spot / forward
    FX_FORWARD ("fxForward"),
    FX_SPOT ("fxSpot"),
    FX_SURFACE ("fxsurface"),

    INPUT_VAR ("inputVar"),
	INST_INFO ("instInfo"),
	INST_VALUE ("instValue"),
	
	IR ("ir"),  //General rate or volatility ID - when unknown or where model does not differentiate maturity or spot
    IR_FOR_3 ("irFor3"), // IB, GOV, supra-national forward rate ID (3 month forward rate computed from zeros)
    IR_FOR_4 ("irFor4"), // IB, GOV, supra-national forward rate ID (1 month forward rate computed from zeros)
    IR_FOR_GOV ("irForGOV"),  //GOV forward rate ID
    IR_FOR_IB ("irForIB"),  //IB forward rate ID
	IR_SHORT ("irShort"),
    IR_SPOT_3 ("irSpot3"),   //IB, GOV, supra-national short rate ID (3 month zero)
    IR_SPOT_4 ("irSpot4"),   //IB, GOV, supra-national short rate ID (1 month zero)
    IR_SPOT_GOV ("irSpotGOV"), //GOV short rate ID
    IR_SPOT_IB ("irSpotIB"), //IB short rate ID
	IR_SURFACE ("irsurface"),
	
	NAME ("name"),
	OUTPUT_VAR ("outputVar"),
	PARAMETER ("parameter"),
	RET_VALUE ("retValue"),
	RF_ARRAY ("rfArray"),
	RF_LAG ("rfLag"),
	RISKFACTOR ("riskfactor"),  //non-curve
	
    PROJVAR ("projVar"),
    SURFACE ("surface"),
	UNKNOWN ("unknown"),
	VAR_COUNTERPARTY ("varCounterparty"),
	VAR_MITIGATION ("varMitigation"),
	VAR_INSTRUMENT ("varInstrument"),
	VAR_PROJECT ("varProject"),
	VAR_STATE ("varState"),
	VAR_FACTOR ("varFactor"),
	VAR_REFERENCE ("varReference"),
	
    VOLATILITY ("volatility"),  //General rate or volatility ID - when unknown or where model does not differentiate maturity
    VOL_FOR_3 ("volFor3"), // IB or GOV forward rate ID (3 month forward rate volatility forward rate computed from zero rates)
    VOL_FOR_4 ("volFor4"), // IB or GOV forward rate ID (1 month forward rate volatility computed from zero rates)
    VOL_FOR_GOV ("volForGOV"),  //GOV forward rate volatility ID (forward rate volatility computed from zero rates)
    VOL_FOR_IB ("volForIB"),  //IB forward rate volatility ID (forward rate volatility computed from zero rates)
    VOL_FX_FORWARD ("volfxForward"),
    VOL_FX_SPOT ("volfxSpot"),
    VOL_SHORT ("volShort"),
    VOL_SPOT_3 ("volSpot3"),   //IB or GOV short rate volatility ID (3 month zero rate volatility)
    VOL_SPOT_4 ("volSpot4"),   //IB or GOV short rate ID (1 month zero rate volatility)
    VOL_SPOT_GOV ("volSpotGOV"), //GOV short rate volatility ID (zero rate)
    VOL_SPOT_IB ("volSpotIB"), //IB short rate volatility ID (zero rate)
	;

	/**
	 * This package-private array also holds the three surface roles, while isVar does not, so the
	 * two do not agree.
	 */
	static RiskDimVarRoleType[] VAR_ROLES = new RiskDimVarRoleType[] {VAR_COUNTERPARTY, VAR_INSTRUMENT, VAR_FACTOR, VAR_REFERENCE, VAR_MITIGATION, 
	                                                                  VAR_PROJECT, VAR_STATE, SURFACE, IR_SURFACE, FX_SURFACE};
	
	public static boolean isInterestRate(RiskDimVarRoleType variableRole)
	{
	    if (variableRole == null)
	    {
	        return false;
	    }
	    
	    // IR_SURFACE and the VOL_* roles do not count as interest rate roles.
	    return variableRole.equals(IR) ||
	            variableRole.equals(IR_FOR_3) || 
	            variableRole.equals(IR_FOR_4) || 
	            variableRole.equals(IR_FOR_GOV) || 
	            variableRole.equals(IR_FOR_IB) ||
	            variableRole.equals(IR_SHORT) ||
	            variableRole.equals(IR_SPOT_3) ||
	            variableRole.equals(IR_SPOT_4) || 
	            variableRole.equals(IR_SPOT_GOV) || 
	            variableRole.equals(IR_SPOT_IB);
	}
	
    public static boolean isForeignExchange(RiskDimVarRoleType variableRole)
    {   
        if (variableRole == null)
        {
            return false;
        }
        // FX_SURFACE and the VOL_FX_* roles do not count as foreign exchange roles.
        return variableRole.equals(FX) || variableRole.equals(FX_SPOT) || variableRole.equals(FX_FORWARD);
    }
	
    /**
     * Get the interest rate or FX rate role that the given volatility role refers to,
     * or null if there is none.
     */
    public static RiskDimVarRoleType getVolatilityRoleTarget(RiskDimVarRoleType variableRole)
    {
        // A null role throws NullPointerException. VOLATILITY and every non-volatility role give
        // null.
        if (variableRole.equals(VOL_FOR_3))
        {
            return IR_FOR_3;
        }
        else if (variableRole.equals(VOL_FOR_4))
        {
            return IR_FOR_4;
        }
        else if (variableRole.equals(VOL_FOR_GOV))
        {
            return IR_FOR_GOV;
        }
        else if (variableRole.equals(VOL_FOR_IB))
        {
            return IR_FOR_IB;
        }
        else if (variableRole.equals(VOL_SHORT))
        {
            return IR_SHORT;
        }
        else if (variableRole.equals(VOL_SPOT_3))
        {
            return IR_SPOT_3;
        }
        else if (variableRole.equals(VOL_SPOT_4))
        {
            return IR_SPOT_4;
        }
        else if (variableRole.equals(VOL_SPOT_GOV))
        {
            return IR_SPOT_GOV;
        }
        else if (variableRole.equals(VOL_SPOT_IB))
        {
            return IR_SPOT_IB;
        }
        else if (variableRole.equals(VOL_FX_SPOT))
        {
            return FX_SPOT;
        }
        else if (variableRole.equals(VOL_FX_FORWARD))
        {
            return FX_FORWARD;
        }
        else
        {
            return null;
        }
    }
    
    public static boolean isVolatilityRole(RiskDimVarRoleType variableRole)
    {
        // A null role throws NullPointerException here, unlike isInterestRate and
        // isForeignExchange.
        return variableRole.equals(VOLATILITY) || 
                variableRole.equals(VOL_FOR_3) || 
                variableRole.equals(VOL_FOR_4) || 
                variableRole.equals(VOL_FOR_GOV) || 
                variableRole.equals(VOL_FOR_IB) ||
                variableRole.equals(VOL_FX_FORWARD) ||
                variableRole.equals(VOL_FX_SPOT) ||
                variableRole.equals(VOL_SHORT) ||
                variableRole.equals(VOL_SPOT_3) ||
                variableRole.equals(VOL_SPOT_4) || 
                variableRole.equals(VOL_SPOT_GOV) || 
                variableRole.equals(VOL_SPOT_IB);
    }
    
    public static boolean isSpotRole(RiskDimVarRoleType variableRole)
    {
        // Both the rate and the volatility spot roles count. A null role throws
        // NullPointerException.
        return variableRole.equals(FX_SPOT) ||
                variableRole.equals(IR_SPOT_3) ||
                variableRole.equals(IR_SPOT_4) || 
                variableRole.equals(IR_SPOT_GOV) || 
                variableRole.equals(IR_SPOT_IB) ||
                variableRole.equals(VOL_FX_SPOT) ||
                variableRole.equals(VOL_SPOT_3) ||
                variableRole.equals(VOL_SPOT_4) ||
                variableRole.equals(VOL_SPOT_GOV) || 
                variableRole.equals(VOL_SPOT_IB);
    }
    
    public static boolean isShortRole(RiskDimVarRoleType variableRole)
    {
        return variableRole.equals(IR_SHORT) ||
                variableRole.equals(VOL_SHORT);
    }
	
	public boolean isInterestRate()
	{
	    return isInterestRate(this);
	}
	
	public boolean isForeignExchange()
	{
	    return isForeignExchange(this);
	}
	
	public static boolean isVar (RiskDimVarRoleType role)
	{
		// The calls are on the constants, so a null role gives false instead of throwing.
		if ( VAR_COUNTERPARTY.equals(role) || 
			 VAR_MITIGATION.equals(role) || 
			 VAR_INSTRUMENT.equals(role) || 
			 VAR_PROJECT.equals(role) ||
			 VAR_STATE.equals(role) ||
			 VAR_FACTOR.equals(role) ||
			 VAR_REFERENCE.equals(role) )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static RiskDimVarRoleType getVARroleSpecificEnum(RiskDimVarKindType kind) {
		
		// The checks run in order and each overwrites the last. Kinds not listed, such as OUTPUT,
		// PARAMETER and SYSTEM, keep VAR_FACTOR. A null kind throws NullPointerException.
		RiskDimVarRoleType role = VAR_FACTOR;
		if (kind.equals(RiskDimVarKindType.COUNTERPARTY)) { role = VAR_COUNTERPARTY; }
		if (kind.equals(RiskDimVarKindType.INSTRUMENT)) { role = VAR_INSTRUMENT; }
		if (kind.equals(RiskDimVarKindType.RISK_FACTOR)) { role = VAR_FACTOR; }
		if (kind.equals(RiskDimVarKindType.LAGGED_RISK_FACTOR)) { role = VAR_FACTOR; }
		if (kind.equals(RiskDimVarKindType.REFERENCE)) { role = VAR_REFERENCE; }
		if (kind.equals(RiskDimVarKindType.MITIGATION)) { role = VAR_MITIGATION; }
		if (kind.equals(RiskDimVarKindType.PROJECT)) { role = VAR_PROJECT; }
		if (kind.equals(RiskDimVarKindType.STATE)) { role = VAR_STATE; }
		
		return role;
	}
	
	public boolean isVAR()
	{
		return isVar(this);
	}
	
	public static RiskDimVarRoleType getDefaultRole(RiskDimVarKindType kind)
	{
		if ( kind == null )
		{
			// A null kind defaults to VAR_FACTOR, and OUTPUT gets COMPUTED before the VAR role
			// mapping is consulted.
			return VAR_FACTOR;
		}
		else if ( RiskDimVarKindType.OUTPUT.equals(kind) )
		{
			return COMPUTED;			
		}
		else
		{
			return RiskDimVarRoleType.getVARroleSpecificEnum(kind);
		}
	}

	public static RiskDimVarRoleType getDefaultRole(RiskDimVarObjectType otype)
	{
		// The object type is converted to its kind first, so both risk factor object types get
		// VAR_FACTOR. A null otype throws NullPointerException.
		return RiskDimVarRoleType.getDefaultRole(otype.getKind());
	}
		
	//
	//	formatted string tag <-> enumeration
	//
	
	private String _tag;
	
	private RiskDimVarRoleType (String id) {
		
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
	public static RiskDimVarRoleType fromFlexTag (String displayStr) {
		
		if ( displayStr == null || displayStr.trim().length() == 0 ) {
			return null;
		}
		
		String tag = displayStr.trim().toUpperCase();
		
		RiskDimVarRoleType[] enums = RiskDimVarRoleType.values();
		
		for (int iTag = 0; iTag < enums.length; iTag++) {
			if ( enums[iTag].tag().toUpperCase().equals(tag)) {
				return enums[iTag];
			}

		}

		try {
			return (Enum.valueOf(RiskDimVarRoleType.class, displayStr));

		} catch (Exception e) {
			return null;
		}
	}	
}
