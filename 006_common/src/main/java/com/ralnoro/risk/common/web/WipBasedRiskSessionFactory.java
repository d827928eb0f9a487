/*
 * Adapts a request-based factory call to a delegate keyed by SessionContextInterface. It reads the
 * context from the HTTP session under the same class-name key RiskSessionFilter uses, defaults the
 * locale to the request's, and returns whatever the delegate creates.
 */
package com.ralnoro.risk.common.web;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskSessionFactory;
import com.ralnoro.services.session.SessionContextInterface;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class WipBasedRiskSessionFactory
  implements RiskSessionFactory<HttpServletRequest>
{
  private RiskSessionFactory<SessionContextInterface> _delegate;
  
  @Override
  public RiskSession createSession(HttpServletRequest request, Locale locale)
    throws Exception
  {
    HttpSession httpSession = request.getSession();
    final String SESSION_CONTEXT_KEY = SessionContextInterface.class.getName();
    SessionContextInterface sessionContext = (SessionContextInterface)httpSession.getAttribute(SESSION_CONTEXT_KEY);
    
    
    // A caller passing a null locale still gets the request's locale; RiskSessionFilter already
    // passes request.getLocale().
    if(locale == null){
      locale = request.getLocale();
    }
    
    RiskSession session = _delegate.createSession(sessionContext, locale);
    
    return session;
  }
  
  
  /**
   * Must be called before createSession, which forwards every call to this delegate.
   */
  public void setDelegate(RiskSessionFactory<SessionContextInterface> factory)
  {
    _delegate = factory;
  }
}
