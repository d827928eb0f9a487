package com.ralnoro.risk.common;

/**
 * Thrown when a resource cannot be accessed using some specified criteria.
 * 
 * 
 * 
 */
public class UnavailableResourceException extends RiskException {
	/**
	 * The resource may be any object, including null, and is returned as given.
	 */
	private static final long serialVersionUID = -1829371958180817194L;
	private Object _resource;

	/**
	 * Creates a new UnavailableResourceException based on the specified message
	 * and resource.
	 * 
	 * @param message
	 *            the message describing what happened.
	 * @param resource
	 *            the resource that caused the exception to be thrown.
	 */
	public UnavailableResourceException(String message, Object resource) {
		// The message is a lookup code in subclasses, as with LockedResourceException.
		super(message);
		this._resource = resource;
	}

	public UnavailableResourceException()
	{
		super();
	}
	
	/**
	 * This form leaves the message null; only the resource is kept.
	 */
	public UnavailableResourceException(Object resource)
	{
		this._resource = resource;
	}
	/**
	 * Returns the resource that caused the exception.
	 * 
	 * @return the resource that caused the exception.
	 */
	public Object getResource() {
		return _resource;
	}
}
