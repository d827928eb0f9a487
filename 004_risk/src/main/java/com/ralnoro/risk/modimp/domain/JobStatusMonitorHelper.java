/*
 * Polls the job execution service for each run instance the database lists as submitted, queued or
 * running, and records changed states in run_instance. Each run call clears the statuses map and
 * fills it with either a StatusContainer or the JobExecutionException for each instance. Only
 * after every instance has been polled does it issue the SQL updates. For a job that reached
 * COMPLETED, a temporary workspace is opened to copy the SAS log into the run's output area, check
 * for the result tables, read the code generation status dataset over a SAS JDBC connection and
 * find the cube descriptor name. A failed completion code, SYSERR, table or status dataset check
 * stores completedWithErrors instead of the matcher's status. The setters must be called before
 * run, which uses the job execution service, the workspace factory, the configuration resolver and
 * both JDBC templates.
 */
package com.ralnoro.risk.modimp.domain;



import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.common.config.ConfigurationResolver;
import com.ralnoro.risk.common.wip.WorkspaceServiceBasedJdbcConnectionFactory;
import com.ralnoro.risk.modimp.codegen.CodeExecutionStepType;
import com.ralnoro.risk.modimp.jdbc.mapper.RunInstanceStatusResultsSetExtractor;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceStatusRep;
import com.ralnoro.risk.modimp.services.DirectoryServiceHelper;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modinv.jdbc.DataSourceProvider;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.svcs.jobexecution.client.CompletionCode;
import com.ralnoro.svcs.jobexecution.client.ExecutionState;
import com.ralnoro.svcs.jobexecution.client.JobExecutionException;
import com.ralnoro.svcs.jobexecution.client.JobExecutionServiceInterface;
import com.ralnoro.svcs.jobexecution.client.JobResults;
import com.ralnoro.svcs.jobexecution.client.JobStatus;
import com.ralnoro.svcs.jobexecution.client.TaskResults;
import com.ralnoro.svcs.jobexecution.client.TaskStatus;
import com.ralnoro.svcs.saslog.client.types.LogLineItem;
import com.ralnoro.svcs.saslog.client.types.SASLogSummary;
import com.ralnoro.svcs.streaming.client.TextStreamServiceInterface;
import com.ralnoro.svcs.streaming.client.types.ArrayOfStringsType;
import com.ralnoro.svcs.streaming.client.types.StreamOpenModeType;
import com.ralnoro.svcs.streaming.client.types.TextStreamOpenMode;
import com.ralnoro.svcs.streaming.client.types.WriteLines;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.FilerefServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceFactoryServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.AssignFileref;
import com.ralnoro.svcs.workspace.client.types.FilesInPathType;
import com.ralnoro.svcs.workspace.client.types.ListFilesResponse;
import com.ralnoro.svcs.workspace.client.types.SASFile;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Checks the job execution status of active run instances and records the
 * results in the run_instance table.
 * 
 */
public class JobStatusMonitorHelper {

	/**
	 * Number of quiet run calls between periodic trace messages; run resets heartbeatCount to this
	 * value each time it logs.
	 */
	private static final int HEARTBEAT_THRESHOLD = 10;
	/**
	 * The IN list is built from the ExecutionStatus constant names, giving ('submitted', 'queued',
	 * 'running'), so renaming one of those constants changes which rows are polled; the selected
	 * columns are handed to RunInstanceStatusResultsSetExtractor.
	 */
	private static final String QUERY_STRING = "select run_instance_sk, exec_status_cd, exec_progress_cd, error_type_cd, exec_job_id, created_user_id, gen_code_only_flg, run_nm from "
			+ "run_instance where exec_status_cd in "
			+ "('"
			+ ExecutionStatus.submitted.name()
			+ "', "
			+ "'"
			+ ExecutionStatus.queued.name()
			+ "', "
			+ "'"
			+ ExecutionStatus.running.name()
			+ "')";

	/**
	 * Action name the last status dataset row must carry, together with STATUS_STEP_TASK_NM, for a
	 * run to count as finished without errors.
	 */
	private static final String STATUS_SUCCESS_ACTION_NM = CodeExecutionStepType.runExecCompleted.getSimpleKey();

	private static final String STATUS_STEP_TASK_NM = "MAIN";

	private Logger logger = Logger.getLogger(JobStatusMonitorHelper.class);

	/**
	 * Source of job status, job results and SAS log lines, each looked up by the run instance's
	 * system job ID.
	 */
	private JobExecutionServiceInterface jobExecutionService;

	/**
	 * Creates a fresh workspace for each completed job; that workspace is destroyed by
	 * releaseWorkspace once the job has been handled.
	 */
	private WorkspaceFactoryServiceInterface workspaceFactoryService;

	/**
	 * Used only to reach the DataSource in query, which runs the active instance select on a raw
	 * connection.
	 */
	private JdbcTemplate jdbcTemplate;

