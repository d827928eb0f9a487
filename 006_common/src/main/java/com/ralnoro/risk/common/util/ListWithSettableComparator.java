/*
 * indexOf and lastIndexOf scan every element and test each one with same(), and contains and
 * remove(Object) both go through indexOf, so the comparator alone decides all four lookups.
 */
package com.ralnoro.risk.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * A list of strings whose lookups (contains, indexOf, lastIndexOf, remove) find an
 * element when the list's comparator finds it equal, rather than by equals().
 */
public class ListWithSettableComparator extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	private final Comparator<String> _comparator;

	public ListWithSettableComparator(Collection<String> list, Comparator<String> comparator) {
		super(list);
		_comparator = comparator;
	}

	public ListWithSettableComparator(int size, Comparator<String> comparator) {
		super(size);
		_comparator = comparator;
	}

	public ListWithSettableComparator(Comparator<String> comparator) {
		_comparator = comparator;
	}

	private boolean same(Object o, String element) {
		// null matches only null, so the comparator is never handed a null.
		if (o == null || element == null)
			return o == element;
		// An argument that is not a String never matches, whatever the comparator would say.
		return o instanceof String && _comparator.compare((String) o, element) == 0;
	}

	@Override
	public int indexOf(Object o) {
		for (int i = 0; i < size(); i++) {
			if (same(o, get(i)))
				return i;
		}
		return -1;
	}

	@Override
	public int lastIndexOf(Object o) {
		for (int i = size() - 1; i >= 0; i--) {
			if (same(o, get(i)))
				return i;
		}
		return -1;
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	@Override
	public boolean remove(Object o) {
		int i = indexOf(o);
		if (i < 0)
			return false;
		// Removes by position through the int overload; only the first match is removed.
		remove(i);
		return true;
	}
}
