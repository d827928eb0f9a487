// Stand-in for the platform's identity service client: a user as the identity service knows it.
package com.ralnoro.svcs.identity.client;

import java.util.ArrayList;
import java.util.List;

public class User {

    private final String name;
    private final String displayName;
    private final List<EmailAddress> emailAddresses;
    private final List<PhoneNumber> phoneNumbers;

    public User(String name, String displayName) {
        this(name, displayName, new ArrayList<EmailAddress>(), new ArrayList<PhoneNumber>());
    }

    public User(String name, String displayName, List<EmailAddress> emailAddresses, List<PhoneNumber> phoneNumbers) {
        this.name = name;
        this.displayName = displayName;
        this.emailAddresses = emailAddresses;
        this.phoneNumbers = phoneNumbers;
    }

    /** The user's id, which is the user's name here. */
    public String getId() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<EmailAddress> getUserEmailAddresses() {
        return emailAddresses;
    }

    public List<PhoneNumber> getUserPhoneNumbers() {
        return phoneNumbers;
    }
}
