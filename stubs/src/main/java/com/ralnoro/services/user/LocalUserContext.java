// Stand-in for the platform's user context: a user of the identity settings (risk-identity.properties
// on the classpath): name, display name, granted application actions. No logins are stored.
package com.ralnoro.services.user;

import com.ralnoro.services.information.LocalRepository;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.security.ApplicationAuthorization;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class LocalUserContext implements UserContextInterface {

  public static final String SETTINGS = "risk-identity.properties";

  private final String userId;
  private final Properties settings;
  private final LocalRepository repository;

  public LocalUserContext(String userId, Properties settings) {
    this.userId = userId;
    this.settings = settings;
    this.repository = new LocalRepository(settings.getProperty("server.contexts", ""));
  }

  /** The identity settings from the classpath. */
  public static Properties settings() {
    Properties settings = new Properties();
    try (InputStream in = LocalUserContext.class.getClassLoader().getResourceAsStream(SETTINGS)) {
      if (in == null) {
        throw new IllegalStateException(SETTINGS + " is not on the classpath");
      }
      settings.load(in);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return settings;
  }

  @Override
  public String getKey() {
    return userId;
  }

  @Override
  public IdentityInterface getPerson() {
    return new IdentityInterface() {
      public String getName() { return userId; }
      public String getDisplayName() { return settings.getProperty("user." + userId + ".name", userId); }
      public RepositoryInterface getRepository() { return repository; }
    };
  }

  @Override
  public ServerInterface getAuthServer() {
    return repository;
  }

  @Override
  public String getResolvedUserId() {
    return userId;
  }

  /** No logins to other systems are stored. */
  @Override
  public UserIdentityInterface getIdentityByDomain(String domain) {
    return null;
  }

  @Override
  public List getActions(String softwareComponentName, boolean onlyGranted) {
    return new ArrayList<ApplicationAuthorization>(getGrantedApplicationActions(null).values());
  }

  /** The actions of user.<id>.actions, for every application. */
  @Override
  public Map<String, ApplicationAuthorization> getGrantedApplicationActions(String[] applicationNames) {
    Map<String, ApplicationAuthorization> actions = new LinkedHashMap<String, ApplicationAuthorization>();
    for (String action : settings.getProperty("user." + userId + ".actions", "").split(",")) {
      final String id = action.trim();
      if (id.length() > 0) {
        actions.put(id, new ApplicationAuthorization() {
          public String getName() { return id; }
          public String getActionIdentifier() { return id; }
          public String getActionType() { return "Application"; }
        });
      }
    }
    return actions;
  }
}