	/**
	 * Runs the named parameter UPDATE statements that store new statuses and error types.
	 */
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;


	/**
	 * Passed to DirectoryServiceHelper to resolve a run instance's output directories.
	 */
	private ConfigurationResolver configurationResolver;

	/**
	 * Results of one run call keyed by run_instance_sk: a StatusContainer for a state change, or
	 * the JobExecutionException raised while fetching status. Instances whose state did not change
	 * get no entry and so no update.
	 */
	private Map<Integer, Object> statuses = new HashMap<>();

	/**
	 * Countdown between trace messages; it starts at 0, so the first run call logs.
	 */
	private int heartbeatCount;

	public void setJobExecutionService(JobExecutionServiceInterface jobExecutionService) {
		this.jobExecutionService = jobExecutionService;
	}

	public void setWorkspaceFactoryService(WorkspaceFactoryServiceInterface workspaceFactoryService) {
		this.workspaceFactoryService = workspaceFactoryService;
	}


	/**
	 * Both templates wrap the same DataSource, so the select and the updates reach one database.
	 */
	public void setDataSourceProvider(DataSourceProvider dataSourceProvider) {
		this.jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
		this.namedParameterJdbcTemplate  = new NamedParameterJdbcTemplate(dataSourceProvider.getDataSource());
	}

	public void setConfigurationResolver(ConfigurationResolver configurationResolver) {
		this.configurationResolver = configurationResolver;
	}


