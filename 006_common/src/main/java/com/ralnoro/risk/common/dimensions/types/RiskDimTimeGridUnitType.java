package com.ralnoro.risk.common.dimensions.types;

/**

    This defines the unit of the time grid.

    fromStr resolves both capitalized and uncapitalized versions of the enumeration constants.
*/
public enum RiskDimTimeGridUnitType {

    DAY       ("Day")
    , WEEK    ("Week")
    , MONTH   ("Month")
    , YEAR    ("Year")
    , HOUR    ("Hour")
    ;

    /**
        Constructor
    */
    private RiskDimTimeGridUnitType( String id ) { _tag = id; }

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
    public static RiskDimTimeGridUnitType fromFlexTag( String s ) {
        // Null, empty and blank input return null.
        if ( s == null || s.trim().length() == 0 ) {
            return null;
        }
        // Tags are capitalized ("Day"), but comparison upper-cases both sides, so "day" and "DAY"
        // both match.
        String normalized = s.trim().toUpperCase();
        RiskDimTimeGridUnitType[] constants = RiskDimTimeGridUnitType.values();
        for ( int i = 0; i < constants.length; i++ ) {
            if ( constants[i].tag().toUpperCase().equals( normalized ) ) {
                return constants[i];
            }
        }
        try {
            return RiskDimTimeGridUnitType.valueOf(s);
        } catch ( Exception ex ) {
            return null;
        }
    }


    /**
        Find the unit type from the unit string if the latter is represented as one of the enumeration values.
        @param s is the string to examine. This may either be in capitalized or non-capitalized form.
        @return the unit type object.
    */
    public static RiskDimTimeGridUnitType fromStr( String s ) {
        // s must not be null: toUpperCase throws NullPointerException, which is caught, then
        // toLowerCase in the handler throws again uncaught.
        RiskDimTimeGridUnitType unit = null;
        try {
            // try the enumeration name first
            unit = RiskDimTimeGridUnitType.valueOf( s.toUpperCase().trim() );
        } catch ( Exception ex ) {
            // Reached when the upper-cased name is not a constant; the tag lookup ignores case
            // anyway, so an unknown unit yields null.
            unit = RiskDimTimeGridUnitType.fromFlexTag( s.toLowerCase().trim() );
        }
        return unit;
    }

    /**
        Dump the values.
    */
    public static String[] getAvailableUnits() {
        // Returns tags in declaration order, e.g. {"Day","Week","Month","Year","Hour"}, a new
        // array each call.
        RiskDimTimeGridUnitType[] constants = RiskDimTimeGridUnitType.values();
        String[] units = new String[constants.length];
        for ( int i = 0; i < constants.length; i++ ) {
            units[i] = constants[i].toFlexTag();
        }
        return units;
    }


    /**
        The identifier portion of the enum.
    */
    private   String  _tag;

}
