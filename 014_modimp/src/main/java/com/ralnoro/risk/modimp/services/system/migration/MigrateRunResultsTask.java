package com.ralnoro.risk.modimp.services.system.migration;

import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.RunInstanceRepMapper;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task will check to see if run results need to be scanned.  If there are run instances but
 * no entries in run_instance_result, the results of every run instance are scanned and recorded.
 *
 */
class MigrateRunResultsTask extends MigrateTask {

	private static final Log logger = LogFactory.getLog(MigrateRunResultsTask.class);

	private final UpgradeServiceImpl upgradeService;

	static final String SELECT_RUN_INSTANCE_SQL = "select * from run_instance";

	/**
	 * count(*) counts joined rows, and count(rir.run_instance_sk) counts only runs with results,
	 * so resultCnt of zero means no run has any result yet.
	 */
	static final String RESULT_COUNT_SQL = "select count(*) as totalCnt, count(rir.run_instance_sk) as resultCnt" +
			" from run_instance ri left join run_instance_result rir on (rir.run_instance_sk=ri.run_instance_sk)";

	static final String FEATURE_2_3_SCAN_RUN_RESULTS = "2_3_scan_run_results";

	public MigrateRunResultsTask(UpgradeServiceImpl upgradeServiceImpl) {
		super(FEATURE_2_3_SCAN_RUN_RESULTS);
		this.upgradeService = upgradeServiceImpl;
	}

	@Override
	public boolean preInitUpgrade() {
		return checkRunResults();
	}

	private boolean checkRunResults() {
		Map<String, Object> cntMap =
				this.upgradeService.jdbcTemplate.queryForMap(RESULT_COUNT_SQL);
		int totalCount = UpgradeServiceImpl.getIntFromNumber(cntMap.get("totalCnt"));
		// Can be zero if this is a new install.
		if((totalCount != 0) && UpgradeServiceImpl.getIntFromNumber(cntMap.get("resultCnt")) <= 0) {
			logger.warn(String.format("Scanning run instance results for %d run instances...", totalCount));

			this.upgradeService.ensureSession();

			scanRunResults();
		}
		return true;
	}

	/**
	 * Every run instance is scanned from its run directory and its results are recorded by run sk.
	 */
	private void scanRunResults() {
		List<RunInstanceRep> runs = this.upgradeService.jdbcTemplate.query(SELECT_RUN_INSTANCE_SQL, new RunInstanceRepMapper());
		for (RunInstanceRep runInstanceRep : runs) {
			RunDirectoryStructure results = this.upgradeService.directoryService.scanRunInstanceResults(
					runInstanceRep.getName(), runInstanceRep.getWorkGroupName());
			// Insert these results into the database
			this.upgradeService.runInstanceSystemService.recordRunInstanceResults(runInstanceRep.getSk(), results);
		}
	}
}
