// Stand-in for the platform's service registry: one registered service.
package com.ralnoro.svcs.registry.client;

public interface RegisteredService {

  String getUrl();

  String getApplicationName();
}
