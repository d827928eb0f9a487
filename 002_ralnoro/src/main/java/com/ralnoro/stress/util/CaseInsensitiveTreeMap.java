package com.ralnoro.stress.util;

import java.util.TreeMap;

/**
 * A sorted map of strings whose keys compare without regard to case.
 */
public class CaseInsensitiveTreeMap extends TreeMap<String, String> {
	private static final long serialVersionUID = 1L;

	public CaseInsensitiveTreeMap() {
		// "Id" and "ID" are one entry; the key spelling first put is kept.
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
