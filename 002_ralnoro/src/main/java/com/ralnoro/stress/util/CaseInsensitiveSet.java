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

	/** The members of a that are not in b. */
	public static CaseInsensitiveSet subtract(Collection<String> a, Collection<String> b) {
		// Case is ignored on both sides, so subtracting ["FOO"] from ["Foo"] leaves nothing.
		CaseInsensitiveSet out = new CaseInsensitiveSet(a);
		out.removeAll(new CaseInsensitiveSet(b));
		return out;
	}

	/** The members of a that are also in b. */
	public static CaseInsensitiveSet intersect(Collection<String> a, Collection<String> b) {
		// The result keeps a's spelling: ["Foo"] intersected with ["FOO"] gives ["Foo"].
		CaseInsensitiveSet out = new CaseInsensitiveSet(a);
		out.retainAll(new CaseInsensitiveSet(b));
		return out;
	}
}
