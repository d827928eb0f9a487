/*
 * Declares reading, patching and deleting of user preferences, each scoped by a category string;
 * patching returns a list of preferences.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.config.bean.UserPreference;

import java.util.List;

public interface IUserPreferenceService {
	public List<UserPreference> getUserPreferences(String category);
	public List<UserPreference> patchUserPreferences(String category, List<UserPreference> userPreferences);
	public void deleteUserPreferences(String category);
}
