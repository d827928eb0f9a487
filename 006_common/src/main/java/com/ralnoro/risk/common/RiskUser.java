package com.ralnoro.risk.common;

import java.util.Collection;
import java.util.List;

/**
 * A simple interface for a user of a risk analysis application.
 * 
 * 
 */
public interface RiskUser {
	/**
	 * Returns a user-specified name for the user.
	 * 
	 * @return a user-specified name for the user.
	 */
	String getDisplayName();

	/**
	 * Returns the user's id or login name.
	 * 
	 * @return the user's id or login name.
	 */
	String getName();

	/**
	 * Returns a readonly list of risk sessions associated with this user.
	 * 
	 * @return the list of sessions.
	 */
	List<RiskSession> getSessions();

	/**
	 * Attributes belong to the user and so are shared by all of that user's sessions.
	 */
	public Object getAttribute(String key);

	public void setAttribute(String key, Object value);

	/**
	 * Returns the application actions (capabilities) granted to the user.
	 * 
	 * @return the identifiers of the granted actions; empty if none were set.
	 */
	Collection<String> getGrantedActions();

}
