// Stand-in for the platform's identity service client: no user or group has the id.
package com.ralnoro.svcs.identity.client;

public class IdentityNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public IdentityNotFoundException(String id) {
        super("No identity '" + id + "'");
    }
}
