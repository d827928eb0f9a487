/*
 * Maps one result-set row to a RunTaskRep, reading task columns by the labels held in its public
 * constants: sequence, type, job id, status, progress key, error type, and submitted and completed
 * timestamps.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.domain.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class RunTaskRepMapper implements RowMapper<RunTaskRep> {
	public static final String SEQUENCE_FIELD = "sequence_num";
	public static final String TYPE_FIELD = "exec_type_cd";
	public static final String JOB_ID_FIELD = "exec_job_id";
	public static final String STATUS_FIELD = "exec_status_cd";
	public static final String PROGRESS_FIELD = "exec_progress_cd";
	public static final String ERROR_TYPE_FIELD = "error_type_cd";
	public static final String SUBMITTED_FIELD = "submitted_dttm";
	public static final String COMPLETED_FIELD = "completed_dttm";

	@Override
	public RunTaskRep mapRow(ResultSet rs, int rowNum) throws SQLException {

		RunTaskRep runTaskRep = new RunTaskRep();

		runTaskRep.setSequence(rs.getInt(SEQUENCE_FIELD));
		// The type column is required: a null or unknown code makes valueOf throw, unlike status
		// and error type below.
		runTaskRep.setType(RunTaskType.valueOf(rs.getString(TYPE_FIELD)));
		runTaskRep.setJobID(rs.getString(JOB_ID_FIELD));

		String checkString = rs.getString(STATUS_FIELD);
		// isNotEmpty skips both null and empty strings, leaving the status unset instead of
		// failing in valueOf.
		if (StringUtils.isNotEmpty(checkString)) {
			runTaskRep.setStatus(ExecutionStatus.valueOf(checkString));
		}

		runTaskRep.setProgressKey(rs.getString(PROGRESS_FIELD));

		checkString = rs.getString(ERROR_TYPE_FIELD);
		if (StringUtils.isNotEmpty(checkString)) {
			runTaskRep.setErrorType(RunInstErrorType.valueOf(checkString));
		}

		// getTimestamp returns null for SQL NULL, so unset times stay null on the rep.
		runTaskRep.setSubmittedDateTime(rs.getTimestamp(SUBMITTED_FIELD));
		runTaskRep.setCompletedDateTime(rs.getTimestamp(COMPLETED_FIELD));

		return runTaskRep;
	}
}
