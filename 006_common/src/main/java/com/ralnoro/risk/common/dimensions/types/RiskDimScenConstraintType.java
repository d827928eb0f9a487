package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

/**
    The scenario constraint type.

    This class contains a mapping of risk variable types to valid scenario constraints.
*/
public enum RiskDimScenConstraintType implements RiskDimEnumType, Serializable {

    NONE      ("none")
    , FILTER  ("filter")
    , INSTID  ("instid")
    , INSTTYPE("insttype")
    , CPTYID  ("cptyid")
    , CPTYTYPE("cptytype")
    , MITTYPE ("mittype")
    ;

    /**
        Returns the constraints valid for the given variable object type; empty if there are none.
    */
    public static final RiskDimScenConstraintType[] getValidConstraints( RiskDimVarObjectType vot ) {
        // A null variable type yields an empty array, never null, so callers may iterate without a
        // check.
        if ( vot == null ) {
            return new RiskDimScenConstraintType[] {};
        }
        // Only INSTRUMENT and COUNTERPARTY have constraints; every other variable type, including
        // one with mittype-like meaning, gets an empty array, so MITTYPE is never offered here.
        if ( RiskDimVarObjectType.INSTRUMENT.equals( vot ) ) {
            // A fresh array is returned each call, so callers may modify it freely.
            return new RiskDimScenConstraintType[] {
                RiskDimScenConstraintType.NONE
                , RiskDimScenConstraintType.FILTER
                , RiskDimScenConstraintType.INSTID
                , RiskDimScenConstraintType.INSTTYPE
            };
        } else if ( RiskDimVarObjectType.COUNTERPARTY.equals( vot ) ) {
            return new RiskDimScenConstraintType[] {
                RiskDimScenConstraintType.NONE
                , RiskDimScenConstraintType.CPTYID
                , RiskDimScenConstraintType.CPTYTYPE
            };
        }
        return new RiskDimScenConstraintType[] {};
    }

    /**
     * NONE is the default and is valid for both instrument and counterparty variables.
     */
    public static final RiskDimScenConstraintType getDefault() {
        return NONE;
    }

    /** 
        The constructor just places the enum identifier portion into an internal
        variable for later retrieval.
    */
    private RiskDimScenConstraintType( String id ) {
        _tag = id;
    }

    /**
        Tag reporducing component
    */
    public String tag() { return _tag; }

    /**
        Flex reporducing component
    */
    @Override
    public String toFlexTag() { return _tag; }

    /**
        Find a corresponding enumeration from the tag identifier string, falling back
        to the enum name.
        @param s is the string to find.
        @return a corresponding enumeration or null if not found.
    */
    public static RiskDimScenConstraintType fromFlexTag( String s ) {
        // Null, empty and blank input return null.
        if ( s == null || s.trim().length() == 0 ) {
            return null;
        }
        // Tags match ignoring case and outer spaces, so "InstID" finds INSTID.
        String normalized = s.trim().toUpperCase();
        RiskDimScenConstraintType[] constants = RiskDimScenConstraintType.values();
        for ( int i = 0; i < constants.length; i++ ) {
            if ( constants[i].tag().toUpperCase().equals( normalized ) ) {
                return constants[i];
            }
        }
        // Exact-name fallback; unknown strings return null rather than throwing.
        try {
            return RiskDimScenConstraintType.valueOf(s);
        } catch ( Exception ex ) {
            return null;
        }
    }

    /**
        The identifier portion of the enum.
    */
    private String _tag;
}
