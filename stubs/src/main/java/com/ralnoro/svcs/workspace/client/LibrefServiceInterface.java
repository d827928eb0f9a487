// Stand-in for the compute server's data service: an assigned library.
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.workspace.client.types.DeleteMember;
import com.ralnoro.svcs.workspace.client.types.LevelInfoResponseType;
import com.ralnoro.svcs.workspace.client.types.LevelInfoType;
import com.ralnoro.svcs.workspace.client.types.OpenDatasetType;

public interface LibrefServiceInterface {

  LevelInfoResponseType levelInfo(LevelInfoType request) throws GeneralServiceExceptionHolder;

  DatasetServiceInterface openDataset(OpenDatasetType request) throws GeneralServiceExceptionHolder;

  void deleteMember(DeleteMember request) throws GeneralServiceExceptionHolder;

  /** The data sets of the library. */
  com.ralnoro.svcs.workspace.client.types.DatasetList listDatasets() throws GeneralServiceExceptionHolder;

  void destroy() throws Exception;
}
