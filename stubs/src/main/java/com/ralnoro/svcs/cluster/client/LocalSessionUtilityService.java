// Stand-in for the platform's cluster session utility: the user's platform session is the HTTP
// session of the request that asks (the sign-in stand-in signs each HTTP session in and binds each
// request in RequestContextHolder, for pages and servlets too).
package com.ralnoro.svcs.cluster.client;

import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class LocalSessionUtilityService implements SessionUtilityServiceInterface {

    /** The seconds left until the session times out; 0 without a session. */
    @Override
    public int sessionCheck() {
        ServletRequestAttributes request = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpSession session = request == null ? null : request.getRequest().getSession(false);
        if (session == null) {
            return 0;
        }
        long idle = (System.currentTimeMillis() - session.getLastAccessedTime()) / 1000;
        return (int) Math.max(0, session.getMaxInactiveInterval() - idle);
    }
}
