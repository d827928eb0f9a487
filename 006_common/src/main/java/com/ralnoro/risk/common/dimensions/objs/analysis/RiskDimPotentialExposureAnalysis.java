/*
 * Marks potential-exposure analyses as Monte Carlo simulations that add no further members.
 */
package com.ralnoro.risk.common.dimensions.objs.analysis;

public interface RiskDimPotentialExposureAnalysis extends RiskDimMonteCarloSimulation {

}
