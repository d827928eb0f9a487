// Stand-in for the platform's configuration service: settings of a software component.
package com.ralnoro.svcs.config.client;

import java.util.List;

import java.util.Properties;

public interface ConfigurationServiceInterface {

  /** The settings of the software component; fails when no component of that name is configured. */
  Properties getSettings(String softwareComponentName) throws ApplicationNotFoundException;

  /** The application of that name, or null when none is configured. */
  Application getApplication(String name);

  /** Where the application of that name is deployed, or null. */
  ApplicationRegistration getRegistration(String name);

  List<ApplicationRegistration> getRegistrations();

  boolean isRegistered(String name);
  /** The configuration of the application of that name (its product and software version). */
  ApplicationConfiguration getConfiguration(String applicationName);
}
