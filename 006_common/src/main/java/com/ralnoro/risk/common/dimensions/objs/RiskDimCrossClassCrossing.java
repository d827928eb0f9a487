package com.ralnoro.risk.common.dimensions.objs;

/**
 *
 * <p>Interface for all Risk Dimension CrossClassCrossing Objects.</p>
 *
 *
 */
public interface RiskDimCrossClassCrossing
{
    /**
     * Returns the array of names of variables in crossings.
     * @return The array of names of variables in crossings, or null if no crossings are defined.
     */
    public String[] getVariableNames();

    /**
     * Sets the names of variables to use in crossings.
     * @param variableNames The names of the variables to use in crossings.
     */
    public void     setVariableNames(String[] variableNames);

    /**
     * Adds a new variable name to use in crossings.
     * @param name The name of the variable to add.
     * @return Returns whether the variable was added
     */
    public boolean  addVariableName(String name);

    /**
     * Removes the specified variable from the crossings in use.
     * @param variableName The name of the variable to remove.
     * @return True if the variable was removed.
     */
    public boolean  removeVariableName(String variableName);

    /**
     * Test whether a variable name exists in crossings.
     * @param name The variable name to look for.
     * @return Returns true if the name was found in the crossings.
     */
    public boolean      containsVariable(String name);
}
