package com.ralnoro.risk.common;

/**
 * destroy() sends APPLICATION first, then INFRASTRUCTURE, so critical resources are released last.
 */
public enum NotificationLevel 
{
	/**
	 * Level 1 (highest priority) should be used for resources that are not critical to 
	 * the functioning of the application.
	 */
	APPLICATION,
	
	/**
	 * Level 2, lowest priority, should be used for resources that are critical to the
	 * functioning of the application.   For example, a Grid session is critical to the 
	 * functioning of the application.
	 */
	INFRASTRUCTURE
}
