// Stand-in for the platform's information (metadata) service.
package com.ralnoro.services.information;

import com.ralnoro.services.information.metadata.MetadataInterface;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.user.UserContextInterface;

public interface InformationServiceInterface {

  /** The metadata object at the path, or null when none is there. */
  Object getObjectByPath(UserContextInterface user, PathUrl path) throws ServiceException, RemoteException;

  /** A new metadata object of the type and name in the repository; the caller fills it in and updates it. */
  MetadataInterface newMetadata(String id, String name, RepositoryInterface repository, String type)
      throws ServiceException, RemoteException;

  /** The definitions of the repositories the service can connect to. */
  java.util.List getReposDefs() throws ServiceException, RemoteException;

  /** A connection, as the user, to the repository of the definition. */
  RepositoryInterface connect(UserContextInterface user, RepositoryDef repository) throws ServiceException, RemoteException;
}
