// Stand-in for the platform's trusted user factory: the named user of the identity settings.
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.services.user.UserContextInterface;

public class LocalTrustedUserFactory implements TrustedUserFactory {

  @Override
  public UserContextInterface create(String userName) {
    return new LocalUserContext(userName, LocalUserContext.settings());
  }
}
