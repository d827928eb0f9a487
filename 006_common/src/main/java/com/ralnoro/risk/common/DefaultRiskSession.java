package com.ralnoro.risk.common;

import com.ralnoro.risk.common.util.Objects;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * An extensible implementation of {@link RiskSession} specifically designed to allow inheritance by callers for application use. 
 * The purpose of this class is to allow developers to add application-specific functionality to the session while still hooking 
 * into the general framework's session. Through {@link RiskSessionFactory}, a default Risk session can be created to start a 
 * piece of development, but a developer can provide their own factory later that can return an application-specific implementation
 * of this class.
 *
 */
public class DefaultRiskSession implements RiskSession 
{
	/**
	 * Listeners live in a Vector and attributes in a Hashtable, so single calls are synchronized
	 * without extra locking.
	 */
	private Logger log = Logger.getLogger(DefaultRiskSession.class);
	private List<RiskSessionListener> _listeners = new Vector<RiskSessionListener>();
	private Map _objects = new Hashtable();
	private volatile boolean _destroyed = false;
	private final Locale _locale;
	private InternalRiskUser _user;
	private long _timeStarted;
	private String _id;
	private final Map<Object, Boolean> _headlessWork = new IdentityHashMap<Object, Boolean>();
	private boolean _headless = false;

	@Override
	public Locale getLocale() 
	{
		return _locale;
	}

	/**
	 * Creates a new session based on the specified user and locale identifier.  The unique identifier specified should 
	 * be something that can be set by the an SSO provider or some other entry mechanism.  It should not be something randomly 
	 * generated and it should remain persistent for the duration of the user session.
	 * @param user
	 * @param locale the locale of the session, or null to default to the system locale.
	 * @param sessionId the unique identifier to the session construed to be unique.
	 * @throws Exception if the session cannot be created. 
	 */
	public DefaultRiskSession(InternalRiskUser user, Locale locale, String sessionId) throws Exception 
	{
		// The locale may be null and falls back to the default, but the user must be given; the
		// session id is not checked.
		if (user == null)
			throw new IllegalArgumentException("user cannot be null"); //$NON-NLS-1$
		
	
		if (locale == null)
			locale = Locale.getDefault();
		_locale = locale;

		_user = user;
		_id = sessionId;
		// The start time comes from the wall clock, so it can move if the system clock is changed.
		_timeStarted = System.currentTimeMillis();
	}

	@Override
	public Object getAttribute(String key) 
	{
		return _objects.get(key); 
	}

	@Override
	public RiskUser getUser() 
	{
		return _user;
	}

	/**
	 * Writes are refused once the session is destroyed; getAttribute still works and returns null
	 * after clear().
	 */
	protected void checkIfDestroyed() {
		if (_destroyed)
			throw new IllegalStateException("session has been destroyed"); //$NON-NLS-1$
	}
	
	@Override
	public void setAttribute(String key, Object value) {
		checkIfDestroyed();
		// A null value removes the key, because a Hashtable cannot hold null values.
		if (value == null) 
			_objects.remove(key);
		else
			_objects.put(key, value);
	}

	private static String toString(StackTraceElement[] trace) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; ((trace != null) && (i < trace.length)); i++) {
			StackTraceElement el = trace[i];
			buf.append(el.toString() + "\n"); //$NON-NLS-1$
		}

		return buf.toString();
	}

	/**
	 * Synchronized with the _destroyed check, so concurrent calls notify listeners once; the first
	 * caller does all the work.
	 */
	@Override
	public synchronized void destroy() {
		
		log.debug("destroy()"); //$NON-NLS-1$
		if (log.isTraceEnabled()) {
			log.trace("The following stack trace is not an error and is for debugging purposes only.  The destroy() method for Risk session "
					+ Objects.whoAreYou(this)
					+ " is being called by \n" //$NON-NLS-1$
					+ toString(Thread.currentThread().getStackTrace()));
		}
		// no need to do this twice
		// Other objects may attempt to destroy the session some reason and we
		// don't want the listeners to be notified twice.
		// Additionally, if this call occurs as a result of a client log off
		// session, then the session destruction notification mechanism will
		// also result in the session's destruction.
		if (_destroyed)
			return;

		// Each pass iterates over a copy, so listeners can remove themselves during notification
		// without ConcurrentModificationException.
		List<RiskSessionListener> listeners = new ArrayList(_listeners);
		Iterator iter = listeners.iterator();
		RiskSessionListener listener;
		while (iter.hasNext()) 
		{
			listener = (RiskSessionListener) iter.next();
			try 
			{
				// All APPLICATION notices go out before any INFRASTRUCTURE notice, so application
				// resources close while critical ones still exist.
				listener.sessionWillBeDestroyed(this,NotificationLevel.APPLICATION);
			} 
			catch (Throwable t) 
			{
				// One failing listener is logged and skipped so the others are still notified and
				// teardown finishes.
				log.error(t.getMessage(), t);
			}
		}

		listeners = new ArrayList(_listeners);
		iter = listeners.iterator();
		while (iter.hasNext()) 
		{
			listener = (RiskSessionListener) iter.next();
			try 
			{
				listener.sessionWillBeDestroyed(this,NotificationLevel.INFRASTRUCTURE);
			} 
			catch (Throwable t) 
			{
				log.error(t.getMessage(), t);
			}
		}

		// The session is marked destroyed before sessionDestroyed is sent, so listeners see
		// isDestroyed() true and can no longer set attributes.
		_destroyed = true;
		_user.deregisterSession(this);
		listeners = new ArrayList(_listeners);
		iter = listeners.iterator();
		while (iter.hasNext()) 
		{
			listener = (RiskSessionListener) iter.next();
			try 
			{
				listener.sessionDestroyed(this);
			} 
			catch (Throwable t) 
			{
				log.error(t.getMessage(), t);
			}
		}

		// Attributes and listeners are cleared last, after every listener has run.
		_objects.clear();
		_listeners.clear();
	}

	@Override
	public boolean isDestroyed() 
	{
		return _destroyed;
	}

	@Override
	public void addSessionListener(RiskSessionListener listener) 
	{
		synchronized (_listeners) 
		{
			// Adding the same listener twice has no effect, so it is notified only once per phase.
			if (!_listeners.contains(listener))
				_listeners.add(listener);
		}
	}

	@Override
	public void removeSessionListener(RiskSessionListener listener) 
	{
		synchronized (_listeners) 
		{
			if (_listeners.contains(listener))
				_listeners.remove(listener);
		}
	}

	@Override
	public synchronized void addHeadlessWork(Object work)
	{
		_headlessWork.put(work, Boolean.TRUE);
	}

	@Override
	public synchronized void removeHeadlessWork(Object work)
	{
		_headlessWork.remove(work);
		// A session left without its HTTP session ends with its last piece of work.
		if (_headless && _headlessWork.isEmpty())
			destroy();
	}

	@Override
	public synchronized void destroyOrBeHeadlessIfMoreWork()
	{
		if (_headlessWork.isEmpty())
			destroy();
		else
			_headless = true;
	}

	@Override
	public long getTimeStarted() 
	{
		return _timeStarted;
	}

	@Override
	public String getId() 
	{
		return _id;
	}

	@Override
	public String toString() 
	{
		return getId();
	}

}
