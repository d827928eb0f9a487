/*
 * Summarizes one model group of a format 2.4 export by its name, its description and the ids of
 * its models. It refers to the models by id rather than holding them.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.util.List;

/**
 * The contents of a model group in an export of format 2.4.
 */
public class ModelGroupContentSummary24 {

    private String name;
    private String description;
    /**
     * Model ids as Strings; nothing here checks for duplicates or for ids that match no model.
     */
    private List<String> modelIds;

    public ModelGroupContentSummary24() {
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes the caller makes to it show
     * through getModelIds.
     */
    public ModelGroupContentSummary24(String name, String description, List<String> modelIds) {
        this.name = name;
        this.description = description;
        this.modelIds = modelIds;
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

    public List<String> getModelIds() {
        return modelIds;
    }

    public void setModelIds(List<String> modelIds) {
        this.modelIds = modelIds;
    }
}
