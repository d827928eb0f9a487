/*
 * Abstract base for versioned representations that keeps an int version, compares and hashes on
 * it, and derives an ETag from whatever hashCode the runtime class computes. Subclasses extend
 * equality and hashing by calling super first. They append the toString fragment inside their own
 * brackets. toJsonString serves logging and never throws.
 */
package com.ralnoro.solutions.representations;

import com.google.common.base.Objects;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

public abstract class CPSVersionRepresentation implements CPSPlanningRepresentation {
    
    /**
     * Version number of an object
     */
    protected int version;
    
    /**
     * @return Version number of the object
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * Set version number of the object
     * 
     * @param version
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Get ETAG string that is very similar to hashCode of an object
     * @return   ETAG string
     */
    @JsonIgnore
    public String getEtag() {
        StringBuilder sb = new StringBuilder(15);
        sb.append("\"");
        // The ETag is the hash wrapped in double quotes. Here the hash is 37*17 + (31 + version),
        // so version 1 gives "661".
        sb.append(hashCode());
        sb.append("\"");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 37;
        int result = 17;
        result = prime * result + Objects.hashCode(version);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        // An exact class match keeps equality symmetric between different subclasses.
        if (obj.getClass() != getClass()) {
            return false;
        }
        CPSVersionRepresentation other = (CPSVersionRepresentation) obj;
        return this.version == other.version;

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(15);

        // Only a fragment with a leading comma and no brackets is built here, because subclasses
        // wrap it.
        sb.append(", version=").append(version);

        return sb.toString();
    }

    @Override
    public String toJsonString() {
        StringBuilder sb = new StringBuilder();

        try {
            ObjectWriter ow = new ObjectMapper().writer()
                    .withDefaultPrettyPrinter();

            sb.append(getClass().getName());
            sb.append("\n");
            // getEtag is @JsonIgnore, so the ETag is left out of this JSON. On failure the
            // class-name line stays and the error message follows it.
            sb.append(ow.writeValueAsString(this));
        } catch (Exception e) {
            sb.append("Failed to turn object into JSON string: ")
            .append(e.getMessage());
        }

        return sb.toString();
    }
}
