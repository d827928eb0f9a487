package com.ralnoro.solutions.representations;

/**
 * Interface class for all CPS representations.
 */
public interface CPSPlanningRepresentation {

    /**
     * @return This object as a JSON string for logging
     */
    public String toJsonString();
}
