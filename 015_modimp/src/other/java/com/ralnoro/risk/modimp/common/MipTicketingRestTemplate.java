/*
 * Configures a ticketing REST client whose URI fragments are the paths of two external services
 * resolved from the service registry. The constructor passes those fragments to the superclass,
 * installs an Apache HttpComponents request factory and an error handler that turns error
 * responses into MimException. Resolution runs from getServiceUriFragments through
 * getUrlsForServices to getUrlForService, and its result is cached in a static field shared by all
 * instances.
 */
package com.ralnoro.risk.modimp.common;

import com.ralnoro.commons.rest.cas.TicketingRestTemplate;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.util.Messages;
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
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

public class MipTicketingRestTemplate extends TicketingRestTemplate {
    private static final Log log = LogFactory.getLog(MipTicketingRestTemplate.class);

    /**
     * Registry names of the services whose paths are resolved for the superclass.
     */
    private final static List<String> EXTERNAL_SERVICES = Arrays
    		.asList(new String[] {"SASModelRiskManagement REST", "RiskCommonScenarioRepository" });
    
    /**
     * A listed service missing from the registry is logged at info rather than warn level.
     */
    private final static Collection<String> OPTIONAL_EXTERNAL_SERVICES = 
    		Arrays.asList(new String[] { "SASModelRiskManagement REST" });
    
    /**
     * Filled on the first constructor call and reused afterwards, so later instances get the first
     * result whatever registry and generator they pass.
     */
    private static List<String> urlsForServices;

    public MipTicketingRestTemplate(ServiceRegistryInterface registry, UrlGeneratorInterface urlGenerator) {
        // A static helper is needed here because the superclass constructor runs before any
        // instance state exists.
        super(getServiceUriFragments(registry, urlGenerator));
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
        this.setRequestFactory(requestFactory);
        this.setErrorHandler(new ResponseErrorHandlerImplementation());
    }

    /**
     * The value is in seconds and converted to milliseconds, e.g. 30 becomes 30000; the cast
     * relies on the factory installed in the constructor.
     */
    public void setReadTimeout(Integer readTimeout) {
        log.debug(String.format("Setting request read timeout to %d sec", readTimeout));
        ((HttpComponentsClientHttpRequestFactory) this.getRequestFactory()).setReadTimeout(readTimeout * 1000);
    }

    private final ObjectMapper objectMapper = new ObjectMapper();

    private final class ResponseErrorHandlerImplementation implements ResponseErrorHandler {
        private ResponseErrorHandler errorHandler;

        private ResponseErrorHandlerImplementation() {
            errorHandler = new DefaultResponseErrorHandler();
        }

        @Override
        public boolean hasError(ClientHttpResponse response) throws IOException {
            return errorHandler.hasError(response);
        }

        /**
         * Reads the response body as a JSON Error, substituting a localized
         * contact-your-administrator remediation when none is given.
         */
        @Override
        public void handleError(ClientHttpResponse response) throws IOException {
            String message = null;
            String remediation = null;
            Error error;

            try {
                error = objectMapper.readValue(response.getBody(), Error.class);
                message = error.getMessage();
                remediation = error.getRemediation();
                if (StringUtils.isEmpty(remediation)) {
                    remediation = Messages.getString("Common.Remedy.ContactSystemAdministrator.txt");
                }

                List<String> details = null;
                // A non-zero error code becomes the only detail entry; zero leaves details null.
                if (error.getErrorCode() != 0) {
                    details = Arrays.asList(String.valueOf(error.getErrorCode()));
                }
                throw new MimException(response.getStatusCode(), MimErrorType.INTERNAL_ERROR, message, remediation,
                        details);
            } catch (MimException e) {
                throw e;
            } catch (Exception e) {
                // If the body cannot be parsed, the exception carries whatever message and
                // remediation were read before the failure, possibly null.
                throw new MimException(response.getStatusCode(), MimErrorType.INTERNAL_ERROR, message, remediation);
            }
        }
    }

    private final static List<String> getServiceUriFragments(ServiceRegistryInterface registry,
            UrlGeneratorInterface urlGenerator) {
        if (urlsForServices == null) {
            urlsForServices = getUrlsForServices(EXTERNAL_SERVICES, registry, urlGenerator);
        }
        return urlsForServices;
    }

    private final static List<String> getUrlsForServices(List<String> services, ServiceRegistryInterface registry,
            UrlGeneratorInterface urlGenerator) {
        List<String> list = new ArrayList<String>();
        for (String service : services) {
            String url = getUrlForService(service, registry, urlGenerator);
            // A service with no URL, or one whose URL cannot be parsed, contributes its own name
            // instead of a path, so the list has one entry per service.
            if (StringUtils.isEmpty(url)) {
                list.add(service);
            } else {
                log.info(service + " URL = " + url);
                try {
                    URI uri = new URI(url);
                    // Only the path part is kept, dropping scheme, host and port.
                    list.add(uri.getPath());
                } catch (URISyntaxException e) {
                    list.add(service);
                }
            }
        }
        return list;
    }

    private static String getUrlForService(String serviceName, ServiceRegistryInterface registry,
            UrlGeneratorInterface urlGenerator) {
        String svcUrl = null;
        if (registry != null) {
            ServiceParameters parameters = new ServiceParameters(serviceName, ServiceType.REST);
            RegisteredService service = registry.getService(parameters);
            if (service != null) {
                String url = service.getUrl();
                StringBuffer context = new StringBuffer();
                if (url != null && url.length() > 0) {
                    String[] params = url.split("/");
                    for (int i = 4; i < params.length; i++) {
                        context.append(params[i]).append("/");
                    }
                }
                // Any failure building the internal URL is logged and leaves the result null.
                try {
                    svcUrl = urlGenerator.generateInternalUrl(service.getApplicationName(), context.toString(), "");
                } catch (Exception e) {
                    log.warn("Unable to construct URL for service named '" + serviceName + "'", e);
                }
            } else {
            	String message = "Unable to locate service named '" + serviceName + "' in the service registry";
            	if (OPTIONAL_EXTERNAL_SERVICES.contains(serviceName)) {
            		// just for an information message
            		log.info(message);
            	} else {
            		log.warn(message);
            	}
            }
        } else{
            log.warn("Unable to retrieve the service registry");
        }
        return svcUrl;
    }
}
