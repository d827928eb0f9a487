// Stand-in for the compute server's data service.
package com.ralnoro.svcs.workspace.client;

import com.ralnoro.svcs.workspace.client.types.CreateDataConnection;

public interface DataServiceInterface {

  DataConnectionServiceInterface createDataConnection(CreateDataConnection request) throws Exception;
}
