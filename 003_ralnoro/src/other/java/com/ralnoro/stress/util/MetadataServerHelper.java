package com.ralnoro.stress.util;

import com.ralnoro.risk.common.RiskSession;
import com.ralnoro.risk.common.foundation.FoundationHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.services.information.Filter;
import com.ralnoro.services.information.ServerInterface;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.information.metadata.MetadataInterface;
import com.ralnoro.services.information.metadata.PersonInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class manages the connection to the metadata server and provides access to the metadata server to interact with the metadata.
 */
public class MetadataServerHelper {
	/**
	 * Instances hold one user's server connection and are built per session.
	 */
	private static final Log log = LogFactory.getLog(MetadataServerHelper.class);

	/**
	 * Stores the user context interface of the current session's user.
	 */
	UserContextInterface localUser;

	/**
	 * The metadata server interface
	 */
	private ServerInterface server;

	/**
	 * Construct a metadata interface using the user context of the current session.
	 */
	public MetadataServerHelper() {
		// Record the local user if we have access
		RiskSession session = RiskSessionHolder.getSession();
		// The user context comes from the session bound to the current thread, so construction
		// fails outside such a session.
		localUser = FoundationHelper.getUserContext(session);

		if (localUser == null) {
			String msg = "FoundationHelper.getUserContext() returned NULL";
			log.error("FoundationHelper.getUserContext() returned NULL");
			throw new IllegalStateException(msg);
		}

		// Get the new server interface
		try {
			server = localUser.getAuthServer();
		} catch (Exception e) {
			log.error("getAuthServer() failed", e);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds and executes a metadata query, returning the list of results. The format of the search string is in OMI
	 * complete XML e.g.:
	 * <p>
	 * <blockquote>&lt;xmlselect search="XFDBCatalog[@Name = 'Example Library']"/&gt;</blockquote>
	 * <p>
	 * 
	 * @param metadataSearchString The fully qualified query string.
	 * 
	 * @return A list of MetadataInterface objects that meet the specified search criteria. Will return an empty list if there are no results.
	 * @throws Exception if the search fails
	 */
	public List<MetadataInterface> submitQuery(String metadataSearchString) throws Exception {

		log.trace("metadataSearchString: " + metadataSearchString);

		// construct the OMI search filter
		Filter filter = new Filter();
		// The query string is passed to the server as is; callers must quote or escape any values
		// they put into it.
		filter.setExplicitSearchString("omi", metadataSearchString);

		// Search metadata
		List<MetadataInterface> results = server.search(filter);

		// Make sure we got something back from the metadata server
		if (results == null || results.size() == 0) {
			log.trace("\t\tNo results returned.");
			// Null and empty results are both returned as an empty immutable list.
			return Collections.emptyList();
		}

		if (log.isTraceEnabled()) {
			for (MetadataInterface result : results) {
				log.trace("\t\t" + result.getName() + " (" + result.getType() + ")");
			}
		}

		return results;
	}

	public UserContextInterface getLocalUser() {
		return localUser;
	}

	/**
	 * This method searches the metadata server for Person with the name
	 * provided. In case more than one person were found, only one is returned.
	 * 
	 * @param name Name of the user
	 * @return Returns the person
	 * @throws Exception If there is a problem in accessing the metadata server.
	 */
	public PersonInterface getPersonByName(String name) throws Exception {
		// Search for a user with a given name
		Filter filter = new Filter("Name", 0, name);
		filter.setType("Person");
		server.search(filter);
		List<PersonInterface> personList = server.search(filter);

		if (personList == null || personList.size() == 0) {
			log.warn("Search for Person objects named '" + name + "' matched no metadata objects");
			return null;
		}

		// When several people match, the first returned by the server is used; that order is set
		// by the server.
		if (personList.size() > 1)
			log.warn("Search for Persons named '" + name + "' matched " + personList.size()
					+ " metadata objects; returning only one of them");

		// Return the first user in the list
		return personList.get(0);
	}

	/**
	 * This method searches the metadata server for IdentityGroup with the name
	 * provided. In case more than one IdentityGroup were found, only one is returned.
	 * 
	 * @param name name of the group
	 * @return Returns a single IdentityGroup that matches the specified name
	 * @throws Exception if the search fails
	 */
	public IdentityGroupInterface getGroupOrRoleByName(String name) throws Exception {
		// Search for a group with a given name
		Filter filter = new Filter("Name", 0, name);
		filter.setType("IdentityGroup");
		List<IdentityGroupInterface> groupList = server.search(filter);

		if (groupList == null || groupList.size() == 0) {
			log.warn("Search for IdentityGroups named '" + name + "' matched no metadata objects");
			return null;
		}

		if (groupList.size() > 1)
			log.warn("Search for IdentityGroups named '" + name + "' matched " + groupList.size()
					+ " metadata objects; returning only one of them");

		// Return the first Group in the list
		return groupList.get(0);
	}

	/**
	 * This method will add the specified user to the specified group
	 * 
	 * @param userName The name of the user to add to the group
	 * @param groupName The name of the group to add the user to
	 * @throws Exception When a problem occurs when accessing the metadata server
	 */
	public void addUserToGroup(String userName, String groupName) throws Exception {
		// Get the group and user
		IdentityGroupInterface group = getGroupOrRoleByName(groupName);
		// Either lookup may return null when nothing matches; no membership change is made then.
		PersonInterface person = getPersonByName(userName);
		if (group == null || person == null) {
			throw new IllegalArgumentException("Cannot add Person '" + userName + "' to IdentityGroup '" + groupName
					+ "': " + (group == null ? "group" : "person") + " not found");
		}

		log.debug("Adding Person '" + userName + "' to IdentityGroup '" + groupName + "'");

		// Add the user to the group
		group.addIdentity(person);

		// Persist the group membership
		group.update();
	}

	/**
	 * This method will remove the specified user from the specified group
	 * 
	 * @param userName Name of the user to remove
	 * @param groupName Name of group where user will be removed from
	 * @throws Exception When a problem occurs when accessing the metadata server
	 */
	public void removeUserFromGroup(String userName, String groupName) throws Exception {
		// Get the group and user
		IdentityGroupInterface group = getGroupOrRoleByName(groupName);
		PersonInterface person = getPersonByName(userName);

		log.debug("Removing Person '" + userName + "' from IdentityGroup '" + groupName + "'");

		// Remove the user from the group
		group.removeIdentity(person);

		// Persist the group membership
		group.update();
	}

	/**
	 * This method checks to see if the user is included in the group.
	 * 
	 * @param userName Name of the user
	 * @param groupName Name of the group
	 * @return Returns true if the group contain the user otherwise false.
	 * @throws Exception When a problem occurs when accessing the metadata server
	 */
	public boolean isUserInGroup(String userName, String groupName) throws Exception {
		// Names are turned into quoted, escaped literals so they cannot change the structure of
		// the query.
		String groupLiteral = toSearchLiteral(groupName);
		String userLiteral = toSearchLiteral(userName);
		// A name holding both quote characters cannot be quoted here, so it is treated as not a
		// member.
		if (groupLiteral == null || userLiteral == null) {
			return false;
		}
		String mdQuery = "<XMLSelect search=\"IdentityGroup[@Name=" + groupLiteral + "]"
				+ "[MemberIdentities/Person[@Name=" + userLiteral + "]" + "]" + "\"/>";
		Filter filter = new Filter();
		filter.setExplicitSearchString("omi", mdQuery);

		List<MetadataInterface> groupList = server.search(filter);
		if (groupList == null || groupList.size() == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Builds a quoted string constant for use inside the search attribute of an XMLSelect query.
	 * @param value The value to quote
	 * @return The quoted and XML-escaped constant, or null if the value contains both quote characters
	 */
	private static String toSearchLiteral(String value) {
		// A null name becomes the text "null" and is searched for as such.
		String s = String.valueOf(value);
		boolean hasApos = s.indexOf('\'') >= 0;
		if (hasApos && s.indexOf('"') >= 0) {
			return null;
		}
		String escaped = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		// Single quotes are used unless the value contains an apostrophe; then escaped double
		// quotes are used, since the query sits inside a double-quoted attribute.
		String quote = hasApos ? "&quot;" : "'";
		return quote + escaped + quote;
	}

	/**
	 * Get the names of the UserGroups that the current user directly belongs to.
	 * @return Returns the groups names as strings within a set that is ignoring case in string comparisons
	 */
	public Collection<String> getGroupsForCurrentUser() throws Exception {
		// Names compare without case, so groups that differ only in case are kept once.
		CaseInsensitiveSet groups = new CaseInsensitiveSet();
		List<IdentityInterface> identities = localUser.getPerson().getIdentityGroups();
		for (IdentityInterface identity : identities) {
			// Only direct memberships of type UserGroup are counted; roles and nested groups are
			// left out.
			if (identity.getType().equals("UserGroup")) {
				groups.add(identity.getName());
			}
		}
		return groups;
	}
}
