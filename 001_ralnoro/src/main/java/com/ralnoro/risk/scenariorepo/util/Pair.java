package com.ralnoro.risk.scenariorepo.util;

import org.apache.commons.lang.ObjectUtils;

/**
 * Two values held together; equal when both values are equal, so pairs serve as map keys.
 */
public class Pair<F, S> {
	private final F first;
	private final S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	public F getFirst() {
		return first;
	}

	public S getSecond() {
		return second;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		// Either part may be null, and two nulls in the same place compare equal.
		return ObjectUtils.equals(first, other.first) && ObjectUtils.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		// A null part hashes to 0, so (null, null) hashes to 0.
		return 31 * ObjectUtils.hashCode(first) + ObjectUtils.hashCode(second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
