// Stand-in for the compute server's file service.
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.DeassignFileref;
import com.ralnoro.svcs.workspace.client.types.UseFileref;

public interface FileServiceInterface {

  FilerefServiceInterface assignFileref(AssignFileref request) throws Exception;

  FilerefServiceInterface useFileref(UseFileref request) throws Exception;

  void deassignFileref(DeassignFileref request) throws Exception;
}
