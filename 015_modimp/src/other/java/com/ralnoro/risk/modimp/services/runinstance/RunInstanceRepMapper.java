/*
 * Turns one row of a run instance query into a RunInstanceRep, reading each column by the names
 * held in the constants below. Callers may first supply a currency list and a map of modeling
 * systems by id. The currency list fills in the display text of the output currency, and the map
 * attaches the run's modeling system. Without them, those parts are left unset. Nullable codes for
 * interval, type and currency are checked before conversion, so a NULL leaves that field unset.
 * Only the created-user column is read under the configured column prefix.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.domain.RunInstanceType;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

public class RunInstanceRepMapper implements RowMapper<RunInstanceRep> {

    public static final String RUN_INSTANCE_TABLE_NAME = "run_instance";

    public static final String RUN_INST_TABLE = "run_instance";

    public static final String TABLE_ALIAS = "ri";

    /**
     * Primary key column; the result set extractor also reads it directly to group joined rows by
     * run instance.
     */
    public static final String RUN_INST_KEY_FIELD = "run_instance_sk";

    public static final String RUN_INST_TYPE_CODE_FIELD = "type_cd";

    public static final String RUN_INST_NAME_FIELD = "run_nm";

    public static final String RUN_INST_PORTFOLIO_DATA_FIELD = "portfolio_data_nm";

    public static final String RUN_INST_ECONOMIC_DATA_FIELD = "economic_data_nm";

    public static final String RUN_INST_ECON_SIMULATION_DATA_FIELD = "econ_simulation_data_nm";

    public static final String RUN_INST_COUNTERPARTY_DATA_FIELD = "counterparty_data_nm";

    public static final String RUN_INST_CASHFLOW_DATA_FIELD = "cashflow_data_nm";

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

    public static final String RUN_INST_POST_EXEC_PROGRAM_FIELD = "post_exec_program_nm";

    public static final String RUN_INST_RESULTS_DTTM_FIELD = "results_dttm";

    public static final String RUN_INST_DEBUG_FLG_FIELD = "debug_flg";

    public static final String RUN_INST_DISCARD_CUBE_FLG_FIELD = "discard_cube_flg";

    public static final String RUN_INST_REGISTER_SCENARIOS_FLG_FIELD = "register_scenarios_flg";

    public static final String MODEL_GROUP_MAP_KEY_FIELD = "model_group_mapping_sk";

    public static final String SCORING_MODEL_GROUP_MAP_KEY_FIELD = "scoring_model_group_mapping_sk";

    public static final String MITIGATION_METHOD_MAP_KEY_FIELD = "mitigation_map_sk";

    public static final String PRE_EXECUTION_PROGRAM_FIELD = "pre_execution_program_sk";

    public static final String POST_EXECUTION_PROGRAM_FIELD = "post_execution_program_sk";


    public static final String RUN_INSTANCE_FK01 = "run_instance_fk01";

    public static final String RUN_INSTANCE_FK02 = "run_instance_fk02";

    public static final String RUN_INSTANCE_FK03 = "run_instance_fk03";

    public static final String RUN_INSTANCE_FK04 = "run_instance_fk04";

    public static final String MITIGATION_METHOD_MAP_FK06 = "run_instance_fk06";

    public static final String RUN_INSTANCE_NM_UX = "run_nm_ux";

    /**
     * Prepended only to the created-user column name. It is empty with the no-argument constructor
     * and "ri_" when the result set extractor builds this mapper.
     */
    private final String columnPrefix;

    /**
     * Currency code to display text, built by setCurrencies. It stays null until then, and mapped
     * currencies then carry only their code.
     */
    private Map<String, String> currencyMap;

    /**
     * Modeling systems by id; while this is null, mapRow does not read modeling_system_sk at all.
     */
    private Map<Integer, ModelingSystemRep> modelingSystemMap;

    /**
     * An empty prefix makes the created-user column read as plain created_user_id.
     */
    public RunInstanceRepMapper() {
        this("");
    }

    public RunInstanceRepMapper(String columnPrefix) {
        this.columnPrefix = columnPrefix;

    }

    /**
     * Replaces any earlier map with a fresh one keyed by currency code; if two entries share a
     * code, the later text wins. The list must not be null, since the loop iterates it directly.
     */
    public void setCurrencies(List<CurrencyRep> currencies) {
        currencyMap = new HashMap<>();
        for (CurrencyRep currencyRep : currencies) {
            currencyMap.put(currencyRep.getCode(), currencyRep.getText());
        }
    }

    /**
     * Keeps the caller's map itself rather than a copy, so entries the caller adds later are still
     * seen by mapRow.
     */
    public void setModelingSystemMap(Map<Integer, ModelingSystemRep> modelingSystemMap) {
        this.modelingSystemMap = modelingSystemMap;
    }

    @Override
    public RunInstanceRep mapRow(ResultSet rs, int rowNum) throws SQLException {

        RunInstanceRep pm = new RunInstanceRep();

        // getInt yields 0 when the key column is NULL.
        pm.setId(rs.getInt(RUN_INST_KEY_FIELD));

        pm.setName(rs.getString(RUN_INST_NAME_FIELD));

        pm.setWorkGroupName(rs.getString("work_group_nm"));

        pm.setPortfolioDataName(rs.getString(RUN_INST_PORTFOLIO_DATA_FIELD));

        pm.setEconomicDataName(rs.getString(RUN_INST_ECONOMIC_DATA_FIELD));

        pm.setEconSimulationDataName(rs.getString(RUN_INST_ECON_SIMULATION_DATA_FIELD));

        pm.setCounterpartyDataName(rs.getString(RUN_INST_COUNTERPARTY_DATA_FIELD));

        pm.setCashflowDataName(rs.getString(RUN_INST_CASHFLOW_DATA_FIELD));

        pm.setMitigationDataName(rs.getString(RUN_INST_MITIGATION_DATA_FIELD));

        // Numeric columns read with getInt, such as horizon, simulation count and thread count,
        // come back as 0 when NULL, and flags read with getBoolean come back as false.
        pm.setHorizon(rs.getInt(RUN_INST_HORIZON_FIELD));

        pm.setCubeDescriptor(rs.getString(RUN_INST_RISK_CUBE_FIELD));
        // A NULL source cube becomes an empty string and a present value is trimmed, so the
        // descriptor is never null; for example, a stored value with trailing blanks is saved
        // without them.
        String sourceCube = rs.getString(RUN_INST_SOURCE_RISK_CUBE_FIELD);
        if(!rs.wasNull() && sourceCube != null) {
            sourceCube = sourceCube.trim();
        } else {
            sourceCube = "";
        }
        pm.setSourceCubeDescriptor(sourceCube);

        pm.setSourceCubeDeleted(rs.getBoolean(RUN_INST_SOURCE_RISK_CUBE_DELETE_FIELD));
        
        pm.setNumberSimulations(rs.getInt(RUN_INST_SIMULATIONS_FIELD));

        pm.setRunAsOfDateDate(rs.getDate(RUN_INST_RUN_ASOF_DATE_FIELD));

        pm.setGenCodeOnly(rs.getBoolean(RUN_INST_GEN_CODE_ONLY_FIELD));

        // Conversion runs only for a non-null code, so a NULL interval leaves the field unset
        // instead of being passed to fromString.
        String interval = rs.getString(RUN_INST_INTERVAL_FIELD);
        if (interval != null) {
            pm.setInterval(Interval.fromString(interval));
        }


        // As with the interval, a NULL type code leaves the type unset rather than reaching
        // valueOf.
        String instanceType = rs.getString(RUN_INST_TYPE_CODE_FIELD);
        if (instanceType != null) {
            pm.setType(RunInstanceType.valueOf(instanceType));
        }

        // With the extractor's prefix this reads ri_created_user_id; with no prefix it reads
        // created_user_id.
        pm.setCreatedBy(rs.getString(columnPrefix + RUN_INST_CREATED_USER_FIELD));

        pm.setCreatedDateTime(rs.getTimestamp(RUN_INST_CREATED_DTTM_FIELD));

        // The node count is read as a string, not a number, so a NULL stays null instead of
        // turning into 0.
        pm.setNumberNodes(rs.getString(RUN_INST_NODES_COUNT_FIELD));

        pm.setNumberThreads(rs.getInt(RUN_INST_THREADS_COUNT_FIELD));

        // A currency is built only when a code is present. Its text is looked up only if
        // setCurrencies was called, and a code absent from the map leaves the text null while the
        // code is still set.
        String currencyCode = rs.getString(RUN_INST_OUTPUT_CURRENCY_FIELD);
        if (currencyCode != null ) {
            CurrencyRep currency = new CurrencyRep();
            currency.setCode(currencyCode);

            if (currencyMap != null) {
                currency.setText(currencyMap.get(currencyCode));
            }

            pm.setOutputCurrency(currency);
        }

        rs.getString(RUN_INST_POST_EXEC_PROGRAM_FIELD);

        pm.setResultsDateTime(rs.getTimestamp(RUN_INST_RESULTS_DTTM_FIELD));

        pm.setDebugOn(rs.getBoolean(RUN_INST_DEBUG_FLG_FIELD));

        pm.setRemoveCubeEnabled(rs.getBoolean(RUN_INST_DISCARD_CUBE_FLG_FIELD));

        pm.setRegisterScenarios(rs.getBoolean(RUN_INST_REGISTER_SCENARIOS_FLG_FIELD));

        // getInt gives 0 for NULL, so wasNull is what tells a real id from a missing one. An id
        // not present in the map leaves the modeling system null.
        if (modelingSystemMap != null) {
            Integer modelingSystemSk = rs.getInt("modeling_system_sk");
            if (!rs.wasNull()) {
                pm.setModelingSystem(modelingSystemMap.get(modelingSystemSk));
            }
        }

        return pm;
    }

}