	/**
	 * Updates the status of all submitted, queued and running run instances
	 * from the job execution service.
	 *
	 */
	public void run() {
		// Decides per instance whether the service state differs from the stored status and is not
		// reported as earlier than it, and supplies the status name to store.
		StateMatcher matcher = new StateMatcher();
		OutputLocation runInstanceDirs;
		FileServiceInterface fileService;
		// On the first call the count is 0, so the trace is written and the count set to 10; the
		// next ten calls count down to 0, so the trace appears once in every eleven calls.
		if (heartbeatCount == 0) {
			logger.trace(String.format("JobStatusMonitor updating...%dth time)", HEARTBEAT_THRESHOLD));
			heartbeatCount = HEARTBEAT_THRESHOLD;
		} else {
			heartbeatCount--;
		}

		// Entries from the previous call must not be written again, so the map is emptied before
		// polling starts.
		statuses.clear();
		List<RunInstanceStatusRep> instancesToUpdate = getActiveRunInstances();

		if (instancesToUpdate.size() > 0) {
			for (RunInstanceStatusRep statusRep : instancesToUpdate) {

				try {
					// Only JobExecutionException is caught for this block; it is stored so the
					// update pass sets an error type. Any other unchecked exception leaves run,
					// skipping the remaining instances and all database updates.
					JobStatus jobStatus = jobExecutionService.getJobStatus(statusRep.getSystemJobID());

					if (jobStatus != null) {
						ExecutionState execState = jobStatus.getExecutionState();
						ExecutionStatus instState = statusRep.getExecutionStatus();

						// Nothing is recorded when the matcher reports the states as equal or the
						// service state as earlier than the stored status; the row then keeps its
						// stored status.
						if (!matcher.match(instState, execState) && !matcher.isExecutionStatePriorToExecutionStatus(execState, instState)) {
							// Only a COMPLETED job gets the log, table and status dataset checks;
							// any other new state is stored directly with no completion time.
							if (execState == ExecutionState.COMPLETED) {
								boolean hasErrors = false;
								// The service's completion time becomes completed_dttm whether or
								// not errors are found.
								Date completionTime = jobStatus.getCompletedTime();
								JobResults jobResults = null;
								try {
									// A failure to fetch job results is only logged; a null
									// jobResults later skips log writing and the SYSERR check.
									jobResults = jobExecutionService.getJobResults(statusRep.getSystemJobID());
									if (jobResults == null) {
										logger.error(String.format("Job results returned as null for run instance ID=\"%d\", job/task ID=\"%s\".", statusRep.getId(), statusRep.getName()));
									}
								} catch (Exception e) {
									logger.error(String.format("Exception encountered getting job results for run instance ID=\"%d\", job/task ID=\"%s\" : %s.", statusRep.getId(),
											statusRep.getName(), e.getMessage()), e);
								}
								// process execution log and alter status whenever there is a problem
								TaskResults taskResults = null;
								if (jobResults != null) {
									try {
										// Results are looked up under the run instance name, which
										// serves as the task name throughout this method.
										taskResults = jobResults.getResultsForTask(statusRep.getName());
										if (taskResults == null) {
											logger.error(String.format("Task results returned as null for run instance ID=\"%d\", job/task ID=\"%s\".", statusRep.getId(),
													statusRep.getName()));
										}
									} catch (Exception e) {
										logger.error(String.format("Exception encountered getting task results for run instance ID=\"%d\", job/task ID=\"%s\" : %s.",
												statusRep.getId(), statusRep.getName(), e.getMessage()), e);
									}
								}

								// get directory paths
								DirectoryServiceHelper directoryServiceHelper = null;
								// These locals are declared outside the loop, so they are reset
								// here; otherwise a previous instance's directories or file
								// service could be reused for this one.
								runInstanceDirs = null;
								fileService = null;
								// A new workspace for each completed instance; it is released
								// after the cube name has been read.
								WorkspaceServiceInterface workspace = getWorkspace();
								if (workspace != null) {
									// getdirectory paths
									directoryServiceHelper = new DirectoryServiceHelper(workspace, configurationResolver, null);
									try {
										// A null or failed lookup leaves runInstanceDirs null,
										// which skips log writing, and checkStatusDatasetForErrors
										// then reports errors because the libref cannot be
										// created.
										runInstanceDirs = directoryServiceHelper.getOutputDirectories(statusRep.getName(), false);
										if (runInstanceDirs == null) {
											logger.error(String.format("Run instance directories returned as null for run instance ID=\"%d\", job/task ID=\"%s\".", statusRep.getId(),
													statusRep.getName()));
										}
									} catch (Exception e) {
										logger.error(String.format("Exception encountered getting run instance directories for run instance ID=\"%d\", job/task ID=\"%s\" : %s.",
												statusRep.getId(), statusRep.getName(), e.getMessage()), e);
									}

									// get file service
									try {
										// The file service is needed for writing logs, the results
										// table check and the cube name lookup.
										fileService = workspace.getFileService();
										if (fileService == null) {
											logger.error(String.format("File service returned as null for run instance ID=\"%d\", job/task ID=\"%s\".", statusRep.getId(),
													statusRep.getName()));
										}
									} catch (Exception e) {
										logger.error(String.format("Exception encountered getting file service for run instance ID=\"%d\", job/task ID=\"%s\" : %s.", statusRep.getId(),
												statusRep.getName(), e.getMessage()), e);
									}

								} else {
									logger.error(String.format(
											"No workspace - unable to write execution logs, check results tables, or set cube descriptor name for run instance ID=\"%d\", job/task ID=\"%s\".",
											Integer.valueOf(statusRep.getId()), statusRep.getName()));
								}

								// write the logs
								if (taskResults != null && runInstanceDirs != null && fileService != null) {
									try {
										writeSASLogs(statusRep, taskResults, runInstanceDirs, fileService);
									} catch (Exception e) {
										logger.error(String.format("Exception encountered trying to write execution log(s) for run instance ID=\"%d\", job/task ID=\"%s\" : %s.",
												Integer.valueOf(statusRep.getId()), statusRep.getName(), e.getMessage()), e);
									}
								}

								CompletionCode compCode = null;
								boolean isBadCompletion = false;
								// Every task whose name equals the run instance name is examined,
								// and isBadCompletion is only ever set, so one non-NORMAL match is
								// enough; when no task matches, compCode stays null but
								// isBadCompletion stays false.
								List<TaskStatus> taskStatuses = jobStatus.getTaskStatus();
								if (taskStatuses.size() > 0) {
									for (TaskStatus thisStatus : taskStatuses) {
										if (thisStatus.getName().equals(statusRep.getName())) {
											compCode = thisStatus.getCompletionCode();
											if (logger.isDebugEnabled()) {
												// A matching task with a null completion code is
												// logged as "null".
												logger.debug(String.format("Task completion code '%s' returned for run instance ID=\"%d\", job/task ID=\"%s\".", String.valueOf(compCode),
														statusRep.getId(), statusRep.getName()));
											}
											// need to check for anything other than normal completion code
											if (compCode != CompletionCode.NORMAL) {
												// A null completion code also differs from NORMAL,
												// so it counts as a bad completion.
												isBadCompletion = true;
												// TO DO - find a better way to communicate this issue get exception code and details
												String runJobErrMsg = String.format(
														"Code submission failed. Exception returned in TaskStatus (code=%s)for run instance ID=\"%d\", job/task ID=\"%s\" ", String.valueOf(compCode),
														statusRep.getId(), statusRep.getName());
												// The task's exception, when present, is only logged
												// with its stack trace; it is not stored in
												// statuses.
												Exception exception = thisStatus.getException();
												if (exception != null) {
													logger.error(String.format("%s : %s.", runJobErrMsg, exception.getMessage()), exception);
												} else {
													logger.error(runJobErrMsg);
												}
											}
										}
									}
								}

								// check for system errors
								String sysErr = null;
								boolean isBadSysErr = false;
								if (taskResults != null) {
									Map<String, String> parms = taskResults.getOutputParameters();
									if (parms != null) {
										// SYSERR is read only from the task's output parameters,
										// so without task results this check is skipped and
										// passes.
										sysErr = parms.get("SYSERR");
										if (logger.isDebugEnabled()) {
											logger.debug(String.format("SYSERR code '%s' returned for run instance ID=\"%d\", job/task ID=\"%s\".", sysErr, statusRep.getId(),
													statusRep.getName()));
										}
										// Only a non-empty value other than exactly "0" is an
										// error: null, "" and "0" pass, while "4" or " 0" fail.
										if (StringUtils.isNotEmpty(sysErr) && !sysErr.equals("0")) {
											isBadSysErr = true;
											logger.error(String.format("Code submission failed. SYSERR code '%s' returned for run instance ID=\"%d\", job/task ID=\"%s\".", sysErr,
													statusRep.getId(), statusRep.getName()));
										}
									}
								}

								if (isBadCompletion || isBadSysErr) {
									hasErrors = true;
								}

								// check for missing result tables
								if (!hasErrors) {
									// Each later check runs only while no error has been found, so
									// a bad completion code or SYSERR skips both the table and
									// status dataset checks.
									hasErrors = checkResultsTables(statusRep.getName(), runInstanceDirs, fileService);
								}

								// check status dataset for errors
								if (!hasErrors) {
									// Reached only when both result tables exist; it opens a SAS
									// JDBC connection on this same workspace before the workspace
									// is released.
									hasErrors = checkStatusDatasetForErrors(statusRep.getName(), runInstanceDirs, workspace);

								}
								StatusContainer statusContainer;
								// completedWithErrors replaces whatever status the matcher would
								// give for COMPLETED.
								if (hasErrors) {
									statusContainer = new StatusContainer(ExecutionStatus.completedWithErrors.name(), completionTime);
								} else {
									statusContainer = new StatusContainer(matcher.statusForState(execState), completionTime);
								}

								// get the cube descriptor name - only if we have a file service based on values calculated above.
								if (fileService != null) {
									// The cube name is looked up even when errors were found; a
									// null name leaves risk_cube_nm unchanged in the update.
									String riskCubeName = getCubeDescriptorName(statusRep.getName(), runInstanceDirs, fileService);
									statusContainer.setRiskCubeName(riskCubeName);
								}

								// done handling job err messages - put status in container
								statuses.put(statusRep.getId(), statusContainer);

								// release the workspace being used
								releaseWorkspace(workspace);

							} else {
								// Non-completed state changes store only the new status; the null
								// completion time selects an UPDATE that leaves completed_dttm
								// unchanged.
								statuses.put(statusRep.getId(), new StatusContainer(matcher.statusForState(execState), null));
							}

						}
					} else {
						// skip this run instance when no job status is returned
						continue;
					}
				} catch (JobExecutionException e) {
					// The exception replaces a status for this instance; the update pass records
					// an error type for it instead.
					statuses.put(statusRep.getId(), e);
				}
			} // end run instance loop

			// update the database with statuses
			if (statuses.size() > 0) {
				// Reassigned from each container before use, so no entry inherits another entry's
				// completion time.
				Date completionTime = null;
				for (Map.Entry<Integer, Object> entry : statuses.entrySet()) {
					Object newStatus = entry.getValue();
					if (newStatus instanceof StatusContainer) {
						String status = ((StatusContainer) newStatus).getStatus();
						completionTime = ((StatusContainer) newStatus).getCompletionTime();
						String riskCubeName = ((StatusContainer) newStatus).getRiskCubeName();
						logger.trace("Updating status for " + entry.getKey() + " to " + status);
						Map<String, Object> parms = new HashMap<>();
						parms.put("id", entry.getKey());
						parms.put("status", status);
						MapSqlParameterSource runInstanceParamSource;
						String sql;
						// Four UPDATE shapes cover the combinations of completion time and cube
						// name, so a missing value never overwrites the stored column with null.
						if (completionTime != null) {
							Timestamp compTimestamp = new Timestamp(completionTime.getTime());
							parms.put("completionTime", compTimestamp);
							if (riskCubeName != null) {
								parms.put("riskCubeName", riskCubeName);
								runInstanceParamSource = new MapSqlParameterSource(parms);
								sql = "UPDATE run_instance SET exec_status_cd=:status, completed_dttm=:completionTime, risk_cube_nm=:riskCubeName WHERE run_instance_sk=:id";
							} else {
								runInstanceParamSource = new MapSqlParameterSource(parms);
								sql = "UPDATE run_instance SET exec_status_cd=:status, completed_dttm=:completionTime WHERE run_instance_sk=:id";
							}
						} else {
							if (riskCubeName != null) {
								parms.put("riskCubeName", riskCubeName);
								runInstanceParamSource = new MapSqlParameterSource(parms);
								sql = "UPDATE run_instance SET exec_status_cd=:status, risk_cube_nm=:riskCubeName  WHERE run_instance_sk=:id";
							} else {
								runInstanceParamSource = new MapSqlParameterSource(parms);
								sql = "UPDATE run_instance SET exec_status_cd=:status WHERE run_instance_sk=:id";

							}
						}
						// A failing update throws out of run, and entries after it in the map are
						// not written.
						namedParameterJdbcTemplate.update(sql, runInstanceParamSource);
					} else if (newStatus instanceof Exception) {
						// Only error_type_cd is set; exec_status_cd keeps its active value, so the
						// instance is selected and polled again on the next call.
						String errorMsg = String.format("Status monitor reports exception getting status for run instance sk %d [%s]", entry.getKey(), ((Exception) newStatus).getMessage());
						logger.error(errorMsg);
						Map<String, Object> parms = new HashMap<>();
						parms.put("id", entry.getKey());
						parms.put("errorType", RunInstErrorType.execSystemStatusFail.name());
						MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(parms);
						String sql = "UPDATE run_instance SET error_type_cd=:errorType WHERE run_instance_sk=:id";

						namedParameterJdbcTemplate.update(sql, runInstanceParamSource);
					}
				}
			}
		}
	}

