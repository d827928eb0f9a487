/*
 * Reasons write access is refused, each with a string code. valueOfCode resolves a code through
 * Utils.valueOfCode, passing null as the default argument.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

public enum AccessDenyWriteReason implements EnumWithCode<AccessDenyWriteReason, String>
{
  HISTORY             ("History"),
  DENY_WRITE          ("DenyWrite");

  private final String code;

  private AccessDenyWriteReason(String code)
  {
    this.code = code;
  }

  @Override
  public String getCode()
  {
    return code;
  }

  public static AccessDenyWriteReason valueOfCode(String code)
  {
    return Utils.valueOfCode(code, values(), null);
  }
}
