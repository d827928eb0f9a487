package com.ralnoro.risk.modinv.rest.reps;

/**
 * REST view of the current session: the signed-in user's name and display name.
 */
public class SessionProperties {

    /**
     * Both null until set; neither is derived from the other.
     */
    private String userName;

    private String userDisplayName;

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
}
