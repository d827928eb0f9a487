/*
 * Declares access to workspace and JDBC connections, with a fresh connection per pooling
 * configuration name, plus tracking and logging of outstanding workspaces.
 */
package com.ralnoro.stress.rest.services;

import com.ralnoro.stress.rest.services.workspace.SasConnection;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;

public interface IWorkspaceService {
	public SasConnection getNewSasConnection(String poolingConfigurationName) throws Exception;
	public WorkspaceServiceInterface getSessionCachedWorkspace() throws Exception;
	public Connection getSessionCachedJdbcConnection() throws Exception;
	public void removeFromOutstandingWorkspaces(int id);
	public void logOutstandingConnections();
}
