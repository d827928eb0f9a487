/*
 * Bundles four candidate collections for picking notification recipients: users and groups, split
 * into an rfw pair and an other pair, each with a plain getter and setter.
 */
package com.ralnoro.stress.rest.reps.notification;

import java.io.Serializable;
import java.util.Collection;

public class RecipientCandidates implements Serializable 
{
	private static final long serialVersionUID = 8521626154822694789L;
	
	private Collection<UserRep> rfwUsers, otherUsers;
	private Collection<GroupRep> rfwGroups, otherGroups;
	
	public RecipientCandidates() {}
	
	public RecipientCandidates(Collection<UserRep> rfwUsers, Collection<GroupRep> rfwGroups, 
			Collection<UserRep> otherUsers, Collection<GroupRep> otherGroups) {
		
		// The constructor keeps the caller's collection references without copying them, so later
		// changes by the caller show through here. The no-argument constructor leaves all four
		// null.
		this.rfwUsers    = rfwUsers;
		this.rfwGroups   = rfwGroups;
		this.otherUsers  = otherUsers;
		this.otherGroups = otherGroups;
	}


	public Collection<UserRep> getRfwUsers() {
		return rfwUsers;
	}

	public void setRfwUsers(Collection<UserRep> rfwUsers) {
		this.rfwUsers = rfwUsers;
	}

	public Collection<GroupRep> getRfwGroups() {
		return rfwGroups;
	}

	public void setRfwGroups(Collection<GroupRep> rfwGroups) {
		this.rfwGroups = rfwGroups;
	}

	public Collection<UserRep> getOtherUsers() {
		return otherUsers;
	}

	public void setOtherUsers(Collection<UserRep> otherUsers) {
		this.otherUsers = otherUsers;
	}

	public Collection<GroupRep> getOtherGroups() {
		return otherGroups;
	}

	public void setOtherGroups(Collection<GroupRep> otherGroups) {
		this.otherGroups = otherGroups;
	}
}
