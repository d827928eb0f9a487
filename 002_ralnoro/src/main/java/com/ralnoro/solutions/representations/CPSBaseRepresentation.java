package com.ralnoro.solutions.representations;

import com.google.common.base.Objects;
import com.ralnoro.commons.rest.links.Link;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;

/**
 * Base class for all CPS representations.
 */
public abstract class CPSBaseRepresentation implements CPSPlanningRepresentation {
    
    public static final String MEDIA_TYPE_BASE_PREFIX = "application/vnd.sas.planning.";

    /**
     * Version number of an object
     */
    protected int version;
    
    /**
     * Array of links related to the object
     */
    protected List<Link> links;

    /**
     * Default constructor
     */
    public CPSBaseRepresentation() {
        // A field without an initializer is always null when the constructor body runs, so this
        // guard always creates the list.
        if (this.links == null) {
            this.links = new ArrayList<Link>();
        }
    }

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
     * @return List of links related to the object
     */
    public List<Link> getLinks() {
        // Guards the case where links was set to null after construction, for example by a
        // subclass, so callers never get null back.
        if (this.links == null) {
            this.links = new ArrayList<Link>();
        }
        return links;
    }

    /**
     * @param link
     *            the link to add
     */
    public void addLink(Link link) {
        if (this.links == null) {
            this.links = new ArrayList<Link>();
        }

        this.links.add(link);
    }

    /**
     * Get ETAG string that is very similar to hashCode of an object
     * @return   ETAG string
     */
    @JsonIgnore
    public String getEtag() {
        StringBuilder sb = new StringBuilder(15);
        sb.append("\"");
        // The ETag is the hash code in double quotes, e.g. "666" for version 1 (37*17 + 37 = 666).
        // So it changes whenever any field that takes part in hashCode changes.
        sb.append(hashCode());
        sb.append("\"");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 37;
        int result = 17;
        // Objects.hashCode boxes the int into a one-element array, so this adds 31 + version, not
        // just version.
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
        // Exact class match: instances of different subclasses with the same version are never
        // equal.
        if (obj.getClass() != getClass()) {
            return false;
        }
        CPSBaseRepresentation other = (CPSBaseRepresentation) obj;
        return this.version == other.version;

    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(15);

        sb.append(", version=").append(version);

        return sb.toString();
    }

    @Override
    public String toJsonString() {
        StringBuilder sb = new StringBuilder();

        try {
            ObjectWriter ow = new ObjectMapper().writer()
                    .withDefaultPrettyPrinter();

            // The class name is written ahead of the JSON so the log shows which concrete type was
            // serialized.
            sb.append(getClass().getName());
            sb.append("\n");
            sb.append(ow.writeValueAsString(this));
        } catch (Exception e) {
            sb.append("Failed to turn object into JSON string: ")
            .append(e.getMessage());
        }

        return sb.toString();
    }
}
