package com.ralnoro.risk.scenariorepo.api;

import org.apache.commons.lang.StringUtils;

public enum RuleType {
    NONE,
    INSTID,
    INSTTYPE,
    FILTER;

    /**
     * @param type
     * @return true if the given type is not null and is not NONE; false otherwise
     */
    public static boolean hasFilter(RuleType type) {
        return type != null && type != NONE;
    }

    public static RuleType fromString(String name) {
        // Blank yields null, not NONE; unknown non-blank names throw IllegalArgumentException.
        return StringUtils.isBlank(name)
                ? null
                : valueOf(StringUtils.upperCase(name));
    }

}
