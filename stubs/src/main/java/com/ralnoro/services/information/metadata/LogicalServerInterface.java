// Stand-in for the platform's logical server metadata.
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
public interface LogicalServerInterface {

  String getName() throws RemoteException;

  String getClassIdentifier() throws RemoteException;
}
