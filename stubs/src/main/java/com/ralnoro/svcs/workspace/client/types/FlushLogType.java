// Stand-in for the compute server's log request: how many characters to read.
package com.ralnoro.svcs.workspace.client.types;

import java.math.BigInteger;

public class FlushLogType {

  private BigInteger numCharsRequested;

  public BigInteger getNumCharsRequested() { return numCharsRequested; }
  public void setNumCharsRequested(BigInteger numCharsRequested) { this.numCharsRequested = numCharsRequested; }
}
