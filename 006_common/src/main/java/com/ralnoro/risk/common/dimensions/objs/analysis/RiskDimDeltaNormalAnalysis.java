/*
 * Adds to the common analysis an input dataset name, an interval string, and arrays of conditional
 * and marginal factor names, each with its own getter and setter.
 */
package com.ralnoro.risk.common.dimensions.objs.analysis;

public interface RiskDimDeltaNormalAnalysis extends RiskDimAnalysis {
    String getInputDS();
    void setInputDS(String inputDS);

    String getInterval();
    void setInterval(String interval);

    String[] getConditionalFactors();
    String[] getMarginalFactors();
    void setConditionalFactors(String[] conditionalFactors);
    void setMarginalFactors(String[] marginalFactors);
    
	public String getObjectType();    
    
    @Override
    public String toString();
}