	/**
	 * Lists the cube output directory and returns the name of the first file ending in ".rskcdesc"
	 * without that suffix, for example "credit.rskcdesc" gives "credit". Returns null when no such
	 * file exists or when any step throws, including a null runInstanceDirs or fileService.
	 */
	private String getCubeDescriptorName(String runInstanceName, OutputLocation runInstanceDirs, FileServiceInterface fileService) {
		try {
			String cubeWorkspaceDirPath = runInstanceDirs.getOutputCubeDirPath();
			FilesInPathType fipType = new FilesInPathType();
			fipType.setPath(cubeWorkspaceDirPath);
			ListFilesResponse fileListResponse = fileService.listFilesInPath(fipType);
			List<SASFile> fileList = fileListResponse.getFiles();
			// need to find the rskcdesc file
			SASFile cubeDescriptorFile = null;
			for (SASFile checkFile : fileList) {
				// StringUtils.endsWith compares case-sensitively, so "X.RSKCDESC" is not matched;
				// with several descriptors the listing order decides which one is used.
				if (StringUtils.endsWith(checkFile.getFileName(), ".rskcdesc")) {
					cubeDescriptorFile = checkFile;
					break;
				}
			}
			if (cubeDescriptorFile != null) {
				// substringBefore cuts at the first occurrence of the suffix, so
				// "a.rskcdesc.rskcdesc" yields "a".
				String fileName = StringUtils.substringBefore(cubeDescriptorFile.getFileName(), ".rskcdesc");
				return fileName;
			}
		} catch (Exception e) {
			logger.error(String.format("Exception encountered getting cube name from file for run instance named %s msg: %s", runInstanceName, e.getMessage()), e);
		}
		return null;
	}

