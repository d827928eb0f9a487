/*
 * Logs a user in by turning a service-layer session context into a RiskSession, and releases that
 * login when the risk session is destroyed. createSession finds or creates the cached user for the
 * person's metadata name and optionally loads granted actions. It then stores the user context on
 * the session, locks the source session and registers this factory as a listener, so that
 * sessionDestroyed can find the stored context and lock and unlock them. The user cache is shared
 * by all logins and guarded by the synchronized getUser.
 */
package com.ralnoro.risk.common.foundation;

import com.ralnoro.framework.commons.holders.ClientApplicationNameHolder;
import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.InternalRiskUser;
import com.ralnoro.risk.common.NotificationLevel;
import com.ralnoro.risk.common.PostLogonHandler;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskSessionFactory;
import com.ralnoro.risk.common.RiskSessionListener;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.UserFolderType;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.security.ApplicationAuthorization;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class FoundationBasedRiskSessionFactory implements RiskSessionFactory<SessionContextInterface>, RiskSessionListener, ApplicationContextAware {
	private Logger log = Logger.getLogger(FoundationBasedRiskSessionFactory.class);

	/**
	 * Cache of user objects keyed by metadata name, shared across every session this factory
	 * creates; getUser is the only code that reads or writes it.
	 */
	private Map<String, InternalRiskUser> _users = new Hashtable<String, InternalRiskUser>();

	private ApplicationContext _applicationContext;
	
	/**
	 * Off unless setFetchCapabilities(true) is called; when on, createSession fills the user's
	 * granted actions on every login.
	 */
	private boolean fetchCapabilities = false;

	/**
	 * <p>
	 * This method creates a session (logs in a new user).
	 * </p>
	 * <p>
	 * This method locks the session given as parameter; the lock is released
	 * when the created risk session is destroyed.
	 * </p>
	 */
	public RiskSession createSession(SessionContextInterface sessionContext, Locale locale) throws Exception {
		UserContextInterface uci = sessionContext.getUserContext();

		IdentityInterface person = uci.getPerson();
		String displayName = person.getDisplayName();

		String metadataName = person.getName();

		InternalRiskUser user = getUser(metadataName, displayName);

		if (fetchCapabilities) {
			fetchCapabilities(uci, metadataName, user);
		}

		String key = sessionContext.getEntityKey();

		RiskSession riskSession = new DefaultRiskSession(user, locale, key);

		// Must come before lockSession and listener registration: unlockSession reads this
		// attribute back to reach the session context, so a session destroyed without it could not
		// be unlocked.
		FoundationHelper.setUserContext(riskSession, uci);

		FoundationHelper.lockSession(riskSession, sessionContext);

		// Makes sessionDestroyed run when this session ends, which releases the lock taken just
		// above.
		riskSession.addSessionListener(this);

		user.registerSession(riskSession);

		if (log.isDebugEnabled()) {
			log.debug("New risk session created for " + metadataName);
		}
		// Request the user's home folder from the authentication server
		uci.getAuthServer().getHomeFolder(null, UserFolderType.MYFOLDER, null);

		PostLogonHandler handler = null;
		try {
			// getBean throws when no PostLogonHandler bean exists, when more than one exists, or
			// when no context was set; every such failure is swallowed, so the post-logon hook is
			// optional.
			handler = _applicationContext.getBean(PostLogonHandler.class);
		} catch (Throwable e) {
		}
		if (handler != null) {
			handler.postLogon(riskSession);
		}

		return riskSession;
	}

	protected void fetchCapabilities(UserContextInterface uci, String metadataName, InternalRiskUser user) throws ServiceException, RemoteException {
		String appName = ClientApplicationNameHolder.getBaseApplicationName();
		// Without an application name the user gets an empty action list rather than keeping any
		// earlier one.
		if (appName == null) {
			log.error("No application name found, cannot retrieve metadata capabilities.");
			user.setGrantedActions(new ArrayList<String>());
		} else {
			// Only the keys of the returned map are kept; they become the user's granted action
			// names.
			Map<String, ApplicationAuthorization> actions = uci.getGrantedApplicationActions(new String[] { appName });
			log.debug(String.format("Found %d granted action for user \"%s\" and application name \"%s\"", actions.size(), metadataName, appName));
			user.setGrantedActions(actions.keySet());
		}
	}

	/**
	 * @see com.ralnoro.risk.common.RiskSessionListener
	 */
	public void sessionWillBeDestroyed(RiskSession session, NotificationLevel level) {
	}

	/**
	 * @see com.ralnoro.risk.common.RiskSessionListener
	 */
	public void sessionDestroyed(RiskSession session) {
		// Failures are logged rather than thrown, so destroying the session goes on even if the
		// unlock fails.
		try {
			FoundationHelper.unlockSession(session);
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	/**
	 * <p>
	 * Logins with the same metadata name AND the same display name return the
	 * same {@link InternalRiskUser} instance.
	 * </p>
	 */
	private synchronized InternalRiskUser getUser(String metadataName, String displayName) {
		// A new user object replaces the cached one when the display name changed. Example: "u1"
		// logs in with display name "A", then again with "B"; the second login creates a new
		// instance, while sessions from the first keep the old one. StringUtils.equals treats two
		// nulls as equal.
		if (!_users.containsKey(metadataName) || !StringUtils.equals(_users.get(metadataName).getDisplayName(), displayName)) {
			_users.put(metadataName, new DefaultRiskUser(metadataName, displayName));
		}
		return _users.get(metadataName);
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this._applicationContext = applicationContext;
	}
	
	/**
	 * @param fetchCapabilities the fetchCapabilities to set
	 */
	public void setFetchCapabilities(boolean fetchCapabilities) {
		this.fetchCapabilities = fetchCapabilities;
	}
}
