/*
 * Gathers the fields of a run instance that failed validation, each keyed by field name and
 * holding the value it had before. Adding a name that is already present replaces the earlier
 * entry. The Fields enum lists the data-name fields that can be reported, each with a setter name.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import java.util.HashMap;
import java.util.Map;

public class RunInstanceValidationStatusRep {

  /**
   * Final and handed out by getInvalidFields itself, so callers that change the returned map
   * change this object.
   */
  private final Map<String, FieldStatusRep> invalidFields = new HashMap<String, FieldStatusRep>();

  public static enum Fields {
    portfolioDataName, economicDataName, counterpartyDataName, econSimulationDataName, cashflowDataName, mitigationDataName;

    private final String setterName;

    /**
     * Every constant uses this constructor, so each setter name equals the constant's own name,
     * such as "portfolioDataName".
     */
    private Fields() {
      this.setterName = name();
    }

    private Fields(String setterName) {
      this.setterName = setterName;
    }

    public String getSetterName() {
      return this.setterName;
    }

  }

  public static class FieldStatusRep {
    private Object oldValue;

    public FieldStatusRep() {
    }

    public FieldStatusRep(Object oldValue) {
      super();
      this.oldValue = oldValue;
    }

    public Object getOldValue() {
      return oldValue;
    }

    public void setOldValue(Object oldValue) {
      this.oldValue = oldValue;
    }

    @Override
    public String toString() {
      return "FieldStatusRep [oldValue=" + this.oldValue + "]";
    }   

  }

  public RunInstanceValidationStatusRep() {
  }

 
  public Map<String, FieldStatusRep> getInvalidFields() {
    return this.invalidFields;
  }

  public void addInvalidField(String fieldName, Object oldValue) {
    this.invalidFields.put(fieldName, new FieldStatusRep(oldValue));
  }

  @Override
  public String toString() {
    return "RunInstanceValidationStatusRep [invalidFields=" + this.invalidFields + "]";
  }

}
