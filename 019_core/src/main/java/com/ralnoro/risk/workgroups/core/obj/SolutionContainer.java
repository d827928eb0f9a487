/*
 * Contract for objects that hold solution details and let callers edit, search and create entries.
 * Each method carries @JsonIgnore so Jackson does not treat it as a property of the implementing
 * object.
 */
package com.ralnoro.risk.workgroups.core.obj;

import com.ralnoro.risk.workgroups.api.base.SolutionDetailAttributes;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 *
 * Interface for classes that implement the JSON serialization of attributes
 */
public interface SolutionContainer {
    @JsonIgnore
    void addSolution(SolutionDetailAttributes s);
    @JsonIgnore
    boolean removeSolution(SolutionDetailAttributes s);
    @JsonIgnore
    SolutionDetailAttributes getSolution(String name);
    @JsonIgnore
    String[] getSolutionTwelveBytes();
    @JsonIgnore
    SolutionDetailAttributes createSolutionInstance();
}
