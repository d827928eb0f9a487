/*
 * Failure codes that each carry a numeric code and a matching string code. The two lookup methods
 * turn either form back into its constant by a linear scan over values(), and return null when
 * nothing matches.
 */
package com.ralnoro.risk.common.dimensions.objs;

public enum RiskFailureCodes 
{
    RD_NAMES_GET_SIMPLE_DB          (100,"rdNamesGetSimpleDB"), 
    RD_BASICS_GET_SIMPLE_DB         (101,"rdBasicsGetSimpleDB"), 
    RD_INDEX_TABLE_GET_ID_SIMPLE_DB (102,"rdIndexTableGetIdSimpleDB"), 
    RD_FILTERS_GET_SIMPLE_DB        (103,"rdFiltersGetSimpleDB"), 
    RD_CCS_GET_SIMPLE_DB            (104,"rdCrossClassGetSimpleDB"), 
    RD_CCS_GET_DETAILTABLE_DB       (105,"rdCrossClassGetDetailTableDB");
    

    /**
     * Every constant's constructor replaces the -1 default, so no constant keeps it.
     */
    protected int _code         = -1;
    protected String _strcode  ;
    
    RiskFailureCodes(int code, String strcode )
    { 
        _code    = code;
        _strcode = strcode;
    }
    
    public int getCode() {
        return _code;
    }
    
    public String getFlexString() {
        return _strcode;
    }
    
    /**
     * This is an instance method, so it must be called on some constant, but the result does not
     * depend on that constant. For example, lookup(103) returns RD_FILTERS_GET_SIMPLE_DB, and
     * lookup(99) returns null.
     */
    public RiskFailureCodes lookup(int code) {
        RiskFailureCodes vals[] = values();
        for (int i=0;i<vals.length;i++)  {
            if (vals[i]._code == code) {
                return vals[i];
            }
        }
        return null;
    }
    
    /**
     * Compares without regard to case, so "RDCROSSCLASSGETSIMPLEDB" finds RD_CCS_GET_SIMPLE_DB. A
     * null code matches no constant and returns null.
     */
    public RiskFailureCodes lookupFromFlexCode(String code) {
        RiskFailureCodes vals[] = values();
        for (int i=0;i<vals.length;i++)  {
            if (vals[i]._strcode.equalsIgnoreCase(code)) {
                return vals[i];
            }
        }
        return null;
    }
    
    
}
