// Stand-in for the platform's session service: a new session context, with a key of its own, for a user.
package com.ralnoro.services.session;

import com.ralnoro.services.user.UserContextInterface;
import java.util.UUID;

public class LocalSessionService implements SessionServiceInterface {

  @Override
  public SessionContextInterface newSessionContext(final UserContextInterface user) {
    final String key = UUID.randomUUID().toString();
    return new SessionContextInterface() {
      public UserContextInterface getUserContext() { return user; }
      public String getEntityKey() { return key; }
    };
  }
}
