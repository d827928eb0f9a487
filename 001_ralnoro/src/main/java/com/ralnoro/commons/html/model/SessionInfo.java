package com.ralnoro.commons.html.model;

/**
 * The session's keep-alive interval in seconds (its maximum inactive interval).
 */
public class SessionInfo {

    /**
     * 0 until set, and an unset value cannot be told from 0.
     */
    private int keepAliveInterval;

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }
}
