package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.commons.rest.links.Link;
import java.util.ArrayList;
import java.util.List;

/**
 * The code generated for one model.
 */
public class ModelCodeRep {

    private int id;
    private String modelId;
    private String name;
    private String description;
    private String code;
    private String interval;
    private List<String> rootVariableNames;
    private List<String> commonCode;
    private List<Link> links;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public List<String> getRootVariableNames() {
        return rootVariableNames;
    }

    public void setRootVariableNames(List<String> rootVariableNames) {
        this.rootVariableNames = rootVariableNames;
    }

    public List<String> getCommonCode() {
        return commonCode;
    }

    public void setCommonCode(List<String> commonCode) {
        this.commonCode = commonCode;
    }

    public List<Link> getLinks() {
        return links;
    }

    public void setLinks(List<Link> links) {
        this.links = links;
    }
}
