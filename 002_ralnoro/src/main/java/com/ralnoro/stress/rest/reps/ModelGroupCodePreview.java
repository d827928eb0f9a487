package com.ralnoro.stress.rest.reps;

/**
 * The code a model group would run, shown before it runs.
 */
public class ModelGroupCodePreview {
    private String code;

    public ModelGroupCodePreview() {
    }

    public ModelGroupCodePreview(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
