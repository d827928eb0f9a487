// Stand-in for the platform's metadata property: a name, a value and properties of its own.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface PropertyInterface extends MetadataInterface {
  String getValue() throws ServiceException, RemoteException;

  List<PropertyInterface> getObjectProperties() throws ServiceException, RemoteException;
}
