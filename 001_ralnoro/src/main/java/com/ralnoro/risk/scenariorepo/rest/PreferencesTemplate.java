/*
 * Builds a ServiceTemplate aimed at a per-user service URL, resolved from the service registry and
 * filled in with the name of the user authenticated on the current thread.
 */
package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.risk.common.rest.template.ServiceTemplate;
import com.ralnoro.risk.common.rest.template.ServiceTicketingRestTemplate;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;

import java.net.URISyntaxException;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class PreferencesTemplate extends ServiceTemplate {
	/**
	 * Drops one trailing slash and replaces every "{user-id}" with the authentication's name, so
	 * ".../users/{user-id}/" becomes ".../users/" followed by that name. An authentication must be
	 * present in the security context when this runs.
	 */
	public static String resolveService(String nameURI, ServiceRegistryInterface serviceRegistry,
			UrlGeneratorInterface urlGenerator) throws URISyntaxException {
		String url = ServiceTicketingRestTemplate.getUrlForService(nameURI, serviceRegistry, urlGenerator, false);
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url.replace("{user-id}", authentication.getName());
	}

	public PreferencesTemplate(String serviceName, ClientHttpRequestFactory requestFactory,
			ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) throws URISyntaxException {
		// The URL is resolved before construction, so it stays fixed to the user current at that
		// moment.
		this(resolveService(serviceName, registry, urlGenerator), requestFactory);
	}

	public PreferencesTemplate(String serviceUrl, ClientHttpRequestFactory requestFactory) throws URISyntaxException {
		super(serviceUrl);
		setRequestFactory(requestFactory);
	}
}
