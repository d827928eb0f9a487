// Stand-in for the platform's metadata entities: a table and its columns.
package com.ralnoro.metadata.remote;

public interface RelationalTable {
  AssociationList getColumns() throws java.rmi.RemoteException, MdException;
}
