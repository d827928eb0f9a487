// Stand-in for the platform's application action granted to a user.
package com.ralnoro.services.security;

public interface ApplicationAuthorization {

  String getName();

  String getActionIdentifier();

  String getActionType();

  /** Whether the action is granted to the user. */
  boolean isGranted();
}
