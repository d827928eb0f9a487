// Stand-in for the platform's session service.
package com.ralnoro.services.session;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import com.ralnoro.services.user.UserContextInterface;

public interface SessionServiceInterface {

  SessionContextInterface newSessionContext(UserContextInterface user) throws ServiceException, RemoteException;
}
