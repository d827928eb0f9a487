// Stand-in for the compute server's general service fault.
package com.ralnoro.svcs.workspace.client;

public class GeneralServiceExceptionHolder extends Exception {

  private static final long serialVersionUID = 1L;

  public GeneralServiceExceptionHolder(String message) {
    super(message);
  }

  public GeneralServiceExceptionHolder(String message, Throwable cause) {
    super(message, cause);
  }
}
