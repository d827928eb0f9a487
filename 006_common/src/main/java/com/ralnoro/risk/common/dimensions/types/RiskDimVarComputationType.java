package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

/**
    The variable computation type categorizes how the computed variable relates in meaning to the
    value of the variable.
*/
public enum RiskDimVarComputationType implements RiskDimEnumType, Serializable {

    PROFIT_LOSS_UNBOUNDED("profitlossUnbounded")
    , PROFIT_LOSS_BOUNDED_ABOVE("profitlossAbove")
    , PROFIT_LOSS_BOUNDED_BELOW("profitlossBelow")
    , EXPOSURE("exposure")
    , VALUE_UNBOUNDED("valueUnbounded")
    , VALUE_BOUNDED_ABOVE("valueAbove")
    , VALUE_BOUNDED_BELOW("valueBelow")
    ;

    /**
        The constructor just places the enum identifier portion into an internal
        variable for later retrieval.
    */
    private RiskDimVarComputationType( String id ) {
        _tag = id;
    }

    /**
        Identifier reporducing component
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
    public static RiskDimVarComputationType fromFlexTag( String s ) {
        // Null, empty and blank input return null.
        if ( s == null || s.trim().length() == 0 ) {
            return null;
        }
        // Tags match ignoring case, so "PROFITLOSSABOVE" finds PROFIT_LOSS_BOUNDED_ABOVE.
        String normalized = s.trim().toUpperCase();
        RiskDimVarComputationType[] constants = RiskDimVarComputationType.values();
        for ( int i = 0; i < constants.length; i++ ) {
            if ( constants[i].tag().toUpperCase().equals( normalized ) ) {
                return constants[i];
            }
        }
        // Exact-name fallback; "EXPOSURE" resolves either way, other misses return null.
        try {
            return RiskDimVarComputationType.valueOf( s );
        } catch ( Exception ex ) {
            return null;
        }
    }

    /**
        The identifier portion of the enum.
    */
    private String _tag;
}
