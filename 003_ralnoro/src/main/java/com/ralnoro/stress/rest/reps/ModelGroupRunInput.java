/*
 * Carries the parameters for one model-group run: the model group key, a name and description, the
 * kind of run, the entity hierarchy and line-item key, an optional scenario, business assumptions
 * that override the defaults, and a debug mask. The string setters pass their input through
 * Utils.nonNullTrim, and the assumption-list setter passes its input through Utils.nonull. The
 * string fields start as empty strings and the list starts empty, so a new instance holds no null
 * string or list. toString hands the whole object to Utils.toLogString.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ModelGroupRunInput {
    private int modelGroupKey;
    private String name = "";
    private String description = "";
    /**
     * No default, so getRunType returns null until a run type is set.
     */
    private RunType runType;
    private int entityHierKey;
    private String entityLIKey = "";
    /**
     * Boxed, so an absent scenario can stay null instead of 0; the int keys default to 0.
     */
    private Integer scenarioKey;
    private List<ModelGroup.BusinessAssumption> overriddenBas = new ArrayList<ModelGroup.BusinessAssumption>();
    private int debug = 0;
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = Utils.nonNullTrim(name);
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String desc) {
        this.description = Utils.nonNullTrim(desc);
    }
    public int getModelGroupKey() {
        return modelGroupKey;
    }
    public void setModelGroupKey(int modelGroupKey) {
        this.modelGroupKey = modelGroupKey;
    }
    
    public static enum RunType {Standard, Sensitivity, Attribution };
    
    public RunType getRunType() {
        return runType;
    }
    public void setRunType(RunType runType) {
        this.runType = runType;
    }

    /**
     * Returns the held list itself, so changes the caller makes show up in this input.
     */
    public List<ModelGroup.BusinessAssumption> getOverriddenAssumptions() {
        return this.overriddenBas;
    }
    public void setOverriddenAssumptions(List<ModelGroup.BusinessAssumption> list) {
        this.overriddenBas = Utils.nonull(list);
    }
    
    public String getEntityLIKey() {
        return entityLIKey;
    }
    public void setEntityLIKey(String entityLIKey) {
        this.entityLIKey = Utils.nonNullTrim(entityLIKey);
    }
    public int getEntityHierarchyKey() {
        return entityHierKey;
    }
    public void setEntityHierarchyKey(int entityHierKey) {
        this.entityHierKey = entityHierKey;
    }
    public Integer getScenarioKey() {
        return scenarioKey;
    }
    public void setScenarioKey(Integer scenarioKey) {
        this.scenarioKey = scenarioKey;
    }
    public int getDebug() {
        return this.debug;
    }
    public void setDebug(int mask) {
        this.debug = mask;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
