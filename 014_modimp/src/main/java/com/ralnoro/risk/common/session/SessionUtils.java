package com.ralnoro.risk.common.session;

import java.util.Locale;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.web.RiskSessionHolder;

import java.util.concurrent.Callable;

/**
 * The user's HTTP session as the model implementation services use it: its attributes, its locale
 * and the capabilities granted to its user. Attributes are those of the current risk session.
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

    /** The attribute of the current risk session (the user's session, also on its background threads), or null. */
    public static Object getSessionAttribute(String name) {
        return RiskSessionHolder.getSession().getAttribute(name);
    }

    /**
     * The session attribute; when the session holds none, the default is stored and returned. A
     * default that is a Callable is called for the value, once a session.
     */
    public static Object getSessionAttribute(String name, Object defaultValue) {
        RiskSession session = RiskSessionHolder.getSession();
        // Locking the session makes the check, the making of the default and the store one step,
        // so threads sharing a session make and store the value once. The one-argument getter and
        // setSessionAttribute do not take this lock.
        synchronized (session) {
            Object value = session.getAttribute(name);
            if (value == null) {
                try {
                    value = defaultValue instanceof Callable ? ((Callable<?>) defaultValue).call() : defaultValue;
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException("Session attribute " + name + " could not be made", e);
                }
                session.setAttribute(name, value);
            }
            return value;
        }
    }

    public static void setSessionAttribute(String name, Object value) {
        RiskSessionHolder.getSession().setAttribute(name, value);
    }
}
