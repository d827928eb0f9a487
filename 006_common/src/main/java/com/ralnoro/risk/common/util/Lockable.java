package com.ralnoro.risk.common.util;

import com.ralnoro.risk.common.UnavailableResourceException;

/**
 * Defines an interface for an object that can be locked/unlocked
 *
 */
public interface Lockable<T>
{
	/**
	 * Acquire the lock.
	 * @param session
	 * @throws UnavailableResourceException if the resource is locked by a different session
	 */
	public void lock(T session) throws UnavailableResourceException;
	
	/**
	 * Release the lock. Only the session that currently owns the lock can unlock.
	 * @param session
	 */
	public void unlock(T session);
	
	/**
	 * Get the session currently holding the lock.
	 * @return the holder, or null if unlocked
	 */
	public T getLockHolder();
}
