// Stand-in for the platform's identity service client: a user as the identity service knows it.
package com.ralnoro.svcs.identity.client;

public class User {

    private final String name;
    private final String displayName;

    public User(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }
}
