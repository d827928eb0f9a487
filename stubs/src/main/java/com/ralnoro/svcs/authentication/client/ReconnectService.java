// Stand-in for the platform's authentication client: signs a cloned session's ticket back in.
package com.ralnoro.svcs.authentication.client;

import org.springframework.security.core.context.SecurityContext;

public interface ReconnectService {
  /** The security context of the session of the ticket. */
  SecurityContext reconnect(String ticket) throws Exception;
}
