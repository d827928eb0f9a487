package com.ralnoro.risk.common.util;

import com.ralnoro.risk.common.LockedResourceException;

/**
 * Default implementation of a simple lock
 *
 * @param <T> the type of object that holds the lock
 */
public class DefaultLock<T> implements Lockable<T>
{
	private volatile T _lockHolder;
	private Object _resource;
	
	public DefaultLock()
	{
		_resource = this;
	}
	
	public DefaultLock(Object resource)
	{
		_resource = resource;
	}

	/**
	 * Re-entrant for the same holder: locking twice with the same object succeeds silently;
	 * holders are compared by identity, not equals.
	 */
	public synchronized void lock(T session) throws LockedResourceException
	{
		if(_lockHolder!=null && _lockHolder!=(session))
			throw new LockedResourceException(_resource, _lockHolder);
		_lockHolder = session;
	}
	
	/**
	 * An unlock by a non-holder is ignored rather than rejected, so stray unlocks cannot release
	 * another holder's lock.
	 */
	public synchronized void unlock(T session)
	{
		if(_lockHolder==session)
			_lockHolder = null;
	}
	
	public synchronized T getLockHolder()
	{
		return _lockHolder;
	}

}
