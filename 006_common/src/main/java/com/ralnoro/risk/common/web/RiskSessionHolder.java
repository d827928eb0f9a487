package com.ralnoro.risk.common.web;

import com.ralnoro.risk.common.RiskSession;

/**
 * Holds the risk session of the request (or job) running on the current thread.
 * RiskSessionFilter sets it for each request and clears it afterwards; background
 * threads set the session they were started for.
 */
public class RiskSessionHolder
{
	/**
	 * A plain ThreadLocal is not inherited: threads started from a request thread see no session
	 * until they set one.
	 */
	private static final ThreadLocal<RiskSession> SESSION = new ThreadLocal<RiskSession>();

	/**
	 * @return the session bound to the current thread, or null if none.
	 */
	public static RiskSession getSession()
	{
		return SESSION.get();
	}

	/**
	 * Binds the session to the current thread; null unbinds it.
	 */
	public static void setSession(RiskSession session)
	{
		// remove drops the thread's entry entirely instead of keeping a null value in it.
		if (session == null)
			SESSION.remove();
		else
			SESSION.set(session);
	}
}
