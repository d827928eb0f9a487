/*
 * Records one process log line as a mutable holder with a getter and setter for each field.
 * Nothing is validated: int fields default to 0 and reference fields to null until set. toString
 * passes the whole object to Utils.toLogString.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;

/**
 * One entry of a process log: what happened to which task (its node, type, label and
 * implementation), the action and resulting status, who did it in which role, and when.
 */
public class ProcessLogEntry {
	private int id;
	private Timestamp timestamp;
	private String user;
	private String nodeId;
	private String userRole;
	private String type;
	private String label;
	/**
	 * Stored as a bare int, and no constant or check in this class limits its values.
	 */
	private int mode;
	private String impl;
	/**
	 * Kept as one string that this class never splits or parses.
	 */
	private String parms;
	/**
	 * A count of days, unchecked, so 0 is both the default and a value a caller may set.
	 */
	private int dueInDays;
	/**
	 * The status is held three ways here: a numeric code, an id and a label. The setters keep none
	 * of them in step with the others, so each has to be set on its own.
	 */
	private int statusCode;
	private String statusId;
	private String statusLabel;
	private String actionLabel;
	/**
	 * An int that is 0 until set, with no lower bound checked.
	 */
	private int iterationNum;
	private String description;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Timestamp getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getUserRole() {
		return userRole;
	}
	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public String getImpl() {
		return impl;
	}
	public void setImpl(String impl) {
		this.impl = impl;
	}
	public String getParms() {
		return parms;
	}
	public void setParms(String parms) {
		this.parms = parms;
	}
	public int getDueInDays() {
		return dueInDays;
	}
	public void setDueInDays(int dueInDays) {
		this.dueInDays = dueInDays;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getStatusId() {
		return statusId;
	}
	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}
	public String getStatusLabel() {
		return statusLabel;
	}
	public void setStatusLabel(String statusLabel) {
		this.statusLabel = statusLabel;
	}
	public String getActionLabel() {
		return actionLabel;
	}
	public void setActionLabel(String actionLabel) {
		this.actionLabel = actionLabel;
	}
	public int getIterationNum() {
		return iterationNum;
	}
	public void setIterationNum(int iterationNum) {
		this.iterationNum = iterationNum;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
