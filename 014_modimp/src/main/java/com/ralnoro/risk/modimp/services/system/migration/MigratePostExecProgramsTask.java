package com.ralnoro.risk.modimp.services.system.migration;

import com.ralnoro.risk.modimp.rest.reps.WorkGroupRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import java.util.Collection;
import java.util.List;

/**
 * This task will migrate post execution programs to the database and link
 * the run instances to them.
 *
 */
class MigratePostExecProgramsTask extends MigrateTask {
	static final String UPDATE_RUN_INSTANCE_SQL =
			"update run_instance set post_execution_program_sk=? where post_exec_program_nm=? and work_group_nm=?";

	static final String ALTER_TABLE_DROP_POST_EXEC_PROGRAM_NM =
			"alter table run_instance drop column post_exec_program_nm";

	static final String FEATURE_2_3_MIGRATE_POST_EXEC_PROGRAMS = "2_3_migrate_post_exec_programs";

	static final String SELECT_COUNT_MIP_PROGRAM_SQL =
			"select count(*) from mip_program where type_cd=?";

	private final UpgradeServiceImpl upgradeService;

	public MigratePostExecProgramsTask(UpgradeServiceImpl upgradeServiceImpl) {
		super(FEATURE_2_3_MIGRATE_POST_EXEC_PROGRAMS);
		this.upgradeService = upgradeServiceImpl;
	}

	@Override
	public boolean preInitUpgrade() {
		return migratePostExecutionPrograms();
	}

	@Override
	public void postInitUpgrade() {
		this.upgradeService.ensureSession();
		// Get all of the user groups in the database.
		Collection<WorkGroupRep> workGroups = upgradeService.getAllWorkgroups();
		boolean allMigrated = true;
		for (WorkGroupRep userGroup : workGroups) {
			String workGroupName = userGroup.getName();
			UpgradeServiceImpl.logger.info(String.format("Looking for post-execution programs to migrate in workgroup \"%s\"",
					workGroupName));
			this.upgradeService.workGroupService.setWorkGroupInternal(workGroupName);
			try {
				// Failures are caught per workgroup, so one bad workgroup does not stop the
				// others, and the column is then kept so its run instances can still be linked.
				List<MipProgramRep> peps = this.upgradeService.directoryService.get22PostExecutionPrograms();
				for (MipProgramRep mipProgramRep : peps) {
					UpgradeServiceImpl.logger.info(String.format("Migrating post-execution program \"%s\"", mipProgramRep));
					MipProgramRep pep = this.upgradeService.mipProgramService.createProgramRep(mipProgramRep);
					// The description of the created program holds the old file name and is
					// matched against post_exec_program_nm in this workgroup.
					String originalFilename = pep.getDescription();
					this.upgradeService.jdbcTemplate.update(UPDATE_RUN_INSTANCE_SQL,
							pep.getSk(), originalFilename, workGroupName);
				}
			} catch (Exception ex) {
				UpgradeServiceImpl.logger.error("Failed to migrate post-execution programs in workgroup " + workGroupName, ex);
				allMigrated = false;
			}
			// Clears the workgroup so the next loop step, or later code, does not run under this
			// one.
			this.upgradeService.workGroupService.setWorkGroupInternal(null);
		}
		if (!allMigrated) {
			UpgradeServiceImpl.logger.error("Keeping post_exec_program_nm column in run_instance table because some workgroups were not migrated");
			return;
		}
		UpgradeServiceImpl.logger.info("Dropping post_exec_program_nm column from run_instance table");
		// Runs only if all workgroups were migrated, and is not caught, so a failed drop propagates.
		this.upgradeService.jdbcTemplate.execute(ALTER_TABLE_DROP_POST_EXEC_PROGRAM_NM);
	}

	/**
	 * False when no post-execution programs exist in the database, and true when any do.
	 */
	private boolean migratePostExecutionPrograms() {
		Integer pepCount = this.upgradeService.jdbcTemplate.queryForObject(SELECT_COUNT_MIP_PROGRAM_SQL,
				Integer.class,
				MipProgramType.postExecutionProgram.name());
		if(pepCount == 0) {
			// No PEPs
			return false;
		}
		return true;
	}
}
