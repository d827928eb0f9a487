/*
 * Tears down per-login risk state on logoff: it destroys the risk session held in
 * RiskSessionHolder, clears the holder, and removes the risk session attribute from the HTTP
 * session, all before handing over to the parent servlet's onLogoff.
 */
package com.ralnoro.risk.common.web;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class LogoffServlet extends com.ralnoro.svcs.webapp.servlet.http.LogoffServlet
{
  private static final long serialVersionUID = -6787073174610759074L;
  private Logger log = Logger.getLogger(LogoffServlet.class);

  @Override
  public void onLogoff(HttpServletRequest request) {
    // Destroy risk session
    final RiskSession session = RiskSessionHolder.getSession();
    // Debug labels are built before destroy, so log lines written after teardown still name the
    // session; with no risk session the label is empty.
    final String riskSessionDebug = session != null ? Objects.whoAreYou(session) : "";
    final HttpSession httpSession = request.getSession();
    final String httpSessionDebug = Objects.whoAreYou(httpSession, httpSession.getId());
    
    log.debug(riskSessionDebug + "Logoff request... http session="+ httpSessionDebug);
    if (session != null) {
      log.debug(riskSessionDebug + " Calling destroy on risk session...");
      session.destroy();
    }
    
    // Remove from this thread.
    RiskSessionHolder.setSession(null);
    
    // Remove risk session from http session so it will be recreated on new login.
    httpSession.removeAttribute(RiskSessionFilter.RISK_SESSION_KEY);
    
    // Runs after the attribute is removed, so RiskSessionFilter finds no risk session and builds a
    // new one on the next non-logoff request.
    super.onLogoff(request);
    
    log.debug(riskSessionDebug + "User logged off ... http session="+ httpSessionDebug );
    
  }

}
