// Stand-in for the platform's web application helpers: where a page goes when the session times out.
package com.ralnoro.svcs.webapp.util;

import javax.servlet.http.HttpServletRequest;

public final class ServletUtil {

    private ServletUtil() {
    }

    /** The application's own start page: the context path followed by "/". */
    public static String getTimeoutUrl(HttpServletRequest req) {
        return req.getContextPath() + "/";
    }
}
