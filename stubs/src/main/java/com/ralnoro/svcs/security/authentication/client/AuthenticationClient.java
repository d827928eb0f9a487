// Stand-in for the platform's sign-on client; there is no sign-on server here, so logging out only logs.
package com.ralnoro.svcs.security.authentication.client;

import org.apache.log4j.Logger;

public class AuthenticationClient {
  private static final Logger LOG = Logger.getLogger(AuthenticationClient.class);
  private final String serverUrl;
  private final String ticket;

  public AuthenticationClient(String serverUrl, String ticket) {
    this.serverUrl = serverUrl;
    this.ticket = ticket;
  }

  /** Ends the session of the ticket. */
  public void logout() {
    LOG.debug("No sign-on server at " + serverUrl + ": session " + ticket + " ends with its user context");
  }
}
