/*
 * Declares one lookup from a project work group name to a data directory String.
 */
package com.ralnoro.stress.rest.services;

public interface IWorkGroupService {

	public String getWorkGroupDataDir(String projectWorkGroup);
}
