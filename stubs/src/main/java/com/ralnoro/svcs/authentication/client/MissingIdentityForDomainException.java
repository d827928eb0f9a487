// Stand-in for the platform's authentication client: the user has no login for the domain of a server.
package com.ralnoro.svcs.authentication.client;

public class MissingIdentityForDomainException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public MissingIdentityForDomainException(String message) {
    super(message);
  }
}
