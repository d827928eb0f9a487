// Stand-in for the platform's URL generator: every application runs on this machine under a base URL from settings.
package com.ralnoro.svcs.config.client;

import java.util.HashMap;
import java.util.Map;
import com.ralnoro.svcs.registry.client.LocalServiceRegistry;

/**
 * Addresses are the base URL (setting {@code services.baseUrl}, default http://localhost:8080)
 * joined with the path parts. Software components map to their application path through
 * {@link #setComponents(Map)}; one that is not listed is not deployed.
 */
public class LocalUrlGenerator implements UrlGeneratorInterface {
    private String baseUrl = System.getProperty(LocalServiceRegistry.BASE_URL_PROPERTY, LocalServiceRegistry.DEFAULT_BASE_URL);
    private Map<String, String> components = new HashMap<String, String>();

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setComponents(Map<String, String> components) {
        this.components = new HashMap<String, String>(components);
    }

    @Override
    public String generateInternalUrl(String applicationName, String context, String path) {
        StringBuilder url = new StringBuilder(trimEnd(baseUrl));
        for (String part : new String[] { applicationName, context, path }) {
            if (part != null && part.length() > 0) {
                url.append('/').append(part.replaceAll("^/+", ""));
            }
        }
        return url.toString();
    }

    @Override
    public String getRootExternalUrl(String softwareComponent) {
        String path = components.get(softwareComponent);
        return path == null ? null : generateInternalUrl(path, null, null);
    }

    @Override
    public String getRootInternalUrl(String softwareComponent) {
        return getRootExternalUrl(softwareComponent);
    }

    private static String trimEnd(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
