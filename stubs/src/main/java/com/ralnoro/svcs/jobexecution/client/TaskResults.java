// Stand-in for the compute server's job execution client: what one finished task left behind.
package com.ralnoro.svcs.jobexecution.client;

import com.ralnoro.svcs.saslog.client.types.SASLogSummary;

import java.util.HashMap;
import java.util.Map;

public class TaskResults {
  private final String taskName;
  private final SASLogSummary logSummary;
  private final Map<String, String> outputParameters;

  public TaskResults(String taskName, SASLogSummary logSummary, Map<String, String> outputParameters) {
    this.taskName = taskName;
    this.logSummary = logSummary;
    this.outputParameters = outputParameters == null ? new HashMap<String, String>() : outputParameters;
  }

  public String getTaskName() {
    return taskName;
  }

  public SASLogSummary getSASLogSummary() {
    return logSummary;
  }

  public Map<String, String> getOutputParameters() {
    return outputParameters;
  }
}
