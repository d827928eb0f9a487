package com.ralnoro.risk.common;

import java.util.Locale;

/**
 * T is whatever identifies the user to the implementation, such as a login name or a session
 * context.
 */
public interface RiskSessionFactory<T> 
{
	/**
	 * Creates a new {@link RiskSession} for the specified user and locale.
	 * @param user the risk session information.
	 * @param locale the locale to use in creating the new session.  
	 * @return the new risk session.
	 * @throws Exception if the session cannot be created for some specific reason.
	 */
	RiskSession createSession(T user, Locale locale) throws Exception;
}
