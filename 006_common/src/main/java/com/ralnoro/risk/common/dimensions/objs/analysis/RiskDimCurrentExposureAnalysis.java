/*
 * Marks current-exposure analyses without adding members beyond the common analysis contract.
 */
package com.ralnoro.risk.common.dimensions.objs.analysis;

public interface RiskDimCurrentExposureAnalysis extends RiskDimAnalysis {

}
