/*
 * Read and write permissions, each with a one-letter code. valueOfCode maps a code back through
 * Utils.valueOfCode, passing null as the default argument.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

public enum AccessPermission implements EnumWithCode<AccessPermission, String>
{
  READ               ("R"),
  WRITE              ("W");

  private final String code;

  private AccessPermission(String code)
  {
    this.code = code;
  }

  @Override
  public String getCode()
  {
    return code;
  }

  public static AccessPermission valueOfCode(String code)
  {
    return Utils.valueOfCode(code, values(), null);
  }
}
