// Stand-in for the compute server's workspace factory: each workspace keeps its submitted code with a
// log and its files in a folder of this machine (the setting risk.compute.dir); it runs nothing.
package com.ralnoro.svcs.workspace.client;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;

public class LocalWorkspaceFactory implements WorkspaceFactoryServiceInterface {

  private final File folder;
  private final AtomicLong count = new AtomicLong();

  /** @param folder where the workspaces keep their logs and files (made when missing). */
  public LocalWorkspaceFactory(String folder) {
    this.folder = new File(folder);
  }

  @Override
  public WorkspaceServiceInterface newWorkspaceByLogicalName(String logicalServerName) {
    String id = logicalServerName.replaceAll("[^A-Za-z0-9]", "_") + "-" + System.currentTimeMillis() + "-"
        + count.incrementAndGet();
    return new LocalWorkspace(id, new File(folder, id));
  }
}
