// Stand-in for the platform's stored process execution.
package com.ralnoro.services.storedprocess;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface Execution2Interface {

  void waitForCompletion() throws ServiceException, RemoteException;

  /** Execution status code (1 running, 2 and 4 failed, 6 canceled, 7 waiting, others completed). */
  int getStatus() throws ServiceException, RemoteException;

  int getSASConditionCode() throws ServiceException, RemoteException;

  String readSASLog(int startLine, int numLines) throws ServiceException, RemoteException;

  Exception[] getExceptions() throws ServiceException, RemoteException;

  void abort() throws ServiceException, RemoteException;

  void destroy() throws ServiceException, RemoteException;
}
