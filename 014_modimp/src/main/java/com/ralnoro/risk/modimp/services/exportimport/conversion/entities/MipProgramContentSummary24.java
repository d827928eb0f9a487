/*
 * Pairs a program's name with its sequence for a format 2.4 export summary; both may be null.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

/**
 * The contents of a program in an export of format 2.4.
 */
public class MipProgramContentSummary24 {

    private String name;
    private Integer sequence;

    /**
     * A no-argument constructor lets bean-style readers create the object and then fill it through
     * the setters.
     */
    public MipProgramContentSummary24() {
    }

    /**
     * The sequence is an Integer, so passing null leaves it unset rather than 0.
     */
    public MipProgramContentSummary24(String name, Integer sequence) {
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
