package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.mva.SubmitUtils;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenHPRiskInput;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.MimErrorType;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.svcs.workspace.client.DataServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.GetOutputVariablesResponse;
import com.ralnoro.util.anno.NotNull;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class builds HPRisk SAS programs by running Lua code-generation modules in a SAS workspace.
 * Each action maps to one module, one ordered argument array and one error type.
 */
public class HPRiskGeneratorWLua extends CodeGenBaseHelper {
  private Logger log = Logger.getLogger(HPRiskGeneratorWLua.class);
  private GridConfigurationService gridConfigurationService;
  /**
   * The counter is shared by all instances and only incremented, so each temporary file name in
   * the running process gets its own number.
   */
  private static int _tmpFileCnt = 0;

  /**
   * This is the global macro variable through which the default-value modules hand their result
   * back to Java.
   */
  private static final String macroVarForDefaultCode = "_default_hprisk_code_";
  /**
   * The gsymput call in generateLUACodeForDefaultModule names this Lua local as the literal code,
   * so this value must stay equal to that literal.
   */
  private static final String localLUAVarForDefaultCode = "code";

  /**
   * Names of the arguments passed to the Lua code generation modules.
   *
   */
  protected static enum ARG_NAMES {
    /**
     * The constant names are never sent to Lua. Only a constant's position in the argument arrays
     * decides which Lua parameter receives its value.
     */
    out_filename,
    cube_descriptor,
    cube_prefix,
    prior_cube_descriptor,
    grid_write_cube_path,
    local_write_cube_path,
    export_libname,
    env_name,
    project_name,
    env_overide_lib,
    export_lib_disabled,
    portfolio_dataset,
    hist_econ_dataset,
    curr_econ_dataset,
    scenarios_dataset,
    econsim_dataset,
    counterparty_dataset,
    mitigation_dataset,
    num_simulations,
    run_date,
    insttype_col,
    node_ds,
    num_grid_nodes,
    num_grid_threads,
    output_vars,
    cc_vars,
    results_lib,
    scen_resname,
    clean_cube,
    debug_enabled,
    status_dataset,
    basecell_enabled,
    trace_level,
    trace_maxprint,
    trace_instids,
    trace_methods,
    trace_subordinates,
    currency_code,
    other,
    run_instance_type,
    counterparty_id_var,
    adv_proc_hprisk_args,
    adv_cross_class_vars,
    adv_output,
    adv_query,
    is_back_testing;
  }

  /**
   * Lua module arguments and order for cgcube.write_portfolio_distribute.
   */
  protected static final ARG_NAMES[] DISTRIBUTE_PORTFOLIO_ARGS = { ARG_NAMES.out_filename, ARG_NAMES.cube_descriptor, ARG_NAMES.cube_prefix,
          ARG_NAMES.grid_write_cube_path, ARG_NAMES.local_write_cube_path, ARG_NAMES.export_libname, ARG_NAMES.env_name, ARG_NAMES.project_name,
          ARG_NAMES.portfolio_dataset, ARG_NAMES.counterparty_dataset, ARG_NAMES.mitigation_dataset, ARG_NAMES.hist_econ_dataset,
          ARG_NAMES.curr_econ_dataset, ARG_NAMES.run_date, ARG_NAMES.counterparty_id_var,
          ARG_NAMES.debug_enabled, ARG_NAMES.status_dataset, ARG_NAMES.node_ds, ARG_NAMES.num_grid_nodes, ARG_NAMES.num_grid_threads,
          ARG_NAMES.cc_vars, ARG_NAMES.adv_proc_hprisk_args, ARG_NAMES.adv_cross_class_vars };

  /**
   * Lua module arguments and order for cgcube.write_run_scenarios.
   */
  protected static final ARG_NAMES[] RUN_SCENARIOS_ARGS = { ARG_NAMES.out_filename, ARG_NAMES.prior_cube_descriptor, ARG_NAMES.cube_descriptor,
          ARG_NAMES.cube_prefix, ARG_NAMES.grid_write_cube_path, ARG_NAMES.local_write_cube_path, ARG_NAMES.env_overide_lib, 
          ARG_NAMES.env_name, ARG_NAMES.project_name, ARG_NAMES.results_lib, ARG_NAMES.scen_resname, ARG_NAMES.hist_econ_dataset,
          ARG_NAMES.curr_econ_dataset, ARG_NAMES.scenarios_dataset, ARG_NAMES.num_simulations,
          ARG_NAMES.insttype_col, ARG_NAMES.debug_enabled, ARG_NAMES.status_dataset, ARG_NAMES.currency_code,
          ARG_NAMES.output_vars, ARG_NAMES.clean_cube,
          ARG_NAMES.trace_level, ARG_NAMES.trace_maxprint, ARG_NAMES.trace_instids, ARG_NAMES.trace_methods, ARG_NAMES.trace_subordinates,
          ARG_NAMES.adv_proc_hprisk_args, ARG_NAMES.adv_output, ARG_NAMES.adv_query, ARG_NAMES.is_back_testing};

  /**
   * Lua module arguments and order for cgcube.write_run_simulation.
   */
  protected static final ARG_NAMES[] RUN_SIMULATION_ARGS = { ARG_NAMES.out_filename, ARG_NAMES.cube_descriptor, ARG_NAMES.cube_prefix,
          ARG_NAMES.grid_write_cube_path, ARG_NAMES.local_write_cube_path, ARG_NAMES.export_libname, ARG_NAMES.env_name,
          ARG_NAMES.project_name, ARG_NAMES.results_lib, ARG_NAMES.portfolio_dataset, ARG_NAMES.counterparty_dataset, ARG_NAMES.mitigation_dataset,
          ARG_NAMES.econsim_dataset, ARG_NAMES.hist_econ_dataset, ARG_NAMES.curr_econ_dataset,
          ARG_NAMES.scenarios_dataset, ARG_NAMES.run_date, ARG_NAMES.num_simulations,
          ARG_NAMES.insttype_col, ARG_NAMES.counterparty_id_var, ARG_NAMES.debug_enabled, ARG_NAMES.status_dataset,
          ARG_NAMES.currency_code, ARG_NAMES.node_ds, ARG_NAMES.num_grid_nodes, ARG_NAMES.num_grid_threads,
          ARG_NAMES.trace_level, ARG_NAMES.trace_maxprint, ARG_NAMES.trace_instids, ARG_NAMES.trace_methods, ARG_NAMES.trace_subordinates,
          ARG_NAMES.cc_vars, ARG_NAMES.output_vars, ARG_NAMES.clean_cube,
          ARG_NAMES.adv_proc_hprisk_args, ARG_NAMES.adv_cross_class_vars, ARG_NAMES.adv_output, ARG_NAMES.adv_query,};

  /**
   * Lua module arguments and order for cgcube.write_distribute_and_run_scenarios.
   */
  protected static final ARG_NAMES[] DISTRIBUTE_AND_RUN_ARGS = { ARG_NAMES.out_filename, ARG_NAMES.cube_descriptor, ARG_NAMES.cube_prefix,
          ARG_NAMES.grid_write_cube_path, ARG_NAMES.local_write_cube_path, ARG_NAMES.export_libname, ARG_NAMES.env_name, ARG_NAMES.project_name,
          ARG_NAMES.portfolio_dataset, ARG_NAMES.hist_econ_dataset, ARG_NAMES.curr_econ_dataset, ARG_NAMES.scenarios_dataset,
          ARG_NAMES.counterparty_dataset, ARG_NAMES.mitigation_dataset,
          ARG_NAMES.num_simulations,
          ARG_NAMES.run_date, ARG_NAMES.insttype_col, ARG_NAMES.counterparty_id_var, ARG_NAMES.node_ds, ARG_NAMES.num_grid_nodes,
          ARG_NAMES.num_grid_threads,
          ARG_NAMES.output_vars, ARG_NAMES.cc_vars, ARG_NAMES.results_lib, ARG_NAMES.scen_resname,
          ARG_NAMES.clean_cube,
          ARG_NAMES.debug_enabled, ARG_NAMES.status_dataset, ARG_NAMES.currency_code, ARG_NAMES.trace_level, ARG_NAMES.trace_maxprint,
          ARG_NAMES.trace_instids, ARG_NAMES.trace_methods, ARG_NAMES.trace_subordinates,
          ARG_NAMES.adv_proc_hprisk_args, ARG_NAMES.adv_cross_class_vars, ARG_NAMES.adv_output, ARG_NAMES.adv_query};


