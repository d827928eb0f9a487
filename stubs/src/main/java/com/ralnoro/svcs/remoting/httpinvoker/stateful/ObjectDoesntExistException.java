// Stand-in for the platform's remoting exception: the remote object has expired or was destroyed.
package com.ralnoro.svcs.remoting.httpinvoker.stateful;

public class ObjectDoesntExistException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ObjectDoesntExistException(String message) {
    super(message);
  }
}
