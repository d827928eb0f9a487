/*
 * A cloneable risk factor vector that carries one double value.
 */
package com.ralnoro.risk.common.dimensions.objs.analysis;

import java.io.Serializable;

public interface RiskDimScenarioVector extends RiskDimRFVector, Cloneable, Serializable {
	
	double getValue();
	
	void setValue(double value);
}
