package com.ralnoro.risk.scenariorepo.api;

import org.apache.commons.lang.StringUtils;

/**
 * Origin of a cube's data source, identified by the code "P", "S" or an empty code.
 */
public enum DataSourceType {
    // for new cubes, UNSET defaults to STRESS originated
    UNSET(""),
    PRICE("P"),
    STRESS("S"),
    ;
    private String code;

    /**
     * Blank or null maps to UNSET; "p"/"s" match case-insensitively; any other code throws
     * IllegalArgumentException with no message.
     */
    public static DataSourceType byCode(String code) {
        if (StringUtils.isBlank(code))
            return DataSourceType.UNSET;
        if (DataSourceType.PRICE.code.equalsIgnoreCase(code))
            return DataSourceType.PRICE;
        if (DataSourceType.STRESS.code.equalsIgnoreCase(code))
            return DataSourceType.STRESS;
        throw new IllegalArgumentException();
    }

    DataSourceType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Yields the lower-case constant name (for example "stress"), not the code.
        return name().toLowerCase();
    }
}
