/*
 * REST client bound to one service's root URL, with a request factory and an error handler that
 * turns error responses into exceptions. The service-name constructor first resolves the name to
 * an internal URL through the service registry and URL generator, then chains to the URL
 * constructor. getRootLinks fetches and caches the root document's links, and isAvailable probes
 * the root with HEAD. Both send the headers from makeLocaleHeaders, which read the current
 * session's locale.
 */
package com.ralnoro.stress.rest.util;

import com.ralnoro.commons.rest.cas.TicketingRestTemplate;
import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.commons.rest.links.Links;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientException;

public class ServiceTemplate extends TicketingRestTemplate {
    private final static Logger log = Logger.getLogger(ServiceTemplate.class);
    private String rootUrl;
    /**
     * Volatile so that once a thread assigns the fully built list, other threads calling
     * getRootLinks see it.
     */
    private volatile List<Link> rootLinks;

    public static String resolveService(String name,
                                        ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator)
            throws URISyntaxException {
        // The user tag is looked up only when info logging is on, and any failure there is
        // swallowed, so the lookup never fails just for a log label.
        String tag = "";
        boolean infoEnabled = log.isInfoEnabled();
        if (infoEnabled) {
            try {
                tag = Objects.whoAreYou(RiskSessionHolder.getSession()) + " "; // get
                                                                               // user
                                                                               // info
            } catch (Throwable t) {
                // ignore
            }
        }
        ServiceParameters serviceParameters = new ServiceParameters(name,
                ServiceType.REST);
        RegisteredService service = registry.getService(serviceParameters);

        // An unknown name fails as a RestClientException wrapping a 404 StressError with error
        // code 0 and a localized message.
        if (service == null) {
            StressError error = new StressError(HttpStatus.NOT_FOUND.value(), 0,
                    I18NResolver.getText("rest.service.template.unknown.service.fmt.txt", RiskSessionHolder.getSession().getLocale(),name));
            throw new RestClientException(error.getMessage(), new RestException(error));
        }
        String url = service.getUrl();
        if (infoEnabled)
            log.info(tag + "Service URL for '" + name + "' is   " + url);
        String context = "/";
        if (!StringUtils.isEmpty(url)) {
            String[] parms = url.split("/", 5);

            if (parms.length >= 5)
                context = parms[4];
        }
        // The registry's URL supplies only the context; the returned URL is rebuilt by the
        // generator from the application name.
        url = urlGenerator.generateInternalUrl(
                service.getApplicationName(), context, "");
        if (infoEnabled)
            log.info(tag + "Generated URL for '" + name + "' is " + url);
        return url;
    }

    /**
     * Constructor that uses a Service Registry call to resolve the service name
     * instead of uses a fixed path to the service instance.
     *
     * @param serviceName
     * @param requestFactory
     * @param registry
     * @param urlGenerator
     * @throws URISyntaxException
     */
    public ServiceTemplate(final String serviceName,
            ClientHttpRequestFactory requestFactory,
            ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator)
            throws URISyntaxException {
        this(resolveService(serviceName, registry, urlGenerator), requestFactory);
    }

    public ServiceTemplate(String serviceUrl,
            ClientHttpRequestFactory requestFactory) throws URISyntaxException {
        // The parent gets only the path part, while rootUrl keeps the full URL used for the
        // requests below; a malformed URL throws URISyntaxException.
        super(new URI(serviceUrl).getPath());
        this.rootUrl = serviceUrl;

        setRequestFactory(requestFactory);
        setErrorHandler(new ResponseErrorHandler() {
            // Whether a response counts as an error is left to Spring's default handler, which
            // flags 4xx and 5xx statuses.
            private ResponseErrorHandler errorHandler = new DefaultResponseErrorHandler();

            @Override
            public boolean hasError(ClientHttpResponse response)
                    throws IOException {
                return errorHandler.hasError(response);
            }

            @Override
            public void handleError(ClientHttpResponse response)
                    throws IOException {
                // 403 and 401 become AccessDeniedException with a localized message, and the body
                // is not read.
                if (response.getStatusCode() == HttpStatus.FORBIDDEN
                        || response.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                    String msgText = I18NResolver.getText("services.access.denied.txt", RiskSessionHolder.getSession().getLocale() );
                    throw new AccessDeniedException(msgText);
                    
                } else {
                    // Any other error body is parsed as StressError JSON; a body not in that form
                    // makes readValue throw its IOException instead of the RestClientException.
                    ObjectMapper objectMapper = new ObjectMapper();
                    StressError error = objectMapper.readValue(
                            response.getBody(), StressError.class);
                    throw new RestClientException(error.getMessage(),
                            new RestException(error));
                }
            }

        });

    }

    public String getRootUrl() {
        return rootUrl;
    }

    public void setRootUrl(String url) {
        this.rootUrl = url;
    }

    public List<Link> getRootLinks() throws Exception {
        // Fetched once and then cached with no refresh. If the request or parsing fails, nothing
        // is cached and the next call tries again.
        if (rootLinks == null) {
            // Built in a local list and assigned only when complete, so no caller sees a partial
            // list; two threads arriving before the assignment each fetch, and the later
            // assignment stays.
            List<Link> fetched = new ArrayList<Link>();
            HttpHeaders headers = makeLocaleHeaders();
            HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
            ResponseEntity<String> resp = exchange(rootUrl, HttpMethod.GET, entity, String.class); 
            Links links = new ObjectMapper().readValue(
                    resp.getBody(), new TypeReference<Links>() {
                    });
            fetched.addAll(links.getLinks());
            rootLinks = fetched;
        }
        return rootLinks;
    }

    public boolean isAvailable() {
        try {
            HttpHeaders headers = makeLocaleHeaders();
            HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
            ResponseEntity<?> resp = exchange(rootUrl, HttpMethod.HEAD, entity, Void.class);
            // Only 200 counts as available; any other status the handler lets through, and any
            // exception, including the error handler's, gives false.
            return resp.getStatusCode() == HttpStatus.OK;
        } catch (Exception x) {
            if (log.isTraceEnabled()) {
                String tag = "";
                try {
                    tag = Objects.whoAreYou(RiskSessionHolder.getSession()) + " ";
                } catch (Throwable t) {
                    // ignore
                }
                log.trace(tag + "Unable to contact " + rootUrl, x);
            }
        }
        return false;
    }
    
    public HttpHeaders makeLocaleHeaders() {
        HttpHeaders headers = new HttpHeaders();
        // add appends rather than replaces, so the header carries the session locale first and the
        // JVM default second; this needs a current session.
        headers.add("Accept-Language", RiskSessionHolder.getSession().getLocale().toString());
        //add default locale header
        headers.add("Accept-Language", Locale.getDefault().toString());
        // set replaces any earlier User-Agent value.
        headers.set("User-Agent", "MSIE");
        return headers;
    }
}
