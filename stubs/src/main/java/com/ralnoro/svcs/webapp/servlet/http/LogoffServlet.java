// Stand-in for the platform's sign-off servlet: ends the HTTP session and answers with no content.
package com.ralnoro.svcs.webapp.servlet.http;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LogoffServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  /** Signs the user off: the HTTP session ends. */
  public void onLogoff(HttpServletRequest request) {
    HttpSession session = request.getSession(false);
    if (session != null) {
      session.invalidate();
    }
  }

  @Override
  protected void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    onLogoff(request);
    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
  }
}
