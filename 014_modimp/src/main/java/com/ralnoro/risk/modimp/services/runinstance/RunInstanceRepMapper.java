/*
 * Turns one row of a run-instance query into a RunInstanceRep, with a Depth chosen at construction
 * setting how many columns are read. The columns are read in three stages. SUMMARY stops after the
 * key, name and as-of date. SOURCE_CUBE goes on through the type, creation details, data set
 * names, cube paths, simulation settings and output currency. FULL reads everything else as well.
 * Every column name passes through getFieldName with the prefix given to the base class. Currency
 * labels and modeling systems are filled in only if setCurrencies or setModelingSystemMap was
 * called before mapRow.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.directory.DirectoryServiceImpl;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.mapper.RepMapperBase;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles mapping of <code>RunInstanceRep</code> objects from a SQL result set. This class allows for three different
 * sets of data to be mapped from the SQL result set:
 * <ol>
 * <li><em>full data</em>: all attributes of a <code>RunInstanceRep</code> object
 * <li><em>source cube</em>: full data but those attributes relative to the source cube.
 * <li><em>summary data</em>: limited subset of the complete <code>RunInstanceRep</code> file. The default behavior of
 * this mapper is to map full data.
 * </ol>
 */
public class RunInstanceRepMapper extends RepMapperBase<RunInstanceRep> {

	public static final String RUN_INSTANCE_TABLE_NAME = "run_instance";

	public static final String RUN_INST_TABLE = RUN_INSTANCE_TABLE_NAME;

	public static final String TABLE_ALIAS = "ri";

	public static final String RUN_INST_KEY_FIELD = "run_instance_sk";

	public static final String RUN_INST_TYPE_CODE_FIELD = "type_cd";

	public static final String RUN_INST_NAME_FIELD = "run_nm";

	public static final String RUN_INST_PORTFOLIO_DATA_FIELD = "portfolio_data_nm";

	public static final String RUN_INST_ECONOMIC_DATA_FIELD = "economic_data_nm";

	public static final String RUN_INST_ECON_SIMULATION_DATA_FIELD = "econ_simulation_data_nm";

	public static final String RUN_INST_COUNTERPARTY_DATA_FIELD = "counterparty_data_nm";

	public static final String RUN_INST_MITIGATION_DATA_FIELD = "mitigation_data_nm";

	public static final String RUN_INST_HORIZON_FIELD = "horizon_val";

	public static final String RUN_INST_RISK_CUBE_FIELD = "risk_cube_nm";

	public static final String RUN_INST_SOURCE_RISK_CUBE_FIELD = "source_risk_cube_nm";

	public static final String RUN_INST_SOURCE_RISK_CUBE_DELETE_FIELD = "source_risk_cube_del_flg";

	public static final String RUN_INST_SIMULATIONS_FIELD = "simulation_cnt";

	public static final String RUN_INST_RUN_ASOF_DATE_FIELD = "run_as_of_dt";

	public static final String RUN_INST_GEN_CODE_ONLY_FIELD = "gen_code_only_flg";

	public static final String RUN_INST_INTERVAL_FIELD = "interval_cd";

	public static final String RUN_INST_EXEC_STATUS_FIELD = "exec_status_cd";

	public static final String RUN_INST_EXEC_PROGRESS_FIELD = "exec_progress_cd";

	public static final String RUN_INST_EXEC_JOB_ID_FIELD = "exec_job_id";

	public static final String RUN_INST_ERROR_TYPE_FIELD = "error_type_cd";

	public static final String RUN_INST_CREATED_USER_FIELD = "created_user_id";

	public static final String RUN_INST_CREATED_DTTM_FIELD = "created_dttm";

	public static final String RUN_INST_COMPLETED_DTTM_FIELD = "completed_dttm";

	public static final String RUN_INST_NODES_COUNT_FIELD = "nodes_cnt";

	public static final String RUN_INST_THREADS_COUNT_FIELD = "threads_cnt";

	public static final String RUN_INST_OUTPUT_CURRENCY_FIELD = "currency_cd";

	public static final String RUN_INST_RESULTS_DTTM_FIELD = "results_dttm";

	public static final String RUN_INST_DEBUG_FLG_FIELD = "debug_flg";

	public static final String RUN_INST_DISCARD_CUBE_FLG_FIELD = "discard_cube_flg";

	public static final String RUN_INST_REGISTER_SCENARIOS_FLG_FIELD = "register_scenarios_flg";

	public static final String RUN_INST_MSA_CONFIG_FLG_FIELD = "msa_config_flg";

	public static final String RUN_INST_ACTUALS_LIBREF = "actuals_data_set";

	public static final String MODEL_GROUP_MAP_KEY_FIELD = "model_group_mapping_sk";

	public static final String SCORING_MODEL_GROUP_MAP_KEY_FIELD = "scoring_model_group_map_sk";

