// Stand-in for the platform's single-sign-on REST template: a plain RestTemplate (no tickets are added).
package com.ralnoro.commons.rest.cas;

import java.util.List;
import org.springframework.web.client.RestTemplate;

public class TicketingRestTemplate extends RestTemplate {

  /** @param serviceUriFragment the URI path of the service this template calls. */
  public TicketingRestTemplate(String serviceUriFragment) {
  }

  /** @param serviceUriFragments the URI paths of the services this template calls. */
  public TicketingRestTemplate(List<String> serviceUriFragments) {
  }
}
