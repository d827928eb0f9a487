// Stand-in for the compute server's client: a request the server finds invalid.
package com.ralnoro.svcs.workspace.client;

public class IllegalArgumentExceptionHolder extends Exception {

  private static final long serialVersionUID = 1L;

  public IllegalArgumentExceptionHolder(String message) {
    super(message);
  }

  public IllegalArgumentExceptionHolder(String message, Throwable cause) {
    super(message, cause);
  }
}
