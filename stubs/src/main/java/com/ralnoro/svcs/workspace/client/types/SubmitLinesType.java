// Stand-in for the compute server's language service: lines of code to submit.
package com.ralnoro.svcs.workspace.client.types;

import java.util.List;

public class SubmitLinesType {

  private List<String> sourceLine;

  public List<String> getSourceLine() { return sourceLine; }
  public void setSourceLine(List<String> sourceLine) { this.sourceLine = sourceLine; }
}
