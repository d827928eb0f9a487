/*
 * Gives the current session's user access to the metadata server. The constructor looks up the
 * user context and its auth server once, and every lookup and change after that runs through that
 * one server. Name lookups build a Filter with a type, call server.search and take the first hit.
 * Group and membership changes fetch the objects by name, change them and then call update() to
 * store the result.
 */
package com.ralnoro.stress.util;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.InformationServiceInterface;
import com.ralnoro.services.information.RepositoryInterface;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.services.user.UserContextInterface;
import com.ralnoro.services.webapp.ServicesFacade;
import com.ralnoro.stress.rest.reps.notification.UserRep;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MetadataServerHelper
{
	private static final Log log = LogFactory.getLog(MetadataServerHelper.class);

	/**
	 * These two action ids are gathered in CAPABILITIES and are also written into the
	 * access-control clause of the getRfwGroupIds query.
	 */
	public static final String ACTION_ID_USER  ="ManageStressTesting";
	public static final String ACTION_ID_ADMIN ="StressTestingAdmin" ;
	public static final String[] CAPABILITIES =
		{
			ACTION_ID_USER,
			ACTION_ID_ADMIN,
		};

	/**
	 * Both fields are set only in the constructor and are shared by every method that follows.
	 */
	private UserContextInterface localUser;
	private ServerInterface server;

	public MetadataServerHelper()
	{
		// A session must already be bound to the current thread. If there is no user context, or
		// if getAuthServer fails, the constructor throws IllegalStateException, so no helper ever
		// exists without a server.
		RiskSession session = RiskSessionHolder.getSession();
		localUser = FoundationHelper.getUserContext(session);
		if (localUser == null)
		{
			String msg = "FoundationHelper.getUserContext() returned NULL";
			log.error(msg);
			throw new IllegalStateException("FoundationHelper.getUserContext() returned NULL");
		}

		try
		{
			server = localUser.getAuthServer();
		}
		catch (Exception e)
		{
			log.error("getAuthServer() failed", e);
			throw new IllegalStateException(e);
		}
	}

	public List<MetadataInterface> submitQuery(String metadataSearchString) throws Exception
	{
		log.trace("metadataSearchString: " + metadataSearchString);

		Filter filter = new Filter();
		filter.setExplicitSearchString("omi", metadataSearchString);
		List<MetadataInterface> results = null;
		results= server.search(filter);

		// A null or empty result is replaced with Collections.emptyList(). Callers such as
		// getRfwGroupIds can then loop over it without a null check, but they must not add to it.
		if (results == null  ||  results.size() == 0)
		{
			log.trace("\t\tNo results returned.");
			results = Collections.emptyList();
		}
		else if (log.isTraceEnabled())
		{
			// Each result is listed only when trace is enabled, so the strings are not built
			// otherwise.
			for (MetadataInterface result : results)
			{
				log.trace("\t\t" + result.getName() + " (" + result.getType() + ")");
			}
		}

		return results;
	}

	public UserContextInterface getLocalUser() {
		return localUser ;
	}
	/**
	 * @param name the name of a Person
	 * @return the first matching Person object, or null if none matches
	 * @throws Exception if the metadata search fails
	 */
	public PersonInterface getPersonByName(String name) throws Exception
	{
		Filter filter = new Filter( "Name", 0,  name);

		filter.setType("Person");
	    server.search(filter);
	    List<PersonInterface> personList = server.search(filter);

		if (personList == null  ||  personList.size() == 0)
		{
			log.warn("Search for Person objects named '" + name + "' matched no metadata objects");
			return null;
		}
		// When several Persons share the name, the first one in the order the server returned them
		// is used.
		if (personList.size() > 1)
		{
			log.warn("Search for Persons named '" + name + "' matched " + personList.size() + " metadata objects; returning only one of them");
		}
		return personList.get(0);
	}

	/**
	 * @param name the name of an IdentityGroup (group or role)
	 * @return the first matching IdentityGroup object
	 * @throws Exception if the search fails; IllegalStateException if nothing matches the name
	 */
	public IdentityGroupInterface getGroupOrRoleByName(String name) throws Exception
	{
		Filter filter = new Filter("Name", 0, name);
		filter.setType("IdentityGroup");

		List<IdentityGroupInterface>  groupList = server.search(filter);

		// Unlike getPersonByName, which returns null, a missing group throws here. The add and
		// remove helpers therefore stop before any change is made.
		if (groupList == null  ||  groupList.size() == 0)
		{
			String msg = "getGroupOrRoleByName(): Search for IdentityGroups named '" + name + "' matched no metadata objects";
			log.warn(msg);
			throw new IllegalStateException(msg);
		}
		if (groupList.size() > 1)
		{
			log.warn("Search for IdentityGroups named '" + name + "' matched " + groupList.size() + " metadata objects; returning only one of them");
		}
		return  groupList.get(0);
	}

	public void createGroup(String groupName) throws Exception
	{
		InformationServiceInterface infoService = ServicesFacade.getInformationService();
		RepositoryInterface repository = server.getFoundationRepository();


		// The object is created in the foundation repository with type "IdentityGroup", which is
		// why the cast on the next line holds.
		MetadataInterface newMetadataObj = infoService.newMetadata(null, groupName, repository, "IdentityGroup");
		IdentityGroupInterface newGroup = (IdentityGroupInterface) newMetadataObj;
		newGroup.setDisplayName(groupName);
		// Nothing is stored until update() is called.
		newGroup.update();
	}

	public void addGroupToGroup(String childGroupName, String parentGroupName) throws Exception
	{
		// Both lookups run before anything changes. If either name has no match,
		// IllegalStateException leaves the parent group untouched.
		IdentityGroupInterface parentGroup = getGroupOrRoleByName(parentGroupName);
		IdentityGroupInterface childGroup = getGroupOrRoleByName(childGroupName);
		log.debug("Adding IdentityGroup '" + childGroupName + "' to IdentityGroup '" + parentGroupName + "'");
		// Only the parent's member list changes, and that list is what update() stores.
		parentGroup.addIdentity(childGroup);
		parentGroup.update();
	}

	public void removeGroupFromGroup(String childGroupName, String parentGroupName) throws Exception
	{
		IdentityGroupInterface parentGroup = getGroupOrRoleByName(parentGroupName);
		IdentityGroupInterface childGroup = getGroupOrRoleByName(childGroupName);
		log.debug("Removing IdentityGroup '" + childGroupName + "' from IdentityGroup '" + parentGroupName + "'");
		parentGroup.removeIdentity(childGroup);
		parentGroup.update();
	}

	public void deleteGroup(String groupName) throws Exception
	{
		IdentityGroupInterface group = getGroupOrRoleByName(groupName);
		if (group == null)
		{
			log.warn("Attempt to delete group '" + groupName + "' failed; group does not exist.");
			return;
		}
		// delete() is followed by update(), the same store call that the other mutators use.
		group.delete();
		group.update();
	}

	public void addUserToGroup(String userName, String groupName) throws Exception
	{
		IdentityGroupInterface group = getGroupOrRoleByName(groupName);
		// The person is null when no Person has this name; no membership change is made then.
		PersonInterface person = getPersonByName(userName);
		// getPersonByName returns null rather than throwing, so a missing person is turned into an
		// exception here, before the group is changed.
		if (person == null)
		{
			throw new IllegalStateException("Cannot add Person '" + userName + "' to IdentityGroup '" + groupName + "': person not found");
		}
		log.debug("Adding Person '" + userName + "' to IdentityGroup '" + groupName + "'");
		group.addIdentity(person);
		group.update();
	}

	public void removeUserFromGroup(String userName, String groupName) throws Exception
	{
		IdentityGroupInterface group = getGroupOrRoleByName(groupName);
		PersonInterface person = getPersonByName(userName);
		log.debug("Removing Person '" + userName + "' from IdentityGroup '" + groupName + "'");
		group.removeIdentity(person);
		group.update();
	}

	public boolean isUserInGroup(String userName, String groupName) throws Exception
	{
		Filter filter = new Filter("Name", 0, userName);
		filter.setType("Person");
		// If several Persons share the name, a match on any one of them makes the result true.
		List<IdentityInterface> personList = server.search(filter);
		return hasIdentityGroupNamed(personList, groupName);
	}

	/**
	 * Returns true as soon as any identity's getIdentityGroups list holds a group whose name
	 * equals groupName. Null lists and null entries are skipped, and a null groupName never
	 * matches, so the result is false.
	 */
	private static boolean hasIdentityGroupNamed(List<? extends IdentityInterface> identities, String groupName) throws Exception
	{
		if (identities == null)
		{
			return false;
		}
		for (IdentityInterface identity : identities)
		{
			List<IdentityGroupInterface> groups = identity.getIdentityGroups();
			if (groups == null)
			{
				continue;
			}
			for (IdentityGroupInterface g : groups)
			{
				if (g != null  &&  groupName != null  &&  groupName.equals(g.getName()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether the group named childGroupOrRoleName is itself a member of the group named
	 * parentGroupOrRoleName.
	 */
	public boolean isGroupInGroup(String childGroupOrRoleName, String parentGroupOrRoleName) throws Exception
	{
		Filter filter = new Filter("Name", 0, childGroupOrRoleName);
		filter.setType("IdentityGroup");
		List<IdentityGroupInterface> groupList = server.search(filter);
		// The child group is found by name, and its own groups are then checked for the parent
		// name.
		return hasIdentityGroupNamed(groupList, parentGroupOrRoleName);
	}


    /**
     * Gets the names of the user groups that hold one of the RFW capabilities
     * through nested identity groups, searching up to 10 levels deep.
     *
     * @return the names of the matching user groups
     * @throws Exception
     */
    public Collection<String> getRfwGroupIds() throws Exception
    {
        //NOTE:  It will not find and add the group name/id if the key (ACE) is associated directly with a User.

        final String	xmlSelectPrefix					= "<XMLSelect search=\"IdentityGroup[@PublicType='UserGroup'][";
        // The query is built as prefix, then one or more copies of this clause, then the
        // access-entry suffix, which matches either action id.
        final String	identityGroupClause				= "IdentityGroups/*/";
        final String	rfwCapabilityClauseAndSuffix	= "AccessControlEntries/AccessControlEntry/Objects/ApplicationAction[@ActionIdentifier='" + ACTION_ID_ADMIN + "' or @ActionIdentifier='" + ACTION_ID_USER + "']]\"/>";

        // each pass adds one more "IdentityGroups/*/" level to the query
        final StringBuilder firstPartOfQuery = new StringBuilder();
        firstPartOfQuery.append(xmlSelectPrefix);

        // The TreeSet drops a name that is found again at a deeper pass and returns the names
        // sorted.
        Collection<String> rfwGroups = new TreeSet<String>();
        int depth = 0;
        boolean rowsReturned;
        do
        {
            rowsReturned = false;
            // Pass 1 sends the prefix, one copy of this clause and the suffix. Pass 3 sends three
            // copies, so each pass reaches one level further.
            firstPartOfQuery.append(identityGroupClause);
            depth++;

            StringBuilder metadataQuery = new StringBuilder();
            metadataQuery.append(firstPartOfQuery);
            metadataQuery.append(rfwCapabilityClauseAndSuffix);

            List<MetadataInterface> results = submitQuery(metadataQuery.toString());
            for (MetadataInterface mdObj : results)
            {
                // A pass that returns no rows ends the loop. The loop also ends after the tenth
                // pass even if rows keep coming.
                rowsReturned = true;
                IdentityGroupInterface identityGroup = (IdentityGroupInterface) mdObj;
                rfwGroups.add (identityGroup.getName());
            }
        }
        while (rowsReturned  &&  depth < 10);

        return rfwGroups;
    }


	public Collection<UserRep> getAllUsers() throws Exception
	{
		Collection<UserRep>	userRepList = new TreeSet<UserRep> ();

		// Selects Person objects whose PublicType is "User".
		Filter filter = new Filter( "PublicType", 0,  "User");

		filter.setType("Person");
	    List<IdentityInterface> userList = server.search(filter);

	    // Calling server.getPerson() logs the name of the account the server connection uses.
	    log.debug("Host="    + server.getHost() +
				  ", Version=" + server.getServerVersion() +
				  ", connected as " + server.getPerson().getName()
			);

	    for (IdentityInterface u : userList)
	    {
			String name = u.getName();
			String displayName = u.getDisplayName();

			log.debug("name='" + name + "'  displayName='" + displayName + "'");
			List<IdentityGroupInterface> groups = u.getIdentityGroups();
            for (IdentityGroupInterface g : groups)
            {
            	log.debug("\t\t" + g.getName() + "  (" + g.getType() + ")");
            }
	    }

  		// The method's only effect is the debug logging above, and it returns null.
  		return null;
	}

	/**
	 * The filter is passed to the shared server unchanged, and its list is returned as is.
	 */
	public List<IdentityInterface> search(Filter filter) throws Exception
	{
		List<IdentityInterface> uiList = server.search(filter);
		return uiList;
	}

}
