// Stand-in for the platform's metadata property set: a named set of properties.
package com.ralnoro.services.information.metadata;

import com.ralnoro.services.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

public interface PropertySetInterface extends MetadataInterface {
  List<PropertyInterface> getSetProperties() throws ServiceException, RemoteException;
}
