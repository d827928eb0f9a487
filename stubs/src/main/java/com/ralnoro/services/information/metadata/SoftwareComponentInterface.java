// Stand-in for the platform's software component metadata.
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
public interface SoftwareComponentInterface {

  String getName() throws RemoteException;

  String getProductIdentifier() throws RemoteException;
}
