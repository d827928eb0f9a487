package com.ralnoro.risk.common;

import com.gemstone.gemfire.distributed.DistributedLockService;

import org.apache.log4j.Logger;

/**
 * A convenience class to provide common locking functionality for all mid-tier applications using a distributed lock service. 
 *
 */
public class MidtierLocker 
{
	private DistributedLockService _lockService;
	private Logger log = Logger.getLogger(MidtierLocker.class);
	/**
	 * Every name gets this prefix, so these locks cannot clash with other lock names in the same
	 * service.
	 */
	private static final String LOCK_PREFIX = "com.ralnoro.analytics.riskhp.mid.Lock: ";
	
	/**
	 * Attempts to get a lock and will wait indefinitely until the lock is acquired.  
	 * If the lock is acquired by the thread making the call, it will return immediately.
	 * @param name the name of the lock to acquire.  Must not be null.
	 */
	public void lock(String name)
	{
		if (log.isDebugEnabled())
			log.debug("Acquiring lock for " + name);
		
		// A wait and lease of -1 mean wait forever and hold until unlocked; a missing unlock keeps
		// other members blocked.
		_lockService.lock(LOCK_PREFIX + name, -1, -1);
		
		if (log.isDebugEnabled())
			log.debug("Acquired  lock for " + name);
	}
	
	/**
	 * Releases the lock with the specified name only if the lock is held by the current thread.
	 * @param name the name of the lock to release.
	 */
	public void unlock(String name)
	{
		if (log.isDebugEnabled())
			log.debug("Releasing lock for " + name);
		
		try 
		{		
			// Failures are logged, not thrown, so unlock can sit in a finally block without hiding
			// the first exception.
			_lockService.unlock(LOCK_PREFIX + name);
			if (log.isDebugEnabled())
				log.debug("Released  lock for " + name);
		} 
	
		catch (Throwable t) 
		{
			log.error(t, t);
		}
	}
	
	public void setDistributedLockService(DistributedLockService svc)
	{
		_lockService = svc;
	}
}
