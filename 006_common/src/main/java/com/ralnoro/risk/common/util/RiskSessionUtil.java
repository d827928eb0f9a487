package com.ralnoro.risk.common.util;

import com.ralnoro.risk.common.RiskSession;

/**
 * Utility methods for dealing with RiskSession objects
 */
public class RiskSessionUtil
{
	/**
	 * Attribute key holding the internal-user flag.
	 */
	private static final String INTERNAL_USER_KEY = "__internal.user__";

	/**
	 * Mark the session's user as internal.
	 */
	public static void setUserIsInternal(RiskSession session)
	{
		session.setAttribute(INTERNAL_USER_KEY, Boolean.TRUE);
	}

	/**
	 * Return true if the session's user has been marked as internal.
	 */
	public static boolean isUserInternal(RiskSession session)
	{
		Object b = session.getAttribute(INTERNAL_USER_KEY);
		// Compared by identity with Boolean.TRUE, so only the flag stored by setUserIsInternal
		// counts, not an equal Boolean created elsewhere.
		return b==Boolean.TRUE;
	}

}
