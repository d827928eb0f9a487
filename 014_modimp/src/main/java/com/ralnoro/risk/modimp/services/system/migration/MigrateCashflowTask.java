/*
 * Links cashflow data to model groups and run instances, then drops run_instance.cashflow_data_nm.
 * preInitUpgrade caches the sks of model groups whose UDL text mentions scenario_cashflow. When
 * that list is empty, it drops the column at once. Otherwise postInitUpgrade reads the cached
 * list, so it needs preInitUpgrade to have run first. It walks every workgroup, adds the cashflow
 * risk data object to matching model groups, copies each eligible run's cashflow name into
 * run_x_risk_data in one batch, and then drops the column.
 */
package com.ralnoro.risk.modimp.services.system.migration;

import com.ralnoro.risk.modimp.rest.reps.WorkGroupRep;
import com.ralnoro.risk.modimp.services.RequestParams;
import com.ralnoro.risk.modimp.services.model.ModelGroupFilter;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This task will perform two changes.
 * 1.  Add a risk data object with data name of scenario_cashflow to a
 * model group whose UDL contains a call to the scenario cashflow (CF engine) function.
 * Right now that function is read_scenario_cf.
 * 2.  Move run_instance.cashflow_data_nm to data_nm in the run_x_risk_data table
 * and drop the cashflow_data_nm column.
 *
 */
public class MigrateCashflowTask extends MigrateTask {

	private static final Log logger = LogFactory.getLog(MigrateCashflowTask.class);

	static final String INSERT_RUN_RDO_MAP_SQL =
			"insert into run_x_risk_data (run_instance_sk, risk_data_object_nm, type_cd, data_nm)" +
					" values(?, ?, ?, ?)";

	static final String SCENARIO_CASHFLOW_RDO_NAME = "scenario_cashflow";

	/**
	 * For runScenarios the cashflow name comes from the source run, found by matching
	 * source_risk_cube_nm to risk_cube_nm, and coalesce prefers it; runEconSimulation uses its own
	 * name. Runs that already have any run_x_risk_data row are skipped, and a run qualifies only
	 * if its model or scoring mapping links to one of the model groups put into %s.
	 */
	static final String SELECT_RUNS_WITH_CASHFLOWS_SQL =
			"select ri.run_instance_sk, ri.run_nm, ri.model_group_mapping_sk, ri.scoring_model_group_map_sk, " +
					"coalesce(ric.cashflow_data_nm, ri.cashflow_data_nm) as cashflow_data_nm, ri.work_group_nm from " +
					"run_instance ri left join run_instance ric on (ri.source_risk_cube_nm = ric.risk_cube_nm) " +
					"where ((ri.type_cd = 'runScenarios' and ric.cashflow_data_nm is not null) or " +
					"(ri.type_cd = 'runEconSimulation' and ri.cashflow_data_nm is not null)) and " +
					"not exists (select * from run_x_risk_data rxrd where rxrd.run_instance_sk = ri.run_instance_sk) " +
					"and exists (select * from product_x_model_group pxm where (ri.model_group_mapping_sk = " +
					"pxm.model_group_mapping_sk or ri.scoring_model_group_map_sk = pxm.model_group_mapping_sk) " +
					"and model_group_sk in (%s))";

