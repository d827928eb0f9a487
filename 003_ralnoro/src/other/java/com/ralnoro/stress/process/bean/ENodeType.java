/*
 * Node kinds with integer codes 0 to 2. valueOfCode passes MANUAL, not null, as the default
 * argument to Utils.valueOfCode.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

public enum ENodeType implements EnumWithCode<ENodeType, Integer>
{
  START  (0),
  END    (1),
  MANUAL (2);
  
  private final int code;
  private ENodeType(int code)
  {
    this.code = code;
  }
  @Override
  public Integer getCode() { return code; }
  
  public static ENodeType valueOfCode(Integer code)
  {
    return Utils.valueOfCode(code, values(), MANUAL);
  }
}
