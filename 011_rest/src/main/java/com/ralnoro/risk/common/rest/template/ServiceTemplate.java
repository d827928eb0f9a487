package com.ralnoro.risk.common.rest.template;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.framework.commons.holders.LocaleHolder;
import com.ralnoro.risk.common.rest.messages.Messages;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.MDC;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.RequestCallback;
import org.springframework.web.client.ResponseExtractor;
import org.springframework.web.client.RestClientException;

public class ServiceTemplate extends ServiceTicketingRestTemplate {
	private final static Logger log = Logger.getLogger(ServiceTemplate.class);

	private URI rootUri;
	private volatile List<Link> rootLinks;

	/**
	 * Create a ServiceTemplate.
	 * 
	 * @param serviceUrl
	 *            url to be used as the root.
	 */
	public ServiceTemplate(String serviceUrl) throws URISyntaxException {
		super(serviceUrl);
		rootUri  = new URI(serviceUrl);
		// The template is set to throw access denied exceptions instead of absorbing them.
		setThrowAccessDeniedException(true);
	}

    /**
     * Create a ServiceTemplate
     *
     * @param serviceName the name of the requested service
     * @param requestFactory an instance of {@link ClientHttpRequestFactory}
     * @param registry an implementation of {@link ServiceRegistryInterface}
     * @param urlGenerator an implementation of {@link UrlGeneratorInterface}
     * @throws URISyntaxException
     */
	public ServiceTemplate(String serviceName, ClientHttpRequestFactory requestFactory,
			ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) throws URISyntaxException {
	    super(registry, urlGenerator, serviceName);
	    setThrowAccessDeniedException(true);
		// new URI never returns null, so an unknown service name surfaces from getUrlForService or
		// the URI constructor rather than from the check below.
		rootUri = new URI(getUrlForService(serviceName));
		if (rootUri == null) {
			String msg = Messages.getString("ServiceTemplate.unknown.service.fmt");
			final com.ralnoro.commons.rest.util.Error error = new com.ralnoro.commons.rest.util.Error(HttpStatus.NOT_FOUND.value(), 0, MessageFormat.format(msg, serviceName));
			throw new  RestClientException(error.getMessage(), new RestException(error));
		}
	}

	/**
	 * @return the root url used to find the service.
	 */
	public String getRootUrl() {
		return rootUri.toString();
	}

	/**
	 * Finds the root links for a service. The service url returns a Links object which is saved.
	 * 
	 * @return the root links for the associated server. these will always return the same links.
	 * @throws Exception
	 */
	public List<Link> getRootLinks() throws Exception {
		// Loaded once and then cached with no locking, so concurrent first calls can each fetch;
		// the list is assigned only after the fetch, so a failed fetch is tried again.
		if (rootLinks == null) {
			List<Link> fetched = new ArrayList<Link>();
			
			ResponseEntity<String> resp = getForEntity(rootUri, String.class);
			Links links = new ObjectMapper().readValue(resp.getBody(), new TypeReference<Links>() { });
			
			fetched.addAll(links.getLinks());
			rootLinks = fetched;
		}
		
		return rootLinks;
	}
	
	/**
	 * Performs a HEAD on the root URI of the service to check if it's available.
	 * It suppresses any errors and in that case returns false. 
	 * 
	 * @return true if HEAD returned 200/OK, otherwise false.
	 */
	public boolean isAvailable() {
		try {
			// Any exception counts as unavailable, and so does any status other than 200,
			// including other 2xx codes.
			ResponseEntity<?> resp = exchange(rootUri, HttpMethod.HEAD, new HttpEntity<Object>("parameters"), Void.class);
			return resp.getStatusCode() == HttpStatus.OK;
		}
		catch (Exception x) {
			if (log.isTraceEnabled()) {
				String tag = "";
				try {
					// Throwable is caught here so that building the trace tag can never change the
					// false result.
					tag = whoAreYou();
				} catch (Throwable t) {
					// tracing helper, not worth erroring out on it
				}
				log.trace(tag + " Unable to contact " + rootUri, x);
			}
			return false;			
		}
	}
	
	@Deprecated
	public HttpHeaders makeLocaleHeaders() {
		HttpHeaders headers = new HttpHeaders();
		Locale loc = LocaleHolder.get();
		if (loc != null)
			headers.add("Accept-Language", String.valueOf(loc));
		// The JVM default locale is always added after the held one as a second Accept-Language
		// value.
		headers.add("Accept-Language", Locale.getDefault().toString());
		headers.set("User-Agent", "MSIE");
		return headers;
	}
	
    /**
     * completes the partially qualified uri (usually passed in from a Link)
     * with the origin info (ip:port)
     * The example below:
     * PATH (passed in URI) --&gt; /specs/v1/allSpecs
     * ROOT (saved in rootUri) --&gt; http://specs.example:28081/specs/v1/specs
     * OUTPUT (created here) --&gt; http://specs.example:28081/specs/v1/allSpecs
     * If PATH begins with http/s OUTPUT = PATH
     */
	@Override
	protected <T> T doExecute(URI uri, HttpMethod method, RequestCallback requestCallback,
			ResponseExtractor<T> responseExtractor) {
        // Relative URIs take only scheme and authority from the root; the root's path is discarded
        // rather than joined to.
        if (!uri.isAbsolute()) {
            try {
                uri = new URI(rootUri.getScheme(), rootUri.getAuthority(), uri.getPath(), uri.getQuery(), uri.getFragment());
            } catch (URISyntaxException x) {
                throw new RestClientException("Unable to combine requested URI [" + uri + "] with Root URI [" + rootUri + "]", x);
            }
        }
        long startTime = System.currentTimeMillis();
		try {
			return super.doExecute(uri, method, requestCallback, responseExtractor);
		} finally {
			
			// Runs in finally so that the timing is logged for failed calls too.
			if(log.isDebugEnabled()) {
				String debugStr = "URL: " +  uri + " took " + (System.currentTimeMillis() - startTime) + "ms";
		        if (log.isTraceEnabled()) {
		        	log.trace(debugStr);
		        }
		        else {
		        	log.debug(debugStr);
		        }
			}

		}
	}
	
	private static String whoAreYou() {
		return "Session(" + MDC.get("riskSessionShortId") + ")";
	}

}
