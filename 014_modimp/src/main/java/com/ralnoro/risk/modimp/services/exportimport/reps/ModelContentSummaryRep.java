/*
 * Lists one model in a content summary by its name, model id, external id and content package
 * version. It holds no logic, and every field is null until set.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

/**
 * The contents of a model, as a content summary lists them.
 */
public class ModelContentSummaryRep {

    private String name;
    private String modelId;
    private String externalId;
    private String contentPackageVersion;

    public ModelContentSummaryRep() {
    }

    /**
     * All four parameters are Strings, so the compiler cannot catch arguments passed out of order.
     * Pass them as name, modelId, externalId, contentPackageVersion. For example, ("Loss", "m1",
     * "x1", "2") sets name to "Loss" and contentPackageVersion to "2".
     */
    public ModelContentSummaryRep(String name, String modelId, String externalId, String contentPackageVersion) {
        this.name = name;
        this.modelId = modelId;
        this.externalId = externalId;
        this.contentPackageVersion = contentPackageVersion;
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

    public String getContentPackageVersion() {
        return contentPackageVersion;
    }

    public void setContentPackageVersion(String contentPackageVersion) {
        this.contentPackageVersion = contentPackageVersion;
    }
}
