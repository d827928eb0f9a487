// Stand-in for the compute server's log client: log lines.
package com.ralnoro.svcs.saslog.client.types;

import java.util.ArrayList;
import java.util.List;

public class LinesType {
  private final List<String> logLine = new ArrayList<String>();

  public List<String> getLogLine() { return logLine; }
}
