/*
 * Builds a list of RunInstanceRep objects from a joined result set in which each run instance
 * spans several rows, one per combination of its child rows. The first row for a run key maps the
 * instance itself and its model group, scoring and mitigation mappings. Every row then adds any
 * postprocess method, result, scenario or run task not already present. It also replaces the pre-
 * and post-execution programs and the debug options, and adds advanced options. setCurrencies and
 * setModelingSystems must be called before extractData, because the mappers created there read the
 * currencies and the shared modeling system map. The list keeps the order in which run keys first
 * appear.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.mapper.RunInstanceScenarioRepMapper;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapRepMapper;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapRepMapper;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.MipProgramRepMapper;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceScenarioRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskList;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunTaskRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Builds run instances from a joined result set.
 * Rows are grouped by run instance key so each run instance is only built once.
 *
 */
public class RunInstanceResultsSetExtractor implements ResultSetExtractor<List<RunInstanceRep>> {

    /**
     * Each prefix is handed to one mapper in extractData so that mapper reads its own columns;
     * with RUN_COLUMN_PREFIX, for instance, the run instance mapper reads ri_created_user_id.
     */
    static final String RUN_COLUMN_PREFIX = "ri_";

    static final String MGM_PREFIX = "mgm_";

    static final String SCORING_MGM_PREFIX = "smgm_";

    static final String MITIGATION_MAP_PREFIX = "mmm_";

    static final String PRE_PROGRAM_COLUMN_PREFIX = "prepro_";

    static final String POST_PROGRAM_COLUMN_PREFIX = "postpro_";

    static final String POSTPROCESS_METHOD_PREFIX = "ppm_";
    
    /**
     * Debug option columns, read on any row whose level code is present.
     */
    public static final String DEBUG_OPTION_LEVEL_CD = "level_cd";
    
    public static final String DEBUG_OPTION_MAX_PRINT = "max_print_cnt";
    
    public static final String DEBUG_OPTION_ALL_MODELS_AND_GROUPS = "all_models_and_groups_flg";
    
    public static final String DEBUG_OPTION_INST_IDS = "inst_ids_txt";

    public static final String DEBUG_OPTION_MODEL_GROUP_IDS = "model_group_ids_txt";

    public static final String DEBUG_OPTION_MODEL_IDS = "model_ids_txt";

    public static final String DEBUG_OPTION_POSTPROCESS_METHOD_IDS = "postprocess_method_ids_txt";
    
    public static final String DEBUG_OPTION_SUBORDINATE_METHODS = "subordinate_methods_flg";
    
    /**
     * Advanced option columns; every row with a non-null name adds or replaces one entry.
     */
    public static final String ADVANCED_OPTION_NAME = "option_nm";
    
    public static final String ADVANCED_OPTION_TEXT = "option_txt";

    /**
     * Filled by setModelingSystems and handed by reference to every mapper built in extractData.
     * It is never cleared, so entries from earlier calls remain.
     */
    private final Map<Integer, ModelingSystemRep> modelingSystemMap = new HashMap<>();

    private List<CurrencyRep> currencies;

    public void setCurrencies(List<CurrencyRep> currencies) {
        this.currencies = currencies;
    }

