// Stand-in for the platform's metadata server: searches and user folders.
package com.ralnoro.services.information;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.List;

public interface ServerInterface {

  List search(Filter filter) throws ServiceException, RemoteException;

  Object getHomeFolder(String userName, UserFolderType type, String locale) throws ServiceException, RemoteException;

  RepositoryInterface getFoundationRepository() throws ServiceException, RemoteException;

  String getHost() throws ServiceException, RemoteException;

  String getServerVersion() throws ServiceException, RemoteException;

  /** The person the connection to the server is made as. */
  com.ralnoro.services.information.metadata.IdentityInterface getPerson() throws ServiceException, RemoteException;
}
