// Stand-in for the platform's single-sign-on client: gives a service ticket for a service.
package com.ralnoro.commons.rest.cas;

public interface CasServiceTicketProvider {
  /** A ticket for the service at the URL, or null when none can be had. */
  String getServiceTicketFor(String serviceUrl);
}
