package com.ralnoro.risk.scenariorepo.rest;

import com.ralnoro.commons.rest.cas.TicketingRestTemplate;
import com.ralnoro.commons.rest.util.Error;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceRegistryInterface;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

/**
 * Rest template customized for the SAS High Performance Risk Service.
 * 
 */
public class HPRiskTemplate extends TicketingRestTemplate {

	/**
	 * Name used for high performance service.
	 */
	public static final String HPRISK_SERVICE_NAME = "SASHighPerformanceRisk";
	
	/**
	 * Return the context for a rest service.  This function checks to see if the registry has 
	 * been set.  If it has been set, it finds the appropriate service and returns the path to it.
	 * Otherwise, it just assumes that the service is on the same server and the path is the 
	 * name of the service.
	 *  
	 * @param serviceName the name of the service
	 * @param registry the registry used to locate the service.
	 * @return the context to use for the server.
	 */
	private static String getContextForService(String serviceName, ServiceRegistryInterface registry) {
		if (registry != null) {
	        ServiceParameters parameters = new ServiceParameters(serviceName, ServiceType.REST);
	        RegisteredService service = registry.getService(parameters);
		
	        if (service != null) {
	        	// find the base URL in the registered entry.  Assume the user will add 
	        	// the requested path, so we return it as the "context" for the rest template.
	        	try {
	                URI uri = new URI(service.getUrl());
	                return uri.getPath();
	        	} catch(URISyntaxException e) {
	        		// An unparsable registry URL is returned whole as the context, not as a path.
	        		Logger log = Logger.getLogger(HPRiskTemplate.class);
	        		log.warn("Can't build service endpoint for "
	        				+ serviceName
	        				+ "; will use following URL and hope for the best "
	        				+ service.getUrl());
	        		log.error(e.getMessage(), e);
	                return service.getUrl();
	        	}
	        }
		}
		// With no registry or no registered entry, the service name itself is used as the context
		// path.
		return serviceName;
	}
		
	
	/**
	 * Creates a new cas rest template using the given request factory.
	 * 
	 * @param requestFactory request factory used.
	 * @param registry the service registry.
	 */
	public HPRiskTemplate(ClientHttpRequestFactory requestFactory, ServiceRegistryInterface registry) {
		// The context must be resolved before the superclass is constructed, which is why a static
		// helper is used.
		super(getContextForService(HPRISK_SERVICE_NAME, registry));
		setRequestFactory(requestFactory);
        // Error detection is delegated to the default handler, which flags 4xx and 5xx responses.
        setErrorHandler(new ResponseErrorHandler() {
            private ResponseErrorHandler errorHandler = new DefaultResponseErrorHandler();
            @Override
            public boolean hasError(ClientHttpResponse response) throws IOException {
                return errorHandler.hasError(response);
            }
            // Any error response is parsed as an Error body and rethrown as an IOException with
            // only its message, so callers lose the status code. A body that is not JSON fails in
            // the parse.
            public void handleError(ClientHttpResponse response) throws IOException {
                ObjectMapper objectMapper = new ObjectMapper();
                Error error = objectMapper.readValue(response.getBody(), Error.class);
                throw new IOException(error.getMessage());
            }
        });
	}	
}
