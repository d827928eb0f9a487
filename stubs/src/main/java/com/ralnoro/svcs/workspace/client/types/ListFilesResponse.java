// Stand-in for the compute server's list-files answer.
package com.ralnoro.svcs.workspace.client.types;

import java.util.ArrayList;
import java.util.List;

public class ListFilesResponse {

  private final List<SASFile> files = new ArrayList<SASFile>();

  public List<SASFile> getFiles() { return files; }
}
