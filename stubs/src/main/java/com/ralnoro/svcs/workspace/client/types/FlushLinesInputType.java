// Stand-in for the compute server's language service: a request for log lines.
package com.ralnoro.svcs.workspace.client.types;

import java.math.BigInteger;

public class FlushLinesInputType {
  private BigInteger numLinesRequested;

  public BigInteger getNumLinesRequested() { return numLinesRequested; }
  public void setNumLinesRequested(BigInteger numLinesRequested) { this.numLinesRequested = numLinesRequested; }
}
