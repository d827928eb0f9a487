// Stand-in for the compute server's text stream: request to read some lines.
package com.ralnoro.svcs.streaming.client.types;

public class ReadLines {

  private int numLinesRequested;

  public int getNumLinesRequested() { return numLinesRequested; }
  public void setNumLinesRequested(int numLinesRequested) { this.numLinesRequested = numLinesRequested; }
}