  /**
   * Lua module arguments and order for cgcube.write_env_export.
   */
  protected static final ARG_NAMES[] ENV_EXPORT_ARGS = { ARG_NAMES.out_filename, ARG_NAMES.env_overide_lib, ARG_NAMES.env_name, ARG_NAMES.project_name, ARG_NAMES.status_dataset };

  /**
   * Lua module arguments and order for cgcube.write_clean_cube.
   */
  protected static final ARG_NAMES[] CLEAN_CUBE_ARGS = { ARG_NAMES.out_filename, ARG_NAMES.cube_descriptor, ARG_NAMES.status_dataset };

  /**
   * Lua module arguments and order for cgcube.write_hprisk_init.
   */
  protected static final ARG_NAMES[] HPRISK_GRID_INIT_ARGS = { ARG_NAMES.out_filename };

  /**
   * Lua module arguments and order for cgcube.get_default_adv_prochprisk_args().
   */
  protected static final ARG_NAMES[] DEFAULT_ADV_PROC_HPRISK_ARGS = { ARG_NAMES.run_instance_type, ARG_NAMES.counterparty_id_var, ARG_NAMES.mitigation_dataset };

  /**
   * These arrays feed the cubeutil default-value modules and, like the arrays above, must match
   * the Lua parameter order.
   */
  protected static final ARG_NAMES[] CROSS_CLASS_VARS = { ARG_NAMES.cc_vars };
  protected static final ARG_NAMES[] DEFAULT_AGGREGATION_LEVELS = { ARG_NAMES.run_instance_type, ARG_NAMES.insttype_col };
  protected static final ARG_NAMES[] DEFAULT_OUTPUT_DATASETS = { ARG_NAMES.run_instance_type, ARG_NAMES.results_lib };

  /**
   * Constructor
   *
   * @param cgContext
   * @param gridConfig
   * @param isDebugOn
   * @param hasPreExecutionProgram
   */
  public HPRiskGeneratorWLua(CodeGenContext cgContext, GridConfigurationService gridConfig, boolean isDebugOn, boolean hasPreExecutionProgram) {
    super(cgContext, isDebugOn, hasPreExecutionProgram);
    gridConfigurationService = gridConfig;
  }

  /**
   * Generate the SAS code for distribute and scoring action and write into an internal buffer.
   *
   * This will optionally write the file into a WORK.file prior to returning the generated code and buffer.
   *
   * @param writeIntoBuffer
   *          a buffer to write the generated code into.
   * @param writeToFilePath
   *          can be null, a workspace file path can be provided. If null or blank, a temporary file path is created and used.
   * @param opt
   *          option parameters are required for in order to generate code specific for the context of the program's state.
   * @return false if any errors occur during generation
   */
  public boolean generateHPRiskCodeDistributeAndRun(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt)
          throws Exception {
    return generateCode(HPRiskGenActionType.distribute_and_run_scenarios, writeIntoBuffer, writeToFilePath, opt);
  }

  /**
   * Generate the SAS code for distribute action and write into an internal buffer.
   *
   * This will optionally write the file into a WORK.file prior to returning the generated code and buffer.
   *
   * @param writeIntoBuffer
   *          a buffer to write the generated code into.
   * @param writeToFilePath
   *          can be null, a workspace file path can be provided. If null or blank, a temporary file path is created and used.
   * @param opt
   *          option parameters are required for in order to generate code specific for the context of the program's state.
   * @return false if any errors occur during generation
   */
  public boolean generateHPRiskCodeDistributePortfolio(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt)
          throws Exception {
    return generateCode(HPRiskGenActionType.distribute, writeIntoBuffer, writeToFilePath, opt);
  }

  /**
   * Generate the SAS code for running scenarios and write into an internal buffer.
   *
   * This will optionally write the file into a WORK.file prior to returning the generated code and buffer.
   *
   * @param writeIntoBuffer
   *          a buffer to write the generated code into.
   * @param writeToFilePath
   *          can be null, a workspace file path can be provided. If null or blank, a temporary file path is created and used.
   * @param opt
   *          option parameters are required for in order to generate code specific for the context of the program's state.
   * @return false if any errors occur during generation
   */
  public boolean generateHPRiskCodeRunScenarios(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt) throws Exception {
    return generateCode(HPRiskGenActionType.run_scenarios, writeIntoBuffer, writeToFilePath, opt);
  }

  /**
   * Generate the SAS code for running simulation and write into an internal buffer.
   *
   * This will optionally write the file into a WORK.file prior to returning the generated code and buffer.
   *
   * @param writeIntoBuffer
   *          a buffer to write the generated code into.
   * @param writeToFilePath
   *          can be null, a workspace file path can be provided. If null or blank, a temporary file path is created and used.
   * @param opt
   *          option parameters are required for in order to generate code specific for the context of the program's state.
   * @return false if any errors occur during generation
   */
  public boolean generateHPRiskCodeRunSimulation(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt) throws Exception {
    return generateCode(HPRiskGenActionType.run_simulation, writeIntoBuffer, writeToFilePath, opt);
  }

  /**
   * Generate the SAS code for cleaning a hprisk cube and write into an internal buffer.
   *
   * This will optionally write the file into a WORK.file prior to returning the generated code and buffer.
   *
   * @param writeIntoBuffer
   *          a buffer to write the generated code into.
   * @param writeToFilePath
   *          can be null, a workspace file path can be provided. If null or blank, a temporary file path is created and used.
   * @param opt
   *          option parameters are required for in order to generate code specific for the context of the program's state.
   * @return false if any errors occur during generation
   */
  public boolean generateHPRiskCodeCleanCube(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt) throws Exception {
    return generateCode(HPRiskGenActionType.clean, writeIntoBuffer, writeToFilePath, opt);
  }

  /**
   * Generate the SAS code for exporting environment and write into an internal buffer.
   *
   * This will optionally write the file into a WORK.file prior to returning the generated code and buffer.
   *
   * @param writeIntoBuffer
   *          a buffer to write the generated code into.
   * @param writeToFilePath
   *          can be null, a workspace file path can be provided. If null or blank, a temporary file path is created and used.
   * @param opt
   *          option parameters are required for in order to generate code specific for the context of the program's state.
   * @return false if any errors occur during generation
   */
  public boolean generateHPRiskCodeEnvExport(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt) throws Exception {
    return generateCode(HPRiskGenActionType.export, writeIntoBuffer, writeToFilePath, opt);
  }

  /**
   * Generate the SAS code for exporting environment and write into an internal buffer with specify overriding parameters to the options class
   *
   * This will optionally write the file into a WORK.file prior to returning the generated code and buffer.
   *
   * @param writeIntoBuffer
   * @param writeToFilePath
   * @param envName
   * @param projectName
   * @param exportLibName
   * @param statusDatasetName
   * @return false if any errors occur during generation
   */
  public boolean generateHPRiskCodeEnvExport(StringBuilder writeIntoBuffer, String writeToFilePath, String envName, String projectName,
          String exportLibName, String statusDatasetName) throws Exception {
    // Each value is escaped so names containing quotes, backslashes or line breaks stay single Lua
    // string arguments.
    HashMap<HPRiskGeneratorWLua.ARG_NAMES, String> argValues = new HashMap<HPRiskGeneratorWLua.ARG_NAMES, String>();
    argValues.put(ARG_NAMES.env_name, escapeLuaString(envName));
    argValues.put(ARG_NAMES.project_name, escapeLuaString(projectName));
    argValues.put(ARG_NAMES.env_overide_lib, escapeLuaString(exportLibName));
    argValues.put(ARG_NAMES.status_dataset, escapeLuaString(statusDatasetName));
    return generateCode(HPRiskGenActionType.export, writeIntoBuffer, writeToFilePath, argValues);
  }

