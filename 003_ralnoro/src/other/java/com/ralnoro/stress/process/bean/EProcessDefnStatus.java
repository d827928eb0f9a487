/*
 * Process-definition states with integer codes, resolvable by code or by a loosely formatted name.
 * Both lookups fall back to COMPLETE.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

public enum EProcessDefnStatus implements EnumWithCode<EProcessDefnStatus, Integer>
{
  NOT_STARTED  (0),
  ACTIVE       (1),
  COMPLETE     (2),
  RESET        (3);

  private final int code;

  private EProcessDefnStatus(int code)
  {
    this.code = code;
  }

  @Override
  public Integer getCode() { return code; }
  
  public static EProcessDefnStatus parse(String valStr)
  {
    // COMPLETE is returned for null input or for a string matching no constant name.
    EProcessDefnStatus rc = COMPLETE;
    if (valStr != null)
    {
      // Normalises input before matching constant names: " not started " becomes "NOT STARTED",
      // then "NOT_STARTED".
      valStr = valStr.toUpperCase().trim().replaceAll(" ", "_");
      for (EProcessDefnStatus epds : values())
      {
        if (epds.toString().equals(valStr))
        {
          rc = epds;
          break;
        }
      }
    }
    return rc;
  }
  
  public static EProcessDefnStatus valueOfCode(Integer code)
  {
    return Utils.valueOfCode(code, values(), COMPLETE);
  }
}
