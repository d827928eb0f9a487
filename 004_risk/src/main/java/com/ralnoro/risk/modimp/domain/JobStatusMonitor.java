package com.ralnoro.risk.modimp.domain;


import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.jdbc.mapper.RunInstanceStatusResultsSetExtractor;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceStatusRep;
import com.ralnoro.risk.modinv.jdbc.DataSourceProvider;
import com.ralnoro.svcs.jobexecution.client.ExecutionState;
import com.ralnoro.svcs.jobexecution.client.JobExecutionException;
import com.ralnoro.svcs.jobexecution.client.JobExecutionServiceInterface;
import com.ralnoro.svcs.jobexecution.client.JobStatus;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/** Polls for status of running executions of run instances.
 * 
 *  Updates the status of run instances if no exception is raised by the job
 *  execution service when getting the job status.  If an exception is raised
 *  the run instance's error type is set to execSystemStatusFail.
 */
public class JobStatusMonitor implements Runnable {

	/**
	 * Number of skipped polls between heartbeat debug lines. 10 gives one line every 11 polls.
	 */
	private final static int HEARTBEAT_THREASHOLD = 10;

	private Logger logger = Logger.getLogger(JobStatusMonitor.class);

	/**
	 * Sleep time between polls, in milliseconds. It is static, so it is shared by every instance.
	 */
	private static int UPDATE_INTERVAL = 0;

	/**
	 * Shared thread handle. A new monitor instance replaces the earlier one.
	 */
	private static Thread MONITOR;

	/**
	 * Static and not volatile, so stop() from another thread may not be seen by the polling thread
	 * right away.
	 */
	private static boolean keepMonitoring = true;

	private static void setUpdateInterval(int updateInterval) {
		UPDATE_INTERVAL = updateInterval;
	}

	private static void setMonitor(Thread monitorThread) {
		MONITOR = monitorThread;
	}

	public static void start() {
		if (MONITOR != null) {
			MONITOR.start();
		}
	}

	public static void setKeepMonitoring(boolean keepMonitoringFlag) {
		keepMonitoring = keepMonitoringFlag;
	}

	public static void stop() {
		keepMonitoring = false;
	}

	// Job execution service used to get job status
	private JobExecutionServiceInterface jobExecutionService;

	// Used to access database - first get status of running run instances and
	// second update those run intances that have a changed status
	private final JdbcTemplate jdbcTemplate;
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	/**
	 * Built once in setup(). It selects only rows whose status is submitted, queued or running.
	 */
	private String queryString;

	// Holds the new status OR the exception for each run instance;
	// cleared before each poll.
	private Map<Integer, Object> statuses = new HashMap<Integer, Object>();

	/**
	 * Counts down from HEARTBEAT_THREASHOLD. When it reaches 0, a heartbeat is logged and the
	 * count is reset.
	 */
	private int heartbeatCount;

	public JobStatusMonitor(JobExecutionServiceInterface jobExecutionService,
			DataSourceProvider dataSourceProvider) {

		this.jobExecutionService = jobExecutionService;
		jdbcTemplate = new JdbcTemplate(dataSourceProvider.getDataSource());
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(
				dataSourceProvider.getDataSource());

		setup();

	}

	/**
	 * The IN list is built from enum names. Renaming a constant therefore changes which rows are
	 * polled.
	 */
	private void setup() {

		// setup query statement - query selects only active run instances that
		// need to have execution status updated
		String inString = "(";
		inString += "'" + ExecutionStatus.submitted.name() + "', ";
		inString += "'" + ExecutionStatus.queued.name() + "', ";
		inString += "'" + ExecutionStatus.running.name() + "')";

		queryString = "select run_instance_sk, " + "exec_status_cd, "
				+ "exec_progress_cd, " + "error_type_cd, "
				+ "exec_job_id, "
				+ "created_user_id, " + "gen_code_only_flg, " + "run_nm "
				+ "from run_instance";
		queryString += " where exec_status_cd in " + inString + ";";

	}