  /**
   * Generate the SAS code to initialise the distributed grid cube resources for hprisk.
   *
   * This will optionally write the file into a WORK.file prior to returning the generated code and buffer.
   *
   * This code will have no parameter overrides.
   *
   * @param writeIntoBuffer
   *          a buffer to write the generated code into.
   * @param writeToFilePath
   *          can be null, a workspace file path can be provided. If null or blank, a temporary file path is created and used.
   * @return false if any errors occur during generation
   */
  public boolean generateHPRiskGridInit(StringBuilder writeIntoBuffer, String writeToFilePath) throws Exception {
    // A fresh input object passes the null check, and only out_filename is used for grid init.
    return generateCode(HPRiskGenActionType.hprisk_grid_init, writeIntoBuffer, writeToFilePath, new CodeGenHPRiskInput());
  }

  /**
   * Generate the SAS code according to the HPRiskGenActionType and write into an internal buffer.
   *
   * This will optionally write the file into a WORK.file prior to returning the generated code and buffer.
   *
   * @param writeIntoBuffer
   *          a buffer to write the generated code into.
   * @param writeToFilePath
   *          can be null, a workspace file path can be provided. If null or blank, a temporary file path is created and used.
   * @param opt
   *          option parameters are required for in order to generate code specific for the context of the program's state.
   * @return false if any errors occur during generation
   */
  protected boolean generateCode(HPRiskGenActionType action, StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt)
          throws Exception {
    // special action may not require any options
    if (opt == null && action != HPRiskGenActionType.hprisk_grid_init) return true;

    // For the get_ actions the argument array is null, and addArgs then emits an empty argument
    // list.
    String luaModule = getModuleLuaName(action);
    ARG_NAMES[] argNames = getModuleLuaArgNames(action);

    // With neither a buffer nor a file path nothing is generated, and the call counts as a
    // success.
    if (writeIntoBuffer == null && (writeToFilePath == null || writeToFilePath.trim().length() == 0)) {
      log.debug(String.format("HPRisk code will not generate for %s , no output mechanism provided.", luaModule));
      return true;
    }

    boolean tmpFile = false;
    // The temporary file goes in the first WORK directory and is named like
    // mipcode_run_scenarios_3.sas.
    if (isEmpty(writeToFilePath)) {
      tmpFile = true;
      String workpath = getCodeGenContext().getDirectoryService().getSASLibrefDirectoryPaths("WORK").get(0);
      String filename = "mipcode_" + action.name() + "_" + _tmpFileCnt++ + ".sas";
      writeToFilePath = workpath + getFileSep(workpath) + filename;
    }

    HashMap<ARG_NAMES, String> argValues = new HashMap<ARG_NAMES, String>();
    // The path is quoted here so addArgs does not quote it again. fixPathsForLua still doubles any
    // backslashes in it.
    argValues.put(ARG_NAMES.out_filename, '"' + writeToFilePath + '"');
    if (action != HPRiskGenActionType.hprisk_grid_init) {
      // Grid init needs only out_filename. Every other action gets all option-derived arguments.
      fillArguements(argValues, opt);
    }

    StringBuilder luaCode = new StringBuilder(1000);
    luaCode.append("\n       " + luaModule + "(");
    addArgs(argNames, argValues, luaCode);
    luaCode.append(") ");

    // A failure is recorded against the action's error type and rethrown, so the output file is
    // read back only after a successful submission.
    try {
      String code = wrapWithLuaHeaderFooter(luaCode.toString());
      submitSASCode(code);
    } catch (Exception e) {
      log.error("Code generation for hprisk action " + action.name() + " failed. " + e.getMessage(), e);
      addCodeGenerationErrors(getErrorType(action), e, null);
      throw e;
    }

    if (writeIntoBuffer != null) {
      DirectoryService directoryService = getCodeGenContext().getDirectoryService();
      // The Lua module writes the generated SAS program to out_filename, and it is read back from
      // the server here.
      directoryService.readFromServerFile(writeToFilePath, writeIntoBuffer);
    }

    // The exception path never reaches this line, so false means getCodeGenerationErrors already
    // held errors not added by this method.
    return getCodeGenerationErrors().size() == 0;
  }

  protected String wrapWithLuaHeaderFooter(String luaCodeBody) {
    StringBuilder luaCode = new StringBuilder(1000);
    luaCode.append(generateSASAutosLUAPathCode(false));
    // restart gives each submission a fresh Lua state, and terminate releases it afterwards, so
    // nothing carries over between generated programs.
    luaCode.append("\n    proc lua restart; submit; ");
    // Every module name returned by getModuleLuaName is called through this local cgcube.
    luaCode.append("\n       local cgcube=require 'sas.risk.modimp.rskmimpl_codegen_cube'  ");
    if (luaCodeBody != null) luaCode.append(luaCodeBody);
    luaCode.append("\n   endsubmit; run; quit;\n ");
    luaCode.append("\n   proc lua terminate; run;");
    return luaCode.toString();
  }

  /**
   * Fill in a map of name value pairs to be used for the configuration of a distribution or running of scenario code arguments in hprisk code generation.
   *
   * @param args
   * @param opt
   */
  protected void addRiskProjectSpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
    int numOfSimulations = opt.getNumOfSimulations();
    Date runDate = opt.getRunAsOfDate();
    // Locale.ENGLISH keeps month abbreviations in English whatever the default locale, which a SAS
    // date literal needs. For example, 5 March 2021 formats as 05Mar2021.
    SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
    String dateStr = (runDate != null) ? dateFormat.format(runDate) : "";

    String riskEnv = opt.getRiskEnvironmentName();
    String riskProject = opt.getRiskProjectName();
    List<String> crossClassVarListNames = opt.getCrossClassVarNames();
    String crossClassVarNames = formatString(crossClassVarListNames);
    List<String> outVarListNames = opt.getOutputVarNames();
    String outVarNames = formatString(outVarListNames);

    ConfigEntry[] config = {
            new ConfigEntry(ConfigEntryKeys.HP_RISKENV, riskEnv),
            new ConfigEntry(ConfigEntryKeys.HP_RISKPROJECT, riskProject),
            new ConfigEntry(ConfigEntryKeys.HP_OUTVARS, outVarNames),
            new ConfigEntry(ConfigEntryKeys.HP_RUN_DATE, dateStr),
            new ConfigEntry(ConfigEntryKeys.HP_CROSSCLASS, crossClassVarNames),
            new ConfigEntry(ConfigEntryKeys.HP_NUM_SIMULATIONS, numOfSimulations)};
    // The summary records the values as given, before the emptiness checks below decide which ones
    // become arguments.
    recordConfigDataSummary(CodeGenSteps.cgConfigHPRisk.getMessage(), config);

    // Add the generated code parameters
    if (!isEmpty(riskEnv)) args.put(ARG_NAMES.env_name, escapeLuaString(riskEnv));
    if (!isEmpty(riskProject)) args.put(ARG_NAMES.project_name, escapeLuaString(riskProject));
    if (opt.isReExportDisabled()) args.put(ARG_NAMES.export_lib_disabled, "YES");
    // Zero or a negative count leaves num_simulations as nil.
    if (numOfSimulations > 0) args.put(ARG_NAMES.num_simulations, Integer.toString(numOfSimulations));
    if (!isEmpty(outVarNames)) args.put(ARG_NAMES.output_vars, outVarNames);

    // prior cube is being used, no re-configuration of the prior cube is allowed
    if (isEmpty(opt.getSourceCubeName())) {
      if (!isEmpty(dateStr)) args.put(ARG_NAMES.run_date, dateStr);
      if (!isEmpty(crossClassVarNames)) args.put(ARG_NAMES.cc_vars, crossClassVarNames);
    }

    String adv_proc_hprisk_args = opt.getAdv_proc_hprisk_args();
    // This is checked for null only, so an empty string is emitted as "" rather than nil. The same
    // holds for the other advanced options below.
    if (adv_proc_hprisk_args != null) {
      args.put(ARG_NAMES.adv_proc_hprisk_args, adv_proc_hprisk_args);
    }

    String adv_cross_class_vars = opt.getAdv_cross_class_vars();
    if (adv_cross_class_vars != null) {
      args.put(ARG_NAMES.adv_cross_class_vars, adv_cross_class_vars);
    }

