/*
 * Pairs a program's name with its sequence in a summary; it holds only these two nullable values.
 */
package com.ralnoro.risk.modimp.services.exportimport;

/**
 * The contents of a program, as a modeling system export lists them.
 */
public class MipProgramContentSummary {

    private String name;
    private Integer sequence;

    /**
     * Leaves both fields null, for readers that fill the object through the setters.
     */
    public MipProgramContentSummary() {
    }

    public MipProgramContentSummary(String name, Integer sequence) {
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
