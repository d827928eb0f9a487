package com.ralnoro.stress.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the Spring application context so that code outside Spring's wiring can look up beans
 * by name.
 */
@Component
public class BeanGetter implements ApplicationContextAware {
	private static ApplicationContext context;

	/**
	 * Works only after Spring has called setApplicationContext; before that the static context is
	 * null and this throws NullPointerException.
	 */
	public static Object getBean(String name) {
		return context.getBean(name);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		context = applicationContext;
	}
}
