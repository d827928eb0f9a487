/*
 * Wraps each HTTP request so that code further down the chain can reach a RiskSession. It reads
 * the SessionContextInterface stored in the HTTP session and, on the first non-logoff request,
 * creates a RiskSession through the injected factory and caches it in the HTTP session. It then
 * publishes that session through RiskSessionHolder. When a Flex session exists, a user context is
 * attached to it under a per-session reference count shared by concurrent requests. The outer
 * finally undoes both publications on every exit path, and chain failures are logged with
 * root-cause and socket hints, then rethrown wrapped in ServletException.
 */
package com.ralnoro.risk.common.web;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.RiskSessionFactory;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.Objects;
import com.ralnoro.services.session.SessionContextInterface;

import flex.messaging.FlexContext;
import flex.messaging.FlexSession;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class RiskSessionFilter
  implements Filter
{
  /**
   * Attribute written only as a probe: setting an attribute on an invalidated HTTP session throws
   * IllegalStateException, which tells doFilter to abort.
   */
  private static final String SESSION_VALID_CHECK_KEY = "_sessionValidCheck";

  /**
   * Matched with contains on the request URI, so both "/app/Logoff" and "/app/logoff" count as
   * logoff requests.
   */
  private static final String LOGOFF_ENDING = "ogoff";

  /**
   * Shared with LogoffServlet and SessionTerminationListener, which read or remove the cached
   * RiskSession under this key.
   */
  public static final String RISK_SESSION_KEY = RiskSession.class.getName();
  /**
   * Injected through setRiskSessionFactory and must be set before any request arrives whose HTTP
   * session has a context but no RiskSession.
   */
  private RiskSessionFactory<HttpServletRequest> _sessionFactory;
  
  public static final String HTTP_BINDING_LISTENER_KEY = "rmx.http.binding.listener";

  /**
   * Flex session attribute counting in-flight requests that use "sasUserContext_s", so the context
   * is removed only when the last of them ends.
   */
  private static final String USER_CONTEXT_USERS_KEY = "sasUserContext_s.users";
  
  private Logger log = Logger.getLogger(RiskSessionFilter.class);

  public void destroy() {
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    final boolean debugEnabled = log.isDebugEnabled();
    String riskSessionDebug = "";
    String requestedURL = "";
    
    FlexSession flexSession = null;
    // Records whether this request incremented the Flex counter, so the outer finally decrements
    // only what was added; an early return or a failure before the increment leaves the count
    // untouched.
    boolean userContextSet = false;
    
    try {
      HttpServletRequest httpServletRequest = (HttpServletRequest)request;
      requestedURL = httpServletRequest.getRequestURL().toString();
      HttpSession session = httpServletRequest.getSession();
      flexSession = FlexContext.getFlexSession();
  
      String SESSION_CONTEXT_KEY = SessionContextInterface.class.getName();
      SessionContextInterface sessionContext = (SessionContextInterface)session.getAttribute(SESSION_CONTEXT_KEY);

      printDebug(sessionContext, httpServletRequest, session, flexSession);

      String httpSessionDebug = session != null ? Objects.whoAreYou(session,session.getId()) : "";
      
      RiskSession riskSession = null;
      if (sessionContext != null) {
        riskSession = (RiskSession)session.getAttribute(RISK_SESSION_KEY);
        riskSessionDebug = riskSession != null ? Objects.whoAreYou(riskSession) : "";
        // The logoff check prevents a logoff request from creating a fresh RiskSession just before
        // it is torn down.
        boolean isLogoff = httpServletRequest.getRequestURI().contains(LOGOFF_ENDING);
        if ((!isLogoff) && (riskSession == null)) {
          // Probe write before the factory call, so no RiskSession is built for an HTTP session
          // that is already invalid.
          try {
            // Set value to validate
            session.setAttribute(SESSION_VALID_CHECK_KEY, true);
          } catch (Throwable t) {
            //
            // Session invalid. Abort the request
            //
            log.error("Failed http session validation check. " + t, t);
            // The outer finally still runs on this return and clears the holder, but the chain is
            // not called and no response is produced here.
            return;
          }
          if (debugEnabled) {
            log.debug("Calling factory to create new RiskSession ...");
          }
          riskSession = _sessionFactory.createSession(httpServletRequest, request.getLocale());
          
          // Caching in the HTTP session means later requests skip creation until logoff or session
          // destruction removes the attribute.
          session.setAttribute(RISK_SESSION_KEY, riskSession);
          riskSessionDebug = Objects.whoAreYou(riskSession);
          
          if (debugEnabled) {
            log.debug(riskSessionDebug + " has been created and stored in HTTP session " + httpSessionDebug);
          }
        } else if (isLogoff) {
          log.trace(riskSessionDebug + " http session log off invoked. " + httpSessionDebug ); 
        }
        
        // The user name only enriches the log label; any failure reading it is swallowed so it
        // cannot stop the request.
        try { 
          if (riskSession != null) {
            riskSessionDebug = riskSessionDebug.trim() + "(" + riskSession.getUser().getName() + ") ";
          }
        } catch (Throwable t) {
          // user name unavailable; ignore
        }
        
        // Set the user context on the flex session
        if (flexSession != null) {
          // The user context is attached while requests run and removed in the outer finally
          // block once the last of them ends.
          Object userContext = FoundationHelper.getUserContext(riskSession);
          // Locks the Flex session so the read-increment-write of the counter is atomic against
          // other requests on the same session. Example: two overlapping requests take the count
          // from 1 to 2, and the user context is overwritten with the value for the same
          // RiskSession.
          synchronized (flexSession) {
            Integer users = (Integer)flexSession.getAttribute(USER_CONTEXT_USERS_KEY);
            flexSession.setAttribute(USER_CONTEXT_USERS_KEY, users == null ? 1 : users + 1);
            userContextSet = true;
            flexSession.setAttribute("sasUserContext_s", userContext);
          }
        }
        
        // When no session context exists, this line is skipped and the chain runs with no
        // RiskSession published.
        RiskSessionHolder.setSession(riskSession);
      }
      
      long s = System.currentTimeMillis();
      // Starts as true and flips only after the chain returns normally, so the finally's timing
      // log marks thrown calls as failed.
      boolean failed = true;
      try{
        chain.doFilter(request, response);
        failed =false;
      }
      catch (Throwable t) {
        
        StringBuilder sb = new StringBuilder(); 
        sb.append(riskSessionDebug);
        sb.append(" Forwarding the url request to the filter chain failed. The request will abort. "+ requestedURL);
        sb.append(chain != null ? chain.getClass().getSimpleName(): " No chain. ");
        
        // Socket failures get a hint worded for browser resource loads or mid-tier calls,
        // depending on the URL's extension.
        if (t instanceof SocketException) {
          sb.append(getSocketConnectMsg(requestedURL));
        }
        
        String m = t.getMessage();
        if (m != null) {
          sb.append(m);
        }
        
        // When a root cause exists, it replaces the top-level throwable in the log call so the
        // stack trace shows the innermost failure.
        Throwable rootCause = getRootCause(t);
        if (rootCause != null) {
          if (rootCause  instanceof SocketException) {
            sb.append(getSocketConnectMsg(requestedURL));
          } else { 
            sb.append(" Root Cause: "+ rootCause.getClass().getName()+"  ");
          }
          m = rootCause.getMessage();
          if (m != null) {
            sb.append(m);
          }
          log.error(sb,rootCause);
        } else {
          log.error(sb,t);
        }
        // Rethrown to the outer catch, which logs again and wraps it, so every chain failure
        // reaches the container as a ServletException.
        throw t;
      } finally {
        if (debugEnabled) {
          long e = System.currentTimeMillis();
          // Timing is logged only at debug level and never for static UI resources.
          boolean isUI = isUI(requestedURL);
          if (!isUI) {
            log.debug(riskSessionDebug +' '+ requestedURL+ " took " + (e - s) + "ms "+ (failed ? "(Call Failed.)": ""));
          }
        }
      }
    }  catch (Throwable t2) {
      
     log.error(riskSessionDebug + ": Filter http request failed for " + requestedURL +" " + t2.getMessage(), t2);
     throw new ServletException(t2);
    } finally {
      // Reverses the increment from the synchronized block under the same lock. A count of 1 (or a
      // missing count) removes both the counter and the context; for example, a count of 2 drops
      // to 1 and the context stays for the other request.
      if (flexSession != null && userContextSet) {
        synchronized (flexSession) {
          Integer users = (Integer)flexSession.getAttribute(USER_CONTEXT_USERS_KEY);
          if (users == null || users <= 1) {
            flexSession.removeAttribute(USER_CONTEXT_USERS_KEY);
            flexSession.removeAttribute("sasUserContext_s");
          } else {
            flexSession.setAttribute(USER_CONTEXT_USERS_KEY, users - 1);
          }
        }
      }
      // Always cleared so a pooled thread cannot carry this request's RiskSession into an
      // unrelated one.
      RiskSessionHolder.setSession(null);
    }
  }

  /**
   * Picks one of two fixed hints by URL type; for example, ".../app.css" gives the browser-reload
   * advice.
   */
  private String getSocketConnectMsg(String requestedURL) {
    if (isUI(requestedURL)) {
      return " A file has failed to load to the users browser for the UI display."
          + " This may be due to a communcation failure on the UI-Midtier route or the UI cache maybe corrupt.  "
          + "Please ask the user to log out and log back in.  If this does not correct the issue, the user may need to restart their browser.  "; 
    } else {
      return "A communication error occured forwarding the request to the filter chain.  ";
    }
  }

  /**
   * Get the root cause for the given exception.
   * Returns null if the exception has no cause.
   */
  private Throwable getRootCause(Throwable e) 
  {
    // A null input yields null, and an input with no cause also yields null, so callers fall back
    // to logging the original throwable.
    if (e == null) {
      return e;
    }
    if (e.getCause() == null) {
      return null;
    }
    Throwable curr = null;
    Throwable next = e;
    // Follows getCause to the deepest link; the next != curr test and the reset to null when the
    // chain points back to e keep the walk finite for those loops.
    while (next != null && next != curr) {
      curr = next;
      next = next.getCause();
      // Avoid infinite loop if the root cause recursively points to the original cause
      if (next != null && next == e) {
        // Set to null
        next = null;
      }
    }
    return curr;
  }

  
  
  
  // Check if this is UI file - dont log these.
  private static final String[] UI_TAGS = 
      new String[] {"json", "css", "map", "mem", "svg", "ttf", "txt", "js", "properties",  "woff" };
  /**
   * Built once at class load from UI_TAGS; the null check is always true at that point.
   */
  private static List<String> UI_TAGS_LIST = null;
  static {
    if (UI_TAGS_LIST == null) {
      UI_TAGS_LIST = new CaseInsensitiveList(UI_TAGS);
    }
  }
  
  private static boolean isUI(String url)
  {
    try {
      if (url == null || url.trim().length() == 0) {
        return false;
      }
      url = url.trim();
      int dotIndex = url.lastIndexOf('.');
      if (dotIndex == -1) {
        return false;
      }
      if (dotIndex+1 == url.length()) {
        return false;
      }
      
      String slice = url.substring(dotIndex+1);
      if (UI_TAGS_LIST.contains(slice)) {
        return true;
      } else {
        return false;
      }
    } catch (Exception ex) {
      // never fail out
      return false;
    }
  }
  
  
  /**
   * Trace level dumps request, HTTP session, Flex session and context; debug level logs only the
   * request, and only for non-UI URLs.
   */
  private void printDebug(
      SessionContextInterface sessionContext,
      HttpServletRequest httpServletRequest, 
      HttpSession session, 
      FlexSession flexSession)
  {
    if (log.isTraceEnabled())
    {
      log.trace("We see servlet request URL: \n" + toString(httpServletRequest)
          + " on \nhttp session " + toString(session)
          + " \nusing flex session " + toString(flexSession)
          + " and \nSAS session context " + toString(sessionContext));
    }
    else if (log.isDebugEnabled()) {
      String url = httpServletRequest.getRequestURL().toString();
      if (!isUI(url)) {
        log.debug("We see servlet request: " + toString(httpServletRequest));
      } 
    }
  }

  private String toString(SessionContextInterface sessionContext)
  {
    if (sessionContext == null) {
      return "null";
    } else {
      return Objects.whoAreYou(sessionContext);
    }
  }

  private String toString(HttpSession session)
  {
    if (session == null) {
      return "null";
    } else {
      return Objects.whoAreYou(session) 
          + ", httpSessionAttrs: " 
          + "id=" + session.getId() + ", " 
          + "maxInactiveInterval (timeout in seconds)=" + session.getMaxInactiveInterval() + ", "
          + "creationTime=" + session.getCreationTime() + ", "
          + "lastAccessTime=" + session.getLastAccessedTime() + ", "
          + "attrNames=" + httpSessionAttrs(session);
    }
  }

  /**
   * Maps each attribute name to its value's toString, with "null" substituted for a null name or
   * value; duplicate names keep the last value.
   */
  @SuppressWarnings("rawtypes")
  private Map<String,String> httpSessionAttrs(HttpSession session)
  {
    Map<String,String> out = new HashMap<String, String>();
    
    Enumeration e = session.getAttributeNames();
    while (e != null && e.hasMoreElements()) {
      Object o = e.nextElement(); 
      // an element can be null
      String attrName = (o == null) ? "null" : o.toString();
      Object attrValue = session.getAttribute(attrName);
      
      String attrValueStr = (attrValue == null) ? "null" : attrValue.toString();
      
      out.put(attrName,  attrValueStr);
    }
    return out;
  }

  @SuppressWarnings("rawtypes")
  private String toString(FlexSession flexSession)
  {
    if (flexSession  == null) {
      return "null";
    } else {
      return Objects.whoAreYou(flexSession) 
          + ", flexSessionAttrs: " 
          + "id=" + flexSession.getId() + ", " 
          + "timeoutPeriod=" + flexSession.getTimeoutPeriod()+ ", "
          + "attrNames=" + toList(flexSession.getAttributeNames());
    }
  }

  /**
   * Turns an Enumeration into a list of strings, writing "null" for null elements; a null
   * Enumeration gives an empty list.
   */
  @SuppressWarnings("rawtypes")
  private static List<String> toList(Enumeration e) {
    List<String> out = new ArrayList<String>();
    while (e != null && e.hasMoreElements()) {
      Object o = e.nextElement();
      // an element can be null
      String s = (o == null) ? "null" : o.toString();
      out.add(s);
    }
    return out;
  }

  private String toString(HttpServletRequest httpServletRequest)
  {
    if (httpServletRequest == null) {
      return "null";
    }
    // Copies the parameter map so its String[] values can be swapped for lists, which print their
    // contents instead of array identities, without touching the request's own map.
    Map parms = new HashMap(httpServletRequest.getParameterMap());
    for (Iterator it = parms.keySet().iterator(); it.hasNext();) {
      String key = (String)it.next();
      String[] values = (String[])parms.get(key);
      List<String> valuesList = Arrays.asList(values);
      parms.put(key, valuesList);
    }
    return httpServletRequest.getRequestURL().toString()
         + " with values "
         + parms.toString();
  }

  public void init(FilterConfig config)
    throws ServletException
  {
  }

  /**
   * Setter used for injection; it stores the factory that doFilter calls to create missing
   * RiskSessions.
   */
  public void setRiskSessionFactory(RiskSessionFactory<HttpServletRequest> sessionFactory)
  {
    _sessionFactory = sessionFactory;
  }
}
