/*
 * Serializable bean holding a user's preference id and value, optionally tied to a project key,
 * with a log-friendly toString.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.io.Serializable;

public class UserPreference implements Serializable {
	private static final long serialVersionUID = -3867235721342312551L;

	private String preferenceId;
	private String preferenceValue;
	private Integer projectKey;

	public UserPreference() {
		super();
	}

	/**
	 * Leaves projectKey null, so the preference has no project scope.
	 */
	public UserPreference(String preferenceId, String preferenceValue) {
		this(preferenceId, preferenceValue, null);
	}

	public UserPreference(String preferenceId, String preferenceValue, Integer projectKey) {
		super();
		this.preferenceId = preferenceId;
		// Only this constructor turns a null value into an empty string; setPreferenceValue below
		// stores whatever it is given, null included.
		this.preferenceValue = (preferenceValue == null ? "" : preferenceValue);
		this.projectKey = projectKey;
	}

	public String getPreferenceId() {
		return preferenceId;
	}
	public void setPreferenceId(String preferenceId) {
		this.preferenceId = preferenceId;
	}
	public String getPreferenceValue() {
		return preferenceValue;
	}
	public void setPreferenceValue(String preferenceValue) {
		this.preferenceValue = preferenceValue;
	}
	public Integer getProjectKey() {
		return projectKey;
	}
	public void setProjectKey(Integer projectKey) {
		this.projectKey = projectKey;
	}

	public String toString() {
		return Utils.toLogString(this);
	}

}
