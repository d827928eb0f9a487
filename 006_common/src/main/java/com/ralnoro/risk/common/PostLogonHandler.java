package com.ralnoro.risk.common;

/**
 * An interface for a class that can initialize an application at post-logon.  That is, before any processing can occur on a user session, the user must initialize, or log onto the system.  
 * An implementer of this class can do this post logon in a number of ways. For instance, the application can be initialized within the context of the logon() method itself, wherein the 
 * system determines the presence of this interface and simply calls it or the application can implement the interface in a separate class and register it in the container.  In the former case
 * the developer can call the method without having to register anything, whereas in the latter case, the registered class will be notified during logon using an interface (such as 
 * Observable/Observer in swing).
 * 
 *
 */
public interface PostLogonHandler 
{
	/**
	 * Prepares the application, after log on, for use.  This could be the place to load models or do anything in the application that needs to be initialized.
	 * @param session the new user session which has been created. 
	 * @throws Exception if any error occurs preparing the application.
	 */
	void postLogon(RiskSession session) throws Exception;
}
