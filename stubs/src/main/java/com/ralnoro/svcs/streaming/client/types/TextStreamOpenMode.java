// Stand-in for the compute server's text stream: how to open it.
package com.ralnoro.svcs.streaming.client.types;

public class TextStreamOpenMode {

  private StreamOpenModeType openMode;

  public StreamOpenModeType getOpenMode() { return openMode; }
  public void setOpenMode(StreamOpenModeType openMode) { this.openMode = openMode; }
}
