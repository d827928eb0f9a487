// Stand-in for the compute server's job execution client: submits jobs and reports their state.
package com.ralnoro.svcs.jobexecution.client;

import java.util.List;

public interface JobExecutionServiceInterface {
  /** Submits the job; returns its id. */
  String submitJob(JobInterface job) throws JobException;

  JobStatus getJobStatus(String jobId) throws JobExecutionException;

  List<JobStatus> getStatusForJobs(List<String> jobIds) throws JobException;

  List<String> getJobsInSystem(JobQueryOptions options) throws JobException;

  JobResults getJobResults(String jobId) throws JobException;

  /** Lines first to first + count - 1 (from 1) of the log of the job's named task. */
  List<String> getSASLogLines(String jobId, String taskName, int first, int count) throws JobException;

  void cancelJob(String jobId) throws JobException;

  void releaseJob(String jobId) throws JobException;
}
