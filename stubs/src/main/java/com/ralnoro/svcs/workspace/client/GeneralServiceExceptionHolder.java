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

  /** The kind of failure: the class name of its cause, or this class's name. */
  public String getExceptionType() {
    return getCause() != null ? getCause().getClass().getName() : getClass().getName();
  }
}