    String adv_output = opt.getAdv_output();
    if (adv_output != null) {
      args.put(ARG_NAMES.adv_output, adv_output);
    }

    String adv_query = opt.getAdv_query();
    if (adv_query != null) {
      args.put(ARG_NAMES.adv_query, adv_query);
    }

    if (opt.isBackTesting()) {
      args.put(ARG_NAMES.is_back_testing, "YES");
    }
  }

  /**
   * Fill in a map of name value pairs to be used for the configuration of a distribution or running of scenario code arguments in hprisk code generation.
   *
   * @param args
   * @param opt
   */
  protected void addPortfolioSpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
    String portfolioFullName = opt.getPortfolioDatasetName();

    String portfolioKey = opt.getPortfolioKey();
    if (!isEmpty(portfolioFullName)) args.put(ARG_NAMES.portfolio_dataset, portfolioFullName);

    // Only the product column is escaped. The portfolio dataset name is passed unescaped.
    if (!isEmpty(portfolioKey)) args.put(ARG_NAMES.insttype_col, escapeLuaString(portfolioKey));
  }

  /**
   * Fill in a map of name value pairs to be used for the configuration of a distribution or running of scenario code arguments in hprisk code generation.
   *
   * @param args
   * @param opt
   */
  protected void addCounterpartySpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
    String counterpartyFullName = opt.getCounterpartyDatasetName();
    if (!isEmpty(counterpartyFullName)) {
      args.put(ARG_NAMES.counterparty_dataset, counterpartyFullName);
      // The ID variable is derived from the counterparty dataset and is only set when that dataset
      // is set.
      String counterpartyID = getCounterpartyIDVar(counterpartyFullName);
      args.put(ARG_NAMES.counterparty_id_var, counterpartyID);
    }
  }

  /**
   * Fill in a map of name value pairs to be used for the configuration of a distribution or running of scenario code arguments in hprisk code generation.
   *
   * @param args
   * @param opt
   */
  protected void addMitigationSpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
    String mitigationFullName = opt.getMitigationDatasetName();
    if (!isEmpty(mitigationFullName)) {
      args.put(ARG_NAMES.mitigation_dataset, mitigationFullName);
    }
  }

  /**
   * Fill in a map of name value pairs to be used for the configuration of a distribution or running of scenario code arguments in hprisk code generation.
   *
   * @param args
   * @param opt
   */
  protected void addGridSpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
    DirectoryService directoryService = getDirectoryService();

    String cubeName = opt.getCubeName();
    int gridNWorkerNodes = 0;
    try {
      // On failure the error is only written to the user log and gridNWorkerNodes stays 0, so the
      // requested node count is used below without validation.
      gridNWorkerNodes = directoryService.getNumWorkerNodesFromGridNodesDS();
    } catch (MimInternalErrorException e) {
      if (e.getErrorType() == MimErrorType.ZERO_WORKER_NODES) {
        writeErrorMsgUserLog(new CodeGenError(CodeGenErrorType.zeroWorkerNodeInGridNodesDS, e, new Object[] {
                "gridnodes" }), null);
      } else {
        writeErrorMsgUserLog(new CodeGenError(CodeGenErrorType.gridNodesDSFailed, e, new Object[] {
                "gridnodes" }), null);
      }
    }
    
    String gridNNodes = "";
    String nodeDS = null;
    // This branch runs for any non-negative worker count, including after a failed lookup, and
    // always leaves gridNNodes holding a number. So the grid configuration fallback further down
    // only applies to the raw requested value set in the else branch.
    if (gridNWorkerNodes >= 0) {
      if (isEmpty(opt.getSourceCubeName())) {
        if (gridNWorkerNodes > 0) writeInfoMsgLog("code_gen.info.grid.nodes.ds.fmt", null, new Object[] { "gridnodes" });
      }
      
      int nNodes = 0;
      try { 
        // getNumberNodes returns a string. A null or non-numeric value throws here and leaves
        // nNodes at 0.
        nNodes = Integer.valueOf(opt.getNumberNodes()); 
      } catch (Exception e){}

      // fall back to the worker node count when no valid node count was requested
      if ( nNodes > 0 && nNodes <= gridNWorkerNodes || gridNWorkerNodes <= 0 ) {
        gridNNodes = Integer.toString(nNodes);
      } else {
        nNodes = gridNWorkerNodes;
        gridNNodes = Integer.toString(nNodes);
      }
      // The node dataset is gridnodes in the work group library, e.g. a work group libname of WG
      // gives WG.gridnodes.
      nodeDS = getLibrefs().getWorkGroupLibname() + "." + "gridnodes";
    } else {
      // A negative worker count skips validation and passes the requested node string through
      // unchanged, which may be null or empty.
      gridNNodes = opt.getNumberNodes(); // unable to retrieve the number
    }
    
    Integer gridThreads = opt.getNumberThreads(); 
    // if CUBE is being reused these values must not be overriden on generated program
    // but passed on directly to preserve original state of cube.
    if (isEmpty(opt.getSourceCubeName())) {
      // This is only reached for a new cube. "ALL" is used when the grid configuration returns no
      // value either.
      if (isEmpty(gridNNodes)) {
        try {
          gridNNodes = gridConfigurationService.getGridNNodes();
          if (isEmpty(gridNNodes)) gridNNodes = "ALL";
        } catch (Exception e) {
          log.error("Failed to retrieve grid node number. " + e.getMessage(), e);
          writeErrorMsgUserLog(new CodeGenError(CodeGenErrorType.gridOptionNNodesFailed, e), null);
        }
      } 
      
      // get the number of threads from the grid configuration much as the number of nodes
      if (gridThreads <= 0) {
        try {
          gridThreads = gridConfigurationService.getGridNThreads();
        } catch (Exception e) {
          log.error("Failed to retrieve grid thread number. " + e.getMessage(), e);
          writeErrorMsgUserLog(new CodeGenError(CodeGenErrorType.gridOptionsNThreadsFailed, e), null);
        }
      }
    }

    // SOURCE CUBE LOCATION
    String sourceCube = opt.getSourceCubeName();
    String sourceCubeWorkspaceFilePath = "";
    if (!isEmpty(sourceCube)) {
      sourceCubeWorkspaceFilePath = opt.getSourceCubeWorkspaceFilePath();
    }

    // GRID EXPORT LOCATION FOR CUBE
    String gridDirPath = null;
    try {
      gridDirPath = directoryService.getGridFilePath();
    } catch (Exception e) {
      log.error("Failed to retrieve grid path . " + e.getMessage(), e);
      writeErrorMsgUserLog(new CodeGenError(CodeGenErrorType.gridOptionsPrefixPathFailed, e), null);
    }
    String cubeGridFilePath = "";
    // The path stays empty when the grid path lookup failed or returned nothing.
    if (!isEmpty(gridDirPath)) cubeGridFilePath = gridDirPath + getFileSep(gridDirPath) + cubeName;

    // LOCAL EXPORT LOCATION FOR CUBE
    String workspaceCubeDirPath = opt.getCubeWorkspaceDirectoryPath();
    String cubeWorkspaceFilePath = "";
    if (!isEmpty(workspaceCubeDirPath)) cubeWorkspaceFilePath = workspaceCubeDirPath + getFileSep(workspaceCubeDirPath) + cubeName;

    // Log details
    ConfigEntry[] config = new ConfigEntry[] {
            new ConfigEntry(ConfigEntryKeys.HP_SOURCECUBENAME, sourceCube),
            new ConfigEntry(ConfigEntryKeys.HP_CUBEWORKSPACEPATH, cubeGridFilePath),
            new ConfigEntry(ConfigEntryKeys.HP_CUBEDESCGRIDPATH, cubeWorkspaceFilePath),
            new ConfigEntry(ConfigEntryKeys.HP_CUBE_GRIDPATH, gridDirPath),
            new ConfigEntry(ConfigEntryKeys.HP_SOURCECUBEFILEPREFIX, sourceCubeWorkspaceFilePath),
            new ConfigEntry(ConfigEntryKeys.HP_NODES, gridNNodes),
            new ConfigEntry(ConfigEntryKeys.HP_NTHREADS, gridThreads) };
    recordConfigDataSummary(CodeGenSteps.cgConfigHPRisk.getMessage(), config);

    // Nulls become empty strings so quote never receives null.
    if (gridDirPath == null) gridDirPath = "";
    if (workspaceCubeDirPath == null) workspaceCubeDirPath = "";
    if (sourceCubeWorkspaceFilePath == null) sourceCubeWorkspaceFilePath = "";

    // grid_write_cube_path and local_write_cube_path are directory paths, and cubeGridFilePath is
    // only logged. cube_descriptor is the workspace directory joined with the cube name, e.g.
    // /ws/cubes and c1 give /ws/cubes/c1.
    args.put(ARG_NAMES.grid_write_cube_path, quote(gridDirPath));
    args.put(ARG_NAMES.local_write_cube_path, quote(workspaceCubeDirPath));
    args.put(ARG_NAMES.cube_descriptor, quote(cubeWorkspaceFilePath));

    // fill in nodes parameters
    if (isEmpty(opt.getSourceCubeName())) {
      args.put(ARG_NAMES.node_ds, nodeDS);
      args.put(ARG_NAMES.num_grid_nodes, gridNNodes);
      if (gridThreads != null) args.put(ARG_NAMES.num_grid_threads, Integer.toString(gridThreads));
    } else {
      args.put(ARG_NAMES.prior_cube_descriptor, quote(sourceCubeWorkspaceFilePath));
    }
  }

  /**
   * Add trace options
   *
   * @param args
   * @param opt
   */
  protected void addTraceDebugArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
    String traceLevel = opt.getTraceLevel();
    Integer traceMaxprint = opt.getTraceMaxprint();
    String traceInstids = opt.getTraceInstids();
    String suboridinateMethodsFlag = opt.isSuboridinateMethodsFlag() ? "yes" : "no";

    // The value is trimmed and only double quotes are escaped, e.g. a"b becomes a\"b. Backslashes
    // are kept as they are.
    if (!isEmpty(traceInstids)) traceInstids = traceInstids.trim().replaceAll("\"", "\\\\\"");

    String traceMethods = opt.getTraceMethods();
    if (!isEmpty(traceLevel)) {
      args.put(ARG_NAMES.trace_level, escapeLuaString(traceLevel));
    }
    // Values below 1 leave trace_maxprint as nil.
    if (traceMaxprint != null && traceMaxprint >= 1) {
      args.put(ARG_NAMES.trace_maxprint, traceMaxprint.toString());
    }
    if (!isEmpty(traceInstids)) {
      args.put(ARG_NAMES.trace_instids, traceInstids);
    }
    if (!isEmpty(traceMethods)) {
      args.put(ARG_NAMES.trace_methods, escapeLuaString(traceMethods));
    }

    // This is always set, so the Lua side always receives "yes" or "no".
    args.put(ARG_NAMES.trace_subordinates, suboridinateMethodsFlag);
  }

  /**
   * Escapes backslashes, double quotes and line breaks so the value can be passed as a double quoted Lua string.
   *
   * @param value
   * @return
   */
  private static String escapeLuaString(String value) {
    // A null result put into the argument map reads back as null, so addArgs emits nil for it.
    if (value == null) return null;
    // Backslashes are doubled first so the backslashes added by the later replacements are not
    // doubled again. For example, a"b\c becomes a\"b\\c, and a line break becomes the two
    // characters \n.
    return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
  }

  /**
   * Get the workspace cube path which is the workspace directory path, a file separator and the cube name
   *
   * @param workspaceDirPath
   * @param cubeName
   * @return
   */
  protected String getWorkspaceCubePath(String workspaceDirPath, String cubeName) {
    // An empty directory yields the bare cube name. An empty cube name yields "" even when a
    // directory is given.
    if (isEmpty(workspaceDirPath)) return cubeName;
    if (isEmpty(cubeName)) return "";

    char fileSep = getFileSep(workspaceDirPath);
    String cubeWorkspaceFilePath = workspaceDirPath + fileSep + cubeName;
    return cubeWorkspaceFilePath;
  }

  /**
   * Fill in a map of name value pairs to be used for the configuration of a distribution or running of scenario code arguments in hprisk code generation.
   *
   * @param args
   * @param opt
   */
  protected void addResultsSpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
    // Results/Output configurations
    String resultsLib = opt.getLibrefs().getResultsLibname();

    // SCENARIO RESULTS
    String scenResname = opt.getScenResResultName();
    // The scenario results name defaults to the cube name.
    if (isEmpty(scenResname)) scenResname = opt.getCubeName();

    String exportLib = opt.getLibrefs().getHpExportLibname();

    // Source cube dir path must be converted to a workspace file path, we cannot use filename alone.
    String cubeWorkspaceDirectoryPath = opt.getCubeWorkspaceDirectoryPath();
    // The joined path is only used for the configuration summary.
    String cubeWorkspaceFilePath = getWorkspaceCubePath(cubeWorkspaceDirectoryPath, opt.getCubeName());

    boolean isDebugOn = isDebugOn();
    boolean removeCube = opt.isRemoveCubeEnabled();
    String currencyCode = opt.getCurrencyCode();
    if (currencyCode == null) currencyCode = "";
    String statusDS = opt.getStatusDatasetName();

    // Log configuration summary
    ConfigEntry[] config = {
            new ConfigEntry(ConfigEntryKeys.HP_CUBEFILEPREFIX, cubeWorkspaceFilePath),
            new ConfigEntry(ConfigEntryKeys.HP_RESULTS_LIB, resultsLib),
            new ConfigEntry(ConfigEntryKeys.HP_EXPORT_LIB, exportLib),
            new ConfigEntry(ConfigEntryKeys.HP_RESULTS_SCENRES_DS, scenResname),
            new ConfigEntry(ConfigEntryKeys.HP_CLEAN_CUBE, String.valueOf(removeCube)),
            new ConfigEntry(ConfigEntryKeys.HP_DEBUG_ON, String.valueOf(isDebugOn)),
            new ConfigEntry(ConfigEntryKeys.HP_CUBENAME, opt.getCubeName()),
            new ConfigEntry(ConfigEntryKeys.HP_CURRENCY_CODE, currencyCode) };
    recordConfigDataSummary(CodeGenSteps.cgConfigHPRisk.getMessage(), config);

    args.put(ARG_NAMES.cube_prefix, quote(opt.getCubeName()));

    // exportLib may be empty, no additional defaults are applied.
    exportLib = (!isEmpty(exportLib) ? exportLib.trim() : "");

    // when reusing a source cube, the export lib is passed as the environment override lib
    if (!isEmpty(opt.getSourceCubeName())) {
      args.put(ARG_NAMES.env_overide_lib, exportLib);
    } else {
      args.put(ARG_NAMES.export_libname, exportLib);
    }

    if (!isEmpty(resultsLib)) args.put(ARG_NAMES.results_lib, resultsLib);
    if (!isEmpty(scenResname)) args.put(ARG_NAMES.scen_resname, scenResname);
    // Flags are emitted as "YES" when set and stay nil otherwise.
    if (isDebugOn) args.put(ARG_NAMES.debug_enabled, "YES"); // BOOLEAN ARG
    if (!isEmpty(statusDS)) args.put(ARG_NAMES.status_dataset, statusDS);
    if (removeCube) args.put(ARG_NAMES.clean_cube, "YES"); // BOOLEAN ARG
    if (!isEmpty(currencyCode)) args.put(ARG_NAMES.currency_code, currencyCode);
  }

  /**
   * Fill in a map of name value pairs to be used for the configuration of a distribution or running of scenario code arguments in hprisk code generation.
   *
   *
   * @param args
   * @param opt
   */
  protected void addEconDataArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
    CodeGenLibrefs librefs = opt.getLibrefs();
    String econDatasetsLibname = librefs.getGeneratedDataLibname();
    String econInputLibname = librefs.getEconomicDataLibname();

    EconDatasets econDatasets = opt.getEconDatasets();
    String econScenarioName = "";
    String econCurrentName = "";
    String econHistoricName = "";

    if (econDatasets != null) {
      // The econ dataset names are qualified with the generated data library. Without econDatasets
      // all three stay empty and no econ arguments are set.
      econScenarioName = econDatasetsLibname + "." + econDatasets.getScenarioDatasetName();
      econCurrentName = econDatasetsLibname + "." + econDatasets.getCurrentDatasetName();
      econHistoricName = econDatasetsLibname + "." + econDatasets.getHistoryDatasetName();
    }

    String econSimulationFullName = opt.getEconSimulationDatasetName();

    // Log configuration summary
    ConfigEntry[] config = {
            new ConfigEntry(ConfigEntryKeys.HP_ECON_CURRENT, econCurrentName),
            new ConfigEntry(ConfigEntryKeys.HP_SCENARIO, econScenarioName),
            new ConfigEntry(ConfigEntryKeys.HP_ECON_HISTORICAL, econHistoricName),
            new ConfigEntry(ConfigEntryKeys.HP_ECON_SIM_DATA, econSimulationFullName) };
    recordConfigDataSummary(CodeGenSteps.cgConfigHPRisk.getMessage(), config);

    if (!isEmpty(econCurrentName)) args.put(ARG_NAMES.curr_econ_dataset, econCurrentName);

    // Does the econ data have history?
    Date runDate = opt.getRunAsOfDate();
    SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
    String dateStr = (runDate != null) ? dateFormat.format(runDate) : "";
    // The historic dataset is passed only when the economic input data has rows before the run
    // date. With no run date, hasHistory returns false and history is omitted.
    if (econDatasets != null && hasHistory(econDatasets.getEconomicDataName(), econInputLibname, dateStr)) {
      args.put(ARG_NAMES.hist_econ_dataset, econHistoricName);
    }
    if (!isEmpty(econScenarioName)) args.put(ARG_NAMES.scenarios_dataset, econScenarioName);
    if (!isEmpty(econSimulationFullName)) args.put(ARG_NAMES.econsim_dataset, econSimulationFullName);
  }

  /**
   * Checks if any dataset of the economic data has rows with a date before the date specified.
   *
   * @param econDataDirName
   * @param libname
   * @param runAsOfDate
   * @return
   */
  public boolean hasHistory(String econDataDirName, String libname, final String runAsOfDate) {
    DirectoryService directoryService = getCodeGenContext().getDirectoryService();
    final List<String> datasets = directoryService.getEconDataSetNames(econDataDirName);
    String libref;
    String path;
    // A name that carries a libref uses the part before the first dot as an existing libref.
    // Otherwise the econ data directory is assigned to _MIPTB for the call.
    if (DirectoryHelper.isEconDataWithLibref(econDataDirName)) {
      String[] parts = econDataDirName.split("\\.");
      libref = parts[0];
      path = null;
    } else {
      libref = "_MIPTB";
      path = directoryService.getEconDataDirPath(econDataDirName);
    }
    return directoryService.executeWithinLibref(libref, path, false, new DirectoryHelper.LibrefCallable<Boolean>() {

      @Override
      public Boolean call(String libref, String datasetName, String librefPath) {
        boolean hasHistory = false;
        // The loop stops at the first dataset with a row before the run date. An empty dataset
        // list gives false.
        for (String dataset : datasets) {
          dataset = libref + "." + dataset;
          hasHistory = HPRiskGeneratorWLua.this.hasHistory(dataset, runAsOfDate);
          if (hasHistory) {
            break;
          }
        }
        return hasHistory;
      }
    });
  }

  /**
   * Checks if the dataset name specified has rows with date is before date specified.
   *
   * @param dataset
   * @param runAsOfDate
   * @return
   */
  public boolean hasHistory(String dataset, String runAsOfDate) {
    if (isEmpty(dataset)) return false;
    if (isEmpty(runAsOfDate)) return false;

    boolean hasRows = false;
    Statement stmt = null;
    ResultSet rs = null;

    try {
      stmt = getCodeGenContext().getSASJDBCConnection().createStatement();
      // Only the existence of a first row is used, so a small fetch size avoids pulling more rows.
      stmt.setFetchSize(2);
      // This produces, for example, select * from MYLIB.RATES where date < '05Mar2021'd. The
      // dataset needs a column named date.
      rs = stmt.executeQuery(String.format("select * from %s where date < '%s'd", dataset, runAsOfDate));
      hasRows = rs.next();
    } catch (Exception e) {
      log.debug(e.getLocalizedMessage());
    } finally {
      if (stmt != null) {
        try {
          // Closing the statement also closes its result set, as JDBC requires.
          stmt.close();
        } catch (Exception w) {
          /* Ignore */}
      }
    }
    return hasRows;
  }

  @Override
  protected void submitSASCode(String code) throws Exception {
    WorkspaceServiceInterface workspace = getCodeGenContext().getWorkspaceServiceInterface();
    SubmitSASHelper sh = new SubmitSASHelper(workspace, code);
    try {
      sh.submitSASCode();
    } finally {
      try {
        // Logs are written even when submission fails. A failure while writing them is swallowed
        // so it cannot replace the submission's exception.
        sh.writeLogs(getCGUserLog());
      } catch (Exception e) {
        /* ignore */}
    }
  }

  /**
   * Get the LUA module per HPRiskGenActionType
   *
   *
   * @param action
   * @return
   */
  protected String getModuleLuaName(HPRiskGenActionType action) {
    switch (action) {
      case distribute:
        return "cgcube.write_portfolio_distribute";

      case clean:
        return "cgcube.write_clean_cube";

      case export:
        return "cgcube.write_env_export";

      case run_scenarios:
        return "cgcube.write_run_scenarios";

      case run_simulation:
        return "cgcube.write_run_simulation";

      case distribute_and_run_scenarios:
        return "cgcube.write_distribute_and_run_scenarios";

      case hprisk_grid_init:
        return "cgcube.write_hprisk_init";

      case get_default_proc_hprisk_args:
        return "cgcube.get_default_adv_prochprisk_args";

      case get_cross_class_vars:
        return "cgcube.get_crossclassvars";

      case get_default_aggregation_levels:
        return "cgcube.get_default_aggregation_levels";

      case get_default_output_datasets:
        return "cgcube.get_default_output_datasets";

    }
    // Any action not listed above yields null.
    return null;
  }

  /**
   * Fill in all module arguments from the given options
   *
   * @param moduleArguements
   * @param opt
   */
  protected void fillArguements(Map<ARG_NAMES, String> moduleArguements, CodeGenHPRiskInput opt) throws Exception {
    if (opt == null) return;

    Map<ARG_NAMES, String> args = new HashMap<ARG_NAMES, String>();

    // The helpers fill a separate map that is merged last. A helper that sets a key already set by
    // an earlier helper overwrites it.
    addGridSpecificArguements(args, opt); // config
    addResultsSpecificArguements(args, opt); // config
    addEconDataArguements(args, opt);// config
    addPortfolioSpecificArguements(args, opt);// config
    addCounterpartySpecificArguements(args, opt);// config
    addMitigationSpecificArguements(args, opt);// config
    addRiskProjectSpecificArguements(args, opt);// config
    addTraceDebugArguements(args, opt);// config

    moduleArguements.putAll(args);
  }

  /**
   * Get the LUA module arguments per HPRiskGenActionType
   *
   * @param action
   * @return an ordered set of argument keys to be used for order of code generation.
   */
  protected ARG_NAMES[] getModuleLuaArgNames(HPRiskGenActionType action) {
    // The get_ actions are absent here. They pass their own argument arrays to
    // generateCodeForDefaultModules.
    switch (action) {
      case distribute:
        return DISTRIBUTE_PORTFOLIO_ARGS;

      case clean:
        return CLEAN_CUBE_ARGS;

      case export:
        return ENV_EXPORT_ARGS;

      case run_scenarios:
        return RUN_SCENARIOS_ARGS;

      case run_simulation:
        return RUN_SIMULATION_ARGS;

      case distribute_and_run_scenarios:
        return DISTRIBUTE_AND_RUN_ARGS;

      case hprisk_grid_init:
        return HPRISK_GRID_INIT_ARGS;

    }
    return null;
  }

  /**
   * Get the error type per HPRiskGenActionType
   *
   * @param action
   * @return
   */
  protected CodeGenErrorType getErrorType(HPRiskGenActionType action) {
    switch (action) {
      case distribute:
        return CodeGenErrorType.hpRiskCodeGenDistributeFailed;

      case clean:
        return CodeGenErrorType.hpRiskCodeGenCleanCubeFailed;

      case export:
        return CodeGenErrorType.hpRiskCodeGenEnvExportFailed;

      case run_scenarios:
        return CodeGenErrorType.hpRiskCodeGenRunScenariosFailed;

      case run_simulation:
        return CodeGenErrorType.hpRiskCodeGenRunSimulationFailed;

      case distribute_and_run_scenarios:
        // This shares the error type of the plain distribute action.
        return CodeGenErrorType.hpRiskCodeGenDistributeFailed;

      case get_default_proc_hprisk_args:
        return CodeGenErrorType.hpRiskCodeGenDefaultProcHPRiskArgsFailed;

      case get_cross_class_vars:
        return CodeGenErrorType.hpRiskCodeGenCrossClassVarsFailed;

      case get_default_aggregation_levels:
        return CodeGenErrorType.hpRiskCodeGenCrossAggregationLevelsFailed;

      case get_default_output_datasets:
        return CodeGenErrorType.hpRiskCodeGenOutputDataSetsFailed;
    }
    // hprisk_grid_init and any action not listed yield null.
    return null;
  }

  /**
   * Appends arguments and values to the specified buffer.
   *
   * @param orderedArgNames
   *          the argument names in the order to be appended
   * @param values
   *          the values for each argument
   * @param codeBuffer
   *          a string buffer to append to
   */
  protected void addArgs(ARG_NAMES[] orderedArgNames, Map<ARG_NAMES, String> values, StringBuilder codeBuffer) {
    final String indent = "\n         ";
    if (orderedArgNames == null || orderedArgNames.length == 0) return;
    int numArgs = orderedArgNames.length;
    int lastArgIdx = numArgs - 1;
    for (int i = 0; i < numArgs; i++) {
      // Arguments are positional. The order of orderedArgNames must match the parameter order of
      // the Lua function, and a name with no value is emitted as nil so later arguments keep their
      // place.
      String argValue = values.get(orderedArgNames[i]);
      codeBuffer.append(indent);
      if (argValue != null) {
        // check the class instance object and format specifically as needed
        if (argValue instanceof String) {
          argValue = fixPathsForLua(orderedArgNames[i], argValue);
          argValue = fixArgsWithMultipleLinesForLUA(orderedArgNames[i], argValue);
          argValue = fixAdvOptionsArgsForLUA(orderedArgNames[i], argValue);
          // quote unless already quoted
          if (!argValue.trim().startsWith("\"")) {
            argValue = '"' + argValue + '"';
          }
        }
        codeBuffer.append(argValue);
      } else {
        codeBuffer.append("nil");
      }
      if (i != lastArgIdx) codeBuffer.append(',');
    }
  }

  /**
   * Lua will interpret \t \f as special characters, in any event it fails to see that path characters should not be processed. Lua requires escaping of
   * path separator character is '\\'.
   *
   * @param argname
   * @param value
   * @return
   */
  private String fixPathsForLua(ARG_NAMES argname, String value) {
    if (value == null) return value;
    if (argname == null) return value;

    // Only these arguments are treated as file paths. cube_prefix is included even though it holds
    // the cube name, so backslashes in a cube name are doubled too.
    boolean is_path = (argname == ARG_NAMES.out_filename || argname == ARG_NAMES.cube_descriptor || argname == ARG_NAMES.cube_prefix
            || argname == ARG_NAMES.prior_cube_descriptor || argname == ARG_NAMES.local_write_cube_path || argname == ARG_NAMES.grid_write_cube_path);
    if (!is_path) return value;

    if (value.indexOf("\\") != -1) {
      // Doubled backslashes are first collapsed to single ones and then every backslash is
      // doubled, so a value that arrives already escaped is not escaped twice. For example,
      // C:\\work\cube becomes C:\work\cube and then C:\\work\\cube.
      value = value.replaceAll("\\\\\\\\", "\\\\");
      value = value.replaceAll("\\\\", "\\\\\\\\");
    }
    return value;
  }

  /**
   * Escapes double quotes and line breaks in advanced option values so they can be passed as Lua strings.
   *
   * @param argname
   * @param value
   * @return
   */
  private String fixAdvOptionsArgsForLUA(ARG_NAMES argname, String value) {
    if (value == null) return value;
    if (argname == null) return value;

    boolean isAdvOptions = (argname == ARG_NAMES.adv_proc_hprisk_args || argname == ARG_NAMES.adv_cross_class_vars || argname == ARG_NAMES.adv_output
            || argname == ARG_NAMES.adv_query);

    if (!isAdvOptions) return value;

    if (value.indexOf('"') != -1) {
      // Only double quotes and line breaks are escaped here. Backslashes already in the value
      // reach Lua unchanged and are read as Lua escapes.
      value = value.replaceAll("\"", "\\\\\"");
    }
    if (value.indexOf('\n') != -1) {
      // The replacement puts a backslash before the real line break. A double-quoted Lua string
      // reads that as an embedded newline, so multi-line option text stays one argument.
      value = value.replaceAll("\n", "\\\\\n");
    }

    return value;
  }

  /**
   * Lua will interpret \n characters in multiples line parameters string value
   *
   * @param argname
   * @param value
   * @return
   */
  private String fixArgsWithMultipleLinesForLUA(ARG_NAMES argname, String value) {
    if (value == null) return value;
    if (argname == null) return value;

    boolean needtoBeFixed = (argname == ARG_NAMES.cc_vars || argname == ARG_NAMES.output_vars);

    if (!needtoBeFixed) return value;

    if (value.indexOf('\n') != -1) {
      // Line breaks get the same backslash treatment as the advanced options. Double quotes are
      // not escaped for these arguments.
      value = value.replaceAll("\n", "\\\\\n");
    }
    return value;
  }

  public String getDefaultAdvProcHpriskArgs(@NotNull RunInstanceType runInstanceType, String counterpartyDS, String mitigationDS) throws Exception {
    ARG_NAMES[] argNames = DEFAULT_ADV_PROC_HPRISK_ARGS;
    HashMap<ARG_NAMES, String> argValues = new HashMap<ARG_NAMES, String>();
    // Values here are quoted directly and not escaped. addArgs sees the leading quote and leaves
    // them unchanged.
    argValues.put(ARG_NAMES.run_instance_type, '"' + runInstanceType.toString() + '"');

    if (!isEmpty(counterpartyDS)) {
      String counterpartyID = getCounterpartyIDVar(counterpartyDS);
      argValues.put(ARG_NAMES.counterparty_id_var, '"' + counterpartyID + '"');
    }
    if (!isEmpty(mitigationDS)) {
      argValues.put(ARG_NAMES.mitigation_dataset, '"' + mitigationDS + '"');
    }

    return generateCodeForDefaultModules(argNames, argValues, HPRiskGenActionType.get_default_proc_hprisk_args, getCodeGenContext()
            .getWorkspaceServiceInterface());
  }

  /**
   * Get the default cross class vars
   *
   * @param datasetName
   * @return
   * @throws Exception
   */
  public String getDefaultCrossClassVars(@NotNull String datasetName) throws Exception {
    List<String> crossClassVars = getCharCrossClassVarsFromPortfolio(datasetName);

    return getDefaultCrossClassVars(crossClassVars);
  }

  /**
   * Get the default cross class vars
   *
   * @param crossClassVars
   * @return
   * @throws Exception
   */
  public String getDefaultCrossClassVars(@NotNull List<String> crossClassVars) throws Exception {

    ARG_NAMES[] argNames = CROSS_CLASS_VARS;
    HashMap<ARG_NAMES, String> argValues = new HashMap<ARG_NAMES, String>();

    String crossClassVarNames = formatString(crossClassVars);
    argValues.put(ARG_NAMES.cc_vars, '"' + crossClassVarNames + '"');

    return generateCodeForDefaultModules(argNames, argValues, HPRiskGenActionType.get_cross_class_vars, getCodeGenContext().getWorkspaceServiceInterface());
  }

  /**
   * Get the default aggregation levels
   *
   * @param runInstanceType
   * @param portfolioDS
   * @return
   * @throws Exception
   */
  public String getDefaultAggregationLevels(@NotNull RunInstanceType runInstanceType, @NotNull String portfolioDS) throws Exception {
    ARG_NAMES[] argNames = DEFAULT_AGGREGATION_LEVELS;
    HashMap<ARG_NAMES, String> argValues = new HashMap<ARG_NAMES, String>();
    argValues.put(ARG_NAMES.run_instance_type, '"' + runInstanceType.toString() + '"');

    String instTypeCol = getPortfolioProductVar(portfolioDS);
    argValues.put(ARG_NAMES.insttype_col, '"' + instTypeCol + '"');

    return generateCodeForDefaultModules(argNames, argValues, HPRiskGenActionType.get_default_aggregation_levels, getCodeGenContext()
            .getWorkspaceServiceInterface());
  }

  /**
   * Get the default output datasets
   *
   * @param runInstanceType
   * @return
   * @throws Exception
   */
  public String getDefaultOutputDataSets(@NotNull RunInstanceType runInstanceType) throws Exception {
    String resultLib = getLibrefs().getResultsLibname();
    return getDefaultOutputDataSets(runInstanceType, resultLib);
  }

  /**
   * Get the default output datasets
   *
   * @param runInstanceType
   * @param resultLib
   *          result lib name
   * @return
   * @throws Exception
   */
  public String getDefaultOutputDataSets(@NotNull RunInstanceType runInstanceType, String resultLib) throws Exception {
    ARG_NAMES[] argNames = DEFAULT_OUTPUT_DATASETS;
    HashMap<ARG_NAMES, String> argValues = new HashMap<ARG_NAMES, String>();
    argValues.put(ARG_NAMES.run_instance_type, '"' + runInstanceType.toString() + '"');

    // Without a results library the argument is nil.
    if (!isEmpty(resultLib)) {
      argValues.put(ARG_NAMES.results_lib, '"' + resultLib + '"');
    }
    return generateCodeForDefaultModules(argNames, argValues, HPRiskGenActionType.get_default_output_datasets, getCodeGenContext()
            .getWorkspaceServiceInterface());
  }

  /**
   * Run the generation of the specified module in the workspace and return the output variable containing the result of the run.
   *
   *
   * @param argNames
   *          - the ordered array of arguments
   * @param argValues
   *          a map of values for each argument
   * @param action
   * @param workspaceServiceInterface
   * @return the generated code
   */
  protected String generateCodeForDefaultModules(ARG_NAMES[] argNames, HashMap<ARG_NAMES, String> argValues, HPRiskGenActionType action,
          WorkspaceServiceInterface workspaceServiceInterface) throws Exception {
    String luaModule = getModuleLuaName(action);

    try {
      String luaCode = generateLUACodeForDefaultModule(argNames, argValues, luaModule);
      String sasCode = wrapWithLuaCodeForDefaultModule(luaCode);
      submitSASCode(sasCode);
    } catch (Exception e) {
      log.error("Code generation for hprisk action " + action.name() + " failed. " + e.getMessage(), e);
      addCodeGenerationErrors(getErrorType(action), e, null);
      throw e;
    }

    // read back the macro variable that the Lua code set with the module result
    List<String> items = Arrays.asList(macroVarForDefaultCode);
    DataServiceInterface dataService = workspaceServiceInterface.getDataService(null);
    GetOutputVariablesResponse outputVariables = SubmitUtils.getMacroOutputVars(items, dataService);
    String code = SubmitUtils.getMacroVariableValue(outputVariables, macroVarForDefaultCode);
    return code;
  }

  /**
   * Used to generate the LUA code body which will be wrapped with LUA session start and term PROCs
   *
   * @param argNames
   *          - the ordered array of arguments
   * @param argValues
   *          a map of values for each argument
   * @return LUA code body
   */
  protected String generateLUACodeForDefaultModule(ARG_NAMES[] argNames, HashMap<ARG_NAMES, String> argValues, String luaModuleName) {
    StringBuilder luaCode = new StringBuilder(1000);
    luaCode.append("\n       local " + localLUAVarForDefaultCode + " = " + luaModuleName + "(");
    addArgs(argNames, argValues, luaCode);
    luaCode.append(") ");
    // This copies the Lua local into the global macro variable so the result outlives the Lua
    // session ended by proc lua terminate.
    luaCode.append("\n       sas.gsymput('" + macroVarForDefaultCode + "',code)");
    return luaCode.toString();
  }

  /**
   * Wrap the given LUA code body with LUA session start and term PROCs
   *
   * @param luaCodeBody
   *          LUA code body
   * @return completed SAS code with LUA session start and term PROC statements
   */
  protected String wrapWithLuaCodeForDefaultModule(String luaCodeBody) {
    StringBuilder luaCode = new StringBuilder(1000);
    luaCode.append(generateSASAutosLUAPathCode(false));
    // The macro variable is declared global and emptied before each run, so the value read back
    // comes from this run or is empty.
    luaCode.append("\n   %global " + macroVarForDefaultCode + "; ");
    luaCode.append("\n   %let " + macroVarForDefaultCode + "=; ");
    luaCode.append("\n   proc lua restart; submit; ");
    // Default-value modules are loaded from the cubeutil module but bound to the same local name,
    // cgcube, as the names from getModuleLuaName expect.
    luaCode.append("\n       local cgcube=require 'sas.risk.modimp.rskmimpl_codegen_cubeutil'  ");
    if (luaCodeBody != null) luaCode.append(luaCodeBody);
    luaCode.append("\n   endsubmit; run; quit;\n ");
    luaCode.append("\n   proc lua terminate; run;");
    return luaCode.toString();
  }

  /**
   * Generate the SAS code apropriate to the action and write into an internal buffer.
   *
   * This will optionally write the file into a WORK.file prior to returning the generated code and buffer.
   *
   * @param action
   *          - an instance of the action type to determine the Lua module e.g. write_distribute_and_run_scenarios
   *
   * @param writeIntoBuffer
   *          a buffer to write the generated code into.
   * @param writeToFilePath
   *          can be null, a workspace file path can be provided. If null or blank, a temporary file path is created and used.
   * @param argValues
   *          a map of values for each argument
   * @return false if any errors occur during generation
   */
  protected boolean generateCode(HPRiskGenActionType action, StringBuilder writeIntoBuffer, String writeToFilePath, HashMap<ARG_NAMES, String> argValues)
          throws Exception {
    // special action may not require any options
    if (argValues.isEmpty() && action != HPRiskGenActionType.hprisk_grid_init) return true;

    String luaModule = getModuleLuaName(action);
    ARG_NAMES[] argNames = getModuleLuaArgNames(action);

    if (writeIntoBuffer == null && (writeToFilePath == null || writeToFilePath.trim().length() == 0)) {
      log.debug(String.format("HPRisk code will not generate for %s , no output mechanism provided.", luaModule));
      return true;
    }

    boolean tmpFile = false;
    if (isEmpty(writeToFilePath)) {
      tmpFile = true;
      String workpath = getCodeGenContext().getDirectoryService().getSASLibrefDirectoryPaths("WORK").get(0);
      String filename = "mipcode_" + action.name() + "_" + _tmpFileCnt++ + ".sas";
      writeToFilePath = workpath + getFileSep(workpath) + filename;
    }

    // This adds out_filename to the caller's map. The other values are used as given, without the
    // option-derived arguments that fillArguements adds.
    argValues.put(ARG_NAMES.out_filename, '"' + writeToFilePath + '"');

    StringBuilder luaCode = new StringBuilder(1000);
    luaCode.append("\n       " + luaModule + "(");
    addArgs(argNames, argValues, luaCode);
    luaCode.append(") ");

    try {
      String code = wrapWithLuaHeaderFooter(luaCode.toString());
      submitSASCode(code);
    } catch (Exception e) {
      log.error("Code generation for hprisk action " + action.name() + " failed. " + e.getMessage(), e);
      addCodeGenerationErrors(getErrorType(action), e, null);
      throw e;
    }

    if (writeIntoBuffer != null) {
      DirectoryService directoryService = getCodeGenContext().getDirectoryService();
      directoryService.readFromServerFile(writeToFilePath, writeIntoBuffer);
    }

    return getCodeGenerationErrors().size() == 0;
  }
}
