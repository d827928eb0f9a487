package com.ralnoro.risk.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A default {@link RiskUser} implementation.
 * 
 * 
 */
public class DefaultRiskUser implements InternalRiskUser {

	private String _displayName;
	private String _name;
	private List<RiskSession> _sessions = new Vector<RiskSession>();
	/**
	 * Attributes are in a plain HashMap with no synchronization, unlike the session list.
	 */
	private Map<String, Object> _attrs = new HashMap<String, Object>();

	private Collection<String> _grantedActions = new ArrayList<String>();

	/**
	 * Creates a new User based on the specified names.
	 * 
	 * @param name
	 *            the actual name of the user.
	 * @param displayName
	 *            the name to display for the user, or null or blank to default
	 *            to the user's name.
	 */
	public DefaultRiskUser(String name, String displayName) {
		// Only null is rejected; a blank name is accepted.
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null"); //$NON-NLS-1$
		}

		// A null or whitespace-only display name falls back to the login name, e.g. ("jsmith", "
		// ") displays "jsmith".
		if ((displayName == null) || (displayName.trim().length() == 0)) {
			displayName = name;
		}

		_displayName = displayName;
		_name = name;
	}

	@Override
	public String getDisplayName() {
		return _displayName;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public Object getAttribute(String key) {
		return _attrs.get(key);
	}

	@Override
	public void setAttribute(String key, Object value) {
		_attrs.put(key, value);
	}

	/**
	 * Returns a readonly list of risk sessions associated with this user.
	 * 
	 * @return the list of sessions.
	 */
	@Override
	public synchronized List<RiskSession> getSessions() {
		// Returns a snapshot copy; changes to it do not affect the registered sessions.
		return new ArrayList(_sessions);
	}

	@Override
	public synchronized void registerSession(RiskSession session) {
		// Sessions are held once only; registering again has no effect, and deregistering an
		// unknown session does nothing.
		if (!_sessions.contains(session)) {
			_sessions.add(session);
		}
	}

	@Override
	public synchronized void deregisterSession(RiskSession session) {
		if (_sessions.contains(session)) {
			_sessions.remove(session);
		}
	}

	@Override
	public Collection<String> getGrantedActions() {
		return _grantedActions;
	}

	@Override
	public void setGrantedActions(Collection<String> actions) {
		_grantedActions = actions == null ? new ArrayList<String>() : new ArrayList<String>(actions);
	}
}
