// Stand-in for the platform's metadata folders: a folder of a repository.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;

public interface FolderInterface extends MetadataInterface {
  /** The subfolder of the name, or null. */
  FolderInterface getSubfolder(String name) throws ServiceException, RemoteException;
}
