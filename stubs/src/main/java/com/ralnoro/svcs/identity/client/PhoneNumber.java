// Stand-in for the platform's identity service client: a phone number of a user, by kind.
package com.ralnoro.svcs.identity.client;

public class PhoneNumber {

    public enum Type { WORK, HOME, MOBILE, FAX, OTHER }

    private final Type type;
    private final String value;

    public PhoneNumber(Type type, String value) {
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
