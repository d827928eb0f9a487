// Stand-in for the compute server's file service: the files of a directory.
package com.ralnoro.svcs.workspace.client.types;

import java.util.ArrayList;
import java.util.List;

public class ListFilesResponse {

  private List<SASFile> files = new ArrayList<SASFile>();

  public List<SASFile> getFiles() { return files; }
  public void setFiles(List<SASFile> files) { this.files = files; }
}
