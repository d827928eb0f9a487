/*
 * Filter that accepts a string only when it is absent from an exclusion list. Equality and hash
 * code follow the list, so two filters with equal lists compare equal.
 */
package com.ralnoro.risk.common.util;

import java.util.ArrayList;
import java.util.List;

public class StringExclusionListFilter implements Filter<String>
{
    private List<String> _names;

    public StringExclusionListFilter() {
        _names = new ArrayList<String>();
    }

    public StringExclusionListFilter(List<String> names) {
        // The supplied list is kept by reference, so later changes to it alter both what accept
        // rejects and the hash code.
        _names = names;
    }

    public boolean accept(String value) {
        return !_names.contains(value);
    }

    public boolean equals(Object o) {
        if(!(o instanceof StringExclusionListFilter))
        {
            return false;
        }
        else
        {
            StringExclusionListFilter other = (StringExclusionListFilter) o;
            return other._names.equals(this._names);
        }
    }

    public int hashCode()
    {
        return _names.hashCode();
    }
}
