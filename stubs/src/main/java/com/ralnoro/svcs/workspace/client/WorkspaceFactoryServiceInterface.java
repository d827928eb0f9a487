// Stand-in for the compute server's workspace factory.
package com.ralnoro.svcs.workspace.client;

public interface WorkspaceFactoryServiceInterface {

  WorkspaceServiceInterface newWorkspaceByLogicalName(String logicalServerName) throws Exception;
}
