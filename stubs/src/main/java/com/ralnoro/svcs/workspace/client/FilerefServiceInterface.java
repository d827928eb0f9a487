// Stand-in for the compute server's file reference.
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.streaming.client.types.TextStreamOpenMode;

import com.ralnoro.svcs.streaming.client.TextStreamServiceInterface;

import com.ralnoro.svcs.workspace.client.types.FileInfo;

import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;

public interface FilerefServiceInterface {

  String getFilerefName() throws Exception;

  BinaryStreamServiceInterface openBinaryStream(StreamOpenModeType mode) throws Exception;

  FileInfo getFileInfo() throws Exception;

  TextStreamServiceInterface openTextStream(TextStreamOpenMode mode) throws Exception;

  void deleteFile() throws Exception;

  void destroy() throws Exception;
}
