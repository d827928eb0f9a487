/*
 * Builds a ticketing REST template whose list of URI path fragments comes from the service
 * registry, and installs an error handler that turns error responses into StressException. For
 * each service name, getUrlForService looks the service up as a REST service and rebuilds a
 * context path from the registered URL. It then asks the URL generator for an internal URL.
 * getUrlsForServices keeps only the path of that URL, or the raw service name when no URL results
 * or it cannot be parsed. The name list given here is empty, so the superclass receives an empty
 * list.
 */
package com.ralnoro.stress.security;

import com.ralnoro.commons.rest.cas.TicketingRestTemplate;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.svcs.config.client.UrlGeneratorInterface;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

public class StressTicketingRestTemplate extends TicketingRestTemplate {
    
    private static final Log log = LogFactory.getLog(StressTicketingRestTemplate.class);
    
    private static List<String> getServiceUriFragments(ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) {
        // With no names in this array, the loop in getUrlsForServices never runs and the returned
        // list is empty.
        List<String> services = Arrays.asList(new String[] {
        });
        
        return getUrlsForServices(services, registry, urlGenerator);
    }
    
    private static List<String> getUrlsForServices(List<String> services, ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) {
        List<String> list = new ArrayList<String>();
        for (String service : services) {
            String url = StressTicketingRestTemplate.getUrlForService(service, registry, urlGenerator);
            // A null or empty URL (no registry, unknown service or generator failure) falls back
            // to the bare service name as the fragment.
            if (StringUtils.isEmpty(url)) {
                list.add(service);
            } else {
                log.info(service + "URL == " + url);
                try {
                    URI uri = new URI(url);
                    list.add(uri.getPath());
                } catch (URISyntaxException e) {
                    list.add(service);
                }
            }
        }
        return list;
        
    }
    
    private static String getUrlForService(String serviceName, ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) {
        // Stays null unless the registry, the service lookup and URL generation all succeed.
        String svcUrl = null;
        
        if (registry != null) {
            ServiceParameters parameters = new ServiceParameters(serviceName, ServiceType.REST);
            RegisteredService service = registry.getService(parameters);
            if (service != null) {
                String url = service.getUrl();
                StringBuffer context = new StringBuffer();
                if (null != url && url.length() > 0) {
                    String[] params = url.split("/");
                    for (int i = 4; i < params.length; i++) {
                        context.append(params[i]).append("/");
                    }
                }
                
                try {
                    // The generator combines the registered application name with the rebuilt
                    // context; an exception is logged and the URL stays null.
                    svcUrl = urlGenerator.generateInternalUrl(
                            service.getApplicationName(),
                            context.toString(),
                            "");
                } catch (Exception e) {
                    log.warn("Unable to construct URL for service named '" +
                            serviceName + "'", e);
                }
            } else {
                log.warn("Unable to locate service named '" + serviceName +
                        "' in the service registry");
            }
        } else {
            log.warn("Unable to retrieve the service registry");
        }
        
        return svcUrl;
    }

    public StressTicketingRestTemplate(ClientHttpRequestFactory requestFactory, ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) {

        // Fragments are computed in a static call because the superclass constructor must run
        // first and needs them.
        super(getServiceUriFragments(registry,urlGenerator));
        setRequestFactory(requestFactory);
        setErrorHandler(new ResponseErrorHandler() {
            private ResponseErrorHandler errorHandler = new DefaultResponseErrorHandler();

            @Override
            public boolean hasError(ClientHttpResponse response) throws IOException {
                // The default handler decides which status codes count as errors.
                return errorHandler.hasError(response);
            }

            @Override
            public void handleError(ClientHttpResponse response) throws IOException {
                // The body is expected to be JSON matching Error; if it does not parse, Jackson's
                // IOException propagates instead of a StressException.
                ObjectMapper objectMapper = new ObjectMapper();
                com.ralnoro.commons.rest.util.Error error = objectMapper.readValue(response.getBody(),
                        com.ralnoro.commons.rest.util.Error.class);
                // The server's message and remediation are copied into the StressException, with
                // the parsed error wrapped as its cause.
                throw new StressException(error.getMessage(), null, error.getRemediation(), null, new RestException(error));
            }
        });
    }

}
