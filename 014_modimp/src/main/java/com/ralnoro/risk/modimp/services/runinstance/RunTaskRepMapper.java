/*
 * Spring JDBC row mapper that builds one RunTaskRep per result-set row, reading each column by the
 * name held in the public constants. The attribution key column is read only after
 * setIncludeAttributionKey(true), so each mapper instance must be set up to match the query it
 * serves.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * Class to map ResultSet to RunTaskRep.
 *
 */
public class RunTaskRepMapper implements RowMapper<RunTaskRep>{

	public static final String RUN_INSTANCE_KEY = "run_instance_sk";
	public static final String SEQUENCE_FIELD = "sequence_num";
	public static final String TYPE_FIELD = "exec_type_cd";
	public static final String JOB_ID_FIELD = "exec_job_id";
	public static final String STATUS_FIELD = "exec_status_cd";
	public static final String PROGRESS_FIELD = "exec_progress_cd";
	public static final String ERROR_TYPE_FIELD = "error_type_cd";
	public static final String SUBMITTED_FIELD = "submitted_dttm";
	public static final String COMPLETED_FIELD = "completed_dttm";
	public static final String ATTRIBUTION_KEY = "attribution_analysis_sk";
	
	private boolean includeAttributionKey = false;
	
	@Override
	public RunTaskRep mapRow(final ResultSet rs, final int rowNum) throws SQLException {		
		final RunTaskRep runTaskRep = new RunTaskRep();
		runTaskRep.setSequence(rs.getInt(SEQUENCE_FIELD));
		// Enum.valueOf needs an exact constant name: an unknown code throws
		// IllegalArgumentException and a NULL column throws NullPointerException, unlike the
		// guarded status and error type below.
		runTaskRep.setType(RunTaskType.valueOf(rs.getString(TYPE_FIELD))); //translate to rep enabled value
		runTaskRep.setJobID(rs.getString(JOB_ID_FIELD));
		String checkString = rs.getString(STATUS_FIELD);
		// A null or empty status leaves the state unset instead of failing in valueOf.
		if (StringUtils.isNotEmpty(checkString)) {
			runTaskRep.setState(ExecutionStatus.valueOf(checkString));
		}
		runTaskRep.setProgressKey(rs.getString(PROGRESS_FIELD));
		checkString = rs.getString(ERROR_TYPE_FIELD);
		if (StringUtils.isNotEmpty(checkString)) {
			runTaskRep.setErrorType(RunInstErrorType.valueOf(checkString));
		}
		runTaskRep.setSubmittedDateTime(rs.getTimestamp(SUBMITTED_FIELD));
		runTaskRep.setCompletedDateTime(rs.getTimestamp(COMPLETED_FIELD));
		if (includeAttributionKey) {
			// getInt returns 0 for SQL NULL; leave the flag false when the query does not select
			// this column, since reading an absent column throws SQLException.
			runTaskRep.setAttributionAnalysisKey(rs.getInt(ATTRIBUTION_KEY));
		}
	
		return runTaskRep;
	}

	public void setIncludeAttributionKey(boolean includeAttributionKey) {
		this.includeAttributionKey = includeAttributionKey;
	}
	
}
