package com.ralnoro.risk.common;

/**
 * Lets the system inject the enforcer after construction, so the object cannot rely on it inside
 * its constructor.
 */
public interface CapabilityEnforcerAware 
{
	/**
	 * Call by the system to provide the object a reference to a capability enforcer.   The caller must ensure all objects 
	 * that implement this have had a reference to a capability enforcer injected.  If this is not done, the object can throw
	 * an {@link IllegalStateException} to alert the system that a required dependency is missing.
	 * @param enforcer the enforcer to use.
	 */
	void setCapabilityEnforcer(CapabilityEnforcer enforcer);
}
