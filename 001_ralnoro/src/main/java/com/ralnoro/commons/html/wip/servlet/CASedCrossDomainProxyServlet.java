/*
 * Proxies GET, POST, PUT and DELETE requests to the URL in the sas-commons-destUrl parameter and
 * streams the remote answer back. Each verb handler calls invokeService, which reads the
 * parameters. invokeService then calls doInvokeService, which has _doInvokeService build and send
 * the outgoing request and then copies status, headers and body into the servlet response. When
 * sas-commons-auth is true, a service ticket from CommonsUtil is appended to the URL. The
 * excluded-header list is set in init and read on every request.
 */
package com.ralnoro.commons.html.wip.servlet;

import com.ralnoro.commons.html.util.CommonsUtil;
import com.ralnoro.commons.html.wip.util.CommonsWipUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.FileCopyUtils;

@WebServlet(name="CASedCrossDomainProxy", urlPatterns={"/CASedCrossDomainProxy/*"}, loadOnStartup=1)
public class CASedCrossDomainProxyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	// Default headers kept out of the forwarded request; init replaces the whole array when the
	// context parameter is set, so a configured list must repeat any of these it still wants
	// excluded.
	private String[] excludedHeaders = new String[]{"Host", "iv-user", "iv-groups", "iv_server_name"};

	private static Logger logger = Logger.getLogger(CASedCrossDomainProxyServlet.class);

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		String excludeHeaderConfig = getServletContext().getInitParameter("sas-commons-cdps-exclude-request-headers");
		if (excludeHeaderConfig != null) {
			excludeHeaderConfig = excludeHeaderConfig.trim();
			// Entries are not trimmed one by one, so "Host, iv-user" keeps the leading space
			// before iv-user.
			excludedHeaders = excludeHeaderConfig.split(",");
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		invokeService(req, resp, HttpMethod.GET);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		invokeService(req, resp, HttpMethod.POST);
	}

	@Override
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		invokeService(req, resp, HttpMethod.DELETE);
	}

	@Override
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		invokeService(req, resp, HttpMethod.PUT);
	}

	protected void invokeService(HttpServletRequest req, HttpServletResponse resp, HttpMethod method) throws ServletException {
		final String destUrl = req.getParameter("sas-commons-destUrl");
		if (destUrl == null) {
			throw new ServletException("Request parameter sas-commons-destUrl can not be null");
		}
		String authenticateStrParam = req.getParameter("sas-commons-auth");
		// A missing parameter, or any value other than a case-insensitive "true", gives false.
		boolean authenticate = (authenticateStrParam != null)? Boolean.valueOf(authenticateStrParam).booleanValue():false;
		try {
			doInvokeService(req, resp, method, destUrl, authenticate);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			throw new ServletException(e);
		}
	}

	protected ClientHttpResponse _doInvokeService(HttpServletRequest servletReq, HttpMethod method, String destUrl, boolean authenticate) throws IOException {
		// URL without the service ticket, used for logging
		final String logUrl = destUrl;
		if (authenticate) {
			final String st = CommonsUtil.generateServiceTicket(destUrl);
			if (st != null) {
				if (destUrl.indexOf('?') < 0) {
					destUrl += "?";
				} else {
					destUrl += "&";
				}
				destUrl += "ticket=" + st;
			}
		}
		URI uri = URI.create(destUrl);
		HttpComponentsClientHttpRequestFactory fac = CommonsWipUtil.getHttpComponentsClientHttpRequestFactory();
		logger.debug("Sending " + method + " request to: " + logUrl);
		ClientHttpRequest proxyReq = fac.createRequest(uri, method);

		HttpHeaders proxyReqHeaders = proxyReq.getHeaders();
		Enumeration<String> inHeaders = servletReq.getHeaderNames();
		String inHeader;
		while (inHeaders.hasMoreElements()) {
			inHeader = inHeaders.nextElement();
			// Every value of a kept header is copied, replacing anything already set under that
			// name.
			if (!excludedHeadersContain(inHeader)) {
				Enumeration<String> inHeaderValues = servletReq.getHeaders(inHeader);
				proxyReqHeaders.put(inHeader, Collections.list(inHeaderValues));
			}
		}
		if (HttpMethod.GET != method) {
			OutputStream proxyBody = proxyReq.getBody();
			String contentType = servletReq.getContentType();
			// Form posts are rebuilt from the parameter map instead of streamed, because reading
			// parameters earlier, as invokeService and the filters do, makes the container consume
			// the form body.
			if ((method == HttpMethod.POST) && StringUtils.containsIgnoreCase(contentType,"application/x-www-form-urlencoded")) {
				String reqBody = toQueryString(servletReq.getParameterMap());
				if (reqBody != null) {
					FileCopyUtils.copy(reqBody.getBytes(), proxyBody);
				}
			} else if (servletReq.getInputStream() != null && proxyBody != null) {
				FileCopyUtils.copy(servletReq.getInputStream(), proxyBody);
			}
		}
		return proxyReq.execute();
	}

	protected void doInvokeService(HttpServletRequest servletReq, HttpServletResponse servletResp, HttpMethod method, final String destUrl, boolean authenticate) throws IOException {
		ClientHttpResponse proxyResp =  _doInvokeService(servletReq, method, destUrl, authenticate);
		// The whole request is built and sent once more, with another call to
		// generateServiceTicket; the first response is closed first.
		if (authenticate && proxyResp.getStatusCode() == HttpStatus.UNAUTHORIZED) {
			proxyResp.close();
			proxyResp = _doInvokeService(servletReq, method, destUrl, true);
		}
		servletResp.setStatus(proxyResp.getStatusCode().value());
		// A 304 is passed on with its status and a zero Content-Length only; no remote headers or
		// body are copied.
		if (proxyResp.getStatusCode() == HttpStatus.NOT_MODIFIED) {
			servletResp.setIntHeader(HttpHeaders.CONTENT_LENGTH, 0);
			return;
		}
		HttpHeaders proxyRespHeaders = proxyResp.getHeaders();
		Set<String> proxyRespHeaderNames = proxyRespHeaders.keySet();
		for (String proxyRespHeader:proxyRespHeaderNames) {
			// The Transfer-Encoding header is not passed on to the client
			if(proxyRespHeader.equalsIgnoreCase("Transfer-Encoding")){
				continue;
			}
			List<String> proxyResHeaderValues = proxyRespHeaders.get(proxyRespHeader);
			for (String proxyResHeaderValue:proxyResHeaderValues) {
				servletResp.addHeader(proxyRespHeader, proxyResHeaderValue);
			}
		}
		// FileCopyUtils.copy closes both streams when it finishes.
		if (proxyResp.getBody() != null && servletResp.getOutputStream() != null) {
			FileCopyUtils.copy(proxyResp.getBody(), servletResp.getOutputStream());
		}
		proxyResp.close();
	}

    // Emits one key=value pair per value, joined by '&', skipping keys that start with
    // sas-commons- and URL-encoding only values as UTF-8. Example: {a=[1,2], b=[x y]} gives
    // a=1&a=2&b=x+y in map order; a null map gives "".
    public static String toQueryString(Map<String, String[]> map) throws UnsupportedEncodingException {
        if (map == null) {
            return "";
        }
        boolean first = true;
        String result = "";
        Iterator<String> itr = map.keySet().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            if (key.startsWith("sas-commons-")) {
            	continue;
            }
            String[] values = map.get(key);
            for (String val:values) {
	           	if (!first) {
	           		result = result + "&";
	           	}
	           	result = result + key + "=" + URLEncoder.encode(val, "UTF-8");
	           	first = false;
           }
        }
        return result;
    }

    private boolean excludedHeadersContain(String val) {
        for (String header:excludedHeaders) {
        	// The configured entry is tested for ending with the incoming name, ignoring case:
        	// entry "iv-user" also matches header "user".
        	if (StringUtils.endsWithIgnoreCase(header, val)) {
        		return true;
        	}
        }
        return false;
    }

	@Override
    public void destroy() {
		try {
			super.destroy();
			// Any exception from shutdown is swallowed, so destroy never throws.
			CommonsWipUtil.getHttpComponentsClientHttpRequestFactory().destroy();
		} catch (Exception e) {
		}
    }
}
