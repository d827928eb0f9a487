// Stand-in for the platform's service registry client: finds a service by name.
package com.ralnoro.svcs.registry.client;

public interface ServiceRegistryInterface {
    /** The service, or null when none is registered under that name. */
    RegisteredService getService(ServiceParameters parameters);
}
