// Stand-in for the compute server's log client: the kinds of log lines, in the order of the lines.
package com.ralnoro.svcs.saslog.client.types;

import java.util.ArrayList;
import java.util.List;

public class LineTypesType {
  private final List<LineTypeEnum> lineType = new ArrayList<LineTypeEnum>();

  public List<LineTypeEnum> getLineType() { return lineType; }
}
