/*
 * Adds SolutionContainer operations to the api UserDetailsWorkGroup, working on the inherited
 * solutions list, whose elements are UserSolutionDetails. Additions are filtered to that type and
 * lookups scan the list in order. The methods are hidden from JSON serialization, so only the
 * inherited properties are written.
 */
package com.ralnoro.risk.workgroups.core.obj;

import com.ralnoro.risk.workgroups.api.UserSolutionDetails;
import com.ralnoro.risk.workgroups.api.base.SolutionDetailAttributes;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 *
 * Classes that enable the JSON serialization of attributes
 */
public class UserDetailsWorkGroup extends com.ralnoro.risk.workgroups.api.UserDetailsWorkGroup implements SolutionContainer {
    @JsonIgnore
    public void addSolution(SolutionDetailAttributes s) {
        // A null or any other SolutionDetailAttributes type is dropped without error, because the
        // list only holds UserSolutionDetails.
        if(s == null || !(s instanceof UserSolutionDetails))
            return;
        getSolutions().add((UserSolutionDetails)s);
    }
    @JsonIgnore
    public boolean removeSolution(SolutionDetailAttributes s) {
        if(s == null || solutions == null ||  !(s instanceof UserSolutionDetails))
            return false;
        // Removal goes by the element's equals and returns false when nothing matched.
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
            // The trimmed name is compared, ignoring case, with the id, directory name, name and
            // twelve byte id, and the first entry in list order that matches any of them wins. For
            // example, " abc " matches a solution whose directory name is "ABC".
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
            UserSolutionDetails aSolution = solutions.get(i);
            // Each slot gets the solution's getId() value, at the same index as in the list.
            ids[i] = aSolution.getId();
        }
        return ids;
    }
    @JsonIgnore
    public SolutionDetailAttributes createSolutionInstance() {
        return new UserSolutionDetails();
    }
}
