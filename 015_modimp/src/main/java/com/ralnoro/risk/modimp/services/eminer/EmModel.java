/*
 * Holds a model's name, description, path and code, plus two lists of variables as plain
 * properties. Every field is null until set.
 */
package com.ralnoro.risk.modimp.services.eminer;

import java.util.ArrayList;

/**
 * An Enterprise Miner model: its score code and the variables it reads and writes.
 */
public class EmModel {

    private String name;
    private String description;
    private String path;
    private String code;
    /**
     * Typed as ArrayList rather than List, so callers must pass an ArrayList. Each list is stored
     * as given, not copied.
     */
    private ArrayList<EmVariable> transformationSources;
    private ArrayList<EmVariable> transformationTargets;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public ArrayList<EmVariable> getTransformationSources() {
        return transformationSources;
    }

    public void setTransformationSources(ArrayList<EmVariable> transformationSources) {
        this.transformationSources = transformationSources;
    }

    public ArrayList<EmVariable> getTransformationTargets() {
        return transformationTargets;
    }

    public void setTransformationTargets(ArrayList<EmVariable> transformationTargets) {
        this.transformationTargets = transformationTargets;
    }
}
