/*
 * Stores perturbation values as a grid of periods against variables. Periods stay in a sorted list
 * found by binary search through Period.compareTo, and every Stress list uses the same positions.
 * Inserting a period therefore inserts a NaN into every Stress, and a new Stress is padded with
 * NaN for each existing period. Variable lookup ignores case.
 */
package com.ralnoro.risk.scenarios;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.Transient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.springframework.util.LinkedCaseInsensitiveMap;

public class StressMatrix {
  
  private List<Period> periods = new ArrayList<Period>();
  public List<Period> getPeriods() {
    return Collections.unmodifiableList(periods);
  }
  public int addPeriod(Period period) {
    // A negative result encodes the insertion point p as -p-1, so -3 means insert at 2; an equal
    // period already present is kept and its index returned.
    int idx = Collections.binarySearch(periods, period);
    if (idx < 0) {
      idx = -idx-1;
      doAddPeriod(idx, period);
    }
    return idx;
  }
  
  /**
   * Keys ignore case, so "Rate" and "RATE" share one Stress, and iteration follows insertion
   * order.
   */
  private Map<String,Stress> stresses = new LinkedCaseInsensitiveMap<Stress>();
  public Stress getStress(String var) {
    return stresses.get(var);
  }
  
  @Transient @JsonIgnore
  public List<String> getVariables() {
    List<String> keys = new ArrayList<String>(stresses.keySet());
    return Collections.unmodifiableList(keys);
  }
  
  public boolean hasValue(String var, Period period) {
    int idx = Collections.binarySearch(periods, period);
    if (idx < 0)
      return false;
    Stress stress = getStress(var);
    if (stress == null)
      return false;
    List<Double> perts = stress.getPerturbations();
    if (idx >= perts.size())
      return false;
    Double value = perts.get(idx);
    // NaN marks a cell that was never set, the filler written by doAddPeriod and setValue.
    return value == null || value.isNaN() ? false : true;
  }
  
  public double getValue(String var, Period period) {
    int idx = Collections.binarySearch(periods, period);
    if (idx < 0)
      throw new IllegalArgumentException();
    Stress stress = getStress(var);
    if (stress == null)
      throw new IllegalArgumentException();
    return stress.getPerturbations().get(idx);
  }

  public void setValue(String var, Period period, double value) {
    int idx = Collections.binarySearch(periods,period);
    if (idx < 0) {
      idx = -idx-1;
      doAddPeriod(idx,period);
    }
    Stress stress = getStress(var);
    if (stress == null) {
      stress = new Stress();
      stress.setVariable(var);
      for (int i = 0; i < periods.size(); i++) {
        stress.addPerturbation(i, Double.NaN);
      }
      stresses.put(var, stress);
    }
    stress.setPerturbation(idx,value);
  }
  
  private void doAddPeriod(int idx, Period period) {
    periods.add(idx,period);
    for (Stress stress : stresses.values()) {
      stress.addPerturbation(idx, Double.NaN);
    }
  }
  
}
