// Stand-in for the compute server's log response: the next part of the log (empty at the end).
package com.ralnoro.svcs.workspace.client.types;

public class FlushLogResponse {

  private String logBuffer;

  public String getLogBuffer() { return logBuffer; }
  public void setLogBuffer(String logBuffer) { this.logBuffer = logBuffer; }
}
