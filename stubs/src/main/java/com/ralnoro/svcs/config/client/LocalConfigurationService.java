// Stand-in for the platform's configuration service: the settings of each software component from one
// set of settings, where "<component>.<name>=value" is the setting <name> of <component>; the
// applications it knows (setApplications: name and path), all deployed on this machine.
package com.ralnoro.svcs.config.client;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import com.ralnoro.svcs.registry.client.LocalServiceRegistry;

public class LocalConfigurationService implements ConfigurationServiceInterface {

  private final Properties settings;
  private Map<String, String> applications = new LinkedHashMap<String, String>();

  public LocalConfigurationService(Properties settings) {
    this.settings = settings;
  }

  /** The applications it knows: each name with its path under the base URL. */
  public void setApplications(Map<String, String> applications) {
    this.applications = new LinkedHashMap<String, String>(applications);
  }

  /** The names of the applications it knows, in the order given. */
  public Set<String> getApplicationNames() {
    return applications.keySet();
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

  /**
   * The application with its settings; its product is named by its settings productName and
   * productId, when given.
   */
  @Override
  public Application getApplication(String name) {
    Application application = new Application();
    application.setName(name);
    application.setSettings(getSettings(name));
    String productName = application.getSettings().getProperty("productName");
    if (productName != null) {
      ApplicationConfiguration configuration = new ApplicationConfiguration();
      configuration.setProductName(productName);
      configuration.setProductId(application.getSettings().getProperty("productId"));
      application.setConfiguration(configuration);
    }
    return application;
  }

  /** The configuration from the application's settings productName, productId and softwareVersion. */
  @Override
  public ApplicationConfiguration getConfiguration(String applicationName) {
    Properties settings = getSettings(applicationName);
    ApplicationConfiguration configuration = new ApplicationConfiguration();
    configuration.setProductName(settings.getProperty("productName"));
    configuration.setProductId(settings.getProperty("productId"));
    configuration.setSoftwareVersion(settings.getProperty("softwareVersion", ""));
    return configuration;
  }

  /**
   * Every application is deployed on this machine, at the base URL (setting services.baseUrl),
   * which is also its address from outside; a known application at its path.
   */
  @Override
  public ApplicationRegistration getRegistration(String name) {
    URI base = URI.create(System.getProperty(LocalServiceRegistry.BASE_URL_PROPERTY, LocalServiceRegistry.DEFAULT_BASE_URL));
    ApplicationRegistration registration = new ApplicationRegistration();
    registration.setProtocol(base.getScheme());
    registration.setHost(base.getHost());
    registration.setPort(base.getPort());
    registration.setContext(applications.get(name));
    registration.setExternalProtocol(base.getScheme());
    registration.setExternalHost(base.getHost());
    registration.setExternalPort(base.getPort());
    registration.setExternalContext(applications.get(name));
    return registration;
  }

  /** The registrations of the applications it knows. */
  @Override
  public List<ApplicationRegistration> getRegistrations() {
    List<ApplicationRegistration> registrations = new ArrayList<ApplicationRegistration>();
    for (String name : applications.keySet()) {
      registrations.add(getRegistration(name));
    }
    return registrations;
  }

  /** Whether it knows the application. */
  @Override
  public boolean isRegistered(String name) {
    return applications.containsKey(name);
  }
}
