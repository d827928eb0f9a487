// Stand-in for the platform's session context of a signed-in user.
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import com.ralnoro.services.user.UserContextInterface;

public interface SessionContextInterface {

  UserContextInterface getUserContext() throws ServiceException, RemoteException;

  String getEntityKey() throws ServiceException, RemoteException;
}
