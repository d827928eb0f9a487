/*
 * Keeps a case-insensitive registry of risk factor objects by kind, with one name-keyed map
 * created up front for each of four VariableType values. Lookup, insert and removal all upper-case
 * the name first, so putting Rate1 and then asking for rate1 finds the same entry.
 */
package com.ralnoro.risk.scenariorepo.beans;

import com.ralnoro.analytics.riskhp.api.RiskFactorBase;

import java.util.HashMap;
import java.util.Map;

public class RiskFactorMap {
  private Map<VariableType, Map<String, RiskFactorBase>> rfMap;

  public RiskFactorMap() {
    this.rfMap = new HashMap<VariableType, Map<String, RiskFactorBase>>();
    this.rfMap.put(VariableType.SINGLE, new HashMap<String, RiskFactorBase>());
    this.rfMap.put(VariableType.ARRAY, new HashMap<String, RiskFactorBase>());
    this.rfMap.put(VariableType.GROUP, new HashMap<String, RiskFactorBase>());
    this.rfMap.put(VariableType.DRIVER, new HashMap<String, RiskFactorBase>());
  }

  /**
   * Empties each per-kind map, so getItem, putItem and removeItem then work on an empty registry.
   */
  public void clear() {
    for (Map<String, RiskFactorBase> map : this.rfMap.values()) {
      map.clear();
    }
  }

  public RiskFactorBase getItem(VariableType variableType, String name) {
    Map<String, RiskFactorBase> map = this.rfMap.get(variableType);
    // A kind other than the four registered ones gives a null inner map and a NullPointerException
    // here, as does a null name.
    RiskFactorBase rfBase = map.get(name.toUpperCase());
    return rfBase;
  }

  public void putItem(VariableType variableType, RiskFactorBase rfBase) {
    Map<String, RiskFactorBase> map = this.rfMap.get(variableType);
    // A second factor whose name differs only in case replaces the first.
    map.put(rfBase.getName().toUpperCase(), rfBase);
  }

  public void removeItem(VariableType variableType, RiskFactorBase rfBase) {
    Map<String, RiskFactorBase> map = this.rfMap.get(variableType);
    map.remove(rfBase.getName().toUpperCase());
  }
}
