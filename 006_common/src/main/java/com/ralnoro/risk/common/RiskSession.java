package com.ralnoro.risk.common;

import java.util.Locale;

/**
 * An optional interface for application sessions. Many of the class's methods correspond to various methods in the HttpSession class.
 * A session allows an application to help manage various attributes of user sessions during the lifecycle of a session. It is recommended
 * that when using the architecture framework that developers either completely use this interface or integrate a totally different
 * interface, such as HTTPSession or another, within their application development. 
 * 
 *
 */
public interface RiskSession 
{
    /**
     * Returns the object bound with the specified attribute name in this session, or null if no objects 
     * are bound under the name.
     * @param attributeName the name of the attribute.
     * @return the object found using the object name or null if none can be found.
     */
    Object getAttribute(String attributeName);
    
    /**
     * Binds an object to this session, using the name specified. If an object of the same name is already bound to the session, 
     * the object is replaced.
     * @param attributeName the name attribute key to use for the object.
     * @param value the object to add to the session.
     */
    void setAttribute(String attributeName, Object value);
    
    /**
     * Returns the user for the session.
     * @return the session user.
     */
    RiskUser getUser();
    
    /**
     * Destroys the session which causes various session variables to be unbound.
     */
    void destroy();
    
    /**
     * Adds the specified session listener to the session's list of session listeners.
     * @param listener the new session listener.
     */
    void addSessionListener(RiskSessionListener listener);
    
    /**
     * Removes the specified session listener from the session's list of session listeners.
     * @param listener the session listener to remove.
     */
    void removeSessionListener(RiskSessionListener listener);
    
    /**
     * Returns the locale for the session.
     * @return the locale for the session.
     */
    Locale getLocale();
    
    /**
     * Returns the time in milliseconds since the epoch at which the session was started.
     * @return the time in milliseconds since the epoch at which the session was started.
     */
    long getTimeStarted();
    
    /**
     * Returns the identifier to the session.
     * @return the identifier to the session.
     */
    String getId();
    
    /**
     * Returns whether the session has been destroyed.
     * @return whether the session has been destroyed.
     */
    boolean isDestroyed();

    /**
     * Registers work (a job, a background thread) that still needs this session after its
     * HTTP session has ended.
     * @param work the work, removed again with {@link #removeHeadlessWork(Object)}.
     */
    void addHeadlessWork(Object work);

    /**
     * Removes work registered with {@link #addHeadlessWork(Object)}; a headless session
     * is destroyed when its last work is removed.
     * @param work the work that has ended.
     */
    void removeHeadlessWork(Object work);

    /**
     * Destroys the session now if no work is registered; otherwise the session goes on
     * without its HTTP session (headless) until its last work is removed.
     */
    void destroyOrBeHeadlessIfMoreWork();
}
