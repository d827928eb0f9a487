// Stand-in for the platform's session clone and reconnect clients: a clone of the signed-in user's
// session is a ticket that signs the same user back in on another thread of this machine.
package com.ralnoro.svcs.authentication.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;

public class LocalSessionCloneService implements CloneService, ReconnectService {

  private final Map<String, SecurityContext> tickets = new ConcurrentHashMap<String, SecurityContext>();

  /** A ticket for the current thread's signed-in user. */
  @Override
  public String cloneCurrentSession() {
    SecurityContextImpl clone = new SecurityContextImpl();
    clone.setAuthentication(SecurityContextHolder.getContext().getAuthentication());
    String ticket = "TGT-" + UUID.randomUUID();
    tickets.put(ticket, clone);
    return ticket;
  }

  /** The signed-in user of the ticket (once: a ticket is used by one thread). */
  @Override
  public SecurityContext reconnect(String ticket) {
    SecurityContext context = tickets.remove(ticket);
    if (context == null) {
      throw new IllegalArgumentException("No session of ticket " + ticket);
    }
    return context;
  }
}
