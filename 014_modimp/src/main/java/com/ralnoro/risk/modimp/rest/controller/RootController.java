/*
 * Holds the application's root entry-point links in two static registries, which controllers fill
 * from their static initializers, and hands them out on each request. Plain links sit in a list
 * that every caller receives. Secure links sit in a map from each link to the actions it needs,
 * and populateEntryPoints adds one only when the session user's granted actions contain all of
 * those actions. A link appears only after the class that registers it has been loaded.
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

/**
 * Controller used to generate the root link.
 */
@Component("SASModelImplementationPlatform")
public class RootController implements RestEntryPointsProvider
{
    /**
     * Plain links kept in registration order; every caller gets all of them, and nothing stops the
     * same link being added twice.
     */
    private static final List<Link> ROOT_LINKS = new ArrayList<Link>();
    /**
     * Secure links mapped to the actions they need; being a HashMap, it hands them out in no fixed
     * order, not in the order they were registered.
     */
    private static final Map<Link, Collection<String>> ROOT_LINKS_MAP = new HashMap<Link, Collection<String>>();

	public RootController() {}

	@Override
	public void populateEntryPoints(Links links, HttpServletRequest request)
	{
		for(Link link : ROOT_LINKS) {
			links.add(link);
		}
		// Reads the user from the current risk session, so this method depends on a session with a
		// user being in place.
		RiskUser u = RiskSessionHolder.getSession().getUser();
		Collection<String> grantedActions = u.getGrantedActions();
		for(Map.Entry<Link, Collection<String>> entry : ROOT_LINKS_MAP.entrySet()) {
			Collection<String> capabilities = entry.getValue();
			// containsAll means every listed action must be granted; an empty capabilities
			// collection lets the link through for any user.
			if (grantedActions.containsAll(capabilities)) {
				links.add(entry.getKey());
			}
		}
	}

	@Override
	public RestEntryPointsProvider.Type getType()
	{
		// Reports these entry points as application-level links.
		return RestEntryPointsProvider.Type.APPLICATION;
	}

	public static void addLink(HttpMethod httpMethod, String rel, String uri,
			String type) {
		addLink(httpMethod, rel, uri, type, null);
	}

	public static void addCollectionLink(HttpMethod httpMethod, String rel,
			String uri, String itemType) {
		// Collection links take the collection media type as their type and carry the given type
		// as the item type.
		Link link = new Link(httpMethod.name(), rel, uri, null);
		link.setType("application/vnd.sas.collection");
		link.setItemType(itemType);
		ROOT_LINKS.add(link);
	}

	public static void addLink(HttpMethod httpMethod, String rel, String uri,
			String type, String responseType) {
		Link link = new Link(httpMethod.name(), rel, uri, null);
		link.setType(type);
		link.setResponseType(responseType);
		ROOT_LINKS.add(link);
	}

	public static void addPostLink(HttpMethod httpMethod, String rel, String uri,
			String requestType, String responseType) {
		addCustomPostLink(httpMethod, rel, uri, requestType, responseType, null);
	}

	public static void addPostRetCollectionLink(HttpMethod httpMethod,
			String rel, String uri, String requestType, String responseType) {
		// For POSTs that return a collection, the response type is the collection media type and
		// the caller's response type becomes the item type.
		addCustomPostLink(httpMethod, rel, uri, requestType,
				"application/vnd.sas.collection", responseType);
	}

	public static void addCustomPostLink(HttpMethod httpMethod, String rel,
			String uri, String requestType, String responseType,
			String responseItemType) {
		Link link = new Link(httpMethod.name(), rel, uri, null);
		link.setType(requestType);
		link.setResponseType(responseType);
		link.setResponseItemType(responseItemType);
		ROOT_LINKS.add(link);
	}

	/**
	 * Unlike the other add methods, this one writes to the secure map, so the link is filtered per
	 * user by the given capabilities.
	 */
	public static void addSecureLink(HttpMethod httpMethod, String rel, String uri,
			String requestType, String responseType, Collection<String> capabilities) {
		Link link = new Link(httpMethod.name(), rel, uri, null);
		link.setType(requestType);
		link.setResponseType(responseType);
		ROOT_LINKS_MAP.put(link, capabilities);
	}

	public static void addLink(Link link) {
		ROOT_LINKS.add(link);
	}

}
