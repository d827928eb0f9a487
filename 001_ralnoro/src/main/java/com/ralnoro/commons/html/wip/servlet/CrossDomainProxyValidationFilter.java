/*
 * Lets a proxy request through only when its sas-commons-destUrl points at an allowed host, and
 * otherwise answers 403. The host prefix is checked against the system known hosts, then against
 * hosts configured for the proxy, and, in dev mode only, against a built-in URL pattern. Holder
 * loads the host sets and pattern on its first use, so the init parameter read in init counts only
 * if it is set before the first request reaches isAllowed.
 */
package com.ralnoro.commons.html.wip.servlet;

import com.ralnoro.commons.html.util.CommonsUtil;
import com.ralnoro.commons.html.wip.util.CommonsWipUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebFilter(filterName="CrossDomainProxyValidationFilter", displayName="com.ralnoro.commons.html.servlet.CrossDomainProxyValidationFilter", servletNames={ "CASedCrossDomainProxy" }, dispatcherTypes={DispatcherType.REQUEST, DispatcherType.FORWARD})
public class CrossDomainProxyValidationFilter implements Filter {

	private static Logger logger = Logger.getLogger(CrossDomainProxyValidationFilter.class);

	private static String internalHosts = "http(s)?://.*.vendor.example.*";
	// Set by init and read once by Holder; used only when CommonsWipUtil returns no configured
	// host set.
	private static String filterConfiguredOptions = null;

	private static class Holder {
		static Set<String> configuredKnownHosts = null;
		static Set<String> systemKnownHosts = null;
		static Pattern internalHostsPattern = null;

		static {
			// Outside dev mode the pattern stays null, which turns off the last check in
			// isAllowed.
			if (CommonsUtil.isDevModeON()) {
				try {
					internalHostsPattern = Pattern.compile(internalHosts);
				} catch (PatternSyntaxException e) {
					logger.debug(e.getMessage(), e);
				}
			}
			Set<String> configKnownHosts = CommonsWipUtil.getKnownHostsConfiguredForCrossDomainProxy();
			if (null != configKnownHosts) {
				configuredKnownHosts	= configKnownHosts;
			} else if (null != filterConfiguredOptions) {
				configuredKnownHosts = CommonsWipUtil.commaDelimitedListToSet(filterConfiguredOptions);
			}
			if (null != CommonsWipUtil.getSystemKnownHosts()) {
				systemKnownHosts = CommonsWipUtil.getSystemKnownHosts();
			}
		}
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest sreq, ServletResponse sres, FilterChain fc) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) sreq;
		String destUrl = req.getParameter("sas-commons-destUrl");
		if (isAllowed(destUrl)) {
			fc.doFilter(req, sres);
		} else {
			forbiddenResponse(req, (HttpServletResponse)sres, destUrl);
		}
	}

	@Override
	public void init(FilterConfig fc) throws ServletException {
		if (null != fc) {
			filterConfiguredOptions = fc.getInitParameter("sas.web.cdps.knownHosts");
		}
	}

	private boolean isAllowed(String destUrl) throws ServletException {
		if (destUrl == null) {
			// A missing parameter ends the request with a ServletException instead of a 403.
			throw new ServletException("Request parameter sas-commons-destUrl can not be null.");
		}

		try {
			destUrl = destUrl.toLowerCase();
			String destUrlHost = destUrl.substring(0, destUrl.indexOf("/", (destUrl.indexOf("//")+2))+1);
			// With no slash after the host, the prefix is empty and the URL is refused.
			if( StringUtils.isEmpty(destUrlHost)){
				return false;
			}


			if (null != Holder.systemKnownHosts && Holder.systemKnownHosts.contains(destUrlHost)) {
				return true;
			}

			/*
			 * Pluggable. The commons knownHosts configuration setting
			 * always takes precedence over what is set up in
			 * web.xml.
			 */
			if (Holder.configuredKnownHosts != null && Holder.configuredKnownHosts.contains(destUrlHost)) {
				logger.warn("Allowing invocation of a possible external url:" + destUrl);
				return true;
			}
			/*
			 * Internal hosts are only allowed in dev mode.
			 */
			if (Holder.internalHostsPattern != null
					&& Holder.internalHostsPattern.matcher(destUrl).matches()) {
				return true;
			}

			return false;
		} catch (IndexOutOfBoundsException iobe) {
			// ignore :- Probably invalid URL.
			if (logger.isDebugEnabled()) {
				logger.debug(iobe);
			}
			return false;
		}

	}

	private void forbiddenResponse(HttpServletRequest req, HttpServletResponse res, String destUrl) throws IOException {
		logger.warn("Blocked invocation of destination url:" + destUrl + " through Cross domain proxy.");
			// The destination is HTML-escaped before it goes into the localized message; the
			// second argument names the init parameter that lists allowed hosts.
			res.sendError(HttpServletResponse.SC_FORBIDDEN, MessageFormat.format(RB.getStringResource("cdps.error.fmt", req.getLocale()),
				StringEscapeUtils.escapeHtml(destUrl), "sas.web.cdps.knownHosts"));
	}
}
