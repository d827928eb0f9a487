// Stand-in for the platform's metadata entities: a stored text.
package com.ralnoro.metadata.remote;

public interface TextStore {
  String getStoredText() throws java.rmi.RemoteException, MdException;
}
