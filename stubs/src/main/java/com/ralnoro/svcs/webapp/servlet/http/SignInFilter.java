// Stand-in for the platform's sign-in: signs each new HTTP session in as the current user of the
// identity settings (current.user), storing the session context where the platform keeps it.
package com.ralnoro.svcs.webapp.servlet.http;

import com.ralnoro.services.session.LocalSessionService;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.LocalUserContext;
import java.io.IOException;
import java.util.Properties;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SignInFilter implements Filter {

  private static final String KEY = SessionContextInterface.class.getName();

  private Properties settings;
  private final LocalSessionService sessions = new LocalSessionService();

  @Override
  public void init(FilterConfig config) {
    settings = LocalUserContext.settings();
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpSession session = ((HttpServletRequest) request).getSession();
    if (session.getAttribute(KEY) == null) {
      String user = settings.getProperty("current.user");
      session.setAttribute(KEY, sessions.newSessionContext(new LocalUserContext(user, settings)));
    }
    chain.doFilter(request, response);
  }

  @Override
  public void destroy() {
  }
}
