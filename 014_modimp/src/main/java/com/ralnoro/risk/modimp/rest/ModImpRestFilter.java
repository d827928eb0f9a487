package com.ralnoro.risk.modimp.rest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;

/**
 * Servlet filter that maps the old vendor media type in the Content-Type header to the new one
 */
public class ModImpRestFilter implements Filter {
	private static final String OLD_VND_SAS_MODIMP = "application/vnd.sas.modimp";
	private static final String NEW_VND_SAS_MODIMP = "application/vnd.sas.risk.modimp";

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {		
		ServletRequest effectiveRequest = request;
		// StringUtils.contains is null-safe, so requests with no content type pass through
		// unwrapped.
		if (StringUtils.contains(effectiveRequest.getContentType(), OLD_VND_SAS_MODIMP)) {
			effectiveRequest = new HttpServletRequestWrapperExtension((HttpServletRequest) effectiveRequest);
		}
		chain.doFilter(effectiveRequest, response);
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		// Nothing
	}

	public void destroy() {
		// Nothing
	}
	
	// Maps the old media type to the new one, so all old style requests are converted to new ones
	private final class HttpServletRequestWrapperExtension extends HttpServletRequestWrapper {
		private HttpServletRequestWrapperExtension(HttpServletRequest request) {
			super(request);
		}

		@Override
		public String getHeader(String name) {
			String headerValue = super.getHeader(name);
			// Only the Content-Type header is rewritten; here it is known to be present because
			// the wrapper is only created when it holds the old type.
			if (name.equalsIgnoreCase("Content-Type")) {
				// The old type is a prefix of the new one, so a value already holding the new type
				// is not matched by the filter check and is never rewritten twice.
				headerValue = headerValue.replace(OLD_VND_SAS_MODIMP, NEW_VND_SAS_MODIMP);
			}
			return headerValue;
		}

		/**
		 * Overridden so callers of getContentType see the rewritten value too, not only those of
		 * getHeader.
		 */
		public String getContentType() {
			return getHeader("Content-Type");
		}
	}

}
