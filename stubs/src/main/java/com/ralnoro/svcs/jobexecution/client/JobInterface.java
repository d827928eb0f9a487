// Stand-in for the compute server's job execution client: a job (a list of tasks) to submit.
package com.ralnoro.svcs.jobexecution.client;

import java.util.List;

public interface JobInterface {
  String getName();

  void setName(String name);

  List<TaskInterface> getTasks();

  void setTasks(List<TaskInterface> tasks);

  void setExecutionType(JobExecutionType executionType);

  void setPriorityType(JobPriorityType priorityType);

  void setMaxExecutionTime(Long maxExecutionTime);

  void setMaxQueuedTime(Long maxQueuedTime);

  void setMaxExecutionTimeForTasks(Long maxExecutionTime);

  void setMaxQueuedTimeForTasks(Long maxQueuedTime);
}
