/*
 * Holds one variable's perturbation values, indexed by period position, and the kind of
 * perturbation. StressMatrix inserts into this list at indices that match its sorted periods.
 */
package com.ralnoro.risk.scenarios;

import java.util.ArrayList;
import java.util.List;

public class Stress {

  String variable;
  public String getVariable() {
    return variable;
  }
  public void setVariable(String var) {
    variable = var;
  }
  
  PerturbType pertType = PerturbType.VALUE;
  public PerturbType getPertType() {
    return pertType;
  }
  public void setPertType(PerturbType type) {
    pertType = type;
  }
  
  List<Double> perts = new ArrayList<Double>();
  public List<Double> getPerturbations() {
    return perts;
  }
  /**
   * Copies into the existing list, so a list already taken from getPerturbations shows the new
   * values.
   */
  public void setPerturbarions(List<Double> perts) {
    this.perts.clear();
    this.perts.addAll(perts);
  }
  public double getPerturbation(int idx) {
    return perts.get(idx);
  }
  public void addPerturbation(int idx, double d) {
    perts.add(idx,d);
  }
  /**
   * Appends when idx equals the size and otherwise replaces; any larger index throws.
   */
  public void setPerturbation(int idx, double d) {
    if (idx == perts.size())
      perts.add(d);
    else
      perts.set(idx, d);
  }
}
