/*
 * Carries one project lock event as a mutable holder. Each setter stores its field unchecked, so
 * an unset field stays null, and toString hands the whole object to Utils.toLogString.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.rest.services.event.EventCode;
import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;

/**
 * One lock or unlock of a project: the event, who did it, when and why.
 */
public class LockHistory {
    private EventCode eventCode;
    private String user;
    /**
     * The getter returns the same mutable Timestamp instance the setter stored, so a caller that
     * changes it also changes this record.
     */
    private Timestamp createdDTTM;
    private String reason;

    public EventCode getEventCode() {
        return eventCode;
    }
    public void setEventCode(EventCode eventCode) {
        this.eventCode = eventCode;
    }
    public String getUser() {
        return user;
    }
    public void setUser(String user) {
        this.user = user;
    }
    public Timestamp getCreatedDTTM() {
        return createdDTTM;
    }
    public void setCreatedDTTM(Timestamp createdDTTM) {
        this.createdDTTM = createdDTTM;
    }
    public String getReason() {
        return reason;
    }
    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }
}
