// Stand-in for the platform's user context: the signed-in user, as a person of the metadata settings file, with the groups and roles that list the user as a member.
package com.ralnoro.services.user;

import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.security.ApplicationAuthorization;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.ralnoro.services.ServiceException;

/**
 * Groups whose {@code GroupType} is {@code ROLE} are the user's roles, the other groups that list
 * the user are the user's groups. The user has no logins for other servers; the capabilities of
 * its groups' access control entries are granted (hasCapability, getGrantedApplicationActions, getActions), no other actions.
 */
public class LocalUserContext implements UserContextInterface {
  private final String name;
  private final ServerInterface authServer;

  public LocalUserContext(String name, ServerInterface authServer) {
    this.name = name;
    this.authServer = authServer;
  }

  public String getName() { return name; }

  public String getKey() { return name; }

  public String getResolvedUserId() { return name; }

  /** The locale of the request being served, else the default locale. */
  public Locale getLocale() {
    Locale locale = LocaleHolder.get();
    return locale != null ? locale : Locale.getDefault();
  }

  public ServerInterface getAuthServer() { return authServer; }

  public IdentityInterface getPerson() throws ServiceException, RemoteException {
    List<?> persons = search("Person[@Name = '" + name.replace("'", "") + "']");
    return persons.isEmpty() ? null : (IdentityInterface) persons.get(0);
  }

  public List<String> getGroups() throws ServiceException, RemoteException { return memberships(false); }

  public List<String> getRoles() throws ServiceException, RemoteException { return memberships(true); }

  private List<String> memberships(boolean roles) throws ServiceException, RemoteException {
    String kind = roles ? "@GroupType = 'ROLE'" : "not(@GroupType = 'ROLE')";
    List<String> names = new ArrayList<String>();
    for (Object group : search("IdentityGroup[" + kind + "]")) {
      IdentityGroupInterface g = (IdentityGroupInterface) group;
      if (g.isMember(name)) {
        names.add(g.getName());
      }
    }
    return names;
  }

  private List<?> search(String path) throws ServiceException, RemoteException {
    Filter filter = new Filter();
    filter.setExplicitSearchString("omi", path);
    return authServer.search(filter);
  }

  public UserIdentityInterface getIdentityByDomain(String domain) { return null; }
  public List<UserIdentityInterface> getIdentities() { return Collections.emptyList(); }

  /** The granted capabilities, whatever the software component (as getGrantedApplicationActions). */
  public List getActions(String softwareComponentName, boolean onlyGranted) throws ServiceException, RemoteException {
    return new ArrayList<ApplicationAuthorization>(getGrantedApplicationActions(null).values());
  }

  /**
   * The capabilities that hasCapability grants, by action identifier, whatever the application
   * names (the stand-in's capabilities belong to no application).
   */
  public Map<String, ApplicationAuthorization> getGrantedApplicationActions(String[] applicationNames)
      throws ServiceException, RemoteException {
    Map<String, ApplicationAuthorization> granted = new java.util.TreeMap<String, ApplicationAuthorization>();
    for (Object action : search("IdentityGroup/AccessControlEntries/AccessControlEntry/Objects/ApplicationAction")) {
      final String id = ((com.ralnoro.services.information.metadata.MetadataInterface) action).getName();
      if (id != null && !granted.containsKey(id) && hasCapability(null, id)) {
        granted.put(id, new ApplicationAuthorization() {
          public String getName() { return id; }
          public String getActionIdentifier() { return id; }
          public String getActionType() { return "ApplicationAction"; }
          public boolean isGranted() { return true; }
        });
      }
    }
    return granted;
  }

  /** The context lives as long as the session that holds it. */
  public boolean isDestroyed() { return destroyed; }

  private volatile boolean destroyed;
  private com.ralnoro.services.session.SessionContextInterface sessionContext;

  /** A session context with a key of its own, made on first use. */
  public synchronized com.ralnoro.services.session.SessionContextInterface getSessionContext() {
    if (sessionContext == null) {
      sessionContext = new com.ralnoro.services.session.LocalSessionService().newSessionContext(this);
    }
    return sessionContext;
  }

  public void destroy() { destroyed = true; }

  /**
   * The capability (application action) is granted when a group or role that lists the user holds
   * an access control entry on it: {@code <AccessControlEntries><AccessControlEntry><Objects>
   * <ApplicationAction ActionIdentifier="..."/></Objects></AccessControlEntry></AccessControlEntries>}.
   */
  public boolean hasCapability(String applicationName, String capability) throws ServiceException, RemoteException {
    String action = "AccessControlEntries/AccessControlEntry/Objects/ApplicationAction[@ActionIdentifier = '"
        + capability.replace("'", "") + "']";
    for (Object group : search("IdentityGroup[" + action + "]")) {
      if (((IdentityGroupInterface) group).isMember(name)) {
        return true;
      }
    }
    return false;
  }
}
