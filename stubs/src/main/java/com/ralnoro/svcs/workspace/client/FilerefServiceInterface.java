// Stand-in for the compute server's file reference.
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;

public interface FilerefServiceInterface {

  String getFilerefName() throws Exception;

  BinaryStreamServiceInterface openBinaryStream(StreamOpenModeType mode) throws Exception;
}
