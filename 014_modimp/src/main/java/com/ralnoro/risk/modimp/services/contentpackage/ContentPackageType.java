package com.ralnoro.risk.modimp.services.contentpackage;

/**
 * The kinds of content package.
 */
public enum ContentPackageType {
    blackBoxModelGroup;

    /**
     * The type of the given name; a name that matches no type exactly is matched ignoring case.
     * A name that matches none throws IllegalArgumentException, as valueOf does.
     */
    public static ContentPackageType fromString(String s) {
        try {
            // A null name throws NullPointerException here, and the catch below does not take it.
            return valueOf(s);
        } catch (IllegalArgumentException e) {
            // For example, "blackboxmodelgroup" gives blackBoxModelGroup.
            for (ContentPackageType value : values()) {
                if (value.name().equalsIgnoreCase(s)) {
                    return value;
                }
            }
            throw e;
        }
    }
}
