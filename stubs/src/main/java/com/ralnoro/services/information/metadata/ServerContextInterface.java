// Stand-in for the platform's server context metadata.
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;
import java.util.List;

public interface ServerContextInterface {

  List getServers() throws RemoteException;
}
