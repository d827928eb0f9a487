// Stand-in for the platform's trusted user factory: the context of the named user over the metadata stand-in.
package com.ralnoro.svcs.authentication.helper;

import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.services.user.UserContextInterface;

public class LocalTrustedUserFactory implements TrustedUserFactory {

  private final ServerInterface metadataServer;

  public LocalTrustedUserFactory(ServerInterface metadataServer) {
    this.metadataServer = metadataServer;
  }

  @Override
  public UserContextInterface create(String userName) {
    return new LocalUserContext(userName, metadataServer);
  }
}
