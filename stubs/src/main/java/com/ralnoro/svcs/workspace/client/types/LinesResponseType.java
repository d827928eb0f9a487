// Stand-in for the compute server's language service: log lines with the kind of each.
package com.ralnoro.svcs.workspace.client.types;

import com.ralnoro.svcs.saslog.client.types.LineTypesType;
import com.ralnoro.svcs.saslog.client.types.LinesType;

public class LinesResponseType {
  private final LinesType lines = new LinesType();
  private final LineTypesType lineTypes = new LineTypesType();

  public LinesType getLines() { return lines; }
  public LineTypesType getLineTypes() { return lineTypes; }
}
