// Stand-in for the compute server's job execution client: a failure reported by the job execution service.
package com.ralnoro.svcs.jobexecution.client;

public class JobException extends Exception {
  private static final long serialVersionUID = 1L;

  public JobException(String message) {
    super(message);
  }

  public JobException(String message, Throwable cause) {
    super(message, cause);
  }
}
