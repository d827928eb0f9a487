/*
 * Adds solution and user container operations to the api WorkGroupDetails, working on its
 * inherited solutions and users lists. Solutions are accepted as any SolutionDetailAttributes,
 * while users must be UserDetailAttributes. Lookups scan each list in order and compare trimmed
 * names without regard to case. Every method is marked @JsonIgnore, so JSON output carries only
 * the inherited properties.
 */
package com.ralnoro.risk.workgroups.core.obj;

import com.ralnoro.risk.workgroups.api.UserSolutionDetails;
import com.ralnoro.risk.workgroups.api.base.SolutionDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.UserDetailAttributes;
import com.ralnoro.risk.workgroups.api.base.UserSummaryAttributes;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 *
 * Class that enable the JSON serialization of attributes
 */
public class WorkGroupDetails extends com.ralnoro.risk.workgroups.api.WorkGroupDetails implements SolutionContainer, UserContainer{
    @JsonIgnore
    public void addSolution(SolutionDetailAttributes s) {
    if(s == null)
            return;
    // Unlike the user-level container, any non-null SolutionDetailAttributes type is accepted
    // here.
    getSolutions().add(s);
    }
    @JsonIgnore
    public boolean removeSolution(SolutionDetailAttributes s) {
        if(s == null || solutions == null)
            return false;
        return solutions.remove(s);
    }

    @JsonIgnore
    public SolutionDetailAttributes getSolution(String name){
        if(name == null || name.trim().length() == 0)
            return null;
        if(solutions == null || solutions.size() == 0)
            return null;
        int size = solutions.size();
        name = name.trim();
        for(int i = 0; i != size; i++) {
            SolutionDetailAttributes solution = solutions.get(i);
            // The trimmed name may equal, ignoring case, the id, directory name, name or twelve
            // byte id. The first match in list order is returned.
            if(name.equalsIgnoreCase(solution.getId())
                    || name.equalsIgnoreCase(solution.getDirectoryName()) || name.equalsIgnoreCase(solution.getName()) || name.equalsIgnoreCase(solution.getTwelveByte()))
                return solution;
        }
        return null;
    }

    @JsonIgnore
    public String[] getSolutionTwelveBytes() {
        if(solutions == null || solutions.size() == 0)
            return new String[0];
        int size = solutions.size();
        String[] ids = new String[size];
        for(int i = 0; i != size; i++) {
            SolutionDetailAttributes aSolution = solutions.get(i);
            // Each slot gets the solution's getId() value, in list order.
            ids[i] = aSolution.getId();
        }
        return ids;
    }

    @JsonIgnore
    public SolutionDetailAttributes createSolutionInstance() {
        // New blank entries are UserSolutionDetails, the same type the user-level container
        // creates.
        return new UserSolutionDetails();
    }

    @JsonIgnore
    public void addUser(UserSummaryAttributes u) {
        // Users that are null or not UserDetailAttributes are dropped silently, so the list keeps
        // a single element type.
        if(u == null || !(u instanceof UserDetailAttributes))
            return;
        getUsers().add((UserDetailAttributes)u);
    }

    @JsonIgnore
    public boolean removeUser(UserSummaryAttributes u) {
        if(u == null || users == null)
            return false;
        return users.remove(u);
    }

    @JsonIgnore
    public String[] getUserNames() {
        // A null users list gives an empty array, not null.
        int size = users == null ? 0 : users.size();
        String[] names = new String[size];
        for(int i = 0; i != size; i++) {
            UserDetailAttributes attrs = users.get(i);
            names[i] = attrs.getName();
        }
        return names;
    }

    @JsonIgnore
    public UserSummaryAttributes getUser(String name){
        if(name == null || name.trim().length() == 0)
            return null;
        name = name.trim();
        int size = users == null ? 0 : users.size();

        for(int i = 0; i != size; i++) {
            UserSummaryAttributes attrs = users.get(i);
            // Returns the first user whose name equals the trimmed argument ignoring case. For
            // example, "analyst " finds "Analyst". A null or blank name returns null before the
            // scan.
            if(name.equalsIgnoreCase(attrs.getName()))
                return attrs;
        }
        return null;
    }

    @JsonIgnore
    public UserSummaryAttributes createUserInstance() {
        return new UserDetailAttributes();
    }
}
