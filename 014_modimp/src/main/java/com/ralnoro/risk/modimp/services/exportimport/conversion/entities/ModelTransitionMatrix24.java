package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.util.List;

/**
 * The transition matrix of a model group in an export of format 2.4.
 */
public class ModelTransitionMatrix24 {

    private String name;
    /**
     * Target state names as read from the export; null until set, since nothing here creates the
     * list.
     */
    private List<String> toStates;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getToStates() {
        return toStates;
    }

    public void setToStates(List<String> toStates) {
        this.toStates = toStates;
    }
}
