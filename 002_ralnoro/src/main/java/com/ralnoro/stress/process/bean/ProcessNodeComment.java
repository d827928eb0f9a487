/*
 * Holds one task comment as a mutable holder. Fields are stored unchecked: the int keys default to
 * 0, and the strings and the timestamp to null, until set. toString passes the whole object to
 * Utils.toLogString.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.Utils;

import java.sql.Timestamp;

/**
 * A comment on a task of a project's process, with who wrote it, when, and in which iteration of
 * the project.
 */
public class ProcessNodeComment {
	private int commentKey;
	private int processKey;
	private String nodeId;
	private String comment;
	private String user;
	/**
	 * The getter hands back the same mutable Timestamp the setter received, not a copy.
	 */
	private Timestamp timestamp;
	/**
	 * Stored as given and 0 until set, since the setter checks nothing.
	 */
	private int currentIterationNum;

	public int getCommentKey() {
		return commentKey;
	}
	public void setCommentKey(int commentKey) {
		this.commentKey = commentKey;
	}
	public int getProcessKey() {
		return processKey;
	}
	public void setProcessKey(int processKey) {
		this.processKey = processKey;
	}
	public String getNodeId() {
		return nodeId;
	}
	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public Timestamp getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
	public int getCurrentIterationNum() {
		return currentIterationNum;
	}
	public void setCurrentIterationNum(int currentIterationNum) {
		this.currentIterationNum = currentIterationNum;
	}

	@Override
	public String toString() {
		return Utils.toLogString(this);
	}
}
