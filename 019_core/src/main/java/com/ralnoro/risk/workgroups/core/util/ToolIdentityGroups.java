/*
 * Finds identity groups in the repository through XMLSelect searches and expands their membership.
 * The default search picks groups flagged IsRiskWorkGroup. Each group found is paired with the
 * groups reachable through its members, which a recursive walk collects into one shared map of
 * names already seen. getGroupHolders repackages those pairs as GroupHolder objects keyed by group
 * name. Single groups, the default group and members of matching groups are found with search
 * expressions in which each name or value first passes through searchLiteral, which quotes and
 * XML-escapes it.
 */
package com.ralnoro.risk.workgroups.core.util;

import com.ralnoro.risk.workgroups.core.obj.GroupHolder;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.metadata.IdentityGroupInterface;
import com.ralnoro.services.information.metadata.IdentityInterface;
import com.ralnoro.services.user.UserContextInterface;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ToolIdentityGroups extends ToolBase {
    /**
     * Selects identity groups that carry a property named IsRiskWorkGroup whose default value is
     * 'true'.
     */
    protected static final String QUERY_IDENTITY_GROUP_DIRECT = "<XMLSelect search=\"IdentityGroup[Properties/Property[@Name = 'IsRiskWorkGroup' and @DefaultValue = 'true']]\"/>";
    Log log = LogFactory.getLog(ToolIdentityGroups.class);
    public ToolIdentityGroups(UserContextInterface uc) {
        super(uc);
    }

    /**
     * Wraps each direct group in a GroupHolder keyed by the group's exact name. The indirect list
     * is assigned, not copied, so the holder shares it with the map from getIdentityGroups.
     */
    public Map<String, GroupHolder> getGroupHolders() throws Exception {
        Map<IdentityGroupInterface, List<IdentityGroupInterface>> groups = getIdentityGroups();
        Map<String, GroupHolder> gmap = new HashMap<String, GroupHolder>();
        Iterator<Map.Entry<IdentityGroupInterface, List<IdentityGroupInterface>>> iter = groups.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<IdentityGroupInterface,List<IdentityGroupInterface>> entry = iter.next();
            GroupHolder gh = new GroupHolder();
            gh.igi = entry.getKey();
            gh.indirectGroups = entry.getValue();
            gh.name = gh.igi.getName();
            gmap.put(gh.name, gh);
        }
        return gmap;
    }
    /**
     * Queries the repository for all IdentityGroups that contain IsRiskWorkGroup =
     * true, together with their indirect groups.
     *
     * @return map of each direct identity group to its indirect groups
     */
    public Map<IdentityGroupInterface, List<IdentityGroupInterface>> getIdentityGroups() throws Exception {
        return getIdentityGroups(QUERY_IDENTITY_GROUP_DIRECT, true);
    }

    /**
     * Queries the repository for the IdentityGroups matching the search string.
     *
     * @param searchString
     *            XML search
     * @param drillDown
     *            whether to collect the indirect groups of each group
     * @return map of each direct identity group to its indirect groups
     */
    public Map<IdentityGroupInterface, List<IdentityGroupInterface>> getIdentityGroups(String searchString, boolean drillDown) throws Exception {
        // Keyed by the group objects in a HashMap, so the sorted order from
        // getDirectIdentityGroups is lost here. Without drillDown, each group maps to an empty
        // list.
        Map<IdentityGroupInterface, List<IdentityGroupInterface>> map = new HashMap<IdentityGroupInterface, List<IdentityGroupInterface>>();
        List<IdentityGroupInterface> directGroups = getDirectIdentityGroups(searchString);
        for (int i = 0; i < directGroups.size(); i++) {
            IdentityGroupInterface directGroup = directGroups.get(i);
            List<IdentityGroupInterface> list = new ArrayList<IdentityGroupInterface>();
            if(drillDown) {
                list.addAll(getIndirectGroups(directGroup));
            }
            map.put(directGroup, list);
        }
        return map;
    }

    /**
     * Drops results that are not identity groups and keys the rest by upper-cased name. Groups
     * whose names differ only in case therefore collapse to the last one found. The result is
     * ordered by those sorted keys; for example, "beta", "Alpha" and "BETA" give the group Alpha,
     * then the BETA group. A null or empty search result gives an empty list.
     */
    public List<IdentityGroupInterface> getDirectIdentityGroups(String xmlSearchString) throws Exception {
        Map<String, IdentityGroupInterface> igi = new HashMap<String, IdentityGroupInterface>();
        List<?> result = getMetadataObjects("IdentityGroup", xmlSearchString);

        if (result == null || result.size() == 0) {
            return new ArrayList<IdentityGroupInterface>();
        }
        for (int i = 0; i < result.size(); i++) {
            Object o = result.get(i);
            if (o instanceof IdentityGroupInterface) {
                IdentityGroupInterface group = (IdentityGroupInterface) o;
                igi.put(group.getName().toUpperCase(), group);
            }
        }

        List<String> upcaseNames = new CaseInsensitiveList();
        upcaseNames.addAll(igi.keySet());
        Collections.sort(upcaseNames);
        List<IdentityGroupInterface> directGroupsList = new ArrayList<IdentityGroupInterface>();
        for(String nm : upcaseNames) {
            directGroupsList.add(igi.get(nm));
        }
        return directGroupsList;
    }
    /**
     * The direct members of the groups that match the condition (an XPath predicate whose %s is
     * the literal of the value) for one of the values.
     */
    public List<IdentityInterface> getMembersOfGroups(String condition, List<String> values) throws Exception {
        List<IdentityInterface> members = new ArrayList<IdentityInterface>();
        for (String value : values) {
            // Each value is quoted for the condition's %s, and values that cannot be quoted are
            // skipped. For example, condition "@Name = %s" with Sales searches IdentityGroup[@Name
            // = 'Sales']. Members of every matching group are appended, so repeats are possible.
            String literal = searchLiteral(value);
            if (literal == null) {
                continue;
            }
            for (IdentityGroupInterface group : getDirectIdentityGroups("<XMLSelect search=\"IdentityGroup[" + String.format(condition, literal) + "]\"/>")) {
                members.addAll(group.getMembers());
            }
        }
        return members;
    }
    public List<IdentityGroupInterface> getIndirectGroups(IdentityGroupInterface group) throws ServiceException, RemoteException {
        // Keying by name lists each indirect group once even when several paths reach it. The
        // result order follows the HashMap, not membership order.
        Map<String, IdentityGroupInterface> indirectGroups = new HashMap<String, IdentityGroupInterface>();
        retrieveIndirectGroups(group, indirectGroups);
        List<IdentityGroupInterface> indirectGroupsList = new ArrayList<IdentityGroupInterface>();
        indirectGroupsList.addAll(indirectGroups.values());
        return indirectGroupsList;
    }
    /**
     * Depth-first walk that ignores non-group members and records each member group not already in
     * the map and not named like the group being scanned. In a cycle A→B→A, the walk from A
     * records B, then A itself, then stops because B is already recorded.
     */
    public void retrieveIndirectGroups(IdentityGroupInterface group, Map<String, IdentityGroupInterface> indirectGroups) throws ServiceException, RemoteException {
        if(group == null)
            return;
        List<IdentityInterface> members = group.getMembers();
        if(members == null || members.size() == 0)
            return;
        List<IdentityGroupInterface> groups = new ArrayList<IdentityGroupInterface>();
        for(IdentityInterface member : members) {
            String memberName = member.getName();
            if(member instanceof IdentityGroupInterface) {
                if (!indirectGroups.containsKey(memberName)) {
                    if (group.getName().equalsIgnoreCase(memberName))
                        continue;
                    indirectGroups.put(memberName, (IdentityGroupInterface)member);
                    groups.add((IdentityGroupInterface)member);
                }
            }
        }
        // Recursion runs after the member loop, so all direct member groups are recorded before
        // any of them is descended into.
        for(int i = 0; i < groups.size(); i++) {
            retrieveIndirectGroups(groups.get(i), indirectGroups);
        }
    }
    public IdentityGroupInterface getIdentityGroup(String name) throws Exception {
        String literal = searchLiteral(name);
        if (literal == null) {
            return null;
        }
        List<?> results = getMetadataObjects("IdentityGroup", "<XMLSelect search=\"IdentityGroup[@Name = " + literal
                + "]\"/>"); //$NON-NLS-1$
        if (results == null || results.size() == 0) {
            return null;
        }
        // If the search returns several groups, the last one is kept.
        IdentityGroupInterface ig = null;
        Iterator<?> iter = results.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof IdentityGroupInterface) {
                ig = (IdentityGroupInterface) obj;
            }
        }
        return ig;
    }

    /**
     * Returns the default group, using its name as display name when none is set.
     *
     * @return the group or null if the group is not found.
     */
    public IdentityGroupInterface getDefaultGroup() throws Exception {
        String publicGroupName = getDefaultGroupName();
        String literal = searchLiteral(getDefaultGroupName());
        if (literal == null) {
            return null;
        }
        List<?> results = getMetadataObjects("IdentityGroup", "<XMLSelect search=\"IdentityGroup[@Name = " + literal
                + "]\"/>"); //$NON-NLS-1$
        if (results == null || results.size() == 0) {
            return null;
        }
        IdentityGroupInterface ig = null;
        Iterator<?> iter = results.iterator();
        while (iter.hasNext()) {
            Object obj = iter.next();
            if (obj instanceof IdentityGroupInterface) {
                ig = (IdentityGroupInterface) obj;
            }
        }
        // When the group found has the default name and no display name, the name is written into
        // the group object's display name.
        if(ig.getName().equalsIgnoreCase(publicGroupName) && (ig.getDisplayName() == null || ig.getDisplayName().trim().length() == 0)) {
            ig.setDisplayName(publicGroupName);
        }
        return ig;
    }

    /**
     * Builds a quoted string literal for use inside the search attribute of an XMLSelect.
     *
     * @param value the value to quote
     * @return the quoted literal, or null if the value cannot be expressed as a literal
     */
    private static String searchLiteral(String value) {
        // String.valueOf turns null into the text "null", which is then searched for like any
        // other value.
        String text = String.valueOf(value);
        boolean hasApostrophe = text.indexOf('\'') >= 0;
        // A quoted literal cannot contain its own delimiter, so a value holding both ' and " has
        // no single-literal form and gives null.
        if (hasApostrophe && text.indexOf('"') >= 0) {
            return null;
        }
        // The search sits inside an XML attribute, so the value is XML-escaped. & is replaced
        // first so that the entities produced by the later replacements are not escaped again.
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        // Double quotes are used only when the value holds an apostrophe; e.g. O'Neil gives
        // &quot;O'Neil&quot;, while Sales gives 'Sales'.
        String quote = hasApostrophe ? "&quot;" : "'";
        return quote + escaped + quote;
    }
}
