/*
 * Pairs a parameter matrix name with a perturbation dataset name and a list of values. It extends
 * nothing, so it is not itself an analysis.
 */
package com.ralnoro.risk.common.dimensions.objs.analysis;

import java.util.List;

public interface RiskDimParameterMatrixPerturbation {
    String getParameterMatrixName();
    String getPerturbationDataSetName();
    void setParameterMatrixName(String parameterMatrixName);
    void setPerturbationDataSetName(String perturbationDataSetName);

    List getPerturbationValues();
    void setPerturbationValues(List perturbationValues);
}
