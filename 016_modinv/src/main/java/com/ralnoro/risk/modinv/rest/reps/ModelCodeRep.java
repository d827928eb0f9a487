package com.ralnoro.risk.modinv.rest.reps;

import com.ralnoro.commons.rest.links.Link;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * REST view of the code generated for one model.
 */
public class ModelCodeRep {

    @JsonIgnore
    private List<Link> _links = new ArrayList<Link>();

    /**
     * Numeric key, 0 until set. modelId is the author's own identifier and is kept apart from this
     * key.
     */
    private int id;

    private String modelId;

    private String name;

    private String description;

    private String code;

    private String interval;

    /**
     * Null until set, unlike _links, which starts as an empty list.
     */
    private List<String> rootVarNames;

    /**
     * Null until set; shared code is kept apart from the model's own code.
     */
    private List<String> commonCode;

    /**
     * Model key.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Model identifier given by the model's author.
     */
    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Generated code of the model.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Interval of a time series model; null for other forms.
     */
    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    /**
     * Names of the root variables the code reads.
     */
    public List<String> getRootVarNames() {
        return rootVarNames;
    }

    public void setRootVarNames(List<String> rootVarNames) {
        this.rootVarNames = rootVarNames;
    }

    /**
     * Code shared by several models (functions, formats), emitted once per model group.
     */
    public List<String> getCommonCode() {
        return commonCode;
    }

    public void setCommonCode(List<String> commonCode) {
        this.commonCode = commonCode;
    }

    /**
     * Replaces the list; passing null makes getLinks return null.
     */
    public void setLinks(List<Link> links) {
        _links = links;
    }

    @JsonProperty
    public List<Link> getLinks() {
        return _links;
    }
}
