// Stand-in for the compute server's workspace (one server session).
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.workspace.client.types.DataServiceEventsProfileType;
import com.ralnoro.svcs.workspace.client.types.LanguageServiceEventsProfileType;
import com.ralnoro.svcs.workspace.client.types.WorkspaceInfo;

public interface WorkspaceServiceInterface {

  LanguageServiceInterface getLanguageService(LanguageServiceEventsProfileType events) throws Exception;

  FileServiceInterface getFileService() throws Exception;

  DataServiceInterface getDataService(DataServiceEventsProfileType events) throws GeneralServiceExceptionHolder;

  WorkspaceInfo getInfo() throws Exception;

  /** Ends the workspace; returns its id. */
  String destroy() throws GeneralServiceExceptionHolder;
}
