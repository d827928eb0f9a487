package com.ralnoro.stress.rest.reps;

import com.ralnoro.stress.process.bean.ObjectType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the named, stored objects: the key and name, the description, who created and last
 * updated it and when, and the messages stored with it.
 */
public class NameItem {
	private int id;
	private String name;
	private String description;
	private ObjectType objectType;
	private String createdByUser;
	private String updatedByUser;
	private Timestamp createdTime;
	private Timestamp updatedTime;
	private List<String> messages = new ArrayList<String>();

	public NameItem() {
	}

	public NameItem(String name) {
		this.name = name;
	}

	public NameItem(ObjectType objectType) {
		this.objectType = objectType;
	}

	public NameItem(ObjectType objectType, int id, String name) {
		this.objectType = objectType;
		this.id = id;
		this.name = name;
	}

	public NameItem(ObjectType objectType, int id, String name, String description, String createdByUser,
			String updatedByUser, Timestamp createdTime, Timestamp updatedTime) {
		this(objectType, id, name);
		this.description = description;
		this.createdByUser = createdByUser;
		this.updatedByUser = updatedByUser;
		this.createdTime = createdTime;
		this.updatedTime = updatedTime;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	/** The key is the id under another name. */
	public int getKey() {
		return id;
	}
	public void setKey(int key) {
		this.id = key;
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public ObjectType getObjectType() {
		return objectType;
	}
	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}
	public String getCreatedByUser() {
		return createdByUser;
	}
	public void setCreatedByUser(String createdByUser) {
		this.createdByUser = createdByUser;
	}
	public String getUpdatedByUser() {
		return updatedByUser;
	}
	public void setUpdatedByUser(String updatedByUser) {
		this.updatedByUser = updatedByUser;
	}
	public Timestamp getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(Timestamp createdTime) {
		this.createdTime = createdTime;
	}
	public Timestamp getUpdatedTime() {
		return updatedTime;
	}
	public void setUpdatedTime(Timestamp updatedTime) {
		this.updatedTime = updatedTime;
	}

	/** The creation time under the name the row mappers use. */
	public Timestamp getCreatedTimestamp() {
		return createdTime;
	}
	public void setCreatedTimestamp(Timestamp createdTimestamp) {
		setCreatedTime(createdTimestamp);
	}
	public Timestamp getUpdatedTimestamp() {
		return updatedTime;
	}
	public void setUpdatedTimestamp(Timestamp updatedTimestamp) {
		setUpdatedTime(updatedTimestamp);
	}

	/** Milliseconds of the last update, else of the creation, else 0. */
	public long getLastModified() {
		Timestamp t = updatedTime != null ? updatedTime : createdTime;
		return t == null ? 0 : t.getTime();
	}

	/** Derived from the timestamps: a value read back (from an archive) changes nothing. */
	public void setLastModified(long lastModified) {
	}

	public List<String> getMessages() {
		return messages;
	}
	public void setMessages(List<String> messages) {
		this.messages = messages;
	}
}
