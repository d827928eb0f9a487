/*
 * Wraps a request so the proxy servlet reads a fixed destination URL and authentication flag from
 * the two sas-commons parameters, while every other parameter lookup goes to the wrapped request.
 */
package com.ralnoro.commons.html.wip.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public final class CASedCrossDomainProxyRequestWrapper extends HttpServletRequestWrapper {

	private final String destUrl;
	private final boolean authenticate;

	public CASedCrossDomainProxyRequestWrapper(HttpServletRequest request, String destUrl, boolean authenticate) {
		super(request);
		this.destUrl = destUrl;
		this.authenticate = authenticate;
	}

	@Override
	public String getParameter(String name) {
		if ("sas-commons-destUrl".equals(name)) {
			return destUrl;
		} else
		if ("sas-commons-auth".equals(name)) {
			// Gives "true" or "false", which invokeService parses back with Boolean.valueOf.
			return Boolean.toString(authenticate);
		} else {
			return super.getParameter(name);
		}
	}
}
