/*
 * Translates between RiskDimObjectType constants, the short upper-case slist keys and the numeric
 * object ids, in both directions. The three static lists hold one mapping row per index, so the
 * same position in each list describes one object type. Every lookup first calls fill(), which
 * builds the lists on first use, then searches one list with indexOf and reads the same index from
 * another. An input that is absent from the searched list, including null, yields null.
 */
package com.ralnoro.risk.common.dimensions.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
    This class maps the object types to the proc risk numeric object identifiers and
    slist keys, and back.
*/
public class RiskDimObjectTypeTrans {

    /**
        Get the RISKD_OBJECT numeric value (an integer from RiskD).
        If no suitable value is found this returns null.
    */
    public static Integer getProcRiskObjectNum( RiskDimObjectType ot ) {
        // fill() must run before the lists are read, because they stay null until the first call.
        fill();
        // indexOf is a linear scan of the 40 rows; for example RISKD_TIME_GRID is found at index
        // 10.
        int idx = _objectTypeEnums.indexOf(ot);
        if ( idx == -1 ) {
            return null;
        }
        // Continuing the example, index 10 of the id list holds 18, so RISKD_TIME_GRID maps to 18.
        return _procRiskIds.get(idx);
    }

    /**
        Get the object type from the RISKD_OBJECT enumerated type.
        If no suitable value is found this returns null.
    */
    public static RiskDimObjectType getObjectTypeFromProcRiskObjectNum( Integer id ) {
        fill();
        // indexOf compares with equals, so any Integer of equal value matches; for example 651
        // finds the row at index 37 even when it is not the same boxed object.
        int idx = _procRiskIds.indexOf(id);
        if ( idx == -1 ) {
            return null;
        }
        // Continuing the example, index 37 yields RISKD_ANALYSIS_GROUP.
        return _objectTypeEnums.get(idx);
    }

    /**
        Get the slist identifier from the object type.
    */
    public static String getSlistValue( RiskDimObjectType ot ) {
        fill();
        // The enum list and the key list share indexes, so the row found here selects the matching
        // slist key.
        int idx = _objectTypeEnums.indexOf(ot);
        if ( idx == -1 ) {
            return null;
        }
        // For example RISKD_TRANSFORMATION_SET sits at index 25 and returns "PRS", a key that
        // bears no resemblance to its enum tag.
        return _procRiskSlistKeys.get(idx);
    }

    /**
        Given an slist value, find the object type that corresponds to it.
    */
    public static RiskDimObjectType getObjectTypeFromSlist( String slist ) {
        fill();
        // The match is exact and case-sensitive, and the keys are stored in upper case, so
        // "filter" or the enum tag "timeGrid" returns null while "FILTER" finds
        // RISKD_PORTFOLIO_FILTER.
        int idx = _procRiskSlistKeys.indexOf(slist);
        if ( idx == -1 ) {
            return null;
        }
        return _objectTypeEnums.get(idx);
    }

