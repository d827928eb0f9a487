// Stand-in for the platform's metadata identity group: a group of users and groups, with properties.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface IdentityGroupInterface extends IdentityInterface {
  void setDisplayName(String displayName) throws ServiceException, RemoteException;

  /** The persons and groups that belong to this group directly. */
  List<IdentityInterface> getMembers() throws ServiceException, RemoteException;

  /** True when the person of that name is a direct member of this group. */
  boolean isMember(String personName) throws ServiceException, RemoteException;

  List<PropertySetInterface> getPropertySets() throws ServiceException, RemoteException;

  /** Makes the identity a direct member of this group (once update() is called). */
  void addIdentity(IdentityInterface identity) throws ServiceException, RemoteException;

  /** Removes the identity from the direct members (once update() is called). */
  void removeIdentity(IdentityInterface identity) throws ServiceException, RemoteException;

  /** Marks the group for deletion; update() deletes it. */
  void delete() throws ServiceException, RemoteException;

  /** Writes the changes made to the group. */
  void update() throws ServiceException, RemoteException;
}