	public static final String MITIGATION_METHOD_MAP_KEY_FIELD = "mitigation_map_sk";

	public static final String TIME_BUCKET_SCHEME_KEY_FIELD = "time_bucket_scheme_sk";

	public static final String PRE_EXECUTION_PROGRAM_FIELD = "pre_execution_program_sk";

	public static final String POST_EXECUTION_PROGRAM_FIELD = "post_execution_program_sk";

	public static final String ALL_OUTVARS_FLG_FIELD = "all_outvars_flg";

	public static final String RUN_INSTANCE_FK01 = "run_instance_fk01";

	public static final String RUN_INSTANCE_FK02 = "run_instance_fk02";

	public static final String RUN_INSTANCE_FK03 = "run_instance_fk03";

	public static final String RUN_INSTANCE_FK04 = "run_instance_fk04";

	public static final String MITIGATION_METHOD_MAP_FK06 = "run_instance_fk06";

	public static final String RUN_INSTANCE_NM_UX = "run_nm_ux";

	/**
	 * Both stay null until their setters run, and mapRow checks each for null, so a mapper without
	 * them still maps rows but leaves currency labels and modeling systems unset.
	 */
	private Map<String, String> currencyMap;
	private Map<Integer, ModelingSystemRep> modelingSystemMap;

	public enum Depth {
		FULL, SOURCE_CUBE, SUMMARY
	}

	/**
	 * Final, so one mapper instance always reads the same set of columns.
	 */
	private final Depth depth;

	/**
	 * Uses an empty column prefix and FULL depth.
	 */
	public RunInstanceRepMapper() {
		this("");
	}

	public RunInstanceRepMapper(String columnPrefix) {
		this(columnPrefix, Depth.FULL);
	}

	public RunInstanceRepMapper(String columnPrefix, Depth depth) {
		super(columnPrefix);
		this.depth = depth;
	}

	/**
	 * Replaces any earlier map on each call, and a later currency with the same id overwrites an
	 * earlier one's label. A null list throws NullPointerException in the loop.
	 */
	public void setCurrencies(List<CurrencyRep> currencies) {
		currencyMap = new HashMap<String, String>();
		for (CurrencyRep currencyRep : currencies) {
			currencyMap.put(currencyRep.getId(), currencyRep.getLabel());
		}
	}

	public void setModelingSystemMap(Map<Integer, ModelingSystemRep> modelingSystemMap) {
		// Keeps the given map itself, so changes the caller makes to it later are seen by mapRow.
		this.modelingSystemMap = modelingSystemMap;
	}

