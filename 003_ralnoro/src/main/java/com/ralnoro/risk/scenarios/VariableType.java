/*
 * Variable kinds, each paired with a fixed numeric code from 201 to 204 that getCode returns.
 */
package com.ralnoro.risk.scenarios;

public enum VariableType {
  SINGLE(201),
  ARRAY(202),
  GROUP(203),
  DRIVER(204);
    
  private int code;

  private VariableType(int code) {
    this.code = code;
  }
  
  public int getCode() {
    return code;
  }
};