	/**
	 * Returns true when summary.sas7bdat or scenresults.sas7bdat is missing from the results
	 * directory, matching names without regard to case. If listing fails or an argument is null,
	 * the exception is logged and false is returned, so the check counts as passed.
	 */
	private boolean checkResultsTables(String runInstanceName, OutputLocation runInstanceDirs, FileServiceInterface fileService) {
		boolean tableMissing = false;
		try {
			String resultsDirPath = runInstanceDirs.getOutputResultsDirPath();
			FilesInPathType fipType = new FilesInPathType();
			fipType.setPath(resultsDirPath);
			ListFilesResponse fileListResponse = fileService.listFilesInPath(fipType);
			List<SASFile> fileList = fileListResponse.getFiles();
			boolean foundSummaryTable = false;
			boolean foundResultsTable = false;
			for (SASFile checkFile : fileList) {
				if (checkFile.getFileName().equalsIgnoreCase("summary.sas7bdat")) {
					foundSummaryTable = true;
				}
				if (checkFile.getFileName().equalsIgnoreCase("scenresults.sas7bdat")) {
					foundResultsTable = true;
				}
				// Stops scanning once both tables are found; the flags only ever change from false
				// to true.
				if (foundSummaryTable && foundResultsTable) {
					break;
				}
			}
			// The non-short-circuit | gives the same result as ||; with only SUMMARY.SAS7BDAT
			// present, foundResultsTable is false and tableMissing becomes true.
			tableMissing = !(foundSummaryTable) | !(foundResultsTable);
		} catch (Exception e) {
			logger.error(String.format("Exception encountered checking for results tables for run instance named %s msg: %s", runInstanceName, e.getMessage()), e);
		}
		return tableMissing;
	}

