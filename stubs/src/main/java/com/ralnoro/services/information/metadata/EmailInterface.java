// Stand-in for the platform's metadata e-mail address of a person.
package com.ralnoro.services.information.metadata;

import java.rmi.RemoteException;

public interface EmailInterface {

  String getAddress() throws RemoteException;

  /** The kind of address, e.g. Work or Home. */
  String getEmailType() throws RemoteException;
}
