package com.ralnoro.risk.common;

import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.session.SessionServiceInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.svcs.authentication.helper.TrustedUserFactory;

import java.util.Locale;

/**
 * Logs a user in by name alone through the trusted user factory; no password is checked here.
 */
public class TrustedUserSessionFactory implements RiskSessionFactory<String> 
{
	private TrustedUserFactory _trustedUserFactory;
	private SessionServiceInterface _sessionService;
	private RiskSessionFactory<SessionContextInterface> _riskSessionFactory;
	
	/**
	 * Uses trusted user service to log the active user onto SAS services.
	 * @param userName the userName to log in.
	 * @param locale the locale to use in creating the new session.
	 * @return the new risk session.
	 * @throws Exception if the session cannot be created.
	 */
	@Override
	public RiskSession createSession(String userName, Locale locale) throws Exception 
	{
		// create the user context for the user
		UserContextInterface userContext =_trustedUserFactory.create(userName);	
			
		// create a new session context for this user 
		// session context is a block of memory in the SAS services middle tier where SAS object servers can run
		SessionContextInterface cx = _sessionService.newSessionContext(userContext);
		
		// using the context, create a new risk session to which to bind	
		RiskSession session = _riskSessionFactory.createSession(cx, locale);
		return session;
	}

	/**
	 * Sets the trusted user factory used to obtain the user.
	 * @param factory the trusted user factory.
	 */
	public void setTrustedUserFactory(TrustedUserFactory factory)
	{
		_trustedUserFactory = factory;
	}

	
	/**
	 * Sets the session service used to establish the session context.
	 * @param sessionService the session service to use.
	 */
	public void setSessionService(SessionServiceInterface sessionService)
	{
		_sessionService = sessionService;
	}
	
	/**
	 * Sets the session factory to initialize a session context in Risk once the user has been logged in.
	 * @param riskSessionFactory the session factory.
	 */
	public void setRiskSessionFactory(RiskSessionFactory<SessionContextInterface> riskSessionFactory)
	{
		_riskSessionFactory = riskSessionFactory;
	}
}
