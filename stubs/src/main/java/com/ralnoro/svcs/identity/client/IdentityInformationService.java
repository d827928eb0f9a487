// Stand-in for the platform's identity service client: looks up users by id.
package com.ralnoro.svcs.identity.client;

public interface IdentityInformationService {

    /**
     * The user of the given id, or null when unknown.
     */
    User getUser(String userId);

    /**
     * The members of the group of that id.
     *
     * @throws IdentityNotFoundException when there is no such group
     */
    com.ralnoro.commons.restsupport.query.QueryResult<GroupMember> getGroupMembers(String groupId, MembershipOptions options)
            throws IdentityNotFoundException;

    /** All the users. */
    com.ralnoro.commons.restsupport.query.QueryResult<User> getAllUsers(IdentityQueryOptions options);
}
