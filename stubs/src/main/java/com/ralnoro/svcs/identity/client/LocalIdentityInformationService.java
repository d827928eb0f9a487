// Stand-in for the platform's identity service client: the users are the persons of the local metadata settings.
package com.ralnoro.svcs.identity.client;

import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.commons.restsupport.query.QueryResult;
import com.ralnoro.services.information.metadata.EmailInterface;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.PersonInterface;

import java.util.ArrayList;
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
            return user((IdentityInterface) persons.get(0));
        } catch (Exception e) {
            return null;
        }
    }

    /** The persons of the metadata; none when it cannot be read. */
    @Override
    public QueryResult<User> getAllUsers(IdentityQueryOptions options) {
        List<User> users = new ArrayList<User>();
        try {
            Filter filter = new Filter();
            filter.setExplicitSearchString("omi", "Person");
            for (Object person : metadata.search(filter)) {
                users.add(user((IdentityInterface) person));
            }
        } catch (Exception e) {
            users.clear();
        }
        return new QueryResult<User>(users);
    }

    /** The persons that the group of that name lists directly; a group with no persons has none. */
    @Override
    public QueryResult<GroupMember> getGroupMembers(String groupId, MembershipOptions options)
            throws IdentityNotFoundException {
        if (groupId == null || groupId.indexOf('\'') >= 0) {
            throw new IdentityNotFoundException(groupId);
        }
        try {
            Filter filter = new Filter();
            filter.setExplicitSearchString("omi", "IdentityGroup[@Name = '" + groupId + "']");
            List<?> groups = metadata.search(filter);
            if (groups.isEmpty()) {
                throw new IdentityNotFoundException(groupId);
            }
            List<GroupMember> members = new ArrayList<GroupMember>();
            for (IdentityInterface member : ((IdentityGroupInterface) groups.get(0)).getMembers()) {
                if (member instanceof PersonInterface) {
                    members.add(new GroupMember(user(member)));
                }
            }
            return new QueryResult<GroupMember>(members);
        } catch (IdentityNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new IdentityNotFoundException(groupId);
        }
    }

    /** The user of a person, with the person's e-mail addresses (of an unknown kind: OTHER). */
    private static User user(IdentityInterface person) throws Exception {
        List<EmailAddress> emails = new ArrayList<EmailAddress>();
        if (person instanceof PersonInterface) {
            for (EmailInterface email : ((PersonInterface) person).getEmails()) {
                EmailAddress.Type type = EmailAddress.Type.OTHER;
                if (email.getEmailType() != null) {
                    try {
                        type = EmailAddress.Type.valueOf(email.getEmailType().toUpperCase());
                    } catch (IllegalArgumentException unknown) {
                        // kept as OTHER
                    }
                }
                emails.add(new EmailAddress(type, email.getAddress()));
            }
        }
        return new User(person.getName(), person.getDisplayName(), emails, new ArrayList<PhoneNumber>());
    }
}
