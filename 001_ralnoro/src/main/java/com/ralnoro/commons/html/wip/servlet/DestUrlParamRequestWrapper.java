/*
 * Reports the URL given at construction as sas-commons-destUrl, so later filters and the proxy see
 * the rewritten address; other parameters come from the wrapped request.
 */
package com.ralnoro.commons.html.wip.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

class DestUrlParamRequestWrapper extends HttpServletRequestWrapper {
	String destUrl = null;

	public DestUrlParamRequestWrapper(HttpServletRequest request, String destUrl) {
		super(request);
		this.destUrl = destUrl;
	}

	@Override
	public String getParameter(String name) {
		if (name.equals("sas-commons-destUrl")) {
			return destUrl;
		} else {
			return super.getParameter(name);
		}
	}

}
