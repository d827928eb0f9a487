/*
 * Kinds of perturbation; fromString upper-cases the name, so "rel" gives REL.
 */
package com.ralnoro.risk.scenariorepo.api;

import org.apache.commons.lang.StringUtils;

public enum PerturbType {
    NONE,
    VALUE,
    ABS, // absolute
    REL,
    STD,
    ABS_TIME,
    REL_TIME,
    ;


    public static PerturbType fromString(String name) {
        return valueOf(StringUtils.upperCase(name));
    }
}
