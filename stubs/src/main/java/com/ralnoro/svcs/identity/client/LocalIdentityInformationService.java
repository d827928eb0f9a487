// Stand-in for the platform's identity service client: the users are the persons of the local metadata settings.
package com.ralnoro.svcs.identity.client;

import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;

import java.util.List;

public class LocalIdentityInformationService implements IdentityInformationService {

    private final ServerInterface metadata;

    public LocalIdentityInformationService(ServerInterface metadata) {
        this.metadata = metadata;
    }

    /** The person of that name, with its display name; null when there is none (or the id is unusable). */
    @Override
    public User getUser(String userId) {
        if (userId == null || userId.indexOf('\'') >= 0) {
            return null;
        }
        try {
            Filter filter = new Filter();
            filter.setExplicitSearchString("omi", "Person[@Name = '" + userId + "']");
            List<?> persons = metadata.search(filter);
            if (persons.isEmpty()) {
                return null;
            }
            IdentityInterface person = (IdentityInterface) persons.get(0);
            return new User(person.getName(), person.getDisplayName());
        } catch (Exception e) {
            return null;
        }
    }
}
