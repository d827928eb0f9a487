// Stand-in for the compute server's file permission fault.
package com.ralnoro.svcs.workspace.client;

public class FilePermissionException extends Exception {

  private static final long serialVersionUID = 1L;

  public FilePermissionException(String message) {
    super(message);
  }
}
