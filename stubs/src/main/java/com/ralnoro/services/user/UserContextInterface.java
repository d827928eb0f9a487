// Stand-in for the platform's context of a signed-in user.
package com.ralnoro.services.user;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.security.ApplicationAuthorization;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface UserContextInterface {

  /** The user's name (user id). */
  String getName() throws ServiceException, RemoteException;

  Locale getLocale() throws ServiceException, RemoteException;

  /** Names of the groups the user belongs to. */
  List<String> getGroups() throws ServiceException, RemoteException;

  /** Names of the roles the user has. */
  List<String> getRoles() throws ServiceException, RemoteException;

  /** True once the context has been ended (the user signed out). */
  boolean isDestroyed() throws RemoteException;


  String getKey() throws ServiceException, RemoteException;

  IdentityInterface getPerson() throws ServiceException, RemoteException;

  ServerInterface getAuthServer() throws ServiceException, RemoteException;

  /** The user id as the authentication resolved it, e.g. "DOMAIN\\user" or "user@host". */
  String getResolvedUserId() throws ServiceException, RemoteException;

  UserIdentityInterface getIdentityByDomain(String domain) throws ServiceException, RemoteException;
  /** The user's logins. */
  List<UserIdentityInterface> getIdentities() throws ServiceException, RemoteException;

  List getActions(String softwareComponentName, boolean onlyGranted) throws ServiceException, RemoteException;

  Map<String, ApplicationAuthorization> getGrantedApplicationActions(String[] applicationNames)
      throws ServiceException, RemoteException;

  /** Whether the user holds the capability (action) of the application. */
  boolean hasCapability(String applicationName, String capability) throws ServiceException, RemoteException;

  /** The user's session context (its key). */
  com.ralnoro.services.session.SessionContextInterface getSessionContext() throws ServiceException, RemoteException;

  /** Ends the context; isDestroyed is true after. */
  void destroy() throws ServiceException, RemoteException;
}
