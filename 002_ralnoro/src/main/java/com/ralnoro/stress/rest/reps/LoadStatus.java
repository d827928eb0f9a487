/*
 * Carries the outcome of loading one model back to the caller as a plain bean. One constructor
 * fills the fields of a load that worked and the other fills only the name and the error message;
 * toString goes through the shared log formatter.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

/**
 * The result of loading one model: its key, id, name and version when it loaded, or its name and
 * the error message when it did not.
 */
public class LoadStatus {
    private Integer id;
    private String modelId;
    private String name;
    private String version;
    private String message;

    public LoadStatus() {
    }

    /**
     * Success form: the message stays null.
     */
    public LoadStatus(Integer id, String modelId, String name, String version) {
        this.id = id;
        this.modelId = modelId;
        this.name = name;
        this.version = version;
    }

    /**
     * Failure form: id, model id and version stay null, so only the name and the message tell what
     * failed.
     */
    public LoadStatus(String name, String message) {
        this.name = name;
        this.message = message;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
