/*
 * Declares a valuation given by a base value, with deltas for each variable and gammas for each
 * pair of variables.
 */
package com.ralnoro.risk.common.dimensions.objs;

/**
 *
 * <p>Interface for all Risk Dimension QuadraticApproximation Objects.</p>
 *
 *
 */
public interface RiskDimQuadraticApproximation extends RiskDimValuation
{
    public double   getBaseValue();
    public String[]  getVariableNames();
    public double   getRFValue(String VarName);
    public double   getDelta(String VarName);
    public double   getGamma(String Var1Name, String Var2Name);

}
