/*
 * Blocks two run-instance operations by throwing MimBadRequestException. Deleting a cube is
 * refused while the database shows the instance as running. Resubmitting is refused unless the
 * instance is of scenario or simulation type.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.MimBadRequestException;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class RunInstanceStateValidator {
	private final JdbcTemplate jdbcTemplate;

	public RunInstanceStateValidator(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void validateOkToDeleteCube(RunInstanceRep runInstanceRepToCheck) throws MimException {

		String cubeNameToCheck = runInstanceRepToCheck.getCubeDescriptor();
		// An instance with no cube name has no cube to protect, so it passes without a query.
		if (StringUtils.isEmpty(cubeNameToCheck)) {
			return;
		}

		// Counts rows for this instance, left-joined to its executions, that meet the shared
		// running condition defined on RunInstanceSystemServiceImpl.
		int count = jdbcTemplate.queryForObject(
				"select count(*) from run_instance left join run_execution re using(run_instance_sk) where "
						+ RunInstanceSystemServiceImpl.RUNNING_RUN_INSTANCES_CONDITION + " AND run_instance_sk = ?",
				new Object[] { runInstanceRepToCheck.getSk() }, Integer.class);

		// A single matching row is enough to block the delete; the instance name is passed as the
		// message argument.
		if (count > 0) {
			throw new MimBadRequestException(MimErrorType.SRC_CUBE_IN_USE,
					Messages.getString("RunInstanceValidator.error.cube.being.used.txt"),
					Arrays.asList(runInstanceRepToCheck.getName()));
		}
	}

	public void validateOkToResubmit(RunInstanceRep runInstanceRep) throws MimException {
		// Passes only when at least one of the two type checks is true.
		if(!runInstanceRep.isRunScenarioType() && !runInstanceRep.isRunSimulationType()){
			throw new MimBadRequestException(MimErrorType.INCORRECT_RESUBMIT_TYPE,
					Messages.getString("RunInstanceValidator.error.resubmit.InstanceNotCorrectType.txt"));
		}
	}
	
}
