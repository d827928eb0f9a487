// Stand-in for the platform's authentication client: clones the signed-in user's single-sign-on session.
package com.ralnoro.svcs.authentication.client;

public interface CloneService {
  /** A ticket of a new session of the current user. */
  String cloneCurrentSession() throws Exception;
}
