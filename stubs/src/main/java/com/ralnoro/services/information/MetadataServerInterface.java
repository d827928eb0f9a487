// Stand-in for the platform's metadata server: the logins of the connected user.
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.user.UserIdentityInterface;

import java.rmi.RemoteException;
import java.util.List;

public interface MetadataServerInterface extends ServerInterface {

  /** The connected user's logins in the authentication domain. */
  List<UserIdentityInterface> getLoginsForAuthDomain(String authDomain) throws ServiceException, RemoteException;
}
