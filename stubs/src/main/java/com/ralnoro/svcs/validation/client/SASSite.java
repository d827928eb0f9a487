// Stand-in for the platform's system validation client: the site (number and name) the software is licensed to.
package com.ralnoro.svcs.validation.client;

public class SASSite {

    private final String number;
    private final String name;

    public SASSite(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() { return number; }
    public String getName() { return name; }
}
