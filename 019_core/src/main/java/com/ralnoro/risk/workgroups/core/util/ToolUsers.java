package com.ralnoro.risk.workgroups.core.util;

import com.ralnoro.risk.workgroups.api.base.UserDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.UserSummaryAttributes;
import com.ralnoro.risk.workgroups.core.obj.UserContainer;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.List;

/**
 * This class provides user information for collaboration components.
 *
 */
public class ToolUsers extends ToolBase {
    /**
     * Create an instance of the user helper.
     *
     * @param uc sas user context
     */
    public ToolUsers(UserContextInterface uc) {
        super(uc);
    }

    /**
     * Fill out the workgroups users based on the identity group.
     *
     * @param workGroup the fill out the detail for.
     * @param igroup    the group to extract user information from.
     * @param indirectSuperGroups the indirect groups to extract users from.  These
     *                        groups are super groups of the 'igroup'.
     * @throws RemoteException
     * @throws ServiceException
     */
    public void fillUser(UserContainer workGroup, IdentityGroupInterface igroup, List<IdentityGroupInterface> indirectSuperGroups) throws RemoteException, ServiceException {
        // One list is shared across the direct group and all super groups, so each person is added
        // at most once, compared without regard to case.
        List<String> noDupUserIds = new CaseInsensitiveList();

        // 1st we add the users who are members directly.
        fillUserDetailAttributes(noDupUserIds, workGroup, igroup, true);

        if (indirectSuperGroups != null) {
            // 2nd we travers the indirect groups and add non dup users.
            for (IdentityGroupInterface indirect : indirectSuperGroups) {
                fillUserDetailAttributes(noDupUserIds, workGroup, indirect, false);
            }
        }
    }

    /**
     * Fill out the user detail attributes by traversing the membership of the given solution.
     *
     * @param noDupUserIds add users to this list to eliminate duplicates.
     * @param workGroup    the fill out the detail for.
     * @param igroup       .
     * @param direct indicates if the group provided is a direct member of workgroup.
     * @throws RemoteException
     * @throws ServiceException
     */
    public void fillUserDetailAttributes(List<String> noDupUserIds,
                                         UserContainer workGroup,
                                         IdentityGroupInterface igroup,
                                         boolean direct)
        throws RemoteException, ServiceException {

        // Only PersonInterface members are added. Nested groups among the members are not expanded
        // here.
        List<IdentityInterface> members = igroup.getMembers();
        if (members == null || members.size() == 0) {
            return;
        }

        for (IdentityInterface member : members) {
            String memberName = member.getName();

            if (member instanceof PersonInterface && !noDupUserIds.contains(memberName)) {
                noDupUserIds.add(memberName);

                UserSummaryAttributes userData = workGroup.createUserInstance();
                fillUserAttributes(member, userData);

                // Summary-only instances from the container have no membership flag, so the flag
                // is set only on detail instances.
                if (userData instanceof UserDetailAttributes) {
                    ((UserDetailAttributes) userData).setDirectMembership(direct);
                }

                workGroup.addUser(userData);
            }
        }

        return;
    }

    /**
     * Fill out the workgroups users based on the identity group.
     *
     * @param userMetadata the fill out the detail for.
     * @param igroup       .
     * @param indirectSuperGroups the indirect groups to extract users from.  These
     *                        groups are super groups of the 'igroup'.
     * @throws RemoteException
     * @throws ServiceException
     */
    public void fillUser(List<UserDetailAttributes> userMetadata,
                       IdentityGroupInterface igroup,
                       List<IdentityGroupInterface> indirectSuperGroups)
            throws RemoteException, ServiceException {

        // As in the container overload, direct members are processed first so they keep direct
        // membership when a super group lists them again.
        List<String> noDupUserIds = new CaseInsensitiveList();

        // 1st we add the users who are members directly.
        fillUserDetailAttributes(noDupUserIds, userMetadata, igroup, true);

        if (indirectSuperGroups != null) {
            // 2nd we traverse the indirect groups and add non dup users. Don't think we should sort.
            for (IdentityGroupInterface indirect : indirectSuperGroups) {
                fillUserDetailAttributes(noDupUserIds, userMetadata, indirect, false);
            }
        }

        return;
    }

    /**
     * Fill out the user detail attributes by traversing the membership of the given solution.
     *
     * @param noDupUserIds add users to this list to eliminate duplicates.
     * @param userMetadata the fill out the detail for.
     * @param igroup       .
     * @param direct it true then this is a direct group.
     * @throws RemoteException
     * @throws ServiceException
     */
    public void fillUserDetailAttributes(List<String>          noDupUserIds,
                                         List<UserDetailAttributes> userMetadata,
                                         IdentityGroupInterface igroup,
                                         boolean direct)
            throws RemoteException, ServiceException {

        List<IdentityInterface> members = igroup.getMembers();
        if (members == null || members.size() == 0) {
            return;
        }

        for (IdentityInterface member : members) {
            String memberName = member.getName();

            if (member instanceof PersonInterface && !noDupUserIds.contains(memberName)) {
                noDupUserIds.add(memberName);

                UserDetailAttributes userData = new UserDetailAttributes();
                fillUserAttributes(member, userData);
                userData.setDirectMembership(direct);

                // once we set all the attributes we can add and we are done!
                userMetadata.add(userData);

            }
        }

        return;
    }

    /**
     *  This method is responsible for filling the user data object with the user properties.
     *
     * @param person the meta data object that represents the user.
     * @param userData to set the attributes of the person on.
     * @throws ServiceException
     * @throws RemoteException
     */
    public void fillUserAttributes(IdentityInterface person, UserSummaryAttributes userData)
        throws RemoteException, ServiceException {

        // The id is set to the member name, which is also the value used for de-duplication.
        String memberName = person.getName();
        userData.setName(memberName);
        userData.setDescription(person.getDescription());
        userData.setDisplayName(person.getDisplayName());
        userData.setId(memberName);
    }

    /**
     * Fill out the relevant user attributes.
     *
     * @param source the information that will be added to the destination
     * @param target the destination the user known attributes will be copied to.
     */
    public void fillUserAttributes(UserSummaryAttributes source, UserSummaryAttributes target) {
        if (source == null || target == null) {
            return;
        }

        super.fillBaseAttributes(source, target);

        if (source instanceof UserDetailAttributes && target instanceof UserDetailAttributes) {
            ((UserDetailAttributes) target).setDirectMembership(((UserDetailAttributes) source).isDirectMembership());
        }

        return;
    }

    /**
     * Get the person interface by id.
     *
     * @param name the name of the person to retrieve.
     * @return null if not found or the meta data object that represents the person.
     * @throws Exception
     */
    public PersonInterface getPersonIdentity(String name) throws Exception {
        // The name is escaped before it is placed in the quoted literal, so quotes in a name
        // cannot change the search.
        String omrQuery = "<XMLSelect search=\"Person[@Name = '" + escapeSearchValue(name) + "']\"/>";

        List<?> omrPersons = getMetadataObjects("Person", omrQuery);

        if (omrPersons == null || omrPersons.size() <= 0) {
            return null;
        }
        // Only the first match is used. A result that is not a person gives null rather than a
        // cast failure.
        Object o = omrPersons.get(0);
        if (!(o instanceof PersonInterface)) {
            return null;
        }

        return (PersonInterface) o;
    }

    /**
     * Escapes a value placed inside a single quoted literal of an XMLSelect search attribute.
     *
     * @param value the literal value.
     * @return the escaped value.
     */
    private static String escapeSearchValue(String value) {
        return String.valueOf(value)
                .replace("'", "''")
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
    
}
