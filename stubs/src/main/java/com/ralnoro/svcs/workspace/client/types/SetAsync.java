// Stand-in for the compute server's language service: whether submitted code runs asynchronously.
package com.ralnoro.svcs.workspace.client.types;

public class SetAsync {

  private boolean async;

  public boolean isAsync() { return async; }
  public void setAsync(boolean async) { this.async = async; }
}
