// Stand-in for the platform's metadata entities: a column of a table.
package com.ralnoro.metadata.remote;

public interface Column {
  String getName() throws java.rmi.RemoteException;

  String getDesc() throws java.rmi.RemoteException;

  /** N for a numeric column, C for a character one. */
  String getSASColumnType() throws java.rmi.RemoteException;
}
