// Stand-in for the platform's stored process service object.
package com.ralnoro.services.storedprocess;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;

public interface StoredProcess2Interface {

  void setParameterValue(String name, String value) throws ServiceException, RemoteException;

  PromptValuesInterface getPromptValues() throws ServiceException, RemoteException;

  Execution2Interface execute(boolean resultsExpected, Object resultsHandler, boolean debug, Object options)
      throws ServiceException, RemoteException;

  void destroy() throws ServiceException, RemoteException;
}
