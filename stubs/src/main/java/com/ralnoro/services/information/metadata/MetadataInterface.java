// Stand-in for the platform's metadata object: a named object of the metadata server.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.sql.Timestamp;

public interface MetadataInterface {
  String getName() throws ServiceException, RemoteException;

  String getDescription() throws ServiceException, RemoteException;

  Timestamp getCreateDate() throws ServiceException, RemoteException;

  Timestamp getModifyDate() throws ServiceException, RemoteException;

  /** The metadata type, e.g. Person or IdentityGroup. */
  String getType() throws ServiceException, RemoteException;

  /** The entity of the repository this object stands for. */
  Object getRepositoryEntity() throws ServiceException, RemoteException;

  /** The folder path of the object, or null when it stands in no folder. */
  PathUrl getPathUrl() throws ServiceException, RemoteException;
}
