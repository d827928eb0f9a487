// Stand-in for the compute server's job execution client: how a job is run.
package com.ralnoro.svcs.jobexecution.client;

public enum JobExecutionType {
  SEQUENTIAL, PARALLEL;

  public static JobExecutionType fromValue(String value) {
    return valueOf(value.toUpperCase());
  }
}
