// Stand-in for the platform's service registry client: kinds of registered service.
package com.ralnoro.svcs.registry.client;

public enum ServiceType {
    REST
}
