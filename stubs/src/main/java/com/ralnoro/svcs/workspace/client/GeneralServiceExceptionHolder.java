// Stand-in for the compute server client's exception for a failed request.
package com.ralnoro.svcs.workspace.client;

public class GeneralServiceExceptionHolder extends Exception {
  private static final long serialVersionUID = 1L;

  public GeneralServiceExceptionHolder(String message, Throwable cause) {
    super(message, cause);
  }
}
