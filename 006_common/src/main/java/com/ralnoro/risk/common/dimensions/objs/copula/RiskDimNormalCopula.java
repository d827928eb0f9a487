package com.ralnoro.risk.common.dimensions.objs.copula;

/**
 * This interface defines a RiskDimNormalCopula definition object.
 * 
 */
public interface RiskDimNormalCopula extends RiskDimEllipticalCopula { }
