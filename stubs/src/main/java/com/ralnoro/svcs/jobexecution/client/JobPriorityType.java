// Stand-in for the compute server's job execution client: the priority of a job.
package com.ralnoro.svcs.jobexecution.client;

public enum JobPriorityType {
  LOW, NORMAL, HIGH;

  public static JobPriorityType fromValue(String value) {
    return valueOf(value.toUpperCase());
  }
}
