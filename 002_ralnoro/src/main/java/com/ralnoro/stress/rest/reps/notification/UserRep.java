package com.ralnoro.stress.rest.reps.notification;

import com.ralnoro.stress.util.Utils;

import java.util.Collection;
import java.util.TreeSet;

public class UserRep extends Recipient 
{
	private static final long serialVersionUID = -4233279030949730251L;
	
	private Collection<String> addresses;
	public UserRep() {}
	/**
	 * The no-argument constructor leaves addresses null, so addAddress fails on such an instance.
	 */
	public UserRep(String id, String displayName) {
		super(id, displayName);
		// TreeSet keeps addresses sorted and drops duplicates.
		addresses = new TreeSet<String>();
	}
	
	/**
	 * Add an address for this user.
	 */
	public void addAddress(String emailAddress)
	{		
		// A null address throws here because of the TreeSet, before the flag is set.
		addresses.add(emailAddress);
		
		// If we have an address, we have a valid email id
		setEmailsExist(true);
	}
	
	public Collection<String> getAddresses() 
	{
		return addresses;
	}
	
	@Override
	public String toString()
	{
		return Utils.toLogString(this, "id", "displayName", "addresses");
	}
}
