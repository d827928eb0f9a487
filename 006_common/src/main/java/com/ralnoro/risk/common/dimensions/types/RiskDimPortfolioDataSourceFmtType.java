package com.ralnoro.risk.common.dimensions.types;

/**
    The format type of a portfolio data input source.
*/
public  enum RiskDimPortfolioDataSourceFmtType {

    SIMPLE    ("simple")
    , SPARSE  ("sparse")
    , CASH_FLOW("cashflow")
    , QUADRATIC("quadratic")
    , CASHACCOUNT("cashaccount")
    ;

    /**
        The constructor just places the enum identifier portion into an internal
        variable for later retrieval.
    */
    private RiskDimPortfolioDataSourceFmtType( String id ) {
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
    public static RiskDimPortfolioDataSourceFmtType fromFlexTag( String s ) {
        // Null, empty or blank input yields null rather than an exception.
        if ( s == null || s.trim().length() == 0 ) {
            return null;
        }
        // Tag comparison ignores case and outer spaces, so "CashFlow" finds CASH_FLOW.
        String normalized = s.trim().toUpperCase();
        RiskDimPortfolioDataSourceFmtType[] constants = RiskDimPortfolioDataSourceFmtType.values();
        for ( int i = 0; i < constants.length; i++ ) {
            if ( constants[i].tag().toUpperCase().equals( normalized ) ) {
                return constants[i];
            }
        }
        // Falls back to the exact constant name, such as "CASH_FLOW"; any other miss returns null.
        try {
            return RiskDimPortfolioDataSourceFmtType.valueOf(s);
        } catch ( Exception ex ) {
            return null;
        }
    }

    /**
        The identifier portion of the enum.
    */
    private String _tag;


}
