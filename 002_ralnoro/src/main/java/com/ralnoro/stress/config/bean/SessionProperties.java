/*
 * Holds who the logged-in user is, along with their workgroups, risk workgroups and capabilities,
 * as a mutable bean with no validation or defaults.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.util.Collection;

/**
 * Contains information on the currently logged in user.
 */
public class SessionProperties {

    /**
     * Every field stays null until its setter runs, so callers must handle null collections as
     * well as empty ones.
     */
    private String userName;
    private String userDisplayName;
    private Collection<String> userWorkgroups;
    /**
     * Set and read apart from userWorkgroups; neither list is derived from the other.
     */
    private Collection<String> riskWorkGroups;

    private Collection<String> userCapabilities;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public void setUserDisplayName(String userDisplayName) {
        this.userDisplayName = userDisplayName;
    }

    @Override
    public String toString() {
        return Utils.toLogString(this);
    }

    public Collection<String> getUserWorkgroups() {
        return userWorkgroups;
    }

    /**
     * The caller's collection reference is stored as is, so later changes the caller makes to it
     * show through the getter.
     */
    public void setUserWorkgroups(Collection<String> userWorkgroups) {
        this.userWorkgroups = userWorkgroups;
    }

    public void setUserCapabilities(Collection<String> userCapabilities) {
        this.userCapabilities = userCapabilities;
    }

    public Collection<String> getUserCapabilities() {
        return userCapabilities;
    }

    public Collection<String> getRiskWorkGroups() {
        return riskWorkGroups;
    }

    public void setRiskWorkGroups(Collection<String> riskWgs) {
        this.riskWorkGroups = riskWgs;
    }
}
