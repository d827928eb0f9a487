// Stand-in for the compute server's data service.
package com.ralnoro.svcs.workspace.client;

import java.util.List;

import com.ralnoro.svcs.workspace.client.types.UseLibref;

import com.ralnoro.svcs.workspace.client.types.DeassignLibrefType;

import com.ralnoro.svcs.workspace.client.types.AssignLibrefType;

import com.ralnoro.svcs.workspace.client.types.CreateDataConnection;

public interface DataServiceInterface {

  DataConnectionServiceInterface createDataConnection(CreateDataConnection request) throws Exception;

  LibrefServiceInterface assignLibref(AssignLibrefType request) throws GeneralServiceExceptionHolder;

  void deassignLibref(DeassignLibrefType request) throws GeneralServiceExceptionHolder;

  LibrefServiceInterface useLibref(UseLibref request) throws GeneralServiceExceptionHolder;

  /** The names of the assigned libraries. */
  List<String> listLibrefs() throws GeneralServiceExceptionHolder;

  /** The values of the session's macro variables of the given names. */
  com.ralnoro.svcs.workspace.client.types.GetOutputVariablesResponse getOutputVariables(List<String> names)
      throws GeneralServiceExceptionHolder;

  void destroy() throws Exception;
}
