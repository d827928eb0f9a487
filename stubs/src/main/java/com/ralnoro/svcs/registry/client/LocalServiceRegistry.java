// Stand-in for the platform's service registry: services of this machine, by name, from settings.
package com.ralnoro.svcs.registry.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Each service name maps to its path on this machine (for example "riskWorkGroups/rest"); the
 * address is the base URL (setting {@code services.baseUrl}, default http://localhost:8080) plus
 * that path. The first segment of the path is the application name.
 */
public class LocalServiceRegistry implements ServiceRegistryInterface {
    public static final String BASE_URL_PROPERTY = "services.baseUrl";
    public static final String DEFAULT_BASE_URL = "http://localhost:8080";

    private String baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    private Map<String, String> services = new HashMap<String, String>();

    public LocalServiceRegistry() {
    }

    public LocalServiceRegistry(Map<String, String> services) {
        setServices(services);
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setServices(Map<String, String> services) {
        this.services = new HashMap<String, String>(services);
    }

    @Override
    public RegisteredService getService(ServiceParameters parameters) {
        String path = services.get(parameters.getName());
        if (path == null) {
            return null;
        }
        path = path.replaceAll("^/+", "");
        String application = path.split("/", 2)[0];
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        return new RegisteredService(parameters.getName(), application, base + "/" + path);
    }
}
