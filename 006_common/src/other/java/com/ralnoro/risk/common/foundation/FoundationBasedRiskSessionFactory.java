package com.ralnoro.risk.common.foundation;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.InternalRiskUser;
import com.ralnoro.risk.common.NotificationLevel;
import com.ralnoro.risk.common.PostLogonHandler;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskSessionFactory;
import com.ralnoro.risk.common.RiskSessionListener;
import com.ralnoro.services.information.UserFolderType;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Creates new RiskSession objects in the Foundation services environment
 *
 */
public class FoundationBasedRiskSessionFactory implements RiskSessionFactory<SessionContextInterface> , RiskSessionListener, ApplicationContextAware {

	private Logger log = Logger.getLogger(FoundationBasedRiskSessionFactory.class);

	private Map<String, InternalRiskUser> _users = new Hashtable<String, InternalRiskUser>();
	private ApplicationContext _applicationContext;

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.common.RiskSessionFactory#createSession(java.lang.Object, java.util.Locale)
	 */
	@Override
	public RiskSession createSession(SessionContextInterface sessionContext, Locale locale) throws Exception {
		UserContextInterface uci = sessionContext.getUserContext();
		IdentityInterface person = uci.getPerson();
		String displayName = person.getDisplayName();			// The name of the Identity object in SMC (which is typically an IomUser object)
		// Users are keyed by metadata name because display names may repeat across people.
		String metadataName = person.getName();					// this is guranteed to be unique (as opposed to display name that could have dupes)
		InternalRiskUser user = getUser(metadataName, displayName);
		String key = sessionContext.getEntityKey();
		RiskSession riskSession = new DefaultRiskSession(user, locale, key);
		FoundationHelper.setUserContext(riskSession, uci);
		FoundationHelper.lockSession(riskSession, sessionContext);
		// The factory listens so sessionDestroyed can unlock the session context.
		riskSession.addSessionListener(this);
		user.registerSession(riskSession);
		if ( log.isDebugEnabled() ) {
			log.debug("New risk session created for " + metadataName);
		}
		// The returned folder is unused; the call ensures the user's personal metadata folder
		// exists.
		uci.getAuthServer().getHomeFolder(null, UserFolderType.MYFOLDER, null);		// instantiate the metadata folder to the user folder...
		// tell any listeners this user has logged on...
		PostLogonHandler handler = null;
		try {
			// A missing or ambiguous PostLogonHandler bean throws; it is swallowed so logon works
			// without a handler.
			handler = _applicationContext.getBean(PostLogonHandler.class);
		} catch( Throwable t) {
			// OK, no handler...
		}
		if( handler != null ) {
			handler.postLogon(riskSession);
		}
		return riskSession;
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.common.RiskSessionListener#sessionWillBeDestroyed(com.ralnoro.risk.common.RiskSession, com.ralnoro.risk.common.NotificationLevel)
	 */
	@Override
	public void sessionWillBeDestroyed(RiskSession session, NotificationLevel level) {
		// Do nothing..
	}

	/*
	 * (non-Javadoc)
	 * @see com.ralnoro.risk.common.RiskSessionListener#sessionDestroyed(com.ralnoro.risk.common.RiskSession)
	 */
	@Override
	public void sessionDestroyed(RiskSession session) {
		try {
			FoundationHelper.unlockSession(session);
		} catch (Exception e) {
			log.error(e,e);
		}
	}

	/**
	 * Always return the same instance of the RiskUser. There will only be one
	 * RiskUser instance per person. We might have multiple sessions per person.
	 * <p>
	 * The RiskUser keeps track of the sessions the person has.
	 *
	 * @param metadataName
	 * @param displayName
	 * @return
	 */
	private synchronized InternalRiskUser getUser(String metadataName, String displayName) {
		// Synchronized so two sessions of one person never create two user objects.
		if ( ! _users.containsKey(metadataName) ) {
			_users.put(metadataName, new DefaultRiskUser(metadataName, displayName));
		}
		return _users.get(metadataName);
	}

	/*
	 * (non-Javadoc)
	 * @see org.springframework.context.ApplicationContextAware#setApplicationContext(org.springframework.context.ApplicationContext)
	 */
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		_applicationContext = applicationContext;
	}
}
