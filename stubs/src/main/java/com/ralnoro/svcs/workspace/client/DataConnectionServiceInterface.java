// Stand-in for the compute server's data connection (the server side of a JDBC connection).
package com.ralnoro.svcs.workspace.client;

public interface DataConnectionServiceInterface {

  void close() throws Exception;
}
