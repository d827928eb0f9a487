// Stand-in for the compute server client's exception for a failed connection.
package com.ralnoro.svcs.workspace.client;

public class ConnectionExceptionHolder extends Exception {
  private static final long serialVersionUID = 1L;

  public ConnectionExceptionHolder(String message, Throwable cause) {
    super(message, cause);
  }
}
