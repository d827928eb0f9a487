/*
 * Holds search filters as five case-insensitive name lists plus a map of extra options, filled by
 * the constructors or the addAll methods. The lists are final and handed out live, so callers and
 * the addAll methods change them in place. equals compares all six members, and hashCode is built
 * from toDebugString, which prints the same six, so the two methods cover the same members.
 */
package com.ralnoro.risk.workgroups.core;

import com.ralnoro.risk.workgroups.core.util.CaseInsensitiveList;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a work group search asks for: the names of the work groups, users and solutions to look
 * for (an empty list does not filter), capability ids, role names and other options from the
 * request. Names compare without regard to case.
 */
public class Criteria {

    private final List<String> workGroupNames = new CaseInsensitiveList();
    private final List<String> userNames = new CaseInsensitiveList();
    private final List<String> solutionNames = new CaseInsensitiveList();
    private final List<String> capabilityIDs = new CaseInsensitiveList();
    private final List<String> roleNames = new CaseInsensitiveList();
    /**
     * LinkedHashMap keeps options in the order they were added, which fixes their order in
     * toDebugString.
     */
    private final Map<String, Object> additionalOptions = new LinkedHashMap<String, Object>();

    public Criteria() {
    }

    /**
     * Any of the three lists may be null and is then skipped; capabilities, roles and options
     * start empty.
     */
    public Criteria(List<String> workGroupNames, List<String> userNames, List<String> solutionNames) {
        addAllGroupNames(workGroupNames);
        addAllUserNames(userNames);
        addAllSolutionNames(solutionNames);
    }

    /** A copy of another criteria; null gives an empty one. */
    public Criteria(Criteria other) {
        if (other != null) {
            addAllGroupNames(other.workGroupNames);
            addAllUserNames(other.userNames);
            addAllSolutionNames(other.solutionNames);
            addAllCapabilityIDs(other.capabilityIDs);
            addAllRoleNames(other.roleNames);
            // Option values are copied by reference, so a mutable value is shared with the source
            // criteria.
            additionalOptions.putAll(other.additionalOptions);
        }
    }

    public List<String> getWorkGroupNames() { return workGroupNames; }

    /**
     * Replaces rather than appends: it clears first, and a null list leaves the names empty.
     */
    public void setWorkGroupNames(List<String> names) {
        workGroupNames.clear();
        addAllGroupNames(names);
    }

    public List<String> getUserNames() { return userNames; }

    public List<String> getSolutionNames() { return solutionNames; }

    public List<String> getCapabilityIDs() { return capabilityIDs; }

    public List<String> getRoleNames() { return roleNames; }

    public Map<String, Object> getAdditionalOptions() { return additionalOptions; }

    public void addAllGroupNames(Collection<String> names) { addAll(workGroupNames, names); }

    public void addAllUserNames(Collection<String> names) { addAll(userNames, names); }

    public void addAllSolutionNames(Collection<String> names) { addAll(solutionNames, names); }

    public void addAllCapabilityIDs(Collection<String> ids) { addAll(capabilityIDs, ids); }

    public void addAllRoleNames(Collection<String> names) { addAll(roleNames, names); }

    public void addAdditionalOption(String key, Object value) {
        additionalOptions.put(key, value);
    }

    /** True when the option is set to true (Boolean.TRUE or the text "true" in any case). */
    public boolean isAdditionalOptionEnabled(String key) {
        Object value = additionalOptions.get(key);
        // Boolean.TRUE or "TRUE" give true; "yes", Integer 1, Boolean.FALSE or a missing key give
        // false.
        return value instanceof Boolean ? (Boolean) value : value instanceof String && "true".equalsIgnoreCase((String) value);
    }

    private static void addAll(List<String> into, Collection<String> names) {
        // Null adds nothing, which lets every caller pass optional lists straight through.
        if (names != null) {
            into.addAll(names);
        }
    }

    public String toDebugString() {
        return "Criteria [workGroups=" + workGroupNames + ", users=" + userNames + ", solutions=" + solutionNames
                + ", capabilityIDs=" + capabilityIDs + ", roles=" + roleNames + ", options=" + additionalOptions + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Criteria)) {
            return false;
        }
        Criteria c = (Criteria) o;
        // Each list is compared with its own equals, so how case and order count depends on the
        // list class.
        return workGroupNames.equals(c.workGroupNames) && userNames.equals(c.userNames)
                && solutionNames.equals(c.solutionNames) && capabilityIDs.equals(c.capabilityIDs)
                && roleNames.equals(c.roleNames) && additionalOptions.equals(c.additionalOptions);
    }

    @Override
    public int hashCode() {
        // Built from the debug text, which prints the same six members that equals compares.
        return toDebugString().hashCode();
    }
}
