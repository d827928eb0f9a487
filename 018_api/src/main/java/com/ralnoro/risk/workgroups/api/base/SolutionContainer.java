package com.ralnoro.risk.workgroups.api.base;

import java.util.Iterator;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * This is an interface which can be utilized by any object which has containment with respect
 * to solutions.
 */
public interface SolutionContainer
{
    /**
     * All members are ignored by Jackson so the container methods are not read as JSON properties.
     */
    @JsonIgnore
    public void addSolution (SolutionDetailAttributes order);
    
    @JsonIgnore
    public boolean removeSolution (SolutionDetailAttributes group);
    
    @JsonIgnore
    public SolutionDetailAttributes getSolution (String name);
    
    @JsonIgnore
    public Iterator <SolutionDetailAttributes> getSolutionIterator ();
    /*
     * Returns a string array of the solution twelve bytes.
     */
    @JsonIgnore
    public String[] getSolutionTwelveBytes ();

    /** Enables allocation of the derived solution definition.
     */
    @JsonIgnore
    public SolutionDetailAttributes createSolutionInstance ();
}