	/**
	 * Connects through the workspace, assigns a temporary libref to the run's log directory and
	 * reads the status dataset through it. Any failure to connect, assign or read yields true, so
	 * a run whose status cannot be confirmed is recorded as completedWithErrors. The connection is
	 * closed in finally, and errors from closing it are ignored.
	 */
	private boolean checkStatusDatasetForErrors(String runInstanceName, OutputLocation runInstanceDirs, WorkspaceServiceInterface workspaceService) {
		// return true if error is detected
		WorkspaceServiceBasedJdbcConnectionFactory sasConnectionFactory = new WorkspaceServiceBasedJdbcConnectionFactory();
		Connection jdbcConnection = null;
		boolean hasErrors;
		try {
			jdbcConnection = sasConnectionFactory.connect(workspaceService, null);
			// setup libname for the status dataset
			String libname = System.currentTimeMillis() + "";
			// some databases have a restriction on the length of an identifier
			// make a valid identifier using the last few digits of a timestamps that should be unique for a reasonable period.
			libname = "_m" + libname.substring(libname.length() - 6);
			// The libref is "_m" plus the last six digits of the current milliseconds, for example
			// 1234567890123 gives "_m890123", eight characters in all.
			boolean librefCreatedFailed = checkStatusDatasetLibrefCreate(runInstanceName, runInstanceDirs, jdbcConnection, libname);
			if (librefCreatedFailed) {
				logger.error(
						String.format("The status dataset check for run instance %s could not create the libref to validate the status dataset. ", runInstanceName));
				// can't do check. Should assume the run completed with errors that can be corrected
				hasErrors = true;
			} else {
				// Reads the dataset through the libref just assigned; the libref must exist on
				// this same connection.
				hasErrors = checkStatusDatasetResultsForErrors(runInstanceName, jdbcConnection, libname);
				if (hasErrors) {
					logger.error(String.format("The status dataset of run %s indicated the job completed with errors.", runInstanceName));
				}
			}
		} catch (Exception e) {
			logger.error(String.format("Exception encountered creating sas jdbc connection for run instance named %s msg: %s", runInstanceName, e.getMessage()), e);
			// can't do check. Should assume the run completed with errors that can be corrected
			hasErrors = true;
		} finally {
			if (jdbcConnection != null) {
				try {
					jdbcConnection.close();
				} catch (Exception w) {
				}
			}
		}
		return hasErrors;
	}

	/**
	 * Allocates a libname to the directory where the status dataset resides so that it can be read through the connection.
	 * 
	 * @return true if the libname could not be allocated
	 */
	protected boolean checkStatusDatasetLibrefCreate(String runInstanceName, OutputLocation runInstanceDirs, Connection jdbcConnection, String libname) {
		// Returns true, meaning failure, for null or blank inputs before the connection is
		// touched.
		if (runInstanceDirs == null || jdbcConnection == null || libname == null || libname.trim().length() == 0) {
			logger.error(
					"Missing check data is null?  ri=" + (runInstanceDirs == null) + " jc=" + (jdbcConnection == null) + " libname=" + libname);
			return true;
		}
		// first get full path of config dataset
		String statusDirPath;
		try {
			// The status dataset is read from the run's log directory rather than its results
			// directory.
			statusDirPath = runInstanceDirs.getOutputLogDirPath();
			if (statusDirPath == null || statusDirPath.trim().length() == 0) {
				logger.error(String.format("Failed to retrieve job status. The status dataset directory path was not set for run instance named %s", runInstanceName));
				return true;
			}
			statusDirPath = statusDirPath.trim();
		} catch (Exception e) {
			logger.error(String.format("Exception encountered retrieving code generation status dataset directory path for run instance named %s msg: %s", runInstanceName, e.getMessage()), e);
			return true;
		}

		Statement createLibStatement = null;

		// Formats into a SAS LIBNAME statement such as libname _m890123 "/runs/log"; with the path
		// placed between double quotes.
		String createLibTxt = "libname %s \"%s\";";
		try {
			createLibStatement = jdbcConnection.createStatement();
			// Any failure here, including a rejected path, is logged and reported as true so the
			// caller treats the run as having errors.
			createLibStatement.executeUpdate(String.format(createLibTxt, libname, statusDirPath));
		} catch (Exception e) {
			logger.error(String.format("Exception encountered allocating config dataset libref for run instance named %s msg: %s", runInstanceName, e.getMessage()), e);
			return true;
		} finally {
			if (createLibStatement != null) {
				try {
					createLibStatement.close();
				} catch (Exception e) {
				}
			}
		}

		// false means the libref was assigned and the status dataset can be queried.
		return false;
	}

