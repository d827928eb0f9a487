package com.ralnoro.risk.common;

/**
 * Implementations signal a missing capability by throwing, never by a return value.
 */
public interface CapabilityEnforcer 
{
	/**
	 * Enforces that the specified user within the session has the specified capability to execute a certain function.  
	 * If the user lacks the required capability, an {@link AuthorizationException} is thrown.
	 * @param session the risk user session.
	 * @param capabilityID the identifier to the capability that a specific user session is required to have.
	 * @throws AuthorizationException if the user lacks the specified required capability.
	 */
	void enforce(RiskSession session, String capabilityID) throws AuthorizationException;
}
