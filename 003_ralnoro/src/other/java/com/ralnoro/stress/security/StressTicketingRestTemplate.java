/*
 * Builds a ticketing REST template whose list of protected URI paths comes from the service
 * registry, and whose error handler turns failed responses into a StressException. At construction
 * the static helpers resolve each service name to an internal URL through the registry and URL
 * generator, keeping only that URL's path; if resolution fails, the bare service name is used
 * instead. Errors are detected by Spring's default handler, and the response body is then read as
 * a JSON Error whose message and remediation fill the exception.
 */
package com.ralnoro.stress.security;

import com.ralnoro.commons.rest.cas.TicketingRestTemplate;
import com.ralnoro.commons.rest.util.RestException;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.rest.controller.BaseController;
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

/**
 * A custom ticketing REST template for the registered services that turns REST error responses into a
 * StressException.
 *
 */
public class StressTicketingRestTemplate extends TicketingRestTemplate {

    /**
     * Logs under BaseController's category, so messages from this class appear with that
     * controller's output.
     */
    private static final Log log = LogFactory.getLog(BaseController.class);

    // Looks up the URI paths of the services handled by this template
    private static List<String> getServiceUriFragments(ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) {

        List<String> services = Arrays.asList("/SASModelRisk");
        return getUrlsForServices(services, registry, urlGenerator);
    }

    // Get the URLs of the REST services we wish to authenticate
    private static List<String> getUrlsForServices(List<String> services, ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) {
        List<String> list = new ArrayList<String>();

        for (String service : services) {
            String url = getUrlForService(service, registry, urlGenerator);
            // A null or empty lookup result falls back to the bare service name, as does a URL
            // that does not parse, so the list always has exactly one entry per service.
            if (StringUtils.isEmpty(url)) {
                list.add(service);
            } else {
                log.info(service + "URL == " + url);
                try {
                    URI uri = new URI(url);
                    // Scheme, host and port are dropped, and only the path, such as
                    // /SASModelRisk/rest/, is kept.
                    list.add(uri.getPath());
                } catch (URISyntaxException e) {
                    list.add(service);
                }
            }
        }

        return list;
    }

    // Find the URL for the given service
    private static String getUrlForService(String serviceName, ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) {
        String svcUrl = null;
        if (registry != null) {
            ServiceParameters parameters = new ServiceParameters(serviceName, ServiceType.REST);
            RegisteredService service = registry.getService(parameters);
            if (service != null) {
                // Keep the path segments after the application root as the context
                String url = service.getUrl();
                StringBuffer context = new StringBuffer();
                if (url != null && url.length() > 0) {
                    String[] params = url.split("/");
                    for (int i = 4; i < params.length; i++) {
                        context.append(params[i]).append("/");
                    }

                }
                try {
                    // Any failure here is logged and leaves svcUrl null, which the caller treats
                    // as a fallback to the service name.
                    svcUrl = urlGenerator.generateInternalUrl(service.getApplicationName(), context.toString(), "");
                } catch (Exception e) {
                    log.warn("Unable to construct URL for service named '" + serviceName + "'", e);
                }
            } else {
                log.warn("Unable to locate service named '" + serviceName + "' in the service registry");
            }

        } else {
            log.warn("Unable to retrieve the service registry");
        }
        return svcUrl;
    }

    public StressTicketingRestTemplate(ClientHttpRequestFactory requestFactory, ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) {
        // The path list must be computed before super runs, which is why the helpers are static.
        super(getServiceUriFragments(registry, urlGenerator));

        setRequestFactory(requestFactory);

        setErrorHandler(new ResponseErrorHandler() {
            private ResponseErrorHandler errorHandler = new DefaultResponseErrorHandler();

            @Override
            public boolean hasError(ClientHttpResponse response) throws IOException {
                return errorHandler.hasError(response);
            }

            public void handleError(ClientHttpResponse response) throws IOException {
                // Assumes the error body is JSON for the shared Error type; a parse failure
                // surfaces as the reader's exception instead of a StressException.
                ObjectMapper objectMapper = new ObjectMapper();
                com.ralnoro.commons.rest.util.Error error = objectMapper.readValue(response.getBody(), com.ralnoro.commons.rest.util.Error.class);
                throw new StressException(error.getMessage(), null, error.getRemediation(), null, new RestException(error));
            }
        });

    }
}
