package com.ralnoro.risk.modinv.util;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the context Spring hands to this bean in a static field, so code that is not itself a
 * managed bean can still look beans up.
 */
public class AppSpringContext implements ApplicationContextAware { 
        
	private static ApplicationContext ctx;

	/**
	 * This method is called from within the ApplicationContext once it is 
	 * done starting up, it will stick a reference to itself into this bean.
	 * @param applicationContext a reference to the ApplicationContext.
	 */
	@Override
	@SuppressWarnings("all")
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		ctx = applicationContext;
		// Logs the identity hash so that a second context replacing the first can be told apart in
		// the debug log.
		Logger.getLogger(getClass()).debug("Initialized context for " + ctx.getApplicationName() + ": " + System.identityHashCode(ctx));
	}

	/**
	 * 
	 * @return the ApplicationContext.
	 */
	@SuppressWarnings("all")
	public static ApplicationContext getApplicationContext() {
        // Returns null until Spring has called setApplicationContext.
        return ctx;
    } 
}
