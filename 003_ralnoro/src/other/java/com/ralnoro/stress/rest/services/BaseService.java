/*
 * Gives services access to the current user's session: a per-session RestTemplate, Spring beans by
 * name, and the user's locale and name.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.util.BeanGetter;

import java.util.Locale;

import org.springframework.web.client.RestTemplate;

public abstract class BaseService {
	protected RestTemplate getTemplate() {
	    return getRestTemplate();
	}
	
	public static RestTemplate getRestTemplate() {
		// Get the user's session.

		RiskSession session = RiskSessionHolder.getSession();
		// The first call in a session fetches the bean and caches it under "restTemplate", so
		// later calls in that session reuse the same instance.
		RestTemplate template = (RestTemplate)session.getAttribute("restTemplate");
		if(template == null) {
			template = (RestTemplate)BeanGetter.getBean("restTemplate");
			session.setAttribute("restTemplate", template);
		}
		return template;
	}
	
	protected Object getBean(String name) {
		return BeanGetter.getBean(name);
	}
	
	
	
	public static Locale getLocale() {	// This is the locale the user wants to work in.
		return RiskSessionHolder.getSession().getLocale();
	}
	
	public static String getUserName() {
		return RiskSessionHolder.getSession().getUser().getName();	
	}
}
