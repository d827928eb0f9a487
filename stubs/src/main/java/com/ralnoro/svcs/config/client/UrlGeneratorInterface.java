// Stand-in for the platform's URL generator: URLs of deployed applications.
package com.ralnoro.svcs.config.client;

public interface UrlGeneratorInterface {

  String generateInternalUrl(String applicationName, String contextRoot, String path);
}
