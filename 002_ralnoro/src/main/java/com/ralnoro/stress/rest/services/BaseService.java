/*
 * Supplies REST service classes with a RestTemplate cached in the current risk session, a fresh
 * template without timeouts, Spring beans through BeanGetter, and the session's locale and user
 * name. The session-based helpers each read the current session from RiskSessionHolder.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.rest.util.StressHttpComponentsClientHttpRequestFactory;
import com.ralnoro.stress.util.BeanGetter;

import java.util.Locale;

import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public abstract class BaseService {
	protected RestTemplate getTemplate() {
		return getRestTemplate();
	}
	public static RestTemplate getRestTemplate(){
		RiskSession session = RiskSessionHolder.getSession();
		// The session attribute is checked first, so once a template is stored, later calls in the
		// same session reuse it instead of asking BeanGetter again.
		RestTemplate out = (RestTemplate) session.getAttribute("restTemplate");
		if(out == null){
			out = (RestTemplate) BeanGetter.getBean("restTemplate");
			session.setAttribute("restTemplate", out);
		}
		return out; 
	}
	/**
	 * Gets a new RestTemplate without connect or read timeouts.
	 */
	public static RestTemplate getBasicRestTemplate() {
		RestTemplate restTemplate = new RestTemplate();
		HttpComponentsClientHttpRequestFactory requestFactory = new StressHttpComponentsClientHttpRequestFactory();
		// A zero timeout means no limit here, so a stalled server keeps the calling thread
		// waiting.
		requestFactory.setConnectTimeout(0);
		requestFactory.setReadTimeout(0);
		restTemplate.setRequestFactory(requestFactory);
		return restTemplate;
	}
	
	protected Object getBean(String beanName){
		return BeanGetter.getBean(beanName);
	}
	public static Locale getLocale(){
		return RiskSessionHolder.getSession().getLocale();
	}
	public static String getUserName(){
		return RiskSessionHolder.getSession().getUser().getName();
	}
}
