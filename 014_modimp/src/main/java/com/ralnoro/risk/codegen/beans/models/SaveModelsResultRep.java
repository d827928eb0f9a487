/*
 * Collects the outcome of a save: the ids of accepted models, and each refused id with its
 * message. hasErrors turns true once any model is refused.
 */
package com.ralnoro.risk.codegen.beans.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The models a save stored and those it refused, with the reason.
 */
public class SaveModelsResultRep {

    private List<String> validModels = new ArrayList<String>();
    /**
     * The LinkedHashMap keeps refusals in the order they were added. Adding an id again replaces
     * its message but keeps its place.
     */
    private Map<String, String> invalidModels = new LinkedHashMap<String, String>();

    public List<String> getValidModels() {
        return validModels;
    }

    public Map<String, String> getInvalidModels() {
        return invalidModels;
    }

    public void addValidModel(String modelId) {
        validModels.add(modelId);
    }

    public void addInvalidModel(String modelId, String message) {
        invalidModels.put(modelId, message);
    }

    public boolean hasErrors() {
        return !invalidModels.isEmpty();
    }
}
