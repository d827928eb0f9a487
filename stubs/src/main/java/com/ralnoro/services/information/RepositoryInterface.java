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

  /** The root folder of the name, or null. */
  com.ralnoro.services.information.metadata.FolderInterface getRootFolder(String name) throws ServiceException, RemoteException;

  /** What the filter finds under the folder, or null. */
  com.ralnoro.services.information.metadata.FilteredFolderInterface searchTreeFromBase(
      com.ralnoro.services.information.metadata.FolderInterface base, Filter filter) throws ServiceException, RemoteException;
}
