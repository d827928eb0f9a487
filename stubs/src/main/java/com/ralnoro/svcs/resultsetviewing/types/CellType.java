// Stand-in for the compute server's table view: one cell, as text.
package com.ralnoro.svcs.resultsetviewing.types;

public class CellType {

  private String content;

  public String getContent() { return content; }
  public void setContent(String content) { this.content = content; }
}
