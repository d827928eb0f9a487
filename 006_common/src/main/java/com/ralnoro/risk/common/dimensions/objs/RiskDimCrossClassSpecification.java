package com.ralnoro.risk.common.dimensions.objs;

/**
 *
 * <p>Interface for all Risk Dimension CrossClassSpecification Objects.</p>
 *
 *
 */
public interface RiskDimCrossClassSpecification
{
    /**
     * Adds a new variable name.
     * @param variableName The name of the new variable to add.
     * @return Returns true if the variable name was added, and false if validation was not turned on and an attempt was made to add an illegal name.
     */
    public boolean addVariableName(String variableName);

    /**
     * Removes an existing variable name.
     * @param name The name of the variable to remove.
     * @return Returns true if the variable was removed
     */
    public boolean removeVariableName(String name);

    /**
     * Sets the array of names of variables to use in the crossing specification.
     * @param variableNames The names of variables to use in the crossing specification.
     */
    public void              setVariableNames(String[] variableNames);

    /**
     * Returns the array of names of variables in the crossing specification.
     * @return The array of names of variables in the crossing specification.
     */
    public String[]          getVariableNames();

    /**
     * Returns the crossing for the specified variable name, or null if not found.
     * @param variableName The name of the variable whose crossings are returned.
     * @return The crossing for the specified variable name, or null if not found.
     */
    public RiskDimCrossClassCrossing  getCrossing(String variableName);

    /**
     * Adds a crossing to the current specification.
     * @param crossing The crossing to add.
     * @return Returns True if the crossing was added.
     */
    public boolean           addCrossing(RiskDimCrossClassCrossing crossing);

    /**
     * Removes a crossing from the current specification.
     * @param crossing The crossing to remove.
     * @return Returns True if the crossing was removed.
     */
    public boolean           removeCrossing(RiskDimCrossClassCrossing crossing);

    /**
     * Returns an array of crossings for the current cross class specification.
     * @return An array of crossings, or null if no crossings are defined.
     */
    public RiskDimCrossClassCrossing[] getCrossings();

    /**
     * Sets an array of crossings to use for the current cross class specification.
     * @param crossings The crossings to use for the current cross class specification.
     */
    public void               setCrossings(RiskDimCrossClassCrossing[] crossings);
}
