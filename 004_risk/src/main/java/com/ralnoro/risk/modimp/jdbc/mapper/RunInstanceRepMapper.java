/*
 * Maps a full run instance row to a RunInstanceRep, covering setup columns, execution status, job
 * and error codes, and audit times. RunInstanceResultsSetExtractor calls it once per distinct
 * run_instance_sk and reads its KEY_FIELD.
 */
package com.ralnoro.risk.modimp.jdbc.mapper;

import com.ralnoro.risk.modimp.services.runinstance.reps.ExecutionStatus;
import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class RunInstanceRepMapper implements RowMapper<RunInstanceRep> {

	public static final String RUN_INSTANCE_TABLE = "run_instance";
	public static final String KEY_FIELD = "run_instance_sk";
	public static final String NAME_FIELD = "run_nm";

	@Override
	public RunInstanceRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		RunInstanceRep pm = new RunInstanceRep();
		pm.setId(rs.getInt(KEY_FIELD));
		pm.setName(rs.getString(NAME_FIELD));
		pm.setPortfolioDataName(rs.getString("portfolio_data_nm"));
		pm.setEconomicDataName(rs.getString("economic_data_nm"));
		pm.setHorizon(rs.getInt("horizon_val"));
		pm.setCubeDescriptor(rs.getString("risk_cube_nm"));
		String sourceCube = rs.getString("source_risk_cube_nm");
		// When source_risk_cube_nm is NULL the field becomes an empty string, otherwise the
		// trimmed name, so "cubeA  " becomes "cubeA".
		if (!rs.wasNull() && sourceCube != null) {
		    sourceCube = sourceCube.trim();
		}
		else {
		    sourceCube = "";
		}
		pm.setSourceCubeDescriptor(sourceCube);
		pm.setNumberSimulations(rs.getInt("simulation_cnt"));
        pm.setRunAsOfDateDate(rs.getDate("run_as_of_dt"));
        pm.setGenCodeOnly(rs.getBoolean("gen_code_only_flg"));
        pm.setInterval(Interval.valueOf(rs.getString("interval_cd")));
		// exec_status_cd and interval_cd must each equal an enum constant name or valueOf throws;
		// error_type_cd is tested for null first because it may be absent.
		pm.setExecutionStatus(ExecutionStatus.valueOf(rs.getString("exec_status_cd")));
		pm.setExecutionProgressKey(rs.getString("exec_progress_cd"));
		String execJobId = rs.getString("exec_job_id");
		// A NULL job id leaves the rep's job id field untouched rather than setting it.
		if (execJobId != null) {
			pm.setExecutionJobID(execJobId);
		}
		String errorType = rs.getString("error_type_cd");
		if (errorType != null) {
			pm.setErrorType(RunInstErrorType.valueOf(errorType));
		}
		
		pm.setCreatedBy(rs.getString("created_user_id"));
		pm.setCreatedDateTime(rs.getTimestamp("created_dttm"));
		pm.setCompletedDateTime(rs.getTimestamp("completed_dttm"));
		
		return pm;
	}
}