    @Override
    public List<RunInstanceRep> extractData(ResultSet rs) throws SQLException, DataAccessException {

        // The currencies field is passed as is, so setCurrencies must have been called with a list
        // before extraction.
        RunInstanceRepMapper instanceRepMapper = new RunInstanceRepMapper(RUN_COLUMN_PREFIX);
        instanceRepMapper.setCurrencies(currencies);
        instanceRepMapper.setModelingSystemMap(modelingSystemMap);
        
        ModelGroupMapRepMapper mappingMapper = new ModelGroupMapRepMapper(MGM_PREFIX);
        mappingMapper.setModelingSystemMap(modelingSystemMap);

        ModelGroupMapRepMapper scoringMappingMapper = new ModelGroupMapRepMapper(SCORING_MGM_PREFIX);
        scoringMappingMapper.setModelingSystemMap(modelingSystemMap);
        
        MitigationMapRepMapper mitigationMapRepMapper = new MitigationMapRepMapper(MITIGATION_MAP_PREFIX);
        mitigationMapRepMapper.setModelingSystemMap(modelingSystemMap);

        MipProgramRepMapper postprocessMethodMapper = new MipProgramRepMapper(MipProgramRepMapper.Depth.FLAT, POSTPROCESS_METHOD_PREFIX);
        postprocessMethodMapper.setModelingSystemMap(modelingSystemMap);

        RunInstanceResultRepMapper runInstanceResultRepMapper = new RunInstanceResultRepMapper();
        RunInstanceScenarioRepMapper scenarioRepMapper = new RunInstanceScenarioRepMapper();
        RunTaskRepMapper executionRepMapper = new RunTaskRepMapper();

        MipProgramRepMapper preExecutionProgramRepMapper = new MipProgramRepMapper(MipProgramRepMapper.Depth.FLAT, PRE_PROGRAM_COLUMN_PREFIX);
        preExecutionProgramRepMapper.setModelingSystemMap(modelingSystemMap);

        MipProgramRepMapper postExecutionProgramRepMapper = new MipProgramRepMapper(MipProgramRepMapper.Depth.FLAT, POST_PROGRAM_COLUMN_PREFIX);
        postExecutionProgramRepMapper.setModelingSystemMap(modelingSystemMap);

        // A LinkedHashMap keeps first-seen order; rows with keys 7, 7, 3, 7 give a result ordered
        // 7 then 3.
        LinkedHashMap<Integer, RunInstanceRep> runInstanceReps = new LinkedHashMap<>();

        int rowNum = 0;
        while (rs.next()) {
            int runInstanceSk = rs.getInt(RunInstanceRepMapper.RUN_INST_KEY_FIELD);
            RunInstanceRep runInstanceRep;
            if (runInstanceReps.containsKey(runInstanceSk)) {
                runInstanceRep = runInstanceReps.get(runInstanceSk);
            }
            else {
                // Scalar run columns and the three mappings come only from the first row for a
                // key; values in later rows for the same key are not read for them.
                runInstanceRep = instanceRepMapper.mapRow(rs, rowNum);
                
                // initialize the array list for postprocess methods
                runInstanceRep.setPostprocessMethods(new ArrayList<>());
                
                runInstanceReps.put(runInstanceSk, runInstanceRep);

                ModelGroupMapRep mappingRep = mappingMapper.mapRow(rs, rowNum);
                runInstanceRep.setModelGroupMapping(mappingRep);
                
                ModelGroupMapRep scoringMappingRep = scoringMappingMapper.mapRow(rs, rowNum);
                runInstanceRep.setScoringModelGroupMapping(scoringMappingRep);

                MitigationMapRep mitigationMapRep = mitigationMapRepMapper.mapRow(rs, rowNum);
                runInstanceRep.setMitigationMap(mitigationMapRep);
            }

            // A postprocess method is added when its name column is non-null and the name is not
            // already among getPostprocessMethodIds, so repeated join rows add it once.
            String ppmId = rs.getString(postprocessMethodMapper.getFieldName("mip_program_nm"));
            if (!rs.wasNull() && !runInstanceRep.getPostprocessMethodIds().contains(ppmId)) {
                MipProgramRep ppmRep = postprocessMethodMapper.mapRow(rs, rowNum);
                runInstanceRep.addPostprocessMethodProgram(ppmRep);
            }
            
            // Results are told apart by name; a NULL name means the row carries no result.
            String resultName = rs.getString(RunInstanceResultRepMapper.NAME_FIELD);
            if (!rs.wasNull() && !containsResult(runInstanceRep, resultName)) {
                RunInstanceResultRep resultRep = runInstanceResultRepMapper.mapRow(rs, rowNum);
                runInstanceRep.getResults().add(resultRep);
            }

            // A NULL or zero scenario id means the row carries no scenario.
            int scenarioId = rs.getInt("scenario_id");
            if (!rs.wasNull() && scenarioId != 0) {
                String scenarioName = rs.getString("scenario_nm");
                String scenarioVersion = rs.getString("scenario_version");
                // wasNull here tests only the version column, the last one read. Duplicates are
                // found by scenario name and version.
                if (!rs.wasNull() && !containsScenario(runInstanceRep, scenarioName, scenarioVersion)) {
                    RunInstanceScenarioRep scenarioRep = scenarioRepMapper.mapRow(rs, rowNum);
                    runInstanceRep.addScenarioRep(scenarioRep);
                }
            }

            // Run tasks are told apart by sequence number; a NULL sequence means the row carries
            // no task.
            int sequence = rs.getInt("sequence_num");
            if (!rs.wasNull() && !containsRunExecution(runInstanceRep, sequence)) {
                RunTaskRep runExecRep = executionRepMapper.mapRow(rs, rowNum);
                runInstanceRep.addRunExecution(runExecRep);
            }

            // The key is read only to test wasNull. The program is mapped again on every row where
            // it is present, so the last such row decides the stored value.
            rs.getInt(preExecutionProgramRepMapper.getFieldName("mip_program_sk"));
            if (!rs.wasNull()) {
                MipProgramRep preExecutionProgram = preExecutionProgramRepMapper.mapRow(rs, rowNum);
                runInstanceRep.setPreExecutionProgram(preExecutionProgram);
            }

            rs.getInt(postExecutionProgramRepMapper.getFieldName("mip_program_sk"));
            if (!rs.wasNull()) {
                MipProgramRep postExecutionProgram = postExecutionProgramRepMapper.mapRow(rs, rowNum);
                runInstanceRep.setPostExecutionProgram(postExecutionProgram);
            }
            
            
            // Debug options are rebuilt on every row with a level code, so the last such row wins.
            // The id list columns are converted to int arrays by CollectionUtils.toIntArray.
            String leveCode = rs.getString(DEBUG_OPTION_LEVEL_CD);
            if (!rs.wasNull()) {
                DebugOptionsRep debugOptions = new DebugOptionsRep();
                debugOptions.setLevel(DebugOptionsRep.Level.valueOf(leveCode));
                debugOptions.setMaxPrint(rs.getInt(DEBUG_OPTION_MAX_PRINT));
                debugOptions.setInstIds(rs.getString(DEBUG_OPTION_INST_IDS));
                debugOptions.setAllModelsAndGroups(rs.getBoolean(DEBUG_OPTION_ALL_MODELS_AND_GROUPS));
                debugOptions.setModelGroupIds(CollectionUtils.toIntArray(rs.getString(DEBUG_OPTION_MODEL_GROUP_IDS)));
                debugOptions.setModelIds(CollectionUtils.toIntArray(rs.getString(DEBUG_OPTION_MODEL_IDS)));
                debugOptions.setPostprocessMethodIds(CollectionUtils.toIntArray(rs.getString(DEBUG_OPTION_POSTPROCESS_METHOD_IDS)));
                debugOptions.setSubordinateMethodsFlag(rs.getBoolean(DEBUG_OPTION_SUBORDINATE_METHODS));
                runInstanceRep.setDebugOptions(debugOptions);
            }
            
            // The map is created on the first option seen, so a run without options keeps whatever
            // getAdvancedOptions held after mapping. A repeated option name keeps the text from
            // the latest row.
            String optionName = rs.getString(ADVANCED_OPTION_NAME);
            if(!rs.wasNull()) {
                if(runInstanceRep.getAdvancedOptions() == null) {
                    runInstanceRep.setAdvancedOptions(new HashMap<>());
                }
                String value = JdbcUtil.getString(rs, ADVANCED_OPTION_TEXT);
                runInstanceRep.getAdvancedOptions().put(optionName, value);
            }
            
            rowNum++;
        }
        // Copies the values into a new list in first-seen order.
        return new ArrayList<>(runInstanceReps.values());
    }

