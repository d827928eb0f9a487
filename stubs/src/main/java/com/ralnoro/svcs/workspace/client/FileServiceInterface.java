// Stand-in for the compute server's file service.
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeassignFileref;
import com.ralnoro.svcs.workspace.client.types.DeleteFile;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.MakeDirectory;
import com.ralnoro.svcs.workspace.client.types.MakeDirectoryResponse;
import com.ralnoro.svcs.workspace.client.types.RenameFile;
import com.ralnoro.svcs.workspace.client.types.SplitName;
import com.ralnoro.svcs.workspace.client.types.SplitNameResponse;
import com.ralnoro.svcs.workspace.client.types.UseFileref;

public interface FileServiceInterface {

  FilerefServiceInterface assignFileref(AssignFileref request) throws GeneralServiceExceptionHolder;

  FilerefServiceInterface useFileref(UseFileref request) throws Exception;

  /** The full path of a name in a parent folder (whether or not it exists). */
  FullNameResponse fullName(FullName request) throws GeneralServiceExceptionHolder;

  SplitNameResponse splitName(SplitName request) throws GeneralServiceExceptionHolder;

  boolean doesFileExist(String path) throws FilePermissionException;

  void deleteFile(DeleteFile request) throws GeneralServiceExceptionHolder;

  void renameFile(RenameFile request) throws GeneralServiceExceptionHolder;

  MakeDirectoryResponse makeDirectory(MakeDirectory request) throws GeneralServiceExceptionHolder;

  void deassignFileref(DeassignFileref request) throws GeneralServiceExceptionHolder;

  ListFilesResponse listFilesInPath(FilesInPathType request) throws GeneralServiceExceptionHolder, IllegalArgumentExceptionHolder;

  void destroy() throws Exception;
}
