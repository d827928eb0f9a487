/*
 * Contract for objects that hold user entries and support adding, removing, name lookup and
 * creating blanks. @JsonIgnore on each method keeps Jackson from treating these as JSON
 * properties.
 */
package com.ralnoro.risk.workgroups.core.obj;

import com.ralnoro.risk.workgroups.api.base.UserSummaryAttributes;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 *
 * Interface for attributes that implement the JSON serialization of attributes
 */
public interface UserContainer {
    @JsonIgnore
    void addUser(UserSummaryAttributes ua);

    @JsonIgnore
    boolean removeUser(UserSummaryAttributes s);

    @JsonIgnore
    String[] getUserNames();

    @JsonIgnore
    UserSummaryAttributes getUser(String name);
    @JsonIgnore
    UserSummaryAttributes createUserInstance();
}
