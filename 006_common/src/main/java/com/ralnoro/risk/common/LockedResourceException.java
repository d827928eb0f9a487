package com.ralnoro.risk.common;

/**
 * A resource held by someone else; the message is the fixed code risk.resource.locked.
 */
public class LockedResourceException extends UnavailableResourceException {
	private final static String RISK_RESOURCE_LOCKED = "risk.resource.locked";

	private static final long serialVersionUID = 313240081836278511L;

	private Object _lockHolder;

	/**
	 * Construct a new exception based on the locked resource and lock holder.
	 * @param lockedResource the locked resource.
	 * @param lockHolder the holder of the resource.
	 */
	public LockedResourceException(Object lockedResource, Object lockHolder) {
		super(RISK_RESOURCE_LOCKED,
				lockedResource);
		// The holder may be null; it is stored as given.
		_lockHolder = lockHolder;
	}

	/**
	 * Returns the locked resource.
	 * @return the locked resource.
	 */
	public Object getLockedResource() {
		// The locked resource is the one stored by the superclass as the unavailable resource.
		return super.getResource();
	}

	/**
	 * Returns the lock holder of the resource.
	 * @return the lock holder of the resource.
	 */
	public Object getLockHolder() {
		return _lockHolder;
	}
}
