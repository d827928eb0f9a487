/*
 * Declares a portfolio object type that names a base type, keeps lists of method names grouped by
 * method program type, and lists its own variable names. Implied system variables and inherited
 * variables can be read but not set. The boolean setters report whether the change was accepted.
 */
package com.ralnoro.risk.common.dimensions.objs;

import com.ralnoro.risk.common.dimensions.types.RiskDimMethodProgramType;

public interface RiskDimPortfolioObjectType extends RiskDimObject
{

    public String     getBaseTypeName();
    public boolean    setBaseTypeName(String baseTypeName);

    /**
     * Each method program type keeps its own list of names. The set forms replace that list, the
     * add forms extend it, and remove drops one name from it.
     */
    public boolean    setMethodNames(RiskDimMethodProgramType methodType, String methodNames[]);
    public boolean    setMethodName(RiskDimMethodProgramType methodType, String methodName);
    public boolean    addMethodName(RiskDimMethodProgramType methodType, String methodName);
    public boolean    addMethodNames(RiskDimMethodProgramType methodType, String methodNames[]);
    public boolean    removeMethodName(RiskDimMethodProgramType methodType, String methodName);
    public String[]   getMethodNames(RiskDimMethodProgramType methodType);

    public void        setVariableNames(String[] variableNames);
    public String[]    getVariableNames();

    public String[]    getImpliedSystemVariableNames();
    public String[]    getInheritedVariableNames();

}
