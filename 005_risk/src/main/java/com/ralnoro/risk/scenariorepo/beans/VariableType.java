/*
 * Lists the four variable kinds, each paired with a numeric code, and looks them up by name in any
 * case or by code.
 */
package com.ralnoro.risk.scenariorepo.beans;

import org.apache.commons.lang.StringUtils;

public enum VariableType {
  SINGLE(201), ARRAY(202), GROUP(203), DRIVER(204);
  
  public static VariableType fromString(String name) {
      return valueOf(StringUtils.upperCase(name));    
  }

  private int code;
  
  public static VariableType byCode(int code) {
     for (VariableType type : values()) {
      if (code == type.getCode())
          return type;
     }
     
     // Reached only for unknown codes, such as 200.
     throw new IllegalArgumentException();
  }
  
  private VariableType(int code) {
    this.code = code;
  }
  
  public int getCode() { return code; }

};
