package com.ralnoro.risk.common;

import java.util.Collection;

/**
 * A risk user implementation extension used internally in the framework.
 * 
 * 
 */
public interface InternalRiskUser extends RiskUser {
	/**
	 * Kept out of RiskUser so that only framework code registers and removes sessions.
	 */
	public void registerSession(RiskSession session);
	
	public void deregisterSession(RiskSession session);

	public void setGrantedActions(Collection<String> actions);
}
