/*
 * Holds one variable's perturbation type and its perturbation values indexed by period position,
 * in a single list that the setters change in place rather than replace.
 */
package com.ralnoro.risk.scenariorepo.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean associating a variable and a set of perturbations, one per period.
 * This class holds those perturbations for a single variable.
 */
public class Stress {
    String variable;
    
    public String getVariable() {
    	return variable;
    }
    
    public void setVariable(String var) {
    	this.variable = var;
    }
    
    /**
     * A new stress has type VALUE until one is set.
     */
    PerturbType pertType = PerturbType.VALUE;
    
    public PerturbType getPertType() {
        return pertType;
    }
    public void setPertType(PerturbType type) {
    	this.pertType = type;
    }
    
    List<Double> perts = new ArrayList<Double>();
    
    public List<Double> getPerturbations() {
        return perts;
    }
    public void setPerturbarions(List<Double> perts) {
        // Clears and refills the existing list, so a list returned earlier by getPerturbations
        // sees the new values.
        this.perts.clear();
        this.perts.addAll(perts);
    }
    
    public double getPerturbation(int idx) {
    	return perts.get(idx);
    }
    
    public void addPerturbation(int idx, double d) {
    	// Inserts and shifts later values up one position, whereas setPerturbation overwrites.
    	perts.add(idx, d);
    }

    public void setPerturbation(int idx, double d) {
        // An index at or past the end appends, so with two values stored, idx 5 lands at position
        // 2.
        if (idx >= perts.size()) {
            perts.add(Double.valueOf(d));
        } else {
            perts.set(idx, d);
        }
    }
}
