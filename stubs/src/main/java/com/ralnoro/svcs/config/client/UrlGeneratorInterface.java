// Stand-in for the platform's configuration client: builds the addresses of applications.
package com.ralnoro.svcs.config.client;

public interface UrlGeneratorInterface {
    /** Address of a path within an application, as reached from this machine. */
    String generateInternalUrl(String applicationName, String context, String path);

    /** Root address of a software component's web application, or null when it is not deployed. */
    String getRootExternalUrl(String softwareComponent);

    /** Root address of a software component's web application as reached from this machine, or null. */
    String getRootInternalUrl(String softwareComponent);
}
