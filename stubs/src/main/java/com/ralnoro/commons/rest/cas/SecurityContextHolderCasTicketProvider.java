// Stand-in for the platform's single-sign-on client: tickets for the signed-in user; there is no sign-on server here, so it has none to give.
package com.ralnoro.commons.rest.cas;

public class SecurityContextHolderCasTicketProvider implements CasServiceTicketProvider {
  /** No sign-on server here: null. */
  @Override
  public String getServiceTicketFor(String serviceUrl) {
    return null;
  }
}
