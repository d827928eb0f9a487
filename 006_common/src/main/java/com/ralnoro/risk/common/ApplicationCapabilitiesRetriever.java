package com.ralnoro.risk.common;

import java.util.List;

/**
 * Interface for an object that can retrieve the set of {@link Capability} constants identifying activities 
 * a logged in user can perform in the proxy application specified when creating the object.
 */
public interface ApplicationCapabilitiesRetriever 
{
	/**
	 * Returns the list of application action constant identifiers available to the user in the session 
	 * for this application.
	 * @param session the user's risk session which identifies or contains the user information necessary
	 * to lookup and return each constant the user has in this application.
	 * @param reloadData true if this call should re-execute the request and reload metadata, false if any 
	 * cached results should be used.
	 * @return the list of application capabilities available to the user, useful in determining whether or 
	 * not individual activities should be enabled or hidden in the application.
	 * @throws Exception if an error occurs attempting to execute the request for authorization information.
	 */
	public List<Capability> getApplicationCapabilitiesForUser(RiskSession session, boolean reloadData) 
		throws Exception;
}
