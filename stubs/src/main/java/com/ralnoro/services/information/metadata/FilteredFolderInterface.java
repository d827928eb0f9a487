// Stand-in for the platform's metadata folders: what a search under a folder found.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface FilteredFolderInterface {
  List<MetadataInterface> getChildren() throws ServiceException, RemoteException;
}
