/*
 * Holds one risk factor's perturbation type and a per-period list of values, where NaN marks a
 * period with no value.
 */
package com.ralnoro.risk.scenariorepo.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RiskFactorStress {

    public RiskFactorStress(int numPeriods) {
        // Pre-filled with numPeriods NaN entries; a negative count throws.
        perts = new ArrayList<Double>(Collections.nCopies(numPeriods, Double.NaN));
    }

    private String riskFactor;

    public String getRiskFactor() {
        return riskFactor;
    }

    public void setRiskFactor(String riskFactor) {
        this.riskFactor = riskFactor;
    }

    private PerturbType pertType = PerturbType.VALUE;

    public PerturbType getPertType() {
        return pertType;
    }

    public void setPertType(PerturbType type) {
        this.pertType = type;
    }

    private List<Double> perts;

    public List<Double> getPerturbations() {
        return this.perts;
    }

    public void setPerturbarions(List<Double> perts) {
        this.perts.clear();
        this.perts.addAll(perts);
    }

    public double getPerturbation(int idx) {
        return perts.get(idx);
    }

    /**
     * Inserts rather than replaces, shifting later periods one place and growing the list.
     */
    public void addPerturbation(int idx, double value) {
        perts.add(idx, value);
    }

    public void setPerturbation(int idx, double value) {
        // An index at or past the end appends instead, e.g. size 3 and idx 7 stores the value at
        // index 3.
        if (idx >= perts.size())
            perts.add(value);
        else
            perts.set(idx, value);
    }
}
