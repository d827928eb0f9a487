/*
 * Rewrites the proxy destination from a known external address to an internal one when the system
 * properties sas.web.html.cdps.use.internal.urls and sas.retry.internal.url are both true. It cuts
 * the scheme-and-host prefix from sas-commons-destUrl and checks it against the system known
 * hosts. It then adds the first path segment and looks that key up in the external-to-internal
 * map. On a hit, the request is wrapped in DestUrlParamRequestWrapper so later code sees the new
 * URL; otherwise it passes on unchanged.
 */
package com.ralnoro.commons.html.wip.servlet;

import com.ralnoro.commons.html.wip.util.CommonsWipUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@WebFilter(filterName="CDPExternal2InternalUrlFilter", displayName="com.ralnoro.commons.html.wip.servlet.CDPExternal2InternalUrlFilter",  servletNames={"CASedCrossDomainProxy"}, dispatcherTypes={DispatcherType.REQUEST, DispatcherType.FORWARD})
public class CDPExternal2InternalUrlFilter implements Filter {

	// Read once at class load; changing the properties later has no effect.
	private static boolean isThisFilterOn = Boolean.getBoolean("sas.web.html.cdps.use.internal.urls");
	private static boolean isSasRetryInternalUrl = Boolean.getBoolean("sas.retry.internal.url");

	private static Logger logger = Logger.getLogger(CDPExternal2InternalUrlFilter.class);

	// Loaded on first use of Holder, which happens only when both switches are on; either value
	// may be null.
	static class Holder {
		static Set<String> systemKnownHosts = null;
		static Map<String, String> systemExt2IntUrlMap = null;
		static {
			systemKnownHosts = CommonsWipUtil.getSystemKnownHosts();
			systemExt2IntUrlMap = CommonsWipUtil.getSystemExternalToInternalUrlMap();
		}
	}

	@Override
	public void init(FilterConfig fc) throws ServletException {
	}


	@Override
	public void doFilter(ServletRequest sreq, ServletResponse sres, FilterChain fc) throws IOException, ServletException {
		ServletRequest req = (HttpServletRequest) sreq;
		if (isThisFilterOn && isSasRetryInternalUrl) {
			 String destUrl = ((HttpServletRequest) req).getParameter("sas-commons-destUrl");
			if (destUrl == null) {
				throw new ServletException("Request parameter sas-commons-destUrl can not be null.");
			}
			try {
				String destUrlDomain = destUrl.substring(0, destUrl.indexOf("/", (destUrl.indexOf("//")+2))+1);
				if( StringUtils.isNotEmpty(destUrlDomain)){
					String lowerCaseDestUrlDomain = destUrlDomain.toLowerCase();
					if (null != Holder.systemKnownHosts && Holder.systemKnownHosts.contains(lowerCaseDestUrlDomain)){

						//get destination ip/domain and destination web context only.
						String destWebContext = null;
						int slashCharIndexAfterDomain = destUrl.indexOf("/",(destUrlDomain.length()));
						int queryCharIndexAfterDomain = destUrl.indexOf("?",(destUrlDomain.length()));

						if(slashCharIndexAfterDomain == -1 && queryCharIndexAfterDomain == -1){
							destWebContext = destUrl.substring(destUrlDomain.length());
						}else if(slashCharIndexAfterDomain != -1 && queryCharIndexAfterDomain == -1){
							destWebContext = destUrl.substring(destUrlDomain.length(), slashCharIndexAfterDomain);
						}else if(slashCharIndexAfterDomain == -1 && queryCharIndexAfterDomain != -1){
							destWebContext = destUrl.substring(destUrlDomain.length(), queryCharIndexAfterDomain);
						}else if(queryCharIndexAfterDomain != -1 && slashCharIndexAfterDomain != -1 && slashCharIndexAfterDomain > queryCharIndexAfterDomain){
							destWebContext = destUrl.substring(destUrlDomain.length(), queryCharIndexAfterDomain);
						}else if(queryCharIndexAfterDomain != -1 && slashCharIndexAfterDomain != -1 && slashCharIndexAfterDomain < queryCharIndexAfterDomain){
							destWebContext = destUrl.substring(destUrlDomain.length(), slashCharIndexAfterDomain);
						}

						if (null != Holder.systemExt2IntUrlMap) {
							String internalUrl = Holder.systemExt2IntUrlMap.get(lowerCaseDestUrlDomain + destWebContext);
							if (internalUrl != null) {
								req = new DestUrlParamRequestWrapper((HttpServletRequest) req, destUrl.replace(destUrlDomain+destWebContext,internalUrl));
							}
						}
					}
				}
			} catch (IndexOutOfBoundsException iobe) {
				// ignore :- Probably invalid URL; the request is passed on unchanged.
			if (logger.isDebugEnabled()) {
					logger.debug(iobe);
			}
			}
		}
		fc.doFilter(req, sres);
	}

	@Override
	public void destroy() {
	}

}
