// Stand-in for the compute server's data service: request to use an assigned library.
package com.ralnoro.svcs.workspace.client.types;

public class UseLibref {

  private String librefName;
  private boolean listeningForEvents;

  public String getLibrefName() { return librefName; }
  public void setLibrefName(String librefName) { this.librefName = librefName; }
  public boolean isListeningForEvents() { return listeningForEvents; }
  public void setListeningForEvents(boolean listeningForEvents) { this.listeningForEvents = listeningForEvents; }
}
