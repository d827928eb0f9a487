// Stand-in for the compute server's data service: the names of the data sets of a library.
package com.ralnoro.svcs.workspace.client.types;

import java.util.ArrayList;
import java.util.List;

public class DatasetList {
  private final List<String> datasetName = new ArrayList<String>();

  public List<String> getDatasetName() {
    return datasetName;
  }
}
