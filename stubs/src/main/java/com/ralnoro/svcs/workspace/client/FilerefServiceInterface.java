// Stand-in for the compute server's file reference.
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.streaming.client.BinaryStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.TextStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.streaming.client.types.TextStreamOpenMode;
import com.ralnoro.svcs.workspace.client.types.FileInfo;
import com.ralnoro.svcs.workspace.client.types.FilerefInfo;
import com.ralnoro.svcs.workspace.client.types.ListMembersOutputControlType;

public interface FilerefServiceInterface {

  String getFilerefName() throws GeneralServiceExceptionHolder;

  BinaryStreamServiceInterface openBinaryStream(StreamOpenModeType mode) throws GeneralServiceExceptionHolder;

  /** What the server knows of the file, for example whether it exists. */
  FilerefInfo getInfo() throws Exception;

  /** Lists the members of the directory; fails when the directory cannot be read. */
  Object listMembers(ListMembersOutputControlType control) throws Exception;

  FileInfo getFileInfo() throws GeneralServiceExceptionHolder;

  TextStreamServiceInterface openTextStream(TextStreamOpenMode mode) throws Exception;

  void deleteFile() throws Exception;

  void destroy() throws Exception;
}
