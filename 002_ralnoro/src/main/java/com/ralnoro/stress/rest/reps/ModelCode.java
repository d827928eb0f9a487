package com.ralnoro.stress.rest.reps;

/**
 * The code of a model: generated for SAS models, stored for scripts.
 */
public class ModelCode {
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
