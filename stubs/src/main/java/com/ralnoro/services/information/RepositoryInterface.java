// Stand-in for the platform's metadata repository.
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

public interface RepositoryInterface {

  ServerInterface getServer() throws ServiceException, RemoteException;

  List search(Filter filter) throws ServiceException, RemoteException;

  /** The metadata object of a repository entity. */
  Object factoryProcess(Object entity) throws ServiceException, RemoteException;
}
