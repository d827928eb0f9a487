/*
 * Node kinds of a process definition, each with an integer code (0, 1 or 2) and a short
 * spreadsheet value; valueOfCode turns a stored code back into a constant.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

/**
* Node type code - 0 beginning; 1 ending; 2 other
*/
public enum ENodeType implements EnumWithCode<ENodeType, Integer> {
    START(0, "S"),
    END(1, "E"),
    MANUAL(2, ""),
    ;
    
    private final int code;
    private final String preferredSpreadsheetValue;
    
    ENodeType(int code, String preferredSpreadsheetValue) {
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
    
    public static ENodeType valueOfCode(Integer code) {
        // MANUAL is passed as the last argument here, where AccessDenyWriteReason passes null.
        return Utils.valueOfCode(code, ENodeType.values(), MANUAL);
    }
    
}
