/*
 * Pairs a program's name with its sequence for a content summary; it holds only these two values,
 * and either may be null.
 */
package com.ralnoro.risk.modimp.services.exportimport.reps;

/**
 * The contents of a program, as a content summary lists them.
 */
public class MipProgramContentSummaryRep {

    private String name;
    private Integer sequence;

    /**
     * Leaves both fields null, for readers that fill the object through the setters.
     */
    public MipProgramContentSummaryRep() {
    }

    public MipProgramContentSummaryRep(String name, Integer sequence) {
        this.name = name;
        this.sequence = sequence;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }
}
