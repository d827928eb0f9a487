// Stand-in for the platform's configuration service: settings of a software component.
package com.ralnoro.svcs.config.client;

import com.ralnoro.services.ServiceException;
import java.rmi.RemoteException;
import java.util.Properties;

public interface ConfigurationServiceInterface {

  Properties getSettings(String softwareComponentName) throws ServiceException, RemoteException;
}
