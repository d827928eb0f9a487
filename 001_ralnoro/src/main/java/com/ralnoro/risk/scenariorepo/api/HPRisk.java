package com.ralnoro.risk.scenariorepo.api;

import org.apache.commons.lang.StringUtils;

/**
 * Internal helper; not part of the public API.
 */
class HPRisk {

    // Separates the data source origin from the cube name in a cube id
    public static final String ID_DELIMETER = "+";

    /**
     * Strips a trailing ".rskcdesc" first. A non-empty cubeId returns the stripped id as is;
     * otherwise the origin is prefixed, with UNSET treated as STRESS, so "abc.rskcdesc" becomes
     * "stress+abc".
     */
    public static String makeCubeId(String id, DataSourceType dsOrigin, String cubeId) {
        if (StringUtils.isEmpty(id)) return "";
        if (id.endsWith(CUBE_SUFFIX)) {
            id = id.substring(0, id.length() - CUBE_SUFFIX.length());
        }
        if (StringUtils.isNotEmpty(cubeId)) return id;
        if (dsOrigin == DataSourceType.UNSET) {
            dsOrigin = DataSourceType.STRESS;
        }
        return dsOrigin.name().toLowerCase() + ID_DELIMETER + id;
    }

    private static final String CUBE_SUFFIX = ".rskcdesc";
}
