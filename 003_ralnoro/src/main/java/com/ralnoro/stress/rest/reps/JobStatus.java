/*
 * Maps each job state to a lowercase string code. valueOfCode looks a status up by that code, such
 * as "notRun", rather than by constant name as valueOf does.
 */
package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

public enum JobStatus implements EnumWithCode<JobStatus, String>
{
  NotRun("notRun"),
  Success("success"),
  Error("error"),
  Executing("executing");

  private final String code;

  private JobStatus(String code)
  {
    this.code = code;
  }

  @Override
  public String getCode()
  {
    return code;
  }

  public static JobStatus valueOfCode(String code)
  {
    return Utils.valueOfCode(code, JobStatus.values(), null);
  }

}
