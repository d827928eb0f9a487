/*
 * Names one model of a format 2.4 export summary by its name, model id and external id; it only
 * holds these three values.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

/**
 * The contents of a model in an export of format 2.4.
 */
public class ModelContentSummary24 {

    private String name;
    private String modelId;
    private String externalId;

    /**
     * Leaves every field null, for readers that fill the object through the setters.
     */
    public ModelContentSummary24() {
    }

    /**
     * All three parameters are Strings, so the compiler cannot catch swapped arguments; pass them
     * in the order name, modelId, externalId.
     */
    public ModelContentSummary24(String name, String modelId, String externalId) {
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
