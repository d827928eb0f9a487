/*
 * Folds a joined result set, in which one run instance can span many rows, into one RunInstanceRep
 * per run instance key, returned in order of first appearance. Callers set the currencies and
 * modeling systems first; extractData hands both to a set of row mappers, each built with its own
 * column prefix, so every mapper reads its own column group from the same row. The first row of an
 * instance maps its scalar fields and its three maps, while every row may add child items
 * (methods, metrics, results, cube details, scenarios, tasks, advanced options) after a duplicate
 * check, because the join repeats each child across rows. Pre- and post-execution programs and
 * debug options are instead replaced by every row that carries them.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.mapper.RunInstanceScenarioRepMapper;
import com.ralnoro.risk.modimp.services.mitigation.MitigationMapRepMapper;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.ModelGroupMapRepMapper;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.MipProgramRepMapper;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;
import com.ralnoro.risk.modimp.services.runinstance.reps.CubeDetailsRep;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class RunInstanceResultsSetExtractor implements ResultSetExtractor<List<RunInstanceRep>> {
  /**
   * Prefixes that keep the column groups of the joined query apart; each mapper below is built
   * with one prefix and reads only the columns named with it.
   */
  static final String RUN_COLUMN_PREFIX = "ri_";
  static final String MGM_PREFIX = "mgm_";
  static final String SCORING_MGM_PREFIX = "smgm_";
  static final String MITIGATION_MAP_PREFIX = "mmm_";
  static final String PRE_PROGRAM_COLUMN_PREFIX = "prepro_";
  static final String POST_PROGRAM_COLUMN_PREFIX = "postpro_";
  static final String POSTPROCESS_METHOD_PREFIX = "ppm_";
  static final String CUBE_DETAILS_COLUMN_PREFIX = "cd_";
  static final String BACKMETR_COLUMN_PREFIX = "backmetr_";
  static final String BACKMETR_TABLE_ALIAS = "backmetr";
  /**
   * Unprefixed column names for the debug and advanced options, which extractData reads directly
   * from the row rather than through a mapper.
   */
  public static final String DEBUG_OPTION_LEVEL_CD = "level_cd";
  public static final String DEBUG_OPTION_MAX_PRINT = "max_print_cnt";
  public static final String DEBUG_OPTION_ALL_MODELS_AND_GROUPS = "all_models_and_groups_flg";
  public static final String DEBUG_OPTION_INST_IDS = "inst_ids_txt";
  public static final String DEBUG_OPTION_MODEL_GROUP_IDS = "model_group_ids_txt";
  public static final String DEBUG_OPTION_MODEL_IDS = "model_ids_txt";
  public static final String DEBUG_OPTION_POSTPROCESS_METHOD_IDS = "postprocess_method_ids_txt";
  public static final String DEBUG_OPTION_SUBORDINATE_METHODS = "subordinate_methods_flg";
  public static final String ADVANCED_OPTION_NAME = "option_nm";
  public static final String ADVANCED_OPTION_TEXT = "option_txt";
  /**
   * Keyed by modeling system sk and filled by setModelingSystems; the same map object is passed to
   * every mapper that takes one, and it is never cleared, so repeated calls to setModelingSystems
   * add to it.
   */
  private final Map<Integer, ModelingSystemRep> modelingSystemMap = new HashMap<>();
  /**
   * Stays null until setCurrencies is called and is passed as is to the run instance mapper.
   */
  private List<CurrencyRep> currencies;

  /**
   * Set list of all currencies.
   *
   * @param currencies the currencies to set
   */
  public void setCurrencies(List<CurrencyRep> currencies) {
    this.currencies = currencies;
  }

  @Override
  public List<RunInstanceRep> extractData(ResultSet rs)
          throws SQLException, DataAccessException {
    RunInstanceRepMapper instanceRepMapper = new RunInstanceRepMapper(RUN_COLUMN_PREFIX);
    instanceRepMapper.setCurrencies(this.currencies);
    instanceRepMapper.setModelingSystemMap(this.modelingSystemMap);
    ModelGroupMapRepMapper mappingMapper = new ModelGroupMapRepMapper(MGM_PREFIX);
    mappingMapper.setModelingSystemMap(this.modelingSystemMap);
    ModelGroupMapRepMapper scoringMappingMapper = new ModelGroupMapRepMapper(SCORING_MGM_PREFIX);
    scoringMappingMapper.setModelingSystemMap(this.modelingSystemMap);
    MipProgramRepMapper methodMapper = new MipProgramRepMapper(MipProgramRepMapper.Depth.FLAT, POSTPROCESS_METHOD_PREFIX);
    methodMapper.setModelingSystemMap(this.modelingSystemMap);
    MipProgramRepMapper btmMethodMapper = new MipProgramRepMapper(MipProgramRepMapper.Depth.FLAT, BACKMETR_COLUMN_PREFIX);
    btmMethodMapper.setModelingSystemMap(this.modelingSystemMap);
    MitigationMapRepMapper mitigationMapRepMapper = new MitigationMapRepMapper(MITIGATION_MAP_PREFIX);
    mitigationMapRepMapper.setModelingSystemMap(this.modelingSystemMap);
    RunInstanceResultRepMapper runInstanceResultRepMapper = new RunInstanceResultRepMapper();
    RunInstanceScenarioRepMapper scenarioRepMapper = new RunInstanceScenarioRepMapper();
    RunTaskRepMapper executionRepMapper = new RunTaskRepMapper();
    MipProgramRepMapper preExecutionProgramRepMapper = new MipProgramRepMapper(
            MipProgramRepMapper.Depth.FLAT, PRE_PROGRAM_COLUMN_PREFIX);
    preExecutionProgramRepMapper.setModelingSystemMap(this.modelingSystemMap);
    MipProgramRepMapper postExecutionProgramRepMapper = new MipProgramRepMapper(
            MipProgramRepMapper.Depth.FLAT, POST_PROGRAM_COLUMN_PREFIX);
    postExecutionProgramRepMapper.setModelingSystemMap(this.modelingSystemMap);
    CubeDetailsRepMapper cubeDetailsMapper = new CubeDetailsRepMapper(CUBE_DETAILS_COLUMN_PREFIX);
    // Insertion order keeps run instances in the order their first row arrived, so the returned
    // list follows the query's sort order.
    LinkedHashMap<Integer, RunInstanceRep> runInstanceReps = new LinkedHashMap<>();
    int rowNum = 0;
    while (rs.next()) {
      int runInstanceSk = instanceRepMapper.getSk(rs);

      RunInstanceRep runInstanceRep;
      // Only the first row of an instance maps the instance itself and its model group, scoring
      // and mitigation maps; on later rows with the same sk those columns are ignored.
      if (runInstanceReps.containsKey(runInstanceSk)) {
        runInstanceRep = runInstanceReps.get(runInstanceSk);
      } else {
        /* Map run instance. */
        runInstanceRep = instanceRepMapper.mapRow(rs, rowNum);
        // Empty lists are set up front because later rows call contains and add on them without a
        // null check.
        runInstanceRep.setPostProcessMethods(new ArrayList<>());
        runInstanceRep.setComputedMethods(new ArrayList<MipProgramRep>());
        runInstanceReps.put(runInstanceSk, runInstanceRep);

        /* Map to model group map. */
        ModelGroupMapRep mappingRep = mappingMapper.mapRow(rs, rowNum);
        runInstanceRep.setModelGroupMap(mappingRep);

        /* Map to scoring model group map. */
        ModelGroupMapRep scoringMappingRep = scoringMappingMapper.mapRow(rs, rowNum);
        runInstanceRep.setScoringModelGroupMap(scoringMappingRep);

        /* Map to mitigation map. */
        MitigationMapRep mitigationMapRep = mitigationMapRepMapper.mapRow(rs, rowNum);
        runInstanceRep.setMitigationMap(mitigationMapRep);
      }

      // Map the post processing methods
      String methodId = rs.getString(methodMapper.getFieldName("mip_program_nm"));
      if (!rs.wasNull()) {
        MipProgramRep methodRep = methodMapper.mapRow(rs, rowNum);
        // Post-process methods are deduplicated by name against the instance's method ids,
        // computed methods by equals; a method of any other type is not added.
        if (methodRep.getType() == MipProgramType.postProcessMethod
                && !runInstanceRep.getPostprocessMethodIds().contains(methodId)) {
          runInstanceRep.addPostprocessMethodProgram(methodRep);
        } else if (methodRep.getType() == MipProgramType.computedMethod
                && !runInstanceRep.getComputedMethods().contains(methodRep)) {
          runInstanceRep.getComputedMethods().add(methodRep);
        }
      }

      // Map the backtesting metrics portion.
      if (btmMethodMapper.hasData(rs)) {
        MipProgramRep methodRep = btmMethodMapper.mapRow(rs, rowNum);
        if (runInstanceRep.getBacktestingMetrics() == null) {
          BacktestingMetricsConfigRep backtestingMetrics = new BacktestingMetricsConfigRep();
          backtestingMetrics.setMetrics(new ArrayList<MipProgramRep>());
          runInstanceRep.setBacktestingMetrics(backtestingMetrics);
        }

        List<MipProgramRep> metrics = runInstanceRep.getBacktestingMetrics().getMetrics();
        if (!metrics.contains(methodRep)) {
          metrics.add(methodRep);
        }
      }

      // Looks odd that results are part of the run instance rep.
      String resultName = rs.getString("result_nm");
      if (!rs.wasNull()) {
        if (!containsResult(runInstanceRep.getResults(), resultName)) {
          RunInstanceResultRep resultRep = runInstanceResultRepMapper.mapRow(rs, rowNum);
          runInstanceRep.getResults().add(resultRep);
        }
      }

      // Run risk cube details
      rs.getInt(cubeDetailsMapper.getFieldName("nodes_cnt"));
      if (!rs.wasNull()) {
        CubeDetailsRep cubeDetailsRep = cubeDetailsMapper.mapRow(rs, rowNum);
        List<CubeDetailsRep> cubeDetails = runInstanceRep.getCubeDetails();
        // With no list yet there is nothing to compare against, so the first detail is added
        // directly; afterwards equals decides whether a detail is new.
        if (cubeDetails == null) {
          runInstanceRep.addCubeDetail(cubeDetailsRep);
        } else if (!cubeDetails.contains(cubeDetailsRep)) {
          runInstanceRep.addCubeDetail(cubeDetailsRep);
        }
      }

      // Map registered scenarios.
      int scenarioId = rs.getInt("scenario_id");
      if (!rs.wasNull()) {
        if (scenarioId != 0) {
          String scenarioName = rs.getString("scenario_nm");
          String scenarioVersion = rs.getString("scenario_version");
          if (!rs.wasNull()) {
            if (!containsScenario(runInstanceRep, scenarioName, scenarioVersion)) {
              RunInstanceScenarioRep scenarioRep = scenarioRepMapper.mapRow(rs, rowNum);
              runInstanceRep.addScenarioRep(scenarioRep);
            }
          }
        }
      }

      // Fill tasks information.
      int sequence = rs.getInt("sequence_num");
      if (!rs.wasNull()) {
        if (!containsRunExecution(runInstanceRep, sequence)) {
          RunTaskRep runExecRep = executionRepMapper.mapRow(rs, rowNum);
          runInstanceRep.addRunExecution(runExecRep);
        }
      }

      // Read the pre-execution program.
      rs.getInt(preExecutionProgramRepMapper.getFieldName("mip_program_sk"));
      if (!rs.wasNull()) {
        MipProgramRep preExecutionProgram = preExecutionProgramRepMapper.mapRow(rs, rowNum);
        runInstanceRep.setPreExecutionProgram(preExecutionProgram);
      }

      // Read the post-execution program.
      rs.getInt(postExecutionProgramRepMapper.getFieldName("mip_program_sk"));
      if (!rs.wasNull()) {
        MipProgramRep postExecutionProgram = postExecutionProgramRepMapper.mapRow(rs, rowNum);
        runInstanceRep.setPostExecutionProgram(postExecutionProgram);
      }

      // Each row with a level code builds fresh debug options and replaces the earlier ones;
      // valueOf throws IllegalArgumentException if the code matches no Level constant, and NULL
      // max print or flag columns read as 0 or false.
      String leveCode = rs.getString(DEBUG_OPTION_LEVEL_CD);
      if (!rs.wasNull()) {
        DebugOptionsRep debugOptions = new DebugOptionsRep();
        debugOptions.setLevel(DebugOptionsRep.Level.valueOf(leveCode));
        debugOptions.setMaxPrint(rs.getInt(DEBUG_OPTION_MAX_PRINT));
        debugOptions.setInstIds(rs.getString(DEBUG_OPTION_INST_IDS));
        debugOptions.setAllModelsAndGroups(rs.getBoolean(DEBUG_OPTION_ALL_MODELS_AND_GROUPS));
        debugOptions.setModelGroupIds(CollectionUtils.splitIds(rs.getString(DEBUG_OPTION_MODEL_GROUP_IDS)));
        debugOptions.setModelIds(CollectionUtils.splitIds(rs.getString(DEBUG_OPTION_MODEL_IDS)));
        debugOptions.setPostProcessMethodIds(CollectionUtils.splitIds(rs.getString(DEBUG_OPTION_POSTPROCESS_METHOD_IDS)));
        debugOptions.setSubordinateMethodsFlag(rs.getBoolean(DEBUG_OPTION_SUBORDINATE_METHODS));
        runInstanceRep.setDebugOptions(debugOptions);
      }

      // The options map is created on the first row that has an option name; a repeated name
      // overwrites, e.g. two rows with the same option_nm keep the second row's text.
      String optionName = rs.getString(ADVANCED_OPTION_NAME);
      if (!rs.wasNull()) {
        if (runInstanceRep.getAdvancedOptions() == null) {
          runInstanceRep.setAdvancedOptions(new HashMap<String, String>());
        }
        String value = JdbcUtil.getString(rs, ADVANCED_OPTION_TEXT);
        runInstanceRep.getAdvancedOptions().put(optionName, value);
      }

      // rowNum counts every row of the whole result set, not rows per instance, and is what the
      // mappers receive.
      rowNum++;
    }
    return new ArrayList<>(runInstanceReps.values());
  }

  /**
   * Linear scan by name; each stored result's name is dereferenced, so stored results are expected
   * to have non-null names.
   */
  public static boolean containsResult(Collection<RunInstanceResultRep> results, String resultName) {
    for (RunInstanceResultRep result : results) {
      if (result.getResultName().equals(resultName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares scenario name and version, so two versions of the same name count as two scenarios.
   */
  private static boolean containsScenario(RunInstanceRep runInstanceRep, String scenarioName, String scenarioVersion) {
    // A null or empty list means nothing is registered yet; otherwise the stored name is compared
    // with equals and the version with Objects.equals, so two null versions count as equal.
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
   * Returns true when the instance already holds a task with the same sequence number; a null or
   * empty task list gives false.
   */
  private static boolean containsRunExecution(RunInstanceRep runInstanceRep, int sequence) {
    RunTaskList<RunTaskRep> taskReps = runInstanceRep.getRunTasks();
    if (org.apache.commons.collections.CollectionUtils.isEmpty(taskReps)) {
      return false;
    }

    for (RunTaskRep taskRep : taskReps) {
      if (taskRep.getSequence() == sequence) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each system is stored as a summary copy under its sk; a later entry with the same sk replaces
   * the earlier one, and the map must be filled before extractData for the mappers to find systems
   * in it.
   */
  public void setModelingSystems(List<ModelingSystemRep> modelingSystems) {
    /* Builds a map of modeling system sk to summary rep for easy lookup of subsequent rows */
    for (ModelingSystemRep modelingSystemRep : modelingSystems) {
      // Copy minimum data from the full version of the modeling system rep with no details.
      ModelingSystemRep copy = ModelingSystemServiceImpl.createModelingSystemSummary(modelingSystemRep);
      modelingSystemMap.put(modelingSystemRep.getSk(), copy);
    }
  }

  /**
   * Returns the live map, so changes made through it are seen by later extractions.
   */
  Map<Integer, ModelingSystemRep> getModelingSystemMap() {
    return modelingSystemMap;
  }


}
