/*
 * Holds one program of a format 2.4 export as plain get/set properties, with no checks and no
 * derived values. Every field is null until set, and the setters store what they are given.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import java.util.List;

/**
 * A program (post-process method, pre- or post-execution program, mitigation or computed method) in an export of format 2.4.
 */
public class MipProgram24 extends ModelingSystemMipEntityBase24 {

    private String name;
    private String description;
    private String code;
    private MipProgramType type;
    /**
     * Stored as the caller's list itself, so later changes to that list show through this getter.
     */
    private List<OutputVariable24> outputVariables;
    /**
     * An Integer rather than an int, so an export without a sequence keeps null instead of 0.
     */
    private Integer sequence;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public MipProgramType getType() {
        return type;
    }

    public void setType(MipProgramType type) {
        this.type = type;
    }

    public List<OutputVariable24> getOutputVariables() {
        return outputVariables;
    }

    public void setOutputVariables(List<OutputVariable24> outputVariables) {
        this.outputVariables = outputVariables;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    /**
     * A Boolean rather than a boolean, so it has three states: true, false, or null when no value
     * was set.
     */
    private Boolean rollup;

    public Boolean isRollup() {
        return rollup;
    }

    public void setRollup(Boolean rollup) {
        this.rollup = rollup;
    }
}
