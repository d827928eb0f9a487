/*
 * Keeps the Spring application context that the container passes in as a static field, so code
 * that Spring does not create can reach it through the static getter.
 */
package com.ralnoro.risk.modimp.util;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AppSpringContext implements ApplicationContextAware {

    private static ApplicationContext ctx;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        ctx = applicationContext;
        Logger.getLogger(getClass()).debug("Initialized context for " + ctx.getApplicationName() + ": " + System.identityHashCode(ctx));
    }

    public static ApplicationContext getApplicationContext() {
        // Returns null until the container has called setApplicationContext.
        return ctx;
    }

}
