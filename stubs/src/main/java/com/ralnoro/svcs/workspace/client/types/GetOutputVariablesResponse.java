// Stand-in for the compute server's data service: the values of the macro variables asked for.
package com.ralnoro.svcs.workspace.client.types;

import java.util.LinkedHashMap;
import java.util.Map;

public class GetOutputVariablesResponse {
  private final Map<String, String> values = new LinkedHashMap<String, String>();

  /** Values by variable name; a variable the session does not hold has none. */
  public Map<String, String> getValues() {
    return values;
  }
}
