/*
 * Describes one stored notification template for listing: its id, name, last update time and size.
 * Ordering, equality and hashing all rest on compareTo, so a sorted set of templates keeps one
 * entry per pair of name and id.
 */
package com.ralnoro.stress.rest.reps.notification;

import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;

/**
 * A notification template file on the server: its id, name, last update and size. Templates
 * sort by name, then id.
 */
public class Template implements Comparable<Template> {

	private String id;
	private String name;
	private Timestamp updated;
	private long size;

	public Template() {
	}

	public Template(String id, String name, Timestamp updated, long size) {
		this.id = id;
		this.name = name;
		this.updated = updated;
		this.size = size;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Timestamp getUpdated() {
		return updated;
	}

	public void setUpdated(Timestamp updated) {
		this.updated = updated;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public int compareTo(Template other) {
		// A null name or id is compared as the text "null" through String.valueOf. Names are
		// compared ignoring case, so "alpha" and "Alpha" tie and the ids then decide, with case
		// counting.
		int out = String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
		return out != 0 ? out : String.valueOf(id).compareTo(String.valueOf(other.id));
	}

	@Override
	public boolean equals(Object obj) {
		// Equal exactly when compareTo gives 0, which keeps equals consistent with the sort order.
		return obj instanceof Template && compareTo((Template) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Only the lower-cased name is hashed and the id is left out, so two templates with one
		// name and different ids share a hash.
		return String.valueOf(name).toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
