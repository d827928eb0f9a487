/*
 * Maps each write-access reason to a fixed string code so that a stored code can be turned back
 * into its constant through valueOfCode, which passes null to Utils.valueOfCode.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

public enum AccessDenyWriteReason implements EnumWithCode<AccessDenyWriteReason, String> {
    WRITEABLE("Writeable"),
    HISTORY("History"),
    DENY_WRITE("DenyWrite");

    private final String code;

    AccessDenyWriteReason(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    public static AccessDenyWriteReason valueOfCode(String code) {
        return Utils.valueOfCode(code, AccessDenyWriteReason.values(), null);
    }
}
