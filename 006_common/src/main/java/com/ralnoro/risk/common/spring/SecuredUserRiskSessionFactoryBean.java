/*
 * Builds a single internal RiskSession for a given user context when the bean is constructed, and
 * returns that same session from every getObject call. The session's user is a fixed internal
 * user, its key is taken from the context, and the context itself is stored as a session attribute
 * under the UserContextInterface class name.
 */
package com.ralnoro.risk.common.spring;

import com.ralnoro.risk.common.DefaultRiskSession;
import com.ralnoro.risk.common.DefaultRiskUser;
import com.ralnoro.risk.common.InternalRiskUser;
import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.util.RiskSessionUtil;
import com.ralnoro.services.user.UserContextInterface;

import java.util.Locale;

import org.springframework.beans.factory.FactoryBean;

/**
 * This class provides an internal {@link RiskSession} for a secured user.
 */
public class SecuredUserRiskSessionFactoryBean implements FactoryBean<RiskSession>
{
	private static final String SECURED_USER = "secured user";
	private static final String INTERNAL = "internal";
	RiskSession _session;
	
	public SecuredUserRiskSessionFactoryBean(UserContextInterface securedUser) throws Exception 
	{
		InternalRiskUser user = new DefaultRiskUser(INTERNAL, SECURED_USER);
		String key = securedUser.getKey();
		_session = new DefaultRiskSession(user, Locale.getDefault(), key);
		_session.setAttribute(UserContextInterface.class.getName(), securedUser);
		// Sets the flag that RiskSessionUtil.isUserInternal checks, so that method returns true
		// for this session.
		RiskSessionUtil.setUserIsInternal(_session);
	}

	public RiskSession getObject() throws Exception
	{
		return _session;
	}

	public Class getObjectType()
	{
		return RiskSession.class;
	}

	public boolean isSingleton()
	{
		return true;
	}

}
