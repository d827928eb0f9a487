// Stand-in for the platform's stored process metadata.
package com.ralnoro.services.storedprocess.metadata;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface StoredProcessInterface {

  /** A new service object (a StoredProcess2Interface) to run this stored process. */
  Object newServiceObject() throws ServiceException, RemoteException;
}
