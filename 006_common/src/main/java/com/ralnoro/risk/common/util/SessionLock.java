/*
 * Exclusive lock whose owner is a RiskSession compared by reference. The holder can call lock
 * again with no effect, another session gets a LockedResourceException naming the resource and the
 * holder, and unlock from a non-holder is ignored.
 */
package com.ralnoro.risk.common.util;

import com.ralnoro.risk.common.LockedResourceException;
import com.ralnoro.risk.common.RiskSession;

/**
 * A lock held by a RiskSession
 *
 */
public class SessionLock implements Lockable<RiskSession>
{
	private volatile RiskSession _lockHolder;
	private Object _resource;
	
	public SessionLock()
	{
		// With no resource given, the lock reports itself as the locked resource.
		_resource = this;
	}
	
	public SessionLock(Object resource)
	{
		_resource = resource;
	}
	
	public Object getResource()
	{
		return _resource;
	}

	public synchronized void lock(RiskSession session) throws LockedResourceException
	{
		if(_lockHolder!=null && _lockHolder!=session)
			throw new LockedResourceException(_resource, _lockHolder);
		_lockHolder = session;
	}
	
	public synchronized void unlock(RiskSession session)
	{
		if(_lockHolder==session)
			_lockHolder = null;
	}
	
	public synchronized RiskSession getLockHolder()
	{
		return _lockHolder;
	}

}
