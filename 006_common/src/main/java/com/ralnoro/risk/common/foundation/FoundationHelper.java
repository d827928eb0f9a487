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
import java.util.Map;

/**
 * Contains many of the helper methods our Foundation interface classes will use
 *
 */
public class FoundationHelper {

	private static final String EVERYTHING_UP_TO_FIRST_BACKSLASH = "^.*\\\\";
	private static final String ANYTHING_FOLLOWING_AND_INCLUDING_AT_SIGN = "@.*$";
	private static final String BLANK = "";
	public static final String USERID = "userid";
	public static final String PASSWORD = "password";
    private static final String CREDENTIALS_CACHE = "credentials.cache";

	public static final String REMOTE_CONTEXT_KEY = "remote.context.key";

	/**
	 * Get the UserContextInterface for this session.
	 * @param session The session to use to retrieve the user context from
	 * @return The UserContextInterface or null if not found
	 */
	public static UserContextInterface getUserContext(RiskSession session) {
		return (UserContextInterface) session.getAttribute(UserContextInterface.class.getName());
	}

	/**
	 * Store the UserContextInterface for this session.
	 * @param session The session to use to store the user context in
	 * @param uci The user context
	 */
	protected static void setUserContext(RiskSession session, UserContextInterface uci) {
		session.setAttribute(UserContextInterface.class.getName(), uci);
	}

	/**
	 * Lock the session context to the risk session. Currently does nothing.
	 *
	 * @param session The risk session
	 * @param sci The session context
	 * @throws Exception
	 */
	protected static void lockSession(RiskSession session, SessionContextInterface sci) throws Exception{
	}

	/**
	 * Undo what lockSession() did. Currently does nothing.
	 *
	 * @param session
	 * @throws Exception
	 */
	protected static void unlockSession(RiskSession session) throws Exception{
	}

    /**
     * Returns the USERID and PASSWORD for this domain and this user context.
     * The password is encoded using the sas002 encoding type. The map is
     * empty if the user has no identity for the domain, and the values can be null.
     * Results are cached in the session per domain.
     * @param session
     * @param domain
     * @return
     * @throws Exception
     */
    public static Map<String, String> getCredentials( RiskSession session, String domain ) throws Exception {
        if( domain == null ) {
            throw new IllegalArgumentException( "Domain cannot be null" );

        }
        UserContextInterface uci = getUserContext( session );
        @SuppressWarnings("unchecked") Map<String, Map<String, String>> credentialsCache = (Map<String, Map<String, String>>) session.getAttribute(CREDENTIALS_CACHE);
        if ( credentialsCache == null ) {
            credentialsCache = new HashMap<String, Map<String,String>>();
            session.setAttribute(CREDENTIALS_CACHE, credentialsCache);
        }
        Map<String, String> cachedCredentials = credentialsCache.get(domain);
        // Cached per session and domain; a domain without an identity returns an empty map that is
        // not cached, so it is looked up again each call.
        if ( cachedCredentials != null ) {
            return cachedCredentials;
        }
        Map<String, String> credentials = new HashMap<String, String>();
        UserIdentityInterface identity = uci.getIdentityByDomain( domain );
        if( identity == null ) {
            return credentials;
        }
        Object principal = identity.getPrincipal();
        String userid = null;
        if( principal != null ) {
            userid = principal.toString();
        }
        String password = null;
        Object credential = identity.getCredential();
        if( credential != null ) {
            password =  credential.toString();
        }
        // Plain passwords are encoded with sas002 before being cached or returned; already encoded
        // values pass unchanged.
        if ( password != null && !SasPasswordString.isEncoded( password )) {
        	password = SasPasswordString.encode("sas002", password);
        }
        credentials.put( USERID, userid );
        credentials.put( PASSWORD, password );
        credentialsCache.put(domain, credentials);
        return credentials;
    }

    /**
     * Get the resolved userid. This method removes any leading "Domain\" prefix
     * and any trailing "@..." suffix.
     * This is the userid without the domain portion.
     * @return
     * @throws Exception
     */
    public static String getResolvedUserid( RiskSession session ) throws Exception {
        UserContextInterface uci = getUserContext( session );
        String userid = uci.getResolvedUserId();
        // Strips up to the last backslash (the greedy match), then everything from the first @;
        // "DOM\\bob@host" becomes "bob".
        userid = userid.replaceAll( EVERYTHING_UP_TO_FIRST_BACKSLASH, BLANK );
        return userid.replaceAll( ANYTHING_FOLLOWING_AND_INCLUDING_AT_SIGN, BLANK );
    }

	public static ServerInterface getServer(UserContextInterface userContext) throws Exception {
		IdentityInterface person = userContext.getPerson();
		RepositoryInterface repository = person.getRepository();
		return repository.getServer();
	}

	/**
     * Convience method to get a stored process's prompt values. Call this method to prompt the end-user
     * for runtime parameter values.
     *
     * @param user
     * @param path
     * @param informationService
     * @return
     * @throws Exception
     */
    public static PromptValuesInterface getPromptsForStoredProcess(UserContextInterface user, String path, InformationServiceInterface informationService) throws Exception {
        return getPromptsForStoredProcess(user, new PathUrl(path), informationService);
    }

    public static PromptValuesInterface getPromptsForStoredProcess(UserContextInterface user, PathUrl path, InformationServiceInterface informationService) throws Exception {
        StoredProcessInterface stp = (StoredProcessInterface) informationService.getObjectByPath(user, path);
        if ( stp == null ){
            // A null lookup means no object exists at the path.
            throw new IllegalArgumentException( "Stored process at :\n" +
                    path + "\n not found");
        }
        // Prompt values are taken before the service object is destroyed; a failure in
        // getPromptValues skips destroy.
        StoredProcess2Interface stp2 = (StoredProcess2Interface) stp.newServiceObject();
        PromptValuesInterface promptValues  = stp2.getPromptValues();
        stp2.destroy();
        return promptValues;
    }
}
