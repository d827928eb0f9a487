/*
 * Sorts groups by name, ignoring case. Members start as an empty list, but the constructor and
 * setter store the given list itself, which may be null.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A group or role that can own process tasks, with the names of its members.
 */
public class UserGroupRep implements Comparable<UserGroupRep> {
	private String name;
	private List<String> members = new ArrayList<String>();

	public UserGroupRep() {
	}

	public UserGroupRep(String name, List<String> members) {
		this.name = name;
		this.members = members;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getMembers() {
		return members;
	}

	public void setMembers(List<String> members) {
		this.members = members;
	}

	@Override
	public int compareTo(UserGroupRep other) {
		// String.valueOf turns a null name into "null", so a nameless group sorts as that word
		// instead of throwing.
		return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
