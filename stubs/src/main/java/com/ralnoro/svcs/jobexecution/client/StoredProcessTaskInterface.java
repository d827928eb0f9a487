// Stand-in for the compute server's job execution client: a task that runs a stored process.
package com.ralnoro.svcs.jobexecution.client;

public interface StoredProcessTaskInterface extends TaskInterface {
  void setStoredProcessPath(String path);

  String getStoredProcessPath();
}
