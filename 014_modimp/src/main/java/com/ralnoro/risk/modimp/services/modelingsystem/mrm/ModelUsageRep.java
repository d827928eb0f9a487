/*
 * Maps a model usage returned by the model risk management REST API. Because of ignoreUnknown,
 * deserialization skips any JSON property this class lacks instead of failing.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.mrm;

import com.ralnoro.commons.rest.links.Link;
import java.util.List;
import java.util.Map;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A model usage of the model risk management service, as its REST API returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelUsageRep {

    /**
     * A primitive int, so a response without a key leaves it 0.
     */
    private int key;
    private Map<String, String> customFields;
    private List<Link> links;

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
