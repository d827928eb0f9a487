// Stand-in for the platform's service registry client: a service found in the registry.
package com.ralnoro.svcs.registry.client;

public class RegisteredService {
    private final String name;
    private final String applicationName;
    private final String url;

    public RegisteredService(String name, String applicationName, String url) {
        this.name = name;
        this.applicationName = applicationName;
        this.url = url;
    }

    public String getName() { return name; }

    /** The application (first path segment) that hosts the service. */
    public String getApplicationName() { return applicationName; }

    /** Full address, for example http://localhost:8080/app/rest/groups. */
    public String getUrl() { return url; }
}
