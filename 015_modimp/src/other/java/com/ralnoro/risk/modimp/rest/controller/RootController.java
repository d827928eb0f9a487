/*
 * Builds the application's root-page links from two static registries that other controllers fill
 * from their static initializers. Plain links are shown to every user. Secure links are shown only
 * when the current user holds every capability registered with them.
 */
package com.ralnoro.risk.modimp.rest.controller;

import com.ralnoro.commons.html.rest.wip.util.RestEntryPointsProvider;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@Component("SASModelImplementationPlatform")
public class RootController implements RestEntryPointsProvider {
	private final static List<Link> ROOT_LINKS = new ArrayList<>();
	/**
	 * Keyed by link, with the value being the actions a user must all hold to see that link.
	 */
	private final static Map<Link, Collection<String>> ROOT_LINKS_MAP = new HashMap<>();

	/**
	 *
	 * @param links all links that will appear on root page
	 * @param request request for which entry points should be populated is passed as query param
	 */
	@Override
	public void populateEntryPoints(Links links, HttpServletRequest request) {
		for(Link link : ROOT_LINKS) {
			links.add(link);
		}

		// The user comes from the current session held by RiskSessionHolder.
		RiskUser user = RiskSessionHolder.getSession().getUser();
		Collection<String> grantedActions = user.getGrantedActions();

		for(Map.Entry<Link, Collection<String>> entry: ROOT_LINKS_MAP.entrySet()) {
			Collection<String> capabilities = entry.getValue();
			// containsAll on an empty capability collection is true, so a secure link registered
			// with no capabilities is always shown. HashMap iteration order is not defined, so
			// secure links appear in no set order.
			if(grantedActions.containsAll(capabilities)) {
				links.add(entry.getKey());
			}
		}
	 }

	@Override
	public RestEntryPointsProvider.Type getType() {
		return Type.APPLICATION;
	}

	/**
	 * To add root links to a particular controller at static initialization.
	 */
	public static void addLink(HttpMethod httpMethod, String rel, String uri, String type) {
		Link link = new Link(httpMethod.name(), rel, uri, null);
		link.setType(type);
		ROOT_LINKS.add(link);
	}

	public static void addSecureLink(HttpMethod httpMethod, String rel, String uri, String type, Collection<String> capabilities) {
		Link link = new Link(httpMethod.name(), rel, uri, null);
		link.setType(type);
		ROOT_LINKS_MAP.put(link, capabilities);
	}
}
