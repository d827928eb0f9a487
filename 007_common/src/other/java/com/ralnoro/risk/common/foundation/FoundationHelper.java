/*
 * Static helpers that keep login state as RiskSession attributes. The user context is stored under
 * the UserContextInterface class name, the lock token under this class's name, and the per-domain
 * credentials cache under "credentials.cache". setUserContext must run first, because
 * unlockSession, getCredentials, getResolvedUserid and getUserRoles all read the user context
 * back.
 */
package com.ralnoro.risk.common.foundation;

import com.ralnoro.prompts.PromptValuesInterface;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.PathUrl;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.storedprocess.StoredProcess2Interface;
import com.ralnoro.services.storedprocess.metadata.StoredProcessInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.user.UserIdentityInterface;
import com.ralnoro.util.SasPasswordString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FoundationHelper {

    private static final String EVERYTHING_UP_TO_FIRST_BACKSLASH = "^.*\\\\";

    /**
     * Strips the realm suffix, so "user@REALM" becomes "user".
     */
    private static final String ANYTHING_FOLLOWING_AND_INCLUDING_AT_SIGN = "@.*$";

    private static final String BLANK = "";

	public static final String USERID = "userid";

	public static final String PASSWORD = "password";

	/**
	 * Session attribute that holds a map from domain to the credentials map returned for that
	 * domain.
	 */
	private static final String CREDENTIALS_CACHE = "credentials.cache";

	public static final String REMOTE_CONTEXT_KEY = "remote.context.key";

	public static UserContextInterface getUserContext(RiskSession session) {
		return (UserContextInterface) session.getAttribute(UserContextInterface.class.getName());
	}

	protected static void setUserContext(RiskSession session, UserContextInterface uci) {
		session.setAttribute(UserContextInterface.class.getName(), uci);
	}

	protected static void lockSession(RiskSession session, SessionContextInterface sci) throws Exception {
		Logger log = Logger.getLogger(FoundationHelper.class);
		log.debug("locking session...");
		Object lock = sci.lock(FoundationHelper.class.getName());
		// The token returned by lock is kept so that unlockSession can pass the same object back
		// to unlock.
		session.setAttribute(FoundationHelper.class.getName(), lock);
	}

	protected static void unlockSession(RiskSession session) throws Exception {
		Logger log = Logger.getLogger(FoundationHelper.class);
		UserContextInterface uci = FoundationHelper.getUserContext(session);
		SessionContextInterface sci = uci.getSessionContext();
		log.debug("Unlocking session...");
		sci.unlock(session.getAttribute(FoundationHelper.class.getName()));
	}

	/**
	 * Results are cached per domain, and the cached map itself is returned, so changes a caller
	 * makes to it show up on later calls. A domain with no identity gets a new empty map that is
	 * not cached, so the lookup runs again on the next call.
	 */
	public static Map<String, String> getCredentials(RiskSession session, String domain) throws Exception {
		if (domain == null) {
			throw new IllegalArgumentException("Domain cannot be null");
		}
		UserContextInterface uci = FoundationHelper.getUserContext(session);
		@SuppressWarnings("unchecked")
		Map<String, Map<String, String>> credentialsCache = (Map<String, Map<String, String>>) session.getAttribute(CREDENTIALS_CACHE);
		if (credentialsCache == null) {
			credentialsCache = new HashMap<String, Map<String, String>>();
			session.setAttribute(CREDENTIALS_CACHE, credentialsCache);
		}
		Map<String, String> cachedCredentials = credentialsCache.get(domain);
		if (cachedCredentials != null) {
			return cachedCredentials;
		}
		Map<String, String> credentials = new HashMap<String, String>();
		UserIdentityInterface identity = uci.getIdentityByDomain(domain);
		if (identity == null) {
			return credentials;
		}

		//userid may be empty
		Object principal = identity.getPrincipal();
        String userid = null;
        if (principal != null) {
		    userid = principal.toString();
        }

		//password may be empty
		Object credential = identity.getCredential();
        String password = null;
        if (credential != null) {
		    password = credential.toString();
        }
		// encode password
		if (password != null && !SasPasswordString.isEncoded(password)) {
			password = SasPasswordString.encode("sas002", password);
		}

		credentials.put(USERID, userid);
		credentials.put(PASSWORD, password);
		credentialsCache.put(domain, credentials);

		return credentials;
	}

	public static String getResolvedUserid(RiskSession session) throws Exception {
		UserContextInterface uci = FoundationHelper.getUserContext(session);
		String userid = uci.getResolvedUserId();
		userid = userid.replaceAll(EVERYTHING_UP_TO_FIRST_BACKSLASH, BLANK);
		return userid.replaceAll(ANYTHING_FOLLOWING_AND_INCLUDING_AT_SIGN, BLANK);
	}

	public static ServerInterface getServer(UserContextInterface userContext) throws Exception {
		IdentityInterface person = userContext.getPerson();
		RepositoryInterface repository = person.getRepository();
		return repository.getServer();
	}

	/**
	 * Returns the <code>PromptValuesInterface</code> for a given stored process
	 */
	public static PromptValuesInterface getPromptsForStoredProcess(UserContextInterface user, String path, InformationServiceInterface informationService) throws Exception {
		return getPromptsForStoredProcess(user, new PathUrl(path), informationService);
	}

	/**
	 * Returns the <code>PromptValuesInterface</code> for a given stored process
	 */
	public static PromptValuesInterface getPromptsForStoredProcess(UserContextInterface user, PathUrl path, InformationServiceInterface informationService) throws Exception {
		StoredProcessInterface stp = (StoredProcessInterface) (informationService.getObjectByPath(user, path));

		// A path that resolves to nothing ends in IllegalArgumentException rather than a null
		// result.
		if (stp == null) {
			throw new IllegalArgumentException("Stored process at :\n" + path + "\n not found");
		} else {
			// A service object is created only to read the prompt values, and it is destroyed
			// before they are returned.
			StoredProcess2Interface stp2 = (StoredProcess2Interface) stp.newServiceObject();
			PromptValuesInterface promptValues = stp2.getPromptValues();
			stp2.destroy();
			return promptValues;
		}
	}

	/**
	 * Returns the roles of the logged user
	 */
	public static List<String> getUserRoles(RiskSession session) {
		UserContextInterface uc = FoundationHelper.getUserContext(session);
		List<String> roles;
		try {
			roles = uc.getRoles();
		} catch (Exception e) {
			// Checked failures from getRoles are wrapped, so callers see only an unchecked
			// exception.
			throw new RuntimeException(e);
		}
		return roles;
	}
}
