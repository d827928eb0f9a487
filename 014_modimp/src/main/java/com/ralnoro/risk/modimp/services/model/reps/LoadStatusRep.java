/*
 * Carries an id, a load id and a message as plain properties. The id is an Integer, so it stays
 * null until set.
 */
package com.ralnoro.risk.modimp.services.model.reps;

/**
 * The outcome of loading one model or model folder.
 */
public class LoadStatusRep {

    private Integer id;
    private String loadId;
    private String message;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLoadId() {
        return loadId;
    }

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
