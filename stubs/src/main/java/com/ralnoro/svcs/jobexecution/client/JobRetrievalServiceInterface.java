// Stand-in for the compute server's job execution client: makes new jobs and tasks.
package com.ralnoro.svcs.jobexecution.client;

public interface JobRetrievalServiceInterface {
  JobInterface newJob() throws JobRetrievalException;

  TaskInterface newTask(TaskType type) throws JobRetrievalException;
}
