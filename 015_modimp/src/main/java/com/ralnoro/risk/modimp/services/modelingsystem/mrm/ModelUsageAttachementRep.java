package com.ralnoro.risk.modimp.services.modelingsystem.mrm;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A class representing a Model Risk Management model usage attachment.
 */
class ModelUsageAttachementRep {

    private String fileName;

    /**
     * Links are excluded from field binding; they are exposed only through getLinks and set
     * through setLinks.
     */
    @JsonIgnore
    private List<Link> _links = new ArrayList<Link>();


    /**
     * @return the fileName
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Sets/replaces the links collection with the values from the specified collection.
     *
     * @param links The Collection of link representations.
     */
    public void setLinks(List<Link> links) {
        // The given list is stored as is, not copied, and may be null.
        _links = links;
    }

    /**
     * Sets/replaces the links collection with the values from the specified collection.
     *
     * @param links The links collection representation
     */
    @JsonIgnore
    public void setLinks(Links links) {
        // A null Links object leaves the collection null rather than empty.
        _links = (links == null ? null : links.getLinks());
    }
    /**
     * Transient method to output just the links representation for now.
     *
     * @return links
     */
    @JsonProperty
    public List<Link> getLinks() {
        // May return null after either setLinks overload was given null.
        return _links;
    }


    /**
     * This method, when no other real method exists for a given property, will simply allow the
     * JSON to de-serialize without error and without setting anything.
     *
     * @param key   The key whose attribute value is being handled.
     * @param value The received attribute value.
     */
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
    }
}
