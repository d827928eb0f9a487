// Stand-in for the platform's software component metadata.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.information.RepositoryInterface;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface SoftwareComponentInterface extends MetadataInterface {
  String getClassIdentifier() throws ServiceException, RemoteException;

  String getProductName() throws ServiceException, RemoteException;

  List<PropertySetInterface> getPropertySets() throws ServiceException, RemoteException;

  String getName() throws RemoteException;

  String getProductIdentifier() throws RemoteException;

  /** The repository that holds the component. */
  RepositoryInterface getRepository() throws ServiceException, RemoteException;

  /** The component's entity in its repository (a com.ralnoro.metadata.remote.SoftwareComponent). */
  Object getRepositoryEntity() throws ServiceException, RemoteException;
}
