/*
 * Declares the system-side operations on run instances: updating job progress and per-task
 * execution status, querying running or active instances, and reading the latest progress or its
 * errors. It also covers looking up a cube descriptor, writing logs and results, and creating,
 * executing and terminating run tasks. Execution status can be updated either from a status rep
 * plus an execution task, or from an instance id and task type with an optional status, error type
 * and time.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.domain.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.domain.RunResultType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceProgressRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStatusRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;

import java.sql.Timestamp;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RunInstanceSystemService {

	public void updateRunInstanceJobProgress(RunInstanceStatusRep runInstanceStatusRep);

	public void updateRunInstanceJobExecutionStatus(final RunInstanceStatusRep runInstanceStatusRep, final RunExecutionTask runExecutionTask);

	public void updateRunInstanceJobExecutionStatus(final int instID, final RunTaskType taskType,
			@Nullable final ExecutionStatus status, @Nullable final RunInstErrorType errorType, @Nullable final Timestamp time);

	public List<RunInstanceStatusRep> getRunningRunInstances();

	/**
	 * Takes a single instance id yet returns a list of status reps.
	 */
	public List<RunInstanceStatusRep> getActiveRunInstance(final int instID);

	public RunInstanceProgressRep getLatestRunProgress(String workspaceName, String runinstancename);

	public @Nullable String checkProgressDataForErrors(String workspaceName, String runinstancename);

	public String getCubeDescriptorName(String workGroupName, String runModelName);

	/**
	 * Declared to throw MimException, unlike the other methods here.
	 */
	public void writeRunInstanceLog(String workGroupName, String runModelName, RunResultType resultType, List<String> messages) throws MimException;
	
	public void recordRunInstanceResults(int runInstanceId, @Nonnull RunInstanceDirectoryStructure directoryStructure);

	public void createRunTasks(@Nonnull final RunInstanceRep runInstanceRep);

	public RunInstErrorType executeTask(@Nonnull final RunInstanceRep runInstanceRep, @Nonnull final RunTaskType taskType,
			@Nullable final String scenarioName, @Nullable final RunExecutionTask lastExecutionTask);

	public void terminateExecutionTasks(int runInstanceSk);
}
