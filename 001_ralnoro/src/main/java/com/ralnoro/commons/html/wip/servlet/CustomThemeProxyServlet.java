package com.ralnoro.commons.html.wip.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="CustomThemeProxy", urlPatterns={"/CustomThemeProxy/*"}, loadOnStartup=1)
public class CustomThemeProxyServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String pathInfo = request.getPathInfo();
		String destUrl = null;
		if (pathInfo != null) {
			destUrl = routeToThemes(request, pathInfo);
			if (destUrl != null) {
				CASedCrossDomainProxyRequestWrapper wrapper = new CASedCrossDomainProxyRequestWrapper(request, destUrl, true);
				ServletContext servletContext = getServletContext();
				RequestDispatcher requestDispatcher = servletContext.getRequestDispatcher("/CASedCrossDomainProxy");
				// The forward runs through the proxy's filters, which are declared for FORWARD
				// dispatches.
				requestDispatcher.forward(wrapper, response);
				return;
			}
		}
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
	}

	private String routeToThemes(HttpServletRequest request, String path) {
		String destUrl = null;
		// Example: /dark/css/a.css gives relative path /css/a.css, and /dark alone gives /.
		int secondSlashIndex = path.indexOf('/', 1);
		String relativePath;
		if (secondSlashIndex > -1) {
			String themeName = path.substring(1, secondSlashIndex);
			relativePath = path.substring(secondSlashIndex);
		} else {
			String themeName = path.substring(1);
			relativePath = "/";
		}
		//TODO Complete implementation of theme/relative path resolution.
		String themeRoot = null;
		if (themeRoot != null) {
			destUrl = themeRoot + relativePath;
		}
		return destUrl;
	}
}
