// Stand-in for the compute server's job execution client: one task of a job.
package com.ralnoro.svcs.jobexecution.client;

public interface TaskInterface {
  String getName();

  void setName(String name);

  TaskType getType();

  void setControl(String name, String value);

  String getControl(String name);

  void setServerContextName(String serverContextName);

  void setMaxExecutionTime(Long maxExecutionTime);

  void setMaxQueuedTime(Long maxQueuedTime);

  void setReadSASLogListingFromServer(com.ralnoro.svcs.saslog.client.types.ReadSASLogListing readLogListing);

  void setRunAsClientIdentityOnServer(boolean runAsClient);
}
