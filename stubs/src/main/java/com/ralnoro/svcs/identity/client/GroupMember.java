// Stand-in for the platform's identity service client: a member of a group.
package com.ralnoro.svcs.identity.client;

public class GroupMember {

    private final User identity;

    public GroupMember(User identity) {
        this.identity = identity;
    }

    public User getIdentity() {
        return identity;
    }
}
