package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;

/**
    The kind of statistic computed over a set of values.
*/
public enum RiskDimStatisticType implements RiskDimEnumType, Serializable {

    SUM                         ("sum")
    , MEAN                      ("mean")
    , VALUE_WEIGHTED_MEAN       ("wgtmean")
    , NUMBER_NON_MISSING        ("n")
    , MIN                       ("min")
    , MAX                       ("max")
    , STANDARD_DEVIATION        ("std")
    , WEIGHTED_STANDARD_DEVIATION ("wgtstd")
    , WEIGHTED                  ("wgt")
    ;

    /**
        The constructor just places the enum identifier portion into an internal
        variable for later retrieval.
    */
    private RiskDimStatisticType( String id ) {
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
    public static RiskDimStatisticType fromFlexTag( String s ){
        // Null, empty and blank input return null.
        if ( s == null || s.trim().length() == 0 ) {
            return null;
        }
        // Tags match ignoring case, so "N" finds NUMBER_NON_MISSING and "WGTSTD" finds
        // WEIGHTED_STANDARD_DEVIATION.
        String normalized = s.trim().toUpperCase();
        for ( RiskDimStatisticType constant : values() ) {
            if ( constant.tag().toUpperCase().equals( normalized ) ) {
                return constant;
            }
        }
        // Exact-name fallback; "MEAN" resolves by name or tag, "Std_Deviation" returns null.
        try {
            return RiskDimStatisticType.valueOf(s);
        } catch ( Exception ex ) {
            return null;
        }
    }

    /**
        The identifier portion of the enum.
    */
    private String   _tag;



}