    /**
     * Linear scan by result name; equals is called on each stored name, so stored names must be
     * non-null.
     */
    private static boolean containsResult(RunInstanceRep runInstanceRep, String name) {
        for (RunInstanceResultRep result : runInstanceRep.getResults()) {
            if (result.getResultName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The null-safe isEmpty returns false for a null or empty list. Names are compared with
     * equals, and versions with Objects.equals, so two null versions count as equal.
     */
    private static boolean containsScenario(RunInstanceRep runInstanceRep, String scenarioName, String scenarioVersion) {
        List<RunInstanceScenarioRep> scenarios = runInstanceRep.getRegisteredScenarios();
        if (org.apache.commons.collections.CollectionUtils.isEmpty(scenarios)) {
            return false;
        }
        for (RunInstanceScenarioRep scenario : runInstanceRep.getRegisteredScenarios()) {
            if (scenario.getScenarioName().equals(scenarioName)
                    && Objects.equals(scenario.getScenarioVersion(), scenarioVersion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null or empty task list; otherwise it scans for a task with the same
     * sequence number.
     */
    private static boolean containsRunExecution(RunInstanceRep runInstanceRep, int sequence) {
        RunTaskList<RunTaskRep> taskReps = runInstanceRep.getRunTasks();
        if (org.apache.commons.collections.CollectionUtils.isEmpty(taskReps)) {
            return false;
        }
        for (RunTaskRep taskRep: taskReps) {
            if (taskRep.getSequence() == sequence) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each system, the result of createModelingSystemSummary is stored under its id. A
     * repeated id keeps the last one, and the list must not be null.
     */
    public void setModelingSystems(List<ModelingSystemRep> modelingSystems) {
        for (ModelingSystemRep modelingSystemRep : modelingSystems) {
            ModelingSystemRep copy = ModelingSystemServiceImpl.createModelingSystemSummary(modelingSystemRep);
            modelingSystemMap.put(modelingSystemRep.getId(), copy);
        }
    }
}
