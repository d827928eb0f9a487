// Stand-in for the platform services' exception for credentials that are not valid.
package com.ralnoro.services.connection;

import com.ralnoro.services.ServiceException;

public class InvalidCredentialsException extends ServiceException {
  private static final long serialVersionUID = 1L;

  public InvalidCredentialsException(String message) {
    super(message);
  }
}
