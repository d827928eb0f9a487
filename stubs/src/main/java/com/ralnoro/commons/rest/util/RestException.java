// Stand-in for the platform's REST exception: carries an Error representation.
package com.ralnoro.commons.rest.util;

public class RestException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final Error error;

  public RestException(Error error) {
    super(error == null ? null : error.getMessage());
    this.error = error;
  }

  public RestException(Error error, Throwable cause) {
    super(error == null ? null : error.getMessage(), cause);
    this.error = error;
  }

  public Error getError() { return error; }
}
