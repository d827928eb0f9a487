/*
 * Reads and writes session-scoped attributes of the current request through Spring's thread-bound
 * request context, and picks a locale for messages. The get-with-default methods lock on the
 * session mutex, so checking for an attribute and storing its default happen as one step. The
 * plain setter, remover and getter do not lock. Every method except getSessionLocale needs a bound
 * request and fails without one.
 */
package com.ralnoro.risk.common.rest.session;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

class SessionUtils {

    private static final Logger logger = LoggerFactory.getLogger(SessionUtils.class);

    public static Locale getSessionLocale() {
        RequestAttributes attr = RequestContextHolder.getRequestAttributes();
        // This is only a warning: the locale comes from LocaleContextHolder either way.
        if (attr == null) {
            logger.warn("No request/session found, using mid-tier locale for message localization");
        }
        return LocaleContextHolder.getLocale();
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSessionAttribute(String name, T defaultValue) {
        RequestAttributes attr = RequestContextHolder.currentRequestAttributes();
        T attributeValue;
        synchronized (attr.getSessionMutex()) {
            attributeValue = (T) attr.getAttribute(name, RequestAttributes.SCOPE_SESSION);
            // A stored null counts as absent, so a null default is stored again on each call.
            if (attributeValue == null) {
                attributeValue = defaultValue;
                attr.setAttribute(name, attributeValue, RequestAttributes.SCOPE_SESSION);
            }
        }
        return attributeValue;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSessionAttribute(String name, Callable<T> defaultValueCallable) {
        RequestAttributes attr = RequestContextHolder.currentRequestAttributes();
        T attributeValue;
        synchronized (attr.getSessionMutex()) {
            attributeValue = (T) attr.getAttribute(name, RequestAttributes.SCOPE_SESSION);
            if (attributeValue == null) {
                try {
                    // The callable runs only when the attribute is missing, and it runs while
                    // holding the lock. A checked exception from it is wrapped in
                    // RuntimeException, and nothing is stored.
                    attributeValue = defaultValueCallable.call();
                    attr.setAttribute(name, attributeValue, RequestAttributes.SCOPE_SESSION);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return attributeValue;
    }

    public static void setSessionAttribute(String name, Object value) {
        RequestAttributes attr = RequestContextHolder.currentRequestAttributes();
        attr.setAttribute(name, value, RequestAttributes.SCOPE_SESSION);
    }

    public static void removeSessionAttribute(String name) {
        RequestAttributes attr = RequestContextHolder.currentRequestAttributes();
        attr.removeAttribute(name, RequestAttributes.SCOPE_SESSION);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getSessionAttribute(String name) {
        RequestAttributes attr = RequestContextHolder.currentRequestAttributes();
        // The cast is unchecked, so a wrong T fails at the caller's assignment, not here.
        return (T) attr.getAttribute(name, RequestAttributes.SCOPE_SESSION);
    }
}
