/*
 * A cloneable risk factor vector holding a min, a max and a count N, which can be set one by one
 * or all at once through setVector.
 */
package com.ralnoro.risk.common.dimensions.objs.analysis;

import java.io.Serializable;

public interface RiskProfitLossVector extends RiskDimRFVector, Cloneable, Serializable {
    
    double getMin();

    void setMin(double riskFactorMin);

    double getMax();

    void setMax(double riskFactorMax);

    int getN();

    void setN(int riskFactorN);
    
    public void setVector(String riskFactorName, double riskFactorMin, double riskFactorMax, int riskFactorN, String perturbType);
}
