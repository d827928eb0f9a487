package com.ralnoro.risk.common.dimensions.types;

/**
    Indicates the type of value recorder: none, cash flow or quadratic
*/
public enum RiskDimValuationRecType {

    NONE       ("none")
    , CASHFLOWS("cashflows")
    , QUADRATIC("quadratic")
    ;

    /**
        The constructor just places the enum identifier portion into an internal
        variable for later retrieval.
    */
    private RiskDimValuationRecType( String id ) {
        _tag = id;
    }

    /**
        Identifier reporducing component
    */
    public String tag() { return _tag; }

    /**
        Flex reporducing component
    */
    public String toFlexTag() { return _tag; }

    /**
        Find a corresponding enumeration from the tag identifier string, falling back
        to the enum name.
        @param s is the string to find.
        @return a corresponding enumeration or null if not found.
    */
    public static RiskDimValuationRecType fromFlexTag( String s ) {
        // Null, empty and blank input return null.
        if ( s == null || s.trim().length() == 0 ) {
            return null;
        }
        // Tags match ignoring case and outer spaces, so "CashFlows" finds CASHFLOWS.
        String normalized = s.trim().toUpperCase();
        RiskDimValuationRecType[] constants = RiskDimValuationRecType.values();
        for ( int i = 0; i < constants.length; i++ ) {
            if ( constants[i].tag().toUpperCase().equals( normalized ) ) {
                return constants[i];
            }
        }
        // Exact-name fallback; unknown strings return null rather than throwing.
        try {
            return RiskDimValuationRecType.valueOf( s );
        } catch ( Exception ex ) {
            return null;
        }
    }

    /**
        The identifier portion of the enum.
    */
    private String  _tag;
}
