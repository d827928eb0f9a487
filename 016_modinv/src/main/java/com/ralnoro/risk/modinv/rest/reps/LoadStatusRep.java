package com.ralnoro.risk.modinv.rest.reps;

/**
 * Outcome of loading one item of a batch: the id loaded (or the folder name on failure) and a
 * message on failure.
 */
public class LoadStatusRep {

    /**
     * Holds the loaded id on success but the folder name on failure. Whether the load failed is
     * therefore told by message, not by this value.
     */
    private String loadId;

    private String message;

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
