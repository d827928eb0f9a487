package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

/**
    The perturbation type describes how a perturbation is applied in scenario derivatives:
    set to a value, an absolute change, a relative change or a change in standard deviation units.
*/
public enum RiskDimPerturbationType implements RiskDimEnumType, Serializable {

    SET_TO_VALUE     ("value")
    , ABSOLUTE_CHANGE("absolute")
    , RELATIVE_CHANGE("relative")
    , STD_DEV_UNITS_CHANGE("stdDevUnits")
    ;

    /**
     * ABSOLUTE_CHANGE is the default when no perturbation type is given.
     */
    public static final RiskDimPerturbationType getDefault() {
        return ABSOLUTE_CHANGE;
    }

    /**
        The constructor just places the enum identifier portion into an internal
        variable for later retrieval.
    */
    private RiskDimPerturbationType( String id ) {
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
    public static RiskDimPerturbationType fromFlexTag( String s ) {
        // Null, empty and blank input return null.
        if ( s == null || s.trim().length() == 0 ) {
            return null;
        }
        // Tags match ignoring case and surrounding spaces, so " Relative " finds RELATIVE_CHANGE.
        String normalized = s.trim().toUpperCase();
        RiskDimPerturbationType[] constants = RiskDimPerturbationType.values();
        for ( int i = 0; i < constants.length; i++ ) {
            if ( constants[i].tag().toUpperCase().equals( normalized ) ) {
                return constants[i];
            }
        }
        // The name fallback is exact: "SET_TO_VALUE" resolves, "set_to_value" returns null.
        try {
            return RiskDimPerturbationType.valueOf(s);
        } catch ( Exception ex ) {
            return null;
        }
    }

    /**
        The identifier portion of the enum.
    */
    private String   _tag;

}
