// Stand-in for the platform's identity service client: an e-mail address of a user, by kind.
package com.ralnoro.svcs.identity.client;

public class EmailAddress {

    public enum Type { WORK, HOME, OTHER }

    private final Type type;
    private final String value;

    public EmailAddress(Type type, String value) {
        this.type = type;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
