// Stand-in for the platform's identity service client: looks up users by id.
package com.ralnoro.svcs.identity.client;

public interface IdentityInformationService {

    /**
     * The user of the given id, or null when unknown.
     */
    User getUser(String userId);
}
