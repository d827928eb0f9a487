// Stand-in for the platform's information (metadata) service.
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContextInterface;

public interface InformationServiceInterface {

  /** The metadata object at the path, or null when none is there. */
  Object getObjectByPath(UserContextInterface user, PathUrl path) throws ServiceException, RemoteException;
}
