// Stand-in for the compute server's code submission.
package com.ralnoro.svcs.workspace.client.types;

public class SubmitType {

  private String sourceLine;

  public String getSourceLine() { return sourceLine; }
  public void setSourceLine(String sourceLine) { this.sourceLine = sourceLine; }
}
