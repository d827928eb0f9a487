// Stand-in for the platform's metadata repository and server: knows only the server contexts that
// the identity settings name (server.contexts), each with one logical workspace server of its name.
package com.ralnoro.services.information;

import com.ralnoro.services.information.metadata.LogicalServerInterface;
import com.ralnoro.services.information.metadata.ServerContextInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LocalRepository implements RepositoryInterface, ServerInterface {

  /** Class identifier of logical workspace servers, as the callers look for it. */
  private static final String WORKSPACE_SERVER_CLASS = "440196d4-90f0-11d0-9f41-00a024bb830c";

  private final List<String> serverContexts = new ArrayList<String>();

  public LocalRepository(String serverContexts) {
    for (String name : serverContexts.split(",")) {
      if (name.trim().length() > 0) {
        this.serverContexts.add(name.trim());
      }
    }
  }

  @Override
  public ServerInterface getServer() {
    return this;
  }

  /** Server contexts found by name; nothing else is held. */
  @Override
  public List search(Filter filter) {
    FilterComponent name = filter.getFilterComponent();
    if (!"ServerContext".equals(filter.getType()) || name == null || !serverContexts.contains(name.getValue())) {
      return Collections.emptyList();
    }
    final LogicalServerInterface workspaceServer = new LogicalServerInterface() {
      public String getName() { return name.getValue(); }
      public String getClassIdentifier() { return WORKSPACE_SERVER_CLASS; }
    };
    ServerContextInterface context = () -> Arrays.asList(workspaceServer);
    return Arrays.asList(context);
  }

  /** No user folders are kept. */
  @Override
  public Object getHomeFolder(String userName, UserFolderType type, String locale) {
    return null;
  }
}
