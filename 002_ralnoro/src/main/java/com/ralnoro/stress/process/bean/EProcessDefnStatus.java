/*
 * Process-definition status with integer codes 0 to 3 and spreadsheet letters. A status can be
 * read back from a code through valueOfCode or from a constant name through parse, and both paths
 * use COMPLETE when nothing matches or as their fallback argument.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

/**
* Process status code, 0 not started, 1 Active, 2 completed, 3 reset
*/
public enum EProcessDefnStatus implements EnumWithCode<EProcessDefnStatus, Integer> {
    NOT_STARTED(0, ""),
    ACTIVE(1, "A"),
    COMPLETE(2, "C"),
    RESET(3, "R"),
    ;
    
    private final int code;
    private final String preferredSpreadsheetValue;
    
    EProcessDefnStatus(int code, String preferredSpreadsheetValue) {
        this.code = code;
        this.preferredSpreadsheetValue = preferredSpreadsheetValue;
    }
    
    @Override
    public Integer getCode() {
        return this.code;
    }
    
    public String getPreferredSpreadsheetValue() {
        return this.preferredSpreadsheetValue;
    }
    
    /**
     * Upper-cases the text, trims it and turns each single space into an underscore, then compares
     * it with constant names, so " not started" becomes NOT_STARTED. Null, a letter such as "A" or
     * any other unmatched text returns COMPLETE, and so does "not  started", because its double
     * space becomes two underscores.
     */
    public static EProcessDefnStatus parse(String valStr) {
        EProcessDefnStatus rc = COMPLETE;
        if (valStr !=null) {
            valStr = valStr.toUpperCase().trim().replaceAll(" ", "_");
            for(EProcessDefnStatus epds : values()) {
                if (epds.toString().equals(valStr)) {
                    rc = epds;
                    break;
                }
            }
        }
        return rc;
        
    }
    
    public static EProcessDefnStatus valueOfCode(Integer code) {
        return Utils.valueOfCode(code, EProcessDefnStatus.values(), COMPLETE);
    }
    
}
