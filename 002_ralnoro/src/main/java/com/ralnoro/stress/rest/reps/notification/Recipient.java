/*
 * Base type for notification recipients whose equality, hashing and ordering all rest on id alone;
 * displayName and emailsExist play no part. getDisplayName falls back to id when the display name
 * is null or empty.
 */
package com.ralnoro.stress.rest.reps.notification;

import java.io.Serializable;

abstract public class Recipient implements Serializable, Comparable<Recipient> {


	private static final long serialVersionUID = 1494010029190908725L;
	
	private String id;
	private String displayName;
	private boolean emailsExist;
	
	public Recipient() {}
	
	public Recipient(String id, String displayName) {
		this.id          = id;
		this.displayName = displayName;
		this.emailsExist = false;
	}
	
	public String getId() {
		return id;
	}
	
	public String getDisplayName() {
		return (displayName == null || displayName.length() == 0) ? id : displayName;
	}
	
	public boolean isEmailsExist() {
		return emailsExist;
	}

	public void setEmailsExist(boolean emailsExist) {
		this.emailsExist = emailsExist;
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if( obj == null ) return false;
		if( !(obj instanceof Recipient) ) return false;
		
		Recipient other = (Recipient) obj;
		// Reference comparison also covers two null ids, so two id-less recipients are equal. A
		// UserRep and a GroupRep sharing an id are equal too.
		if( id == other.id ) return true;
		if( id == null ) return false;
		
		return id.equals(other.id);
	}
	
	@Override
	public int compareTo(Recipient other) {
		return id.compareTo(other.id);
	}
}
