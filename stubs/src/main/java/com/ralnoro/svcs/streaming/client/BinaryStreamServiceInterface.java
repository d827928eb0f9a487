// Stand-in for the compute server's binary stream on a file.
package com.ralnoro.svcs.streaming.client;

import com.ralnoro.svcs.streaming.client.types.ReadBytes;
import com.ralnoro.svcs.streaming.client.types.ReadBytesResponse;

public interface BinaryStreamServiceInterface {

  ReadBytesResponse readBytes(ReadBytes request) throws Exception;

  void writeBytes(byte[] bytes) throws Exception;

  void destroy() throws Exception;
}
