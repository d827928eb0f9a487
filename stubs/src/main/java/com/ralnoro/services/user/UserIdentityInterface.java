// Stand-in for the platform's user identity (login) in an authentication domain.
package com.ralnoro.services.user;

public interface UserIdentityInterface {

  Object getPrincipal();

  Object getCredential();

  /** Whether this is the user's primary login. */
  boolean isPrimary();
}
