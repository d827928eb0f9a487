package com.ralnoro.risk.modimp.services.system;

import javax.annotation.Nullable;

/**
 * This service allows an application to start a background thread that has its own
 * SecurityContext and RiskSession, and hence can use all ModImp services.  
 * 
 */
public interface BackgroundSessionService {
    /**
     * Starts a background thread.
     * @param runnable The runnable to run in the background thread.
     * @param threadName Optional thread name
     */
    void startBackgroundThread(Runnable runnable, @Nullable String threadName);
}
