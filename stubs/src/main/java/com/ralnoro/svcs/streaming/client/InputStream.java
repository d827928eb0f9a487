// Stand-in for the compute server's streams: reads a binary stream of the server as a Java input stream.
package com.ralnoro.svcs.streaming.client;

import com.ralnoro.svcs.streaming.client.types.ReadBytes;

import java.io.IOException;

public class InputStream extends java.io.InputStream {

  private final BinaryStreamServiceInterface stream;
  private byte[] buffer = new byte[0];
  private int pos;
  private boolean eof;

  public InputStream(BinaryStreamServiceInterface stream) {
    this.stream = stream;
  }

  @Override
  public int read() throws IOException {
    if (pos >= buffer.length && !fill()) {
      return -1;
    }
    return buffer[pos++] & 0xff;
  }

  private boolean fill() throws IOException {
    if (eof) {
      return false;
    }
    try {
      ReadBytes request = new ReadBytes();
      request.setRequestedLength(8192);
      byte[] data = stream.readBytes(request).getBinaryData();
      if (data == null || data.length == 0) {
        eof = true;
        return false;
      }
      buffer = data;
      pos = 0;
      return true;
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
