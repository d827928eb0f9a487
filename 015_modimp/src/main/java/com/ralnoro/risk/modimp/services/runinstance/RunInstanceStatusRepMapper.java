/*
 * Maps one result-set row to a RunInstanceStateRep holding the instance key, work group, creator,
 * name, cube and flags. The error type and instance type are set only when their codes are
 * present.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.domain.RunInstErrorType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceStateRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class RunInstanceStatusRepMapper implements RowMapper<RunInstanceStateRep> {

	@Override
	public RunInstanceStateRep mapRow(ResultSet rs, int rowNum) throws SQLException {

		RunInstanceStateRep runInstanceStatusRep = new RunInstanceStateRep();

		runInstanceStatusRep.setSk(rs.getInt("run_instance_sk"));
		runInstanceStatusRep.setWorkGroupName(rs.getString("work_group_nm"));

		// A null code leaves the error type unset; a non-null code must match an enum constant
		// name exactly, or valueOf throws IllegalArgumentException.
		String errorType = rs.getString("error_type_cd");
		if (errorType != null) {
			runInstanceStatusRep.setErrorType(RunInstErrorType.valueOf(errorType));
		}

		runInstanceStatusRep.setCreatedBy(rs.getString("created_user_id"));
		// getBoolean yields false for SQL NULL, so a missing flag reads as false.
		runInstanceStatusRep.setGenCodeOnly(rs.getBoolean("gen_code_only_flg"));
		runInstanceStatusRep.setName(rs.getString("run_nm"));
		runInstanceStatusRep.setCubeDescriptor(rs.getString("risk_cube_nm"));
		runInstanceStatusRep.setRegisterScenarios(rs.getBoolean("register_scenarios_flg"));

		// Handled the same way as the error code: null leaves the type unset.
		String instanceType = rs.getString("type_cd");
		if (instanceType != null) {
			runInstanceStatusRep.setType(RunInstanceType.valueOf(instanceType));
		}
		

		return runInstanceStatusRep;
	}
}
