// Stand-in for the compute server's job execution client: the kinds of task a job holds.
package com.ralnoro.svcs.jobexecution.client;

public enum TaskType {
  SAS_CODE, STORED_PROCESS
}
