package com.ralnoro.risk.modinv.rest.reps;

/**
 * REST view of a custom attribute of a model: a name and a value.
 */
public class CustomAttributeRep {

    /**
     * Same two fields as ModelCustomAttribute; both stay null until set.
     */
    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
