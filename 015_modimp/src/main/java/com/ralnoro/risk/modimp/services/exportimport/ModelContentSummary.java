/*
 * Lists one model in a summary by its name, model id and external id, all plain nullable strings.
 */
package com.ralnoro.risk.modimp.services.exportimport;

/**
 * The contents of a model, as a modeling system export lists them.
 */
public class ModelContentSummary {

    private String name;
    private String modelId;
    private String externalId;

    public ModelContentSummary() {
    }

    /**
     * All three parameters are Strings, so swapped arguments compile; pass them as name, modelId,
     * externalId.
     */
    public ModelContentSummary(String name, String modelId, String externalId) {
        this.name = name;
        this.modelId = modelId;
        this.externalId = externalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }
}
