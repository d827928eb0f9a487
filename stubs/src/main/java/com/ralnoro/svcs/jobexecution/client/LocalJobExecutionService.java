// Stand-in for the compute server's job execution and retrieval services: keeps each submitted job's
// tasks (their code) with a log in a folder of this machine; it runs nothing, so a job stays queued
// until it is canceled and leaves no results.
package com.ralnoro.svcs.jobexecution.client;

import com.ralnoro.svcs.saslog.client.types.ReadSASLogListing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class LocalJobExecutionService implements JobExecutionServiceInterface, JobRetrievalServiceInterface {

  private static final String NOT_RUN = "NOTE: The compute server stand-in runs no programs; the job waits in the queue.";

  private final File folder;
  private final AtomicLong count = new AtomicLong();
  private final Map<String, Submitted> jobs = new LinkedHashMap<String, Submitted>();

  /** @param folder where the jobs are kept: {@code <folder>/jobs/<id>/} (made when missing). */
  public LocalJobExecutionService(String folder) {
    this.folder = new File(folder);
  }

  @Override
  public JobInterface newJob() {
    return new Job();
  }

  @Override
  public TaskInterface newTask(TaskType type) {
    return type == TaskType.STORED_PROCESS ? new StoredProcessTask() : new SasTask();
  }

  @Override
  public synchronized String submitJob(JobInterface job) throws JobException {
    String id = "job-" + System.currentTimeMillis() + "-" + count.incrementAndGet();
    File dir = new File(folder, "jobs/" + id);
    List<String> log = new ArrayList<String>();
    try {
      Files.createDirectories(dir.toPath());
      for (TaskInterface task : job.getTasks()) {
        List<String> code = task instanceof SASTaskInterface ? ((SASTaskInterface) task).getSASCode()
            : Arrays.asList("/* stored process " + ((StoredProcessTaskInterface) task).getStoredProcessPath() + " */");
        Files.write(new File(dir, task.getName() + ".sas").toPath(), code, StandardCharsets.UTF_8);
        log.add("Task " + task.getName() + " of job " + job.getName() + " (" + id + "): " + code.size() + " lines kept in "
            + new File(dir, task.getName() + ".sas").getPath());
      }
      log.add(NOT_RUN);
      Files.write(new File(dir, "job.log").toPath(), log, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new JobExecutionException("The job could not be kept in " + dir + ": " + e.getMessage());
    }
    jobs.put(id, new Submitted(job, log));
    return id;
  }

  @Override
  public synchronized JobStatus getJobStatus(String jobId) throws JobExecutionException {
    Submitted job = find(jobId);
    List<TaskStatus> tasks = new ArrayList<TaskStatus>();
    for (TaskInterface task : job.job.getTasks()) {
      tasks.add(new TaskStatus(task.getName(), job.canceled == null ? ExecutionState.QUEUED : ExecutionState.COMPLETED,
          job.canceled == null ? null : CompletionCode.CANCELED, null));
    }
    return new JobStatus(jobId, job.canceled == null ? ExecutionState.QUEUED : ExecutionState.COMPLETED, job.submitted,
        job.submitted, null, job.canceled, tasks);
  }

  @Override
  public List<JobStatus> getStatusForJobs(List<String> jobIds) throws JobException {
    List<JobStatus> statuses = new ArrayList<JobStatus>();
    for (String id : jobIds) {
      statuses.add(getJobStatus(id));
    }
    return statuses;
  }

  @Override
  public synchronized List<String> getJobsInSystem(JobQueryOptions options) {
    List<String> ids = new ArrayList<String>();
    for (Map.Entry<String, Submitted> job : jobs.entrySet()) {
      ExecutionState state = job.getValue().canceled == null ? ExecutionState.QUEUED : ExecutionState.COMPLETED;
      if (options == null || options.getExecutionState() == null || options.getExecutionState() == state) {
        ids.add(job.getKey());
      }
    }
    return ids;
  }

  /** A queued job has no results; a canceled one has its tasks, with no log summary or output. */
  @Override
  public synchronized JobResults getJobResults(String jobId) throws JobException {
    Submitted job = find(jobId);
    if (job.canceled == null) {
      return null;
    }
    List<TaskResults> results = new ArrayList<TaskResults>();
    for (TaskInterface task : job.job.getTasks()) {
      results.add(new TaskResults(task.getName(), null, null));
    }
    return new JobResults(results);
  }

  @Override
  public synchronized List<String> getSASLogLines(String jobId, String taskName, int first, int count) throws JobException {
    List<String> log = find(jobId).log;
    int from = Math.max(0, Math.min(first - 1, log.size()));
    return new ArrayList<String>(log.subList(from, Math.min(log.size(), from + count)));
  }

  @Override
  public synchronized void cancelJob(String jobId) throws JobException {
    Submitted job = find(jobId);
    if (job.canceled == null) {
      job.canceled = new Date();
      job.log.add("NOTE: The job was canceled.");
    }
  }

  @Override
  public synchronized void releaseJob(String jobId) throws JobException {
    find(jobId);
    jobs.remove(jobId);
  }

  private Submitted find(String jobId) throws JobExecutionException {
    Submitted job = jobs.get(jobId);
    if (job == null) {
      throw new JobExecutionException("No job " + jobId + " is known to the job execution service.");
    }
    return job;
  }

  private static final class Submitted {
    final JobInterface job;
    final List<String> log;
    final Date submitted = new Date();
    Date canceled;

    Submitted(JobInterface job, List<String> log) {
      this.job = job;
      this.log = log;
    }
  }

  private static final class Job implements JobInterface {
    private String name;
    private List<TaskInterface> tasks = new ArrayList<TaskInterface>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<TaskInterface> getTasks() { return tasks; }
    public void setTasks(List<TaskInterface> tasks) { this.tasks = tasks; }
    public void setExecutionType(JobExecutionType executionType) { }
    public void setPriorityType(JobPriorityType priorityType) { }
    public void setMaxExecutionTime(Long maxExecutionTime) { }
    public void setMaxQueuedTime(Long maxQueuedTime) { }
    public void setMaxExecutionTimeForTasks(Long maxExecutionTime) { }
    public void setMaxQueuedTimeForTasks(Long maxQueuedTime) { }
  }

  private static class Task implements TaskInterface {
    private final TaskType type;
    private final Map<String, String> controls = new HashMap<String, String>();
    private String name;

    Task(TaskType type) { this.type = type; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public TaskType getType() { return type; }
    public void setControl(String name, String value) { controls.put(name, value); }
    public String getControl(String name) { return controls.get(name); }
    public void setServerContextName(String serverContextName) { controls.put("SERVER_CONTEXT", serverContextName); }
    public void setMaxExecutionTime(Long maxExecutionTime) { }
    public void setMaxQueuedTime(Long maxQueuedTime) { }
    public void setReadSASLogListingFromServer(ReadSASLogListing readLogListing) { }
    public void setRunAsClientIdentityOnServer(boolean runAsClient) { }
  }

  private static final class SasTask extends Task implements SASTaskInterface {
    private List<String> code = new ArrayList<String>();

    SasTask() { super(TaskType.SAS_CODE); }

    public void setSASCode(List<String> lines) { code = lines; }
    public List<String> getSASCode() { return code; }
  }

  private static final class StoredProcessTask extends Task implements StoredProcessTaskInterface {
    private String path;

    StoredProcessTask() { super(TaskType.STORED_PROCESS); }

    public void setStoredProcessPath(String path) { this.path = path; }
    public String getStoredProcessPath() { return path; }
  }
}
