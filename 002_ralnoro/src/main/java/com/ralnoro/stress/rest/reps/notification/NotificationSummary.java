/*
 * Holds one notification's metadata for JSON transfer, centred on a two-level recipient map: TO or
 * CC, then recipient kind, then a sorted set of names. addRecipient builds that map lazily. The
 * JsonIgnore predicates derive draft state, recipient presence and subject presence from the
 * stored fields. NON_NULL drops null fields such as sentTime from the JSON.
 */
package com.ralnoro.stress.rest.reps.notification;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize( include = JsonSerialize.Inclusion.NON_NULL )
public class NotificationSummary implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public enum RecipientField implements EnumWithCode<RecipientField, String> {
		
		TO("TO"),
		CC("CC");
		
		private final String code;
		private RecipientField(String code) { this.code = code; }
		public String getCode() { return this.code; }
		
		public static RecipientField valueOfCode(String code) {
			return Utils.valueOfCodeIgnoreCase(code, RecipientField.values(), TO);
		}
	}
	
	public enum RecipientType implements EnumWithCode<RecipientType, String> {
		
		GROUP("GROUP"),
		USER("USER"),
		EMAIL("EMAIL");
		
		private final String code;
		private RecipientType(String code) { this.code = code; }
		public String getCode() { return this.code; }
		
		public static RecipientType valueOfCode(String code) {
			// EMAIL is the fallback constant passed for this lookup.
			return Utils.valueOfCodeIgnoreCase(code, RecipientType.values(), EMAIL);
		}
	}

	public enum NotificationType implements EnumWithCode<NotificationType, String> {
		
		SYSTEM_GENERATED("SYSTEM"),
		USER_GENERATED("USER");
		
		private final String code;
		private NotificationType(String code) { this.code = code; }
		public String getCode() { return this.code; }
		
		public static NotificationType valueOfCode(String code) {
			// The lookup falls back to SYSTEM_GENERATED, while the no-argument constructor sets
			// USER_GENERATED, so the two defaults differ.
			return Utils.valueOfCodeIgnoreCase(code, NotificationType.values(), SYSTEM_GENERATED);
		}		
	}
	
	private int id;
	private int projectId;
	private String processTaskId;
	/**
	 * Stamped with the current time when the object is built; a later setCreatedTime call replaces
	 * it.
	 */
	private Timestamp createdTime = new Timestamp(System.currentTimeMillis());
	private Timestamp sentTime;
	private NotificationType type;
	private String sender;
	/**
	 * TreeMap keys follow enum declaration order, so TO sorts before CC. Inner maps order GROUP,
	 * USER, EMAIL.
	 */
	private Map<RecipientField, Map<RecipientType, Set<String>>> recipients = new TreeMap<RecipientField, Map<RecipientType, Set<String>>>();
	private String subject;
	
	public NotificationSummary() {
	    type = NotificationType.USER_GENERATED;
	}
	
	public NotificationSummary(String recipient, String subject) {
	    this();
	    // The convenience constructor files its single recipient under TO as an EMAIL entry.
	    addRecipient(RecipientField.TO, RecipientType.EMAIL, recipient);
	    this.subject = subject;
	}
	
	public void addRecipient(RecipientField field, RecipientType type, String recipient) {
		
		Map<RecipientType, Set<String>> typeMap = recipients.get(field);
		
		// The inner map and set are created on first use for each field and type, so addRecipient
		// never leaves an empty container behind.
		if( typeMap == null ) {
			typeMap = new TreeMap<RecipientType, Set<String>>();
			recipients.put(field, typeMap);
		}
		
		Set<String> recipientSet = typeMap.get(type);
		
		if( recipientSet == null ) {
			recipientSet = new TreeSet<String>();
			typeMap.put(type, recipientSet);
		}
		
		// Adding the same name twice under one field and type keeps a single entry. A null name
		// makes the TreeSet throw NullPointerException.
		recipientSet.add(recipient);
	}

	public Map<RecipientField, Map<RecipientType, Set<String>>> getRecipients() {
		return recipients;
	}

	public void setRecipients(Map<RecipientField, Map<RecipientType, Set<String>>> recipients) {
		this.recipients = recipients;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int notificationId) {
		id = notificationId;
	}
	
	public Timestamp getCreatedTime() {
		return createdTime;
	}
	
	public void setCreatedTime(Timestamp createdTime) {
		this.createdTime = createdTime;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public int getProjectId() {
		return projectId;
	}
	
	public void setProjectId(int projectId) {
		this.projectId = projectId;
	}
	
	public String getProcessTaskId() {
		return processTaskId;
	}
	
	public void setProcessTaskId(String processTaskId) {
		this.processTaskId = processTaskId;
	}
	
	public String getSender() {
		return sender;
	}
	
	public void setSender(String sender) {
		this.sender = sender;
	}
	
	public void setSentTime(Timestamp sentTime) {
		this.sentTime = sentTime;
	}
	
	public Timestamp getSentTime() {
		return sentTime;
	}
	
	@JsonIgnore
	public boolean isDraft() {
		// A summary without a sentTime counts as a draft.
		return sentTime == null;
	}
	
	@JsonIgnore
	public boolean isAtLeastOneRecipient() {
		
		// Only TO recipients count, so a summary with CC entries alone returns false. One
		// addRecipient call for TO leaves a non-empty inner map, which passes this size check.
		Map<RecipientType, Set<String>> toRecipients = getRecipients().get(RecipientField.TO);  
		return toRecipients != null && toRecipients.size() > 0;
	}

	public NotificationType getType() {
		return type;
	}

	public void setType(NotificationType type) {
		this.type = type;
	}
	
	@JsonIgnore
	public boolean isSubjectSpecified() {
		return subject != null && subject.trim().length() > 0;
	}
	
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
