package com.ralnoro.risk.common.dimensions.types;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
    This enum represents various proc TRANS object types.

    Each enum value has a short form tag, distinct from the enum name. The tag() function
    provides access to the short form identifier and the getDescription() function returns
    the localized description of the value.
*/
public enum RiskDimObjectType implements RiskDimEnumType, Serializable {

    /**
     * Tags are matched case-insensitively by fromFlexTag, so no two tags may differ only in case;
     * the first constant in declaration order would win.
     */
    RISKD_ENVIRONMENT("riskEnvironment")
    , RISKD_PORTFOLIO_FILE("portfolioFile")
    , RISKD_PORTFOLIO_FILTER("portfolioFilter")
    , RISKD_PORTFOLIO_INPUT_LIST("portfolioInputList")
    , RISKD_PORTFOLIO_STATISICS("portfolioStatistic")
    , RISKD_PROJECT("project")
    , RISKD_PROJECT_RESULT("projectResult")
    , RISKD_PROJECT_SEQUENCE("projectSequence")
    , RISKD_DATA_SOURCE_COUNTERPARTY("counterpartyDataSource")
    , RISKD_DATA_SOURCE_INSTRUMENT("instrumentDataSource")
    , RISKD_DATA_SOURCE_MARKET("marketDataSource")
    , RISKD_DATA_SOURCE_MITIGATION("mitigationDataSource")
    , RISKD_RTYPE_COUNTERPARTY("counterpartyType")
    , RISKD_RTYPE_INSTRUMENT("instrumentType")
    , RISKD_RTYPE_MITIGATION("mitigationType")
    , RISKD_ANALYSIS("analysis")
    , RISKD_ANALYSIS_GROUP("analysisGroup")
    , RISKD_CMP_PKG_C("cmpPackageCProto")
    , RISKD_CMP_FUNC_C("cmpLibFunctionCProto")
    , RISKD_CMP_LIB_C("cmpLibCProto")
    , RISKD_CMP_PKG_SAS("cmpPackageSas")
    , RISKD_CMP_FUNC_SAS("cmpFunctionSas")
    , RISKD_CMP_LIB_SAS("cmpLibSas")
    , RISKD_METHOD_PROGRAM("method")
    , RISKD_ETS_FITTED_MODEL("modelFitted")
    , RISKD_ETS_MODEL_SPEC("modelSpecification")
    , RISKD_REPORT("report")
    , RISKD_REPORT_USERDEFINED("userDefinedReport")
    , RISKD_AGGR_MAP("aggregationMap")
    , RISKD_COUPLA("copula")
    , RISKD_CROSS_CLASS("crossClassification")
    , RISKD_CURRENCY("currency")
    , RISKD_DISTORTION_MEASURE("distortionMeasure")
    , RISKD_DRIVER("driver")
    , RISKD_SCENARIO_CF("scenarioCF")
    , RISKD_TIME_GRID("timeGrid")
    , RISKD_TRANSFORMATION_SET("transformationSet")
    , RISKD_PARAMETER_MATRIX("parameterMatrix")
    , RISKD_TRANSITION_MATRIX("transitionMatrix")
    , RISKD_VARIABLE("variable")
    ;

    /**
        The constructor just places the enum identifier portion into an internal
        variable for later retrieval.
    */
    RiskDimObjectType( String id ) {
        // The tag is fixed at construction and never reassigned, so tag() and toFlexTag() always
        // return the same string.
        _tag = id;
    }

    /**
        Returns the description of the enumeration in the specified locale (the default
        locale if null). It falls back to the enum name if there is no resource.
    */
    public String getDescription( java.util.Locale locale ) {
        return RiskDimTypeStrings.getDescription( "RiskDimObjectType", this, locale );
    }

    /**
     * Builds a typed copy of the descriptions for every constant, not just this one; a constant
     * with no resource entry maps to its enum name.
     */
    public Map<RiskDimObjectType,String> getDescriptions( java.util.Locale locale ) {
        Map<Object,String> map = RiskDimTypeStrings.getDescriptions( "RiskDimObjectType", values(), locale );
        Map<RiskDimObjectType,String> rmap = new HashMap<RiskDimObjectType,String>();
        // Each key is one of the values() passed in above, so the cast cannot fail.
        for ( Iterator<Object> i = map.keySet().iterator(); i.hasNext(); ) {
            Object key = i.next();
            rmap.put( (RiskDimObjectType)key, map.get(key) );
        }
        return rmap;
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
    public static RiskDimObjectType fromFlexTag( String s ) {
        // Null, empty and all-blank input return null before any lookup is tried.
        if ( s == null || s.trim().length() == 0 ) {
            return null;
        }
        // Both sides are upper-cased so "RiskEnvironment" and "riskenvironment" both resolve to
        // RISKD_ENVIRONMENT.
        String normalized = s.trim().toUpperCase();
        RiskDimObjectType[] constants = RiskDimObjectType.values();
        for ( int i = 0; i < constants.length; i++ ) {
            if ( constants[i].tag().toUpperCase().equals( normalized ) ) {
                return constants[i];
            }
        }
        // The name fallback uses the raw string, untrimmed and case-sensitive: "RISKD_PROJECT"
        // resolves, "riskd_project" or " RISKD_PROJECT" do not.
        try {
            return RiskDimObjectType.valueOf(s);
        } catch ( Exception ex ) {
            return null;
        }
    }

    /**
        The identifier portion of the enum.
    */
    private String _tag;

}
