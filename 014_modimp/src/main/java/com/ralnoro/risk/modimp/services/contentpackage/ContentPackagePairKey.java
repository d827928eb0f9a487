/*
 * Immutable key built from a name and an entity version, for use in maps and sets. Two keys are
 * equal when both fields are equal, nulls included, and hashCode uses the same two fields so equal
 * keys hash alike.
 */
package com.ralnoro.risk.modimp.services.contentpackage;

import java.util.Objects;

/**
 * The name and version of a content package, as a map key.
 */
public class ContentPackagePairKey {

    public final String name;
    public final String entityVersion;

    public ContentPackagePairKey(String name, String entityVersion) {
        this.name = name;
        this.entityVersion = entityVersion;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ContentPackagePairKey)) {
            return false;
        }
        ContentPackagePairKey other = (ContentPackagePairKey) obj;
        return Objects.equals(name, other.name) && Objects.equals(entityVersion, other.entityVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, entityVersion);
    }
}
