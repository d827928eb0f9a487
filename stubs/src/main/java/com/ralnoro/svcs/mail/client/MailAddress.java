// Stand-in for the platform's mail service client: an address with the name shown for it.
package com.ralnoro.svcs.mail.client;

public class MailAddress {

    private final String address;
    private final String name;

    public MailAddress(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name == null || name.equals(address) ? address : name + " <" + address + ">";
    }
}
