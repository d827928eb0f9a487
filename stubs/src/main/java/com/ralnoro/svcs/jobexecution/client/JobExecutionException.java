// Stand-in for the compute server's job execution client: a job that could not be run.
package com.ralnoro.svcs.jobexecution.client;

public class JobExecutionException extends JobException {
  private static final long serialVersionUID = 1L;

  public JobExecutionException(String message) {
    super(message);
  }
}
