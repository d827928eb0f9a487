package com.ralnoro.risk.common.session;

import java.util.Locale;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * The user's HTTP session as the model implementation services use it: its attributes, its locale
 * and the capabilities granted to its user. Attributes need a request bound to the thread.
 */
public final class SessionUtils {

    private SessionUtils() {
    }

    /** The locale of the current risk session, else the JVM's. */
    public static Locale getSessionLocale() {
        return com.ralnoro.risk.modimp.common.SessionUtils.getSessionLocale();
    }

    /** Whether the user of the current risk session was granted the capability. */
    public static boolean hasCapability(String capability) {
        return com.ralnoro.risk.modimp.common.SessionUtils.hasCapability(capability);
    }

    /** The session attribute, or null. */
    public static Object getSessionAttribute(String name) {
        return RequestContextHolder.currentRequestAttributes().getAttribute(name, RequestAttributes.SCOPE_SESSION);
    }

    /** The session attribute; when the session holds none, the default is stored and returned. */
    public static Object getSessionAttribute(String name, Object defaultValue) {
        RequestAttributes attr = RequestContextHolder.currentRequestAttributes();
        synchronized (attr.getSessionMutex()) {
            Object value = attr.getAttribute(name, RequestAttributes.SCOPE_SESSION);
            if (value == null) {
                value = defaultValue;
                attr.setAttribute(name, value, RequestAttributes.SCOPE_SESSION);
            }
            return value;
        }
    }

    public static void setSessionAttribute(String name, Object value) {
        RequestContextHolder.currentRequestAttributes().setAttribute(name, value, RequestAttributes.SCOPE_SESSION);
    }
}
