/*
 * Reacts to HTTP session destruction by finding the RiskSession cached under RiskSessionFilter's
 * key, logging it with the user's name when available, asking it to destroy itself or keep running
 * headless if work remains, and removing the attribute. Sessions without a risk session only
 * produce the debug log line.
 */
package com.ralnoro.risk.common.web;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.util.Objects;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class SessionTerminationListener
  implements HttpSessionListener
{
  private Logger log = Logger.getLogger(SessionTerminationListener.class);

  @Override
  public void sessionCreated(HttpSessionEvent event)
  {
  }

  public void sessionDestroyed(HttpSessionEvent event)
  {
    HttpSession session = event.getSession();
    String httpSessionDebug = Objects.whoAreYou(session, session.getId());
    
    String debugLine = "HttpSession destroyed. " + httpSessionDebug;
    
    log.debug(debugLine);
    
    RiskSession riskSession = (RiskSession)session.getAttribute(RiskSessionFilter.RISK_SESSION_KEY);
    if (riskSession != null)
    {
      // Stays empty when there is no user or the lookup throws, so a broken user record only
      // shortens the log line.
      String userId = "";
      try {
        RiskUser u =riskSession.getUser();
        if (u != null) {
          userId = "(" + u.getName() + ")";
        }
      } catch (Throwable t) {
        // If an exception gets thrown assume no string.
      }
      log.debug(Objects.whoAreYou(riskSession) +  userId 
          + " Notifying RiskSession... " + debugLine) ;
      
      riskSession.destroyOrBeHeadlessIfMoreWork();
      
      // Removal follows the notify call, so the risk session is still reachable from the HTTP
      // session while it decides whether to stay alive.
      session.removeAttribute(RiskSessionFilter.RISK_SESSION_KEY);
    }
  }
}
