// Stand-in for the compute server's read response: the bytes read (empty at the end).
package com.ralnoro.svcs.streaming.client.types;

public class ReadBytesResponse {

  private byte[] binaryData;

  public byte[] getBinaryData() { return binaryData; }
  public void setBinaryData(byte[] binaryData) { this.binaryData = binaryData; }
}
