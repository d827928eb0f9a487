// Stand-in for the platform's service registry client.
package com.ralnoro.svcs.registry.client;

public interface ServiceRegistryInterface {

  /** The registered service, or null when none matches. */
  RegisteredService getService(ServiceParameters parameters);
}
