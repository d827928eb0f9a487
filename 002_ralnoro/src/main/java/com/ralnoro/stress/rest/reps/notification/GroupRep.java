/*
 * Models a group as a Recipient whose members sit in a TreeSet, ordered and deduplicated by
 * Recipient.compareTo on id.
 */
package com.ralnoro.stress.rest.reps.notification;

import com.ralnoro.stress.util.Utils;

import java.util.Collection;
import java.util.TreeSet;

public class GroupRep extends Recipient 
{
	private static final long serialVersionUID = -4233279030949730251L;
	
	private Collection<UserRep> members;
	public GroupRep() {}
	public GroupRep(String id, String displayName) {
		super(id, displayName);
		members = new TreeSet<UserRep>();
	}
	
	public void addMember(UserRep user)
	{
		members.add(user);
		
		// The flag only ever turns on: one member with emails marks the whole group, and later
		// members never clear it.
		if (user.isEmailsExist())
			setEmailsExist(true);
	}
	
	public Collection<UserRep> getMembers() 
	{
		return members;
	}
	
	@Override
	public String toString()
	{
		return Utils.toLogString(this, "id", "displayName", "members");
	}
}