	/**
	 * Reads codeGenStatus under the given libref in STEP_DTTM order and returns true on the first
	 * row whose FAILURE_FLG is non-zero or null. If no row fails, the last row read must have task
	 * MAIN and action STATUS_SUCCESS_ACTION_NM; an empty dataset leaves both names blank and so
	 * also returns true.
	 */
	protected boolean checkStatusDatasetResultsForErrors(String runInstanceName, Connection jdbcConnection, String libname) {
		if (jdbcConnection == null || libname == null || libname.trim().length() == 0) {
			return true;
		}

		String statusDSName = "codeGenStatus";
		String sql = String.format("select * from %s.%s order by STEP_DTTM", libname, statusDSName);
		ResultSet rs = null;
		Statement stmt = null;
		String taskName = "";
		String actionName = "";
		String description = "";
		Integer failureFlag = 0;

		boolean foundFailureRecord = false;
		try {
			stmt = jdbcConnection.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				taskName = rs.getString("TASK_NM");
				// wasNull is checked after each read because getString gives null and getInt gives
				// 0 for SQL NULL; names are trimmed so padded character values still compare
				// equal.
				if (rs.wasNull() || taskName == null) {
					taskName = "";
				} else {
					taskName = taskName.trim();
				}

				actionName = rs.getString("ACTION_NM");
				if (rs.wasNull() || actionName == null) {
					actionName = "";
				} else {
					actionName = actionName.trim();
				}

				description = rs.getString("DESCRIPTION_TXT");
				if (rs.wasNull() || description == null) {
					description = "";
				} else {
					description = description.trim();
				}

				failureFlag = rs.getInt("FAILURE_FLG");
				// A missing flag becomes 1 and counts as a failure, rather than the 0 getInt would
				// return.
				if (rs.wasNull()) {
					failureFlag = 1;
				}
				if (failureFlag != 0) {
					foundFailureRecord = true;
					// Breaking here keeps the failing row's task, action and description for the
					// log message below.
					break;
				}
			}
			if (foundFailureRecord) {
				logger.error(String.format("Run instance named %s failed to complete. task=%s action=%s errorCode=%d description=%s", runInstanceName, taskName, actionName, failureFlag,
						description));
			} else {
				// The last status must be MAIN complete.
				boolean nomatch = !(STATUS_STEP_TASK_NM.equals(taskName))
						|| !(STATUS_SUCCESS_ACTION_NM.equals(actionName));
				// The values left from the last iteration describe the final row; a final row with
				// task MAIN but any other action still counts as a failure.
				if (nomatch) {
					foundFailureRecord = true;
					logger.error(String.format("Run instance named %s failed to complete. Last recorded task=%s action=%s description=%s", runInstanceName, taskName, actionName,
							description));
				}
			}

		} catch (Exception e) {
			logger.error(String.format("Exception encountered retrieving code gen status for run instance named %s msg: %s\nsql=%s", runInstanceName, e.getMessage(), sql), e);
			// A query or read error, such as a missing dataset or column, counts as a failure; the
			// SQL text is logged with it.
			foundFailureRecord = true;

		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception w) {
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception w) {
				}
			}
		}
		return foundFailureRecord;
	}

	/**
	 * Writes out SAS Execution Logs of a run instance into the proper directory on the Workspace
	 * runInstanceDirs- represents the appropriate object that refers to directories in Workspace for run execution
	 * fileService- represents the FileServiceInterface instance that references a Workspace instance to perform the
	 * log write out
	 */
	@SuppressWarnings("boxing")
	private void writeSASLogs(RunInstanceStatusRep statusRep, TaskResults taskResultsForLog, OutputLocation runInstanceDirs, FileServiceInterface fileService) throws Exception {
		// Fetches log lines from 1 up to the summary's line count for this job and task and writes
		// them to the run's execution log file. When the summary lists SAS errors, only those
		// lines are written to the error log file.
		List<String> log = null;
		List<String> errorLog = null;
		String repName = statusRep.getName();
		int repId = statusRep.getId();
		String executionLogPath;
		try {
			SASLogSummary logSummary = taskResultsForLog.getSASLogSummary();
			int numLines = logSummary.getNumLogLines();
			log = jobExecutionService.getSASLogLines(statusRep.getSystemJobID(), repName, 1, numLines);
			// get errors - if any
			List<LogLineItem> sasErrors = logSummary.getSASErrors().getItems();
			// errorLog stays null when there are no SAS errors, which skips the error log write
			// below.
			if (sasErrors != null && sasErrors.size() > 0) {
				errorLog = new ArrayList<>(sasErrors.size());
				for (LogLineItem logItem : sasErrors) {
					errorLog.add(logItem.getLine());
				}
			}

			if (log == null) {
				logger.error(String.format("Job execution system did not return SAS execution log for run instance ID=\"%d\", job/task ID=\"%s\".", repId, repName));
			}

			// A MimException raised in this block is logged here, so a failed run log write does
			// not prevent the error log write.
			if (log != null) {
				try {
					executionLogPath = runInstanceDirs.getCodeExecutionLogFilePath();

					writeLog(fileService, repId, RunResultType.runLog, log, executionLogPath);
					if (logger.isDebugEnabled()) {
						// The full log is copied into the debug output only when debug logging is
						// on, since it can be long.
						StringBuffer writeLog = new StringBuffer();
						writeLog.append(String.format("Execution log for run instance ID=\"%d\", job/task ID=\"%s\":", repId, repName));
						writeLog.append('\n');
						for (String logLine : log) {
							writeLog.append(logLine);
							writeLog.append('\n');
						}
						logger.debug(writeLog.toString());
					}
				} catch (MimException me) {
					logger.error(String.format("Exception encountered writing SAS execution log for run instance ID=\"%d\", job/task ID=\"%s\".", repId, repName), me);
				}
			}

			if (errorLog != null && errorLog.size() > 0) {
				String errorLogPath = runInstanceDirs.getCodeExecutionErrorLogFilePath();
				try {
					writeLog(fileService, repId, RunResultType.runErrorsFile, errorLog, errorLogPath);
				} catch (MimException me) {
					logger.error(String.format("Exception encountered writing SAS execution error log for run instance ID=\"%d\", job/task ID=\"%s\".", repId, repName), me);
				}
			}
		} catch (Exception e) {
			// run catches and logs whatever is rethrown here, so log problems never change the
			// recorded status.
			throw e; // rethrow exception to caller
		}

	}

	/**
	 * Writes a run instance algorithm log to the results area
	 * 
	 * @param log
	 *            - the list of strings that represent the entire log
	 * @param fileService
	 *            - an authenticated file service.
	 * @param filePathAndName
	 *            - the path and file name of the log file.
	 */
	private void writeLog(FileServiceInterface fileService, int runInstanceKey, RunResultType runType, List<String> log, String filePathAndName) throws MimException {
		// Assigns a fileref to the target path, opens a text stream in APPEND mode and writes all
		// lines in one call, so a file that already exists is extended rather than replaced. Any
		// exception is logged with the log type and path and is not rethrown.
		try {
			// get handle to FileService
			AssignFileref assignment = new AssignFileref();
			assignment.setExternalFile(filePathAndName);
			FilerefServiceInterface newFile = fileService.assignFileref(assignment);

			// create text stream and prepare for append
			TextStreamOpenMode mode = new TextStreamOpenMode();
			mode.setOpenMode(StreamOpenModeType.APPEND);
			TextStreamServiceInterface outStream = newFile.openTextStream(mode);

			// make list of lines
			ArrayOfStringsType logLines = new ArrayOfStringsType();
			logLines.setItem(log);
			WriteLines writeLines = new WriteLines();
			writeLines.setTextLines(logLines);
			outStream.writeLines(writeLines);

			// done with stream
			outStream.destroy();
		} catch (Exception e) {
			// TODO throw Mim Exception
			logger.error("Could not write log of type " + runType + " to file " + filePathAndName + "  msg:" + e.getMessage(), e);
		}
	}

	/**
	 * Queries the run instances that are submitted, queued or running.
	 */
	private List<RunInstanceStatusRep> getActiveRunInstances() {
		// The extractor turns each active row into a RunInstanceStatusRep; run does nothing
		// further when the list is empty.
		List<RunInstanceStatusRep> runInstanceStatusReps = query(QUERY_STRING, new RunInstanceStatusResultsSetExtractor());
		return runInstanceStatusReps;
	}

	/**
	 * Runs the given query and maps its results with the given run instance status extractor.
	 */
	private List<RunInstanceStatusRep> query(String sql, RunInstanceStatusResultsSetExtractor runInstanceStatusResultsSetExtractor) {

		// Takes a raw connection from the template's DataSource; the nested finally blocks close
		// the statement, which by JDBC rules also closes its ResultSet, and then the connection,
		// even if extraction throws. SQLException is wrapped in RuntimeException, which ends the
		// current run call.
		try {
			Connection connection = jdbcTemplate.getDataSource().getConnection();
			try {
				Statement stmt = connection.createStatement();
				try {
					ResultSet rs = stmt.executeQuery(sql);
					return runInstanceStatusResultsSetExtractor.extractData(rs);
				} finally {
					stmt.close();
				}
			} finally {
				connection.close();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null instead of throwing when the factory fails; run then skips the directory
	 * lookup, log writing and cube name lookup.
	 */
	private WorkspaceServiceInterface getWorkspace() {
		WorkspaceServiceInterface workspace = null;

		try {
			workspace = workspaceFactoryService.newWorkspace();
		} catch (Exception e) {
			logger.error(String.format("Exception encountered trying to create workspace: %s", e.getMessage()), e);
		}
		return workspace;
	}

	/**
	 * Does nothing for a null workspace; a destroy failure is only warned about, so it cannot stop
	 * the remaining instances.
	 */
	private void releaseWorkspace(WorkspaceServiceInterface workspace) {
		if (workspace != null) {
			try {
				workspace.destroy();
			} catch (Exception e) {
				logger.warn(String.format("Exception encountered trying to destroy workspace: %s", e.getMessage()), e);
			}
		}
	}

	/**
	 * Pending update for one run instance: a status name, an optional completion time and an
	 * optional cube name. A null completion time or cube name selects an UPDATE that leaves the
	 * matching column as stored.
	 */
	private class StatusContainer {
		String status;

		Date completionTime;

		String riskCubeName;

		public StatusContainer(String status, Date completionTime) {
			this.status = status;
			this.completionTime = completionTime;
		}

		public String getStatus() {
			return status;
		}

		public Date getCompletionTime() {
			return completionTime;
		}

		public String getRiskCubeName() {
			return riskCubeName;
		}

		public void setRiskCubeName(String riskCubeName) {
			this.riskCubeName = riskCubeName;
		}

	}
}
