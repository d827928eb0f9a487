package com.ralnoro.risk.workgroups.core.util;

import java.util.ArrayList;

/**
 * A list of names whose lookups (contains, indexOf, lastIndexOf, remove) ignore case, so "abc"
 * and "ABC" are the same name. It keeps the names as they were added.
 */
public class CaseInsensitiveList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveList() {
        super();
    }

    @Override
    public boolean contains(Object o) {
        // Goes through indexOf, so contains matches names regardless of case, as indexOf does.
        return indexOf(o) >= 0;
    }

    @Override
    public int indexOf(Object o) {
        for (int i = 0; i < size(); i++) {
            if (same(o, get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        for (int i = size() - 1; i >= 0; i--) {
            if (same(o, get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean remove(Object o) {
        int i = indexOf(o);
        if (i < 0) {
            return false;
        }
        // Here i is an int, so remove(int) is called. Passing the Object would call this method
        // again.
        remove(i);
        return true;
    }

    /**
     * Nulls match only each other. A non-String never matches, so indexOf of any other object is
     * -1.
     */
    private static boolean same(Object o, String name) {
        if (o == null || name == null) {
            return o == name;
        }
        return o instanceof String && ((String) o).equalsIgnoreCase(name);
    }
}
