package com.ralnoro.risk.modimp.services.system;

import javax.annotation.Nullable;

/**
 * Runs work on a separate thread under a cloned login so it can outlive the request that started
 * it.
 */
public interface BackgroundSessionService {

    /**
     * Starts a background thread associated with a clone of the current session.
     * 
     * @param threadName
     *            The thread
     */
    void startBackgroundThread(Runnable runnable, @Nullable String threadName);

    /**
     * 
     * @return If the current thread is a background session thread or not
     */
    boolean isBackgroundThread();
}