	/**
	 * Seconds are converted to milliseconds, e.g. 30 becomes 30000. This creates and starts a new
	 * thread on every call, so call it only once.
	 */
	public void setUpdateIntervalSeconds(int updateIntervalSeconds) {
		JobStatusMonitor.setUpdateInterval(updateIntervalSeconds * 1000);
		JobStatusMonitor
				.setMonitor(new Thread(this, "JobStatusMonitor Thread"));
		JobStatusMonitor.setKeepMonitoring(true);
		JobStatusMonitor.start();
	}

	@Override
	public void run() {

		logger.info("Started JobStatusMonitor thread");

		StateMatcher matcher = new StateMatcher();

		while (keepMonitoring) {

			// log heartbeat message only every few polls
			if (heartbeatCount == 0) {
				logger.debug("JobStatusMonitor updating...");
				heartbeatCount = HEARTBEAT_THREASHOLD;
			} else {
				heartbeatCount--;
			}

			// Cleared each cycle so that last poll's results are never written again.
			statuses.clear();

			try {
			List<RunInstanceStatusRep> instancesToUpdate = getActiveRunInstances();
			if (instancesToUpdate.size() > 0) {
				for (RunInstanceStatusRep rip : instancesToUpdate) {
					try {
						JobStatus jobStatus = jobExecutionService
								.getJobStatus(rip.getSystemJobID());
						if (jobStatus != null) {
							ExecutionState execState = jobStatus
									.getExecutionState();
							ExecutionStatus instState = rip
									.getExecutionStatus();

							// if no match between the status and state then
							// only worry about states (i.e. SUBMITTED, QUEUED,
							// RUNNING, COMPLETED which is superset of several
							// possible statuses) that have progressed beyond
							// where instance status says they should be
							if (!matcher.match(instState, execState)) {
								// Writes only when the reported state is at or beyond the stored
								// status, so a stale state cannot move an instance backwards.
								if (!matcher
										.isExecutionStatePriorToExecutionStatus(
												execState, instState)) {
									// The value is a status name (String) or null. A null value
									// fails both instanceof checks below and is not written.
									statuses.put(rip.getId(),
											matcher.statusForState(execState));
								}
							}

						} else {
							// A null status skips only this instance; later instances are
							// still polled.
							continue;
						}
					} catch (JobExecutionException jeEx_) {
						// An exception is stored in place of a status and later recorded as
						// execSystemStatusFail.
						statuses.put(rip.getId(), jeEx_);
					}
				}
				if (statuses.size() > 0) {

					for (Map.Entry<Integer, Object> entry : statuses.entrySet()) {
						Object newStatus = entry.getValue();
						// Values are either status names or exceptions, so the branch depends on
						// the runtime type.
						if (newStatus instanceof String) {
							logger.debug("Updating status for "
									+ entry.getKey() + " to " + newStatus);

							Map<String, Object> parms = new HashMap<String, Object>();
							parms.put("id", entry.getKey());
							parms.put("status", newStatus);

							MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(
									parms);
							String sql = "UPDATE run_instance SET exec_status_cd=:status WHERE run_instance_sk=:id";
							namedParameterJdbcTemplate.update(sql,
									runInstanceParamSource);
						} else if (newStatus instanceof Exception) {

							String errorMsg = String
									.format("Status monitor reports exception getting status for run instance sk %d [%s]",
											entry.getKey(),
											((Exception) newStatus)
													.getMessage());
							logger.error(errorMsg);

							Map<String, Object> parms = new HashMap<String, Object>();
							parms.put("id", entry.getKey());
							parms.put("errorType",
									RunInstErrorType.execSystemStatusFail
											.name());

							MapSqlParameterSource runInstanceParamSource = new MapSqlParameterSource(
									parms);
							String sql = "UPDATE run_instance SET error_type_cd=:errorType WHERE run_instance_sk=:id";
							namedParameterJdbcTemplate.update(sql,
									runInstanceParamSource);

						}
					}
				}
			}
			} catch (RuntimeException e) {
				logger.error("JobStatusMonitor poll failed", e);
			}

			try {
				Thread.sleep(UPDATE_INTERVAL);
			} catch (InterruptedException e) {
				// On interrupt, the flag is cleared so that the loop exits after this pass.
				setKeepMonitoring(false);
			}
		}
		logger.info("Terminated JobStatusMonitor thread");
	}

