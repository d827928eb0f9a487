// Stand-in for the compute server's client: the user may not read or write the file.
package com.ralnoro.svcs.workspace.client;

public class FilePermissionException extends Exception {

  private static final long serialVersionUID = 1L;

  public FilePermissionException(String message) {
    super(message);
  }

  public FilePermissionException(String message, Throwable cause) {
    super(message, cause);
  }
}
