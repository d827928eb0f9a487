package com.ralnoro.stress.config.bean;

import java.sql.Timestamp;

/**
 * A request to lock or unlock a project, with the reason and, for a lock, the time it takes
 * effect (the time of the request when none is given).
 */
public class ProjectLockRequest {
    /**
     * False unless set, so a request that never sets it asks for an unlock.
     */
    private boolean locked;
    private String reason;
    /**
     * Stays null unless set. Only a lock makes use of it.
     */
    private Timestamp lockTimestamp;

    public boolean isLocked() {
        return locked;
    }
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    public String getReason() {
        return reason;
    }
    public void setReason(String reason) {
        this.reason = reason;
    }
    public Timestamp getLockTimestamp() {
        return lockTimestamp;
    }
    public void setLockTimestamp(Timestamp lockTimestamp) {
        this.lockTimestamp = lockTimestamp;
    }
}
