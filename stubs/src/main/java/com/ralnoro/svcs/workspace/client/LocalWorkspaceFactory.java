// Stand-in for the compute server's workspace factory: its workspaces keep submitted code with a log
// and read and write files in a folder of this machine (given by the start); they run nothing.
package com.ralnoro.svcs.workspace.client;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class LocalWorkspaceFactory implements WorkspaceFactoryServiceInterface {

  private final File folder;
  private final AtomicLong count = new AtomicLong();

  /** @param folder the compute server's files and the workspaces' logs (made when missing). */
  public LocalWorkspaceFactory(String folder) {
    this.folder = new File(folder);
  }

  @Override
  public WorkspaceServiceInterface newWorkspaceByLogicalName(String logicalServerName) {
    String id = logicalServerName.replaceAll("[^A-Za-z0-9]", "_") + "-" + System.currentTimeMillis() + "-"
        + count.incrementAndGet();
    return LocalWorkspace.open(id, folder);
  }
}
