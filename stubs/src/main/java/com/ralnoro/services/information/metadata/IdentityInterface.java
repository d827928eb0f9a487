// Stand-in for the platform's metadata identity (a person).
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import com.ralnoro.services.information.RepositoryInterface;

public interface IdentityInterface extends MetadataInterface {

  String getName() throws RemoteException;

  String getDisplayName() throws RemoteException;

  RepositoryInterface getRepository() throws RemoteException;

  /** The identity's id in the metadata server. */
  String getIdentifier() throws RemoteException;

  /** The groups that list this identity as a direct member. */
  java.util.List<IdentityGroupInterface> getIdentityGroups() throws RemoteException;
}
