package com.ralnoro.risk.common;

/**
 * A contract for an object that listens for session changes.
 *
 *
 */
public interface RiskSessionListener 
{
    /**
     * Notification that the specified session is about to be destroyed.
     * @param session the session being destroyed
     * @param level the level of resource affected by the session.
     */
    void sessionWillBeDestroyed(RiskSession session, NotificationLevel level);
    
    /**
     * Notification that the specified session has been destroyed.
     * @param session the session that was destroyed.
     */
    void sessionDestroyed(RiskSession session);
}
