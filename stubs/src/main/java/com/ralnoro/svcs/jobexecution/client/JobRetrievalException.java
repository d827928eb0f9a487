// Stand-in for the compute server's job execution client: a job or task that could not be made or found.
package com.ralnoro.svcs.jobexecution.client;

public class JobRetrievalException extends Exception {
  private static final long serialVersionUID = 1L;

  public JobRetrievalException(String message) {
    super(message);
  }
}
