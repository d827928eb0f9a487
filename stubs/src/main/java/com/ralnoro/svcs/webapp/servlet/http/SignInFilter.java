// Stand-in for the platform's sign-in: signs each new HTTP session in as the user named by the
// filter's init-param "user" (a person of the metadata settings), storing the session context and the
// user context where the platform keeps them; the signed-in user is each request's principal, with the authorities
// PRIV_<action identifier> of the capabilities its user context grants, and the request is the
// current request (RequestContextHolder) of the platform's services also outside a DispatcherServlet.
package com.ralnoro.svcs.webapp.servlet.http;

import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.LocalMetadataServer;
import com.ralnoro.services.security.ApplicationAuthorization;
import com.ralnoro.services.session.LocalSessionService;
import com.ralnoro.services.session.SessionContextInterface;
import com.ralnoro.services.user.LocalUserContext;
import com.ralnoro.services.user.UserContextInterface;
import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class SignInFilter implements Filter {

  private static final String KEY = SessionContextInterface.class.getName();

  private String user;
  private LocalMetadataServer metadata;
  private final LocalSessionService sessions = new LocalSessionService();

  @Override
  public void init(FilterConfig config) throws ServletException {
    user = config.getInitParameter("user");
    try {
      metadata = new LocalMetadataServer();
    } catch (IOException e) {
      throw new ServletException(e);
    }
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    HttpSession session = ((HttpServletRequest) request).getSession();
    if (session.getAttribute(KEY) == null) {
      LocalUserContext userContext = new LocalUserContext(user, metadata);
      session.setAttribute(KEY, sessions.newSessionContext(userContext));
      session.setAttribute("sasUserContext_s", userContext);
    }
    // The request runs as the signed-in user for Spring Security too, as after the platform's sign-in.
    final UsernamePasswordAuthenticationToken principal;
    try {
      principal = new UsernamePasswordAuthenticationToken(user, null,
          authorities((UserContextInterface) session.getAttribute("sasUserContext_s")));
    } catch (ServiceException e) {
      throw new ServletException(e);
    }
    SecurityContextHolder.getContext().setAuthentication(principal);
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes((HttpServletRequest) request));
    try {
      chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
        @Override
        public Principal getUserPrincipal() {
          return principal;
        }
      }, response);
    } finally {
      RequestContextHolder.resetRequestAttributes();
      SecurityContextHolder.clearContext();
    }
  }

  /** The authorities PRIV_<action identifier> of the capabilities that the user context grants. */
  public static List<GrantedAuthority> authorities(UserContextInterface userContext) throws ServiceException, IOException {
    List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
    for (ApplicationAuthorization action : userContext.getGrantedApplicationActions(null).values()) {
      authorities.add(new SimpleGrantedAuthority("PRIV_" + action.getActionIdentifier()));
    }
    return authorities;
  }

  @Override
  public void destroy() {
  }
}