    /**
        fill in the tables the first time through.
    */
    protected static synchronized void fill() {
        // The lists are assigned one at a time under the class lock, so concurrent first calls
        // wait until the tables are fully built.
        if ( _objectTypeEnums != null ) {
            // A non-null enum list means a previous call has already built all three tables.
            return;
        }

        // Each row is {object type, slist key, numeric id}; the casts further down depend on this
        // column order. No enum constant, key or id is repeated, so indexOf finds one row for each
        // of them in either direction.
        Object[][] mapping = {
             {RiskDimObjectType.RISKD_CMP_PKG_SAS,            "SASPKG",           Integer.valueOf( 2 )}
            ,{RiskDimObjectType.RISKD_ETS_FITTED_MODEL,       "MODFIT",           Integer.valueOf( 4 )}
            ,{RiskDimObjectType.RISKD_ETS_MODEL_SPEC,         "MODSPEC",          Integer.valueOf( 6 )}
            ,{RiskDimObjectType.RISKD_RTYPE_INSTRUMENT,       "TRANSTYPE",        Integer.valueOf( 8 )}
            ,{RiskDimObjectType.RISKD_PORTFOLIO_INPUT_LIST,   "TSOURCE",          Integer.valueOf( 9 )}
            ,{RiskDimObjectType.RISKD_PORTFOLIO_FILTER,       "FILTER",           Integer.valueOf( 10 )}
            ,{RiskDimObjectType.RISKD_ENVIRONMENT,            "ENVIRON",          Integer.valueOf( 11 )}
            ,{RiskDimObjectType.RISKD_VARIABLE,               "VARIABLE",         Integer.valueOf( 12 )}
            ,{RiskDimObjectType.RISKD_DATA_SOURCE_INSTRUMENT, "TRANSDS",          Integer.valueOf( 13 )}
            ,{RiskDimObjectType.RISKD_REPORT_USERDEFINED,     "RISKREPORT",       Integer.valueOf( 17 )}
            ,{RiskDimObjectType.RISKD_TIME_GRID,              "TIMEGRID",         Integer.valueOf( 18 )}
            ,{RiskDimObjectType.RISKD_PARAMETER_MATRIX,       "PARAMETER",        Integer.valueOf( 21 )}
            ,{RiskDimObjectType.RISKD_PORTFOLIO_STATISICS,    "TRANSTATS",        Integer.valueOf( 23 )}
            ,{RiskDimObjectType.RISKD_METHOD_PROGRAM,         "GENTRANS",         Integer.valueOf( 24 )}
            ,{RiskDimObjectType.RISKD_RTYPE_COUNTERPARTY,     "COUNTERPARTYTYPE", Integer.valueOf( 26 )}
            ,{RiskDimObjectType.RISKD_RTYPE_MITIGATION,       "MITIGATIONTYPE",   Integer.valueOf( 27 )}
            ,{RiskDimObjectType.RISKD_TRANSITION_MATRIX,      "TRANSMAT",         Integer.valueOf( 28 )}
            ,{RiskDimObjectType.RISKD_DATA_SOURCE_COUNTERPARTY,"CPTYDS",          Integer.valueOf( 29 )}
            ,{RiskDimObjectType.RISKD_PROJECT,                "PROJECT",          Integer.valueOf( 30 )}
            ,{RiskDimObjectType.RISKD_DATA_SOURCE_MITIGATION, "MITDS",            Integer.valueOf( 31 )}
            ,{RiskDimObjectType.RISKD_CMP_FUNC_C,             "PROTO",            Integer.valueOf( 32 )}
            ,{RiskDimObjectType.RISKD_CMP_PKG_C,              "C_FUNCPKG",        Integer.valueOf( 33 )}
            ,{RiskDimObjectType.RISKD_ANALYSIS,               "ANALYSIS",         Integer.valueOf( 34 )}
            ,{RiskDimObjectType.RISKD_AGGR_MAP,               "AGGRMAP",          Integer.valueOf( 35 )}
            ,{RiskDimObjectType.RISKD_CROSS_CLASS,            "CROSSCLASS",       Integer.valueOf( 37 )}
            ,{RiskDimObjectType.RISKD_TRANSFORMATION_SET,     "PRS",              Integer.valueOf( 38 )}
            ,{RiskDimObjectType.RISKD_PORTFOLIO_FILE,         "TFILE",            Integer.valueOf( 39 )}
            ,{RiskDimObjectType.RISKD_DATA_SOURCE_MARKET,     "INPUTDS",          Integer.valueOf( 40 )}
            ,{RiskDimObjectType.RISKD_PROJECT_RESULT,         "OUTPUT",           Integer.valueOf( 41 )}
            ,{RiskDimObjectType.RISKD_COUPLA,                 "COPULA",           Integer.valueOf( 43 )}
            ,{RiskDimObjectType.RISKD_DISTORTION_MEASURE,     "DISTMSR",          Integer.valueOf( 44 )}
            ,{RiskDimObjectType.RISKD_SCENARIO_CF,            "SCENARIOCF",       Integer.valueOf( 45 )}
            ,{RiskDimObjectType.RISKD_DRIVER,                 "DRIVER",           Integer.valueOf( 46 )}
            ,{RiskDimObjectType.RISKD_CURRENCY,               "CURRENCY",         Integer.valueOf( 500 )}
            ,{RiskDimObjectType.RISKD_REPORT,                 "REPORT",           Integer.valueOf( 501 )}
            ,{RiskDimObjectType.RISKD_CMP_FUNC_SAS,           "SASFUNCTION",      Integer.valueOf( 502 )}
            ,{RiskDimObjectType.RISKD_PROJECT_SEQUENCE,       "PROJECTSEQUENCE",  Integer.valueOf( 650 )}
            ,{RiskDimObjectType.RISKD_ANALYSIS_GROUP,         "ANALYSISSET",      Integer.valueOf( 651 )}
            ,{RiskDimObjectType.RISKD_CMP_LIB_C,              "RISK32",           Integer.valueOf( 800 )}
            ,{RiskDimObjectType.RISKD_CMP_LIB_SAS,            "FUNDCL",           Integer.valueOf( 801 )}
        };

        // The lists are built as modifiable lists first so that the loop can append to them.
        _objectTypeEnums = new ArrayList<RiskDimObjectType>();
        _procRiskIds = new ArrayList<Integer>();
        _procRiskSlistKeys = new ArrayList<String>();
        // The rows are appended in the order of the array, which keeps position i in step across
        // the three lists.
        for ( int i = 0; i < mapping.length; i++ ) {
            _objectTypeEnums.add( (RiskDimObjectType)mapping[i][0] );
            _procRiskSlistKeys.add( (String)mapping[i][1] );
            _procRiskIds.add( (Integer)mapping[i][2] );
        }
        // The modifiable lists are wrapped so that package or subclass code reading these
        // protected fields cannot add, remove or reorder rows, which would break the shared
        // indexing.
        _objectTypeEnums  = Collections.unmodifiableList( _objectTypeEnums );
        _procRiskIds      = Collections.unmodifiableList( _procRiskIds );
        _procRiskSlistKeys = Collections.unmodifiableList( _procRiskSlistKeys );
    }

    /**
     * The enum column of the mapping; null until fill() runs.
     */
    protected static List<RiskDimObjectType> _objectTypeEnums;
    /**
     * The numeric id column, at the same indexes as the enum list.
     */
    protected static List<Integer>           _procRiskIds;
    /**
     * The slist key column, at the same indexes as the enum list.
     */
    protected static List<String>            _procRiskSlistKeys;

}
