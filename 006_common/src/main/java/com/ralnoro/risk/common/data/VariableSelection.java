package com.ralnoro.risk.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a list of variables and a role with respect to the list of variables.  The role can be to keep the variables in the list or drop them.  Typically, this  class is used in conjunction with TableExporter.exportTable to define a set of columns that should be kept or dropped.
 *
 */
public class VariableSelection {
    /**
     * The role of a set of variables
     */
    public enum Role {
        /**
         * The variables should be used to keep columns
         */
        KEEP,
        /**
         * The variables should be used to drop columns
         */
        DROP
    }

    private List<String> _vars;
    private Role _role;

    /**
     * Contstructor
     *
     * @param vars list of variables. Must not be null
     * @param role role of the variable list. Defaults to KEEP if null
     */
    public VariableSelection(List<String> vars, Role role) {
        // The list is copied, so later changes to the caller's list do not affect this selection.
        _vars = new ArrayList<>();
        if (vars == null) {
            throw new IllegalArgumentException("vars cannot be null");
        }
        if (role == null) {
            // A null role becomes KEEP, so _role is never null and hashCode can use it safely.
            role = Role.KEEP;
        }
        _vars.addAll(vars);
        _role = role;
    }

    /**
     * Get the list of variables
     * @return a list of variable names
     */
    public List<String> getVariables() {
        // Callers get a copy, so the stored list cannot be changed from outside.
        return new ArrayList<>(_vars);
    }

    /**
     * Get the role of the list
     * @return the role of the list
     */
    public Role getRole() {
        return _role;
    }

    @Override
    public String toString() {
        return "VariableSelection{" +
                "_vars=" + _vars +
                ", _role=" + _role +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Comparing classes exactly means a subclass is never equal to a base instance.
        if (o.getClass() != getClass()) return false;
        VariableSelection that = (VariableSelection) o;
        if (_role != that._role) return false;
        if (!_vars.equals(that._vars)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = _vars.hashCode();
        result = 31 * result + _role.hashCode();
        return result;
    }
}
