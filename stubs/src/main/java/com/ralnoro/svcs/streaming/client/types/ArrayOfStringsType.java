// Stand-in for the compute server's streams: a list of strings.
package com.ralnoro.svcs.streaming.client.types;

import java.util.List;

public class ArrayOfStringsType {

  private List<String> item;

  public List<String> getItem() { return item; }
  public void setItem(List<String> item) { this.item = item; }
}
