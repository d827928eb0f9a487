/*
 * Holds a currency's id, code, label and description text as plain nullable string properties.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

/**
 * A currency: its code, id, label and description.
 */
public class CurrencyRep {

    private String id;
    private String code;
    private String label;
    private String text;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
