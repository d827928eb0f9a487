// Stand-in for the platform's metadata entities: a data mining model, its score code and the tables it reads and writes.
package com.ralnoro.metadata.remote;

public interface MiningResult {
  String getSourceCodeType() throws java.rmi.RemoteException, MdException;

  /** The score code, a TextStore. */
  Object getSourceCode() throws java.rmi.RemoteException, MdException;

  AssociationList getTransformationSources() throws java.rmi.RemoteException, MdException;

  AssociationList getTransformationTargets() throws java.rmi.RemoteException, MdException;
}
