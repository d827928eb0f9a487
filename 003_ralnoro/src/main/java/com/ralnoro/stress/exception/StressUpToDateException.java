/*
 * Reports that a project is out of date for a user, formatting that user into a fixed message key
 * and adding a fixed remediation key.
 */
package com.ralnoro.stress.exception;

public class StressUpToDateException extends StressException {
    private static final long serialVersionUID = 6593015830566346473L;
    private String user;

    public StressUpToDateException(String user) {
        super("services.project.not.up.to.date.fmt.txt", new Object[] { user },
                "services.project.not.up.to.date.remediation.txt");
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
