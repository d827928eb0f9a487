/*
 * This builds a string list whose comparator is always the case-insensitive comparator from
 * SASCollatorFactory, which each constructor hands to ListWithSettableComparator. A null array or
 * collection becomes an empty ArrayList before it reaches the superclass.
 */
package com.ralnoro.risk.common.util;

import com.ralnoro.nls.collator.SASCollatorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A list of strings that uses a case-insensitive SAS collator as its comparator.
 */
public class CaseInsensitiveList extends ListWithSettableComparator {

    public CaseInsensitiveList(String[] thestrings){
        // The array path passes through the collection constructor, so both share the same null
        // handling and comparator.
        this(thestrings == null ? new ArrayList<String>() : Arrays.asList(thestrings));
    }

    public CaseInsensitiveList(Collection<String> list) {
        super(list == null ? new ArrayList<String>() : list, SASCollatorFactory.createComparatorIgnoreCase());
    }

    public CaseInsensitiveList(int size) {
        super(size, SASCollatorFactory.createComparatorIgnoreCase());
    }

    public CaseInsensitiveList() {
        super(SASCollatorFactory.createComparatorIgnoreCase());
    }
}