	@Override
	public RunInstanceRep mapRow(ResultSet rs, int rowNum) throws SQLException {

		RunInstanceRep pm = new RunInstanceRep();
		// getInt returns 0 when the key column is SQL NULL, so a row without a run gives sk 0
		// here; hasData detects that case.
		pm.setSk(rs.getInt(getFieldName(RUN_INST_KEY_FIELD)));

		pm.setName(rs.getString(getFieldName(RUN_INST_NAME_FIELD)));
		pm.setRunAsOfDateDate(rs.getDate(getFieldName(RUN_INST_RUN_ASOF_DATE_FIELD)));
		
		// A SUMMARY mapper never reads the remaining columns, so its query may leave them out.
		if (this.depth == Depth.SUMMARY) {
			return pm;
		}
		String instanceType = rs.getString(getFieldName(RUN_INST_TYPE_CODE_FIELD));
		if (instanceType != null) {
			// valueOf needs the stored code to match a RunInstanceType constant name exactly, or
			// it throws IllegalArgumentException; a NULL code leaves the type unset.
			pm.setType(RunInstanceType.valueOf(instanceType));
		}

		pm.setCreatedBy(rs.getString(getFieldName(RUN_INST_CREATED_USER_FIELD)));
		pm.setCreatedDateTime(rs.getTimestamp(getFieldName(RUN_INST_CREATED_DTTM_FIELD)));
		pm.setWorkGroupName(rs.getString(getFieldName("work_group_nm")));
		pm.setPortfolioDataName(rs.getString(getFieldName(RUN_INST_PORTFOLIO_DATA_FIELD)));
		pm.setEconomicDataName(rs.getString(getFieldName(RUN_INST_ECONOMIC_DATA_FIELD)));
		pm.setEconSimulationDataName(rs.getString(getFieldName(RUN_INST_ECON_SIMULATION_DATA_FIELD)));
		pm.setCounterpartyDataName(rs.getString(getFieldName(RUN_INST_COUNTERPARTY_DATA_FIELD)));
		pm.setMitigationDataName(rs.getString(getFieldName(RUN_INST_MITIGATION_DATA_FIELD)));
		pm.setCubeDescriptor(rs.getString(getFieldName(RUN_INST_RISK_CUBE_FIELD)));
		// The path is not read from the row but built from the output-runs directory name and the
		// run name read above, so the name must be set before this line.
		pm.setCubeRelativePath(RunDirectoryStructure.abstractPath(DirectoryServiceImpl.getDirectoryName(DirectoryType.OUTPUT_RUNS),
				 pm.getName()));
		// getInt gives 0 for a NULL horizon or simulation count, so 0 and NULL cannot be told
		// apart here.
		pm.setHorizon(rs.getInt(getFieldName(RUN_INST_HORIZON_FIELD)));
		pm.setNumberSimulations(rs.getInt(getFieldName(RUN_INST_SIMULATIONS_FIELD)));
		String interval = rs.getString(getFieldName(RUN_INST_INTERVAL_FIELD));
		if (interval != null) {
			pm.setInterval(Interval.fromString(interval));
		}
		// The node count is read as a string, unlike the thread count, which is read as an int.
		pm.setNumberNodes(rs.getString(getFieldName(RUN_INST_NODES_COUNT_FIELD)));
		pm.setNumberThreads(rs.getInt(getFieldName(RUN_INST_THREADS_COUNT_FIELD)));

		String currencyCode = rs.getString(getFieldName(RUN_INST_OUTPUT_CURRENCY_FIELD));
		if (currencyCode != null) {
			CurrencyRep currency = new CurrencyRep();
			currency.setId(currencyCode);
			// Without setCurrencies the CurrencyRep carries only its code. With it, a code missing
			// from the map gets a null label from HashMap.get.
			if (currencyMap != null) {
				currency.setLabel(currencyMap.get(currencyCode));
			}
			pm.setOutputCurrency(currency);
		}

		// SOURCE_CUBE stops here, so the actuals set, source cube fields, flags and modeling
		// system are left unset.
		if (this.depth == Depth.SOURCE_CUBE) {
			return pm;
		}

		pm.setActualsDataSet(rs.getString(getFieldName(RUN_INST_ACTUALS_LIBREF)));

		String sourceCube = rs.getString(getFieldName(RUN_INST_SOURCE_RISK_CUBE_FIELD));
		// A NULL source cube becomes an empty string, and other values are trimmed, so the
		// descriptor is never null. For example, "cube1  " becomes "cube1".
		if(rs.wasNull() || sourceCube == null) {
			sourceCube = "";
		} else {
			sourceCube = sourceCube.trim();
		}
		pm.setSourceCubeDescriptor(sourceCube);
		// getBoolean returns false for NULL, so each of these flags reads NULL as false.
		pm.setSourceCubeDeleted(rs.getBoolean(getFieldName(RUN_INST_SOURCE_RISK_CUBE_DELETE_FIELD)));
		
		pm.setGenCodeOnly(rs.getBoolean(getFieldName(RUN_INST_GEN_CODE_ONLY_FIELD)));
		pm.setMsaConfigPresent(rs.getBoolean(getFieldName(RUN_INST_MSA_CONFIG_FLG_FIELD)));
		pm.setResultsDateTime(rs.getTimestamp(getFieldName(RUN_INST_RESULTS_DTTM_FIELD)));
		pm.setDebugOn(rs.getBoolean(getFieldName(RUN_INST_DEBUG_FLG_FIELD)));
		pm.setRemoveCubeEnabled(rs.getBoolean(getFieldName(RUN_INST_DISCARD_CUBE_FLG_FIELD)));
		pm.setRegisterScenarios(rs.getBoolean(getFieldName(RUN_INST_REGISTER_SCENARIOS_FLG_FIELD)));

		// Because getBoolean also returns false for NULL, wasNull is what separates a stored false
		// from no value. On NULL the setter is skipped, and the rep keeps its own default.
		Boolean allVarsFlg = rs.getBoolean(getFieldName(ALL_OUTVARS_FLG_FIELD));
		if (!rs.wasNull()) {
			pm.setIncludeAllOutputVariables(allVarsFlg);
		} 

		if (modelingSystemMap != null) {
			// getInt gives 0 for NULL, so wasNull is checked to avoid looking up key 0.
			Integer modelingSystemSk = rs.getInt(getFieldName("modeling_system_sk"));
			if (!rs.wasNull()) {
				pm.setModelingSystem(modelingSystemMap.get(modelingSystemSk));
			}
		}

		return pm;
	}

	/**
	 * Returns 0 when the key column is NULL.
	 */
	public int getSk(ResultSet rs) throws SQLException {
		return rs.getInt(getFieldName(RUN_INST_KEY_FIELD));
	}

	/**
	 * The key is read only so that wasNull can be checked afterwards; a row whose run key is SQL
	 * NULL reports false.
	 */
	public boolean hasData(ResultSet rs) throws SQLException {
		rs.getInt(getFieldName(RUN_INST_KEY_FIELD));
		return !rs.wasNull();
	}
}
