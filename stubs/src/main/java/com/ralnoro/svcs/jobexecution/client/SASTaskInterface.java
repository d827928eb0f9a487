// Stand-in for the compute server's job execution client: a task that runs program code.
package com.ralnoro.svcs.jobexecution.client;

import java.util.List;

public interface SASTaskInterface extends TaskInterface {
  void setSASCode(List<String> lines);

  List<String> getSASCode();
}