	// Use this regular expression so that we can have whitespace between parens and function.
	private static final Pattern cashflowCodePattern =
			Pattern.compile("call\\s+read_scenario_cf\\s*\\(\\s*scenario_cashflow\\s*\\)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

	// Select all model_group_sk's whose UDL mentions scenario_cashflow.
	static final String SELECT_MODEL_GROUP_SK_WITH_CASHFLOW_IN_UDL =
			"select model_group_sk from model_group where udl_text is not null " +
					"and lower(udl_text) like '%scenario_cashflow%'";

	/**
	 * The row carries the model group sk, the cashFlow type name and the scenario_cashflow object
	 * name, in that order.
	 */
	static final String INSERT_CASHFLOW_RDO_SQL =
			"insert into risk_data_object (model_group_sk, type_cd, risk_data_object_nm) values (?, ?, ?)";

	static final String ALTER_TABLE_DROP_CASHFLOW_DATA_NM =
			"alter table run_instance drop column cashflow_data_nm";

	/**
	 * Key used to read the coalesced cashflow name from each result row; the select aliases its
	 * column to this name.
	 */
	static final String RUN_INST_CASHFLOW_DATA_FIELD =
			"cashflow_data_nm";

	static final String FEATURE_2_4_CASHFLOW_OBJECTS = "2_4_cashflow_objects";

	private final UpgradeServiceImpl upgradeService;

	/**
	 * Set in preInitUpgrade and read in postInitUpgrade; it holds only a coarse text match, which
	 * addMissingCashflowRdoToMg narrows with the stricter pattern.
	 */
	private List<Integer> modelGroupsSkWithCashflow;

	MigrateCashflowTask(UpgradeServiceImpl upgradeServiceImpl) {
		super(FEATURE_2_4_CASHFLOW_OBJECTS);
		this.upgradeService = upgradeServiceImpl;
	}

	@Override
	public boolean preInitUpgrade() {
		// The SQL only checks for the substring scenario_cashflow, case-insensitively, so this
		// list may include groups that never call the CF engine.
		modelGroupsSkWithCashflow = this.upgradeService.jdbcTemplate.queryForList(
				SELECT_MODEL_GROUP_SK_WITH_CASHFLOW_IN_UDL, Integer.class);
		// With no candidate groups there is nothing to migrate, so the column is dropped here and
		// true is returned; otherwise false is returned and the list is kept.
		if (modelGroupsSkWithCashflow.isEmpty()) {
			dropCashflowDataNmColumn();
			return true;
		}
		return false;
	}

	@Override
	public void postInitUpgrade() {
		this.upgradeService.ensureSession();

		List<Integer> updatedModelGroupSks = new ArrayList<>();

		// Get all of the user groups in the database.
		Collection<WorkGroupRep> workGroups = upgradeService.getAllWorkgroups();
		for (WorkGroupRep userGroup : workGroups) {
			String workGroupName = userGroup.getName();
			logger.info(String.format(
					"Looking for cashflows migrate in workgroup \"%s\"", workGroupName));
			// The model group service returns only the current workgroup's groups, so the
			// workgroup is switched before each listing.
			upgradeService.workGroupService.setWorkGroupInternal(workGroupName);
			// Find the model groups that are eligible for cashflow tables.
			List<ModelGroupRep> modelGroups = upgradeService.mipModelService.getModelGroupReps(new ModelGroupFilter(), new RequestParams());
			for (ModelGroupRep modelGroupRep : modelGroups) {
				if (!modelGroupsSkWithCashflow.contains(modelGroupRep.getSk())) {
					continue;
				}
				// Need complete model group.
				modelGroupRep = upgradeService.mipModelService.getModelGroupRep(modelGroupRep.getSk(), null);
				// Writes directly through JDBC, one insert per group that qualifies.
				boolean updated = addMissingCashflowRdoToMg(modelGroupRep, upgradeService.jdbcTemplate);
				if(updated) {
					updatedModelGroupSks.add(modelGroupRep.getSk());
				}
			}
		}

		// Builds the IN list for the select; for example sks 3 and 7 become "3,7".
		String modelGroupSks = StringUtils.join(modelGroupsSkWithCashflow, ",");
		// Find the run instances that still need to migrate their cashflows.
		List<Map<String, Object>> runItems = upgradeService.jdbcTemplate.queryForList(
				String.format(SELECT_RUNS_WITH_CASHFLOWS_SQL, modelGroupSks));
		// Add each run's cashflow data nm to the risk data map
		ArrayList<Object[]> args = new ArrayList<>();
		for (Map<String,Object> runItem : runItems) {
			// The driver's numeric sk value is converted to Integer before it is bound.
			Integer runId = UpgradeServiceImpl.getIntFromNumber(runItem.get("run_instance_sk"));
			String cashFlowDataName = (String) runItem.get(RUN_INST_CASHFLOW_DATA_FIELD);
			args.add(new Object[] {runId, SCENARIO_CASHFLOW_RDO_NAME, RiskDataObjectType.cashFlow.name(), cashFlowDataName});
		}
		// Save these new entries
		if (args.size() > 0) {
			upgradeService.jdbcTemplate.batchUpdate(INSERT_RUN_RDO_MAP_SQL, args);
			logger.info(String.format("Updated cashflow data for %d run instances...", args.size()));
		}
		// Runs even when no run rows matched, so the column is dropped in either case.
		dropCashflowDataNmColumn();
	}

	private void dropCashflowDataNmColumn() {
		logger.info("Dropping cashflow_data_nm column from run_instance table");
		try {
			this.upgradeService.jdbcTemplate.execute(ALTER_TABLE_DROP_CASHFLOW_DATA_NM);
			// Clears the cached column metadata so the dropped column is no longer reported.
			this.upgradeService.getJdbcMetadataHelper().clearColumnCache();
		} catch (Exception ex) {
			// Failures are logged and not rethrown, so the upgrade continues with the column still
			// in place.
			logger.error("Failed to drop cashflow_data_nm column", ex);
		}
	}

	/**
	 * Returns true only when the UDL code matches the read_scenario_cf(scenario_cashflow) call
	 * pattern and the group has no risk data objects of any kind. In that case it inserts one
	 * scenario_cashflow cashFlow row; in every other case it writes nothing.
	 */
	public static boolean addMissingCashflowRdoToMg(
			ModelGroupRep modelGroupRep, JdbcTemplate jdbcTemplate) {
		if(modelGroupRep.getUdl() == null || StringUtils.isEmpty(modelGroupRep.getUdl().getCode()) ||
				!cashflowCodePattern.matcher(modelGroupRep.getUdl().getCode()).find()) {
			// Doesn't use the CF engine
			return false;
		}
		if(CollectionUtils.isNotEmpty(modelGroupRep.getRiskDataObjects())) {
			// already has risk data objects
			logger.info(String.format("Model group \"%s\" (sk=%d) alread has risk data objects: %s",
					com.ralnoro.risk.modimp.common.CollectionUtils.formatNameWithVersion(modelGroupRep),
					modelGroupRep.getSk(), modelGroupRep.getRiskDataObjects()));
			return false;
		}

		logger.info(String.format("Adding cashflow risk data object to model group \"%s\" (sk=%d)",
				com.ralnoro.risk.modimp.common.CollectionUtils.formatNameWithVersion(modelGroupRep),
				modelGroupRep.getSk()));

		jdbcTemplate.update(INSERT_CASHFLOW_RDO_SQL, modelGroupRep.getSk(),
				RiskDataObjectType.cashFlow.name(), SCENARIO_CASHFLOW_RDO_NAME);

		return true;
	}
}