	private List<RunInstanceStatusRep> getActiveRunInstances() {

		List<RunInstanceStatusRep> runInstanceStatusReps = query(queryString,
				new RunInstanceStatusResultsSetExtractor());
		return runInstanceStatusReps;

	}

	private List<RunInstanceStatusRep> query(String sql,
			RunInstanceStatusResultsSetExtractor runInstanceStatusResultsSetExtractor) {

		try {

			Connection connection = jdbcTemplate.getDataSource()
					.getConnection();
			try {

				Statement stmt = connection.createStatement();
				try {
					// True only on the poll right after a heartbeat reset, so the SQL is logged at
					// the same rate as the heartbeat. The number printed is always the threshold.
					if (heartbeatCount == HEARTBEAT_THREASHOLD) {
						logger.debug(String.format(
								"Running SQL query (%dth time) [%s]",
								heartbeatCount, sql));
					}
					// The result set is not closed explicitly here. Closing the statement in
					// finally releases it.
					ResultSet rs = stmt.executeQuery(sql);
					return runInstanceStatusResultsSetExtractor
							.extractData(rs);
				} finally {
					stmt.close();
				}

			} finally {
				connection.close();
			}

		} catch (SQLException e) {
			// Handle errors for JDBC
			throw new RuntimeException(e);
		}

	}

	private static class StateMatcher {

		// maps execution status to execution state
		private Map<ExecutionStatus, ExecutionState> mapper = new HashMap<ExecutionStatus, ExecutionState>();
		// maps execution state to execution status
		private Map<ExecutionState, ExecutionStatus> reverseMapper = new HashMap<ExecutionState, ExecutionStatus>();
		// list of execution status in order of progress
		private List<ExecutionStatus> statusOrderList = new ArrayList<ExecutionStatus>();
		// list of execution state in order of progress
		private List<ExecutionState> stateOrderList = new ArrayList<ExecutionState>();

		public StateMatcher() {
			mapper.put(ExecutionStatus.submitted, ExecutionState.SUBMITTED);
			mapper.put(ExecutionStatus.queued, ExecutionState.QUEUED);
			mapper.put(ExecutionStatus.running, ExecutionState.RUNNING);
			mapper.put(ExecutionStatus.completed, ExecutionState.COMPLETED);
			// completedWithErrors also maps to COMPLETED, so this execution
			// state does not map back to all execution statuses
			mapper.put(ExecutionStatus.completedWithErrors,
					ExecutionState.COMPLETED);

			reverseMapper.put(ExecutionState.SUBMITTED, ExecutionStatus.submitted);
			reverseMapper.put(ExecutionState.QUEUED, ExecutionStatus.queued);
			reverseMapper.put(ExecutionState.RUNNING, ExecutionStatus.running);
			reverseMapper.put(ExecutionState.COMPLETED, ExecutionStatus.completed);

			statusOrderList.add(ExecutionStatus.submitted);
			statusOrderList.add(ExecutionStatus.queued);
			statusOrderList.add(ExecutionStatus.running);
			statusOrderList.add(ExecutionStatus.completed);
			statusOrderList.add(ExecutionStatus.completedWithErrors);

			stateOrderList.add(ExecutionState.SUBMITTED);
			stateOrderList.add(ExecutionState.QUEUED);
			stateOrderList.add(ExecutionState.RUNNING);
			stateOrderList.add(ExecutionState.COMPLETED);

		}

		public boolean match(ExecutionStatus inst, ExecutionState state) {
			ExecutionState checkState = mapper.get(inst);
			if (checkState != null) {
				return state.getState().equals(checkState.getState());
			}
			return false;
		}

		public String statusForState(ExecutionState state) {
			ExecutionStatus execStatus = reverseMapper.get(state);
			if (execStatus != null) {
				return execStatus.name();
			}
			return null;
		}

		public boolean isExecutionStatePriorToExecutionStatus(
				ExecutionState state, ExecutionStatus status) {
			// Compares positions in the two order lists. For example, status running (2) with
			// state QUEUED (1) gives true. A value missing from its list has index -1.
			return statusOrderList.indexOf(status) > stateOrderList
					.indexOf(state);
		}

	}

}
