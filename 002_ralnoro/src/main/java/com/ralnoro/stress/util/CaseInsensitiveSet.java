package com.ralnoro.stress.util;

import java.util.Collection;
import java.util.TreeSet;

/**
 * A sorted set of strings that compares its members without regard to case.
 */
public class CaseInsensitiveSet extends TreeSet<String> {
	private static final long serialVersionUID = 1L;

	public CaseInsensitiveSet() {
		super(String.CASE_INSENSITIVE_ORDER);
	}

	public CaseInsensitiveSet(Collection<String> members) {
		this();
		addAll(members);
	}
}
