/*
 * Serializable bean for one iteration of a project: the project and iteration keys, the iteration
 * number, the creating user and the creation timestamp, read and written through plain getters and
 * setters for Jackson serialization.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;
import java.sql.Timestamp;

import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonSerialize
public class ProjectIteration implements Serializable {
	
	private static final long serialVersionUID = -5022601651131364227L;
	private int projectKey;
	private int iterationKey;
	private int iterationNum;
	private String createdByUser;
	private Timestamp createdTime;

	
	public int getIterationKey() {
		return iterationKey;
	}

	public void setIterationKey(int iterationKey) {
		this.iterationKey = iterationKey;
	}

	public int getIterationNum() {
		return iterationNum;
	}

	public void setIterationNum(int iterationNum) {
		this.iterationNum = iterationNum;
	}

	public Timestamp getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Timestamp createdTime) {
		this.createdTime = createdTime;
	}

	public int getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(int projectKey) {
		this.projectKey = projectKey;
	}

	public String getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(String createdByUser) {
		this.createdByUser = createdByUser;
	}

	/**
	 * Delegates to Utils.toLogString, so the text shown in logs comes from that shared helper
	 * rather than being built here.
	 */
	@Override
	public String toString() {
		return Utils.toLogString(this);
	}

	
}
