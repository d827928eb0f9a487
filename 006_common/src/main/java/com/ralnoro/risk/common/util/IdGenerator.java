/*
 * Derives a new identifier from a base string, letting a filter accept or reject each candidate.
 */
package com.ralnoro.risk.common.util;

public interface IdGenerator
{
	String newId(String base, Filter<String> filter);
}
