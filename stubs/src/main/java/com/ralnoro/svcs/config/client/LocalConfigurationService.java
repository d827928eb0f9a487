// Stand-in for the platform's configuration service: the settings of each software component from one
// set of settings, where "<component>.<name>=value" is the setting <name> of <component>.
package com.ralnoro.svcs.config.client;

import java.util.Properties;

public class LocalConfigurationService implements ConfigurationServiceInterface {

  private final Properties settings;

  public LocalConfigurationService(Properties settings) {
    this.settings = settings;
  }

  /** The component's settings (empty when it has none). */
  @Override
  public Properties getSettings(String softwareComponentName) {
    String prefix = softwareComponentName + ".";
    Properties component = new Properties();
    for (String name : settings.stringPropertyNames()) {
      if (name.startsWith(prefix)) {
        component.setProperty(name.substring(prefix.length()), settings.getProperty(name));
      }
    }
    return component;
  }
}
