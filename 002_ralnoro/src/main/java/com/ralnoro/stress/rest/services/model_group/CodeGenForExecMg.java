package com.ralnoro.stress.rest.services.model_group;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.rest.reps.types.ExecutionType;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.stress.config.bean.DataPointValue;
import com.ralnoro.stress.config.bean.Hierarchy;
import com.ralnoro.stress.config.bean.Model;
import com.ralnoro.stress.config.bean.Project;
import com.ralnoro.stress.config.bean.Scenario;
import com.ralnoro.stress.exception.StressException;
import com.ralnoro.stress.jdbc.JdbcUtil;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.rest.reps.ModelGroup;
import com.ralnoro.stress.rest.services.HierarchyService;
import com.ralnoro.stress.rest.services.ModelGroupMgmtService;
import com.ralnoro.stress.rest.services.ServerFileService;
import com.ralnoro.stress.util.AppSettings;
import com.ralnoro.stress.util.CaseInsensitiveSet;
import com.ralnoro.stress.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class CodeGenForExecMg extends CodeGenBase {
  private SingleRunContext context;
  private JdbcTemplate jdbcTemplate;
  private AtomikosNonXADataSourceBean dataSource;
  private ModelGroup mg;
  private boolean genPreviewCode = false;

  private boolean scenario_data_created = false;
  private boolean history_created = false;
  private boolean hist_plus_scen_created = false;

  private List<Model> models;     // list of models for the model group
  /**
   * Keyed by identity, so two Model objects that are equal but distinct keep separate entries.
   * Filled by genLineItemInputDataSet and read by genModelVarInputs, so line item sets must be
   * generated before the model macros.
   */
  private Map<Model, String> modelToLIHistoryDS = new IdentityHashMap<Model, String>();      // model to line item dataset that contains line item history for it
  private CodeHolder codeHolder = new CodeHolder();           // the result to send back to the caller;  includes code and log messages

  private static ObjectMapper objectMapper = new ObjectMapper();

  private static String toJson(Object o) {
    try {
      return objectMapper.writeValueAsString(o);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }    
  }
  
  public static final String MACRO_PREFIX = "sst_";

  private static final String TGT_VAR_NAME = MACRO_PREFIX + "tgt";

  // called from 2 different paths:
  // 1) context passed; preview=false
  // 2) context is null; preview=true (code is being previewed)
  public CodeGenForExecMg(SingleRunContext context, ModelGroup mg, JdbcTemplate jdbcTemplate, AtomikosNonXADataSourceBean dataSource) {
    super(mg, context == null ? false : (context.debug == 1));
    this.context = context;
    this.jdbcTemplate = jdbcTemplate;
    this.dataSource = dataSource;
    this.mg = mg;
    genPreviewCode = context == null;
    // In preview mode the model list starts empty; otherwise it is a copy of the context's models
    // in that map's iteration order, which also sets the line item data set numbering.
    this.models = genPreviewCode ? new ArrayList<Model>() : new ArrayList<Model>(context.modelKeyToModel.values());  // just models for the model group
  }


  public CodeHolder genCode() {
    // genCode needs a non-null context; the preview constructor path leaves context null, so
    // calling this in preview mode throws.
    Date asOfDate = context.getProject().getAsOfDate();
    String fmtdAsOfDate = new SimpleDateFormat("ddMMMyyyy", Locale.US).format(asOfDate);     // US date format like 12JAN2015

    //--------------------------------------------------------------------
    String modelVersionInfo = "Models referenced by model group:\n";
    for (Model m : this.models) {
      ModelDefinition md = m.getModelRep();
      modelVersionInfo += "  " + md.getName() + ", version=" + md.getVersion() + "\n";
    }

    String s = 
        "SAS Code for running a Model Group\n" +
            "\nModel Group Name: " + mg.getName() + "\n" + 
            "Description: " + mg.getDescription() + "\n" + 
            "Interval: " + mg.getPeriodType() + "\n" +
            "Last updated by: " + mg.getUpdatedByUserId() + "\n" +
            "Last updated: " + mg.getUpdated() + "\n\n" +
            modelVersionInfo + "\n" +
            "Project Name: " + context.project.getProjectName() + "\n" +
            "As-Of-Date: " + fmtdAsOfDate + "\n" +
            (context.scenario == null ? "" : ("Scenario Name: " + context.scenario.getName() + "\n")) +
            (context.entity == null ? "" : ("Entity Name: " + context.entity.getName() + " (LIKey=" + context.entity.getLiKey() + ")\n\n")) +
            "Business Assumptions (parameter values):\n";
    if (context.effectiveBusinessAssumptions.size()==0) {
      s += "  None";
    } else {
      for (String name : context.effectiveBusinessAssumptions.keySet()) {
        s += "  " + name + "=" + context.effectiveBusinessAssumptions.get(name) + "\n";
      }
    }
    codeHolder.code += box(s) + "\n\n" + 
        box("***IMPORTANT NOTICE***\n\n" +
            " All script code, User Defined Logic code or model code should use the appropriate \n" + " REST API calls for querying objects and data.") + "\n\n" + 
        "options linesize=max pagesize=max;\n\n" + 
        
        // ======= define the output directory libref
        box("Access to output directory is via the OUT_LIB libref") +
        "libname OUT_LIB '" + context.outputDir + "';" + "\n\n" +
        
        // ======= key input global macros
        box("Key Inputs and Business Assumptions") +
        genKeyInputs(fmtdAsOfDate) +
        genBusAssumps();

    // ======= setup of scenario data set and history data combined
    Set<String> inputVarsToFindDataFor = this.calcModelRootInputVars(models);
    // Only when no models are selected and a scenario exists does the code fall back to every
    // variable that has values in that scenario.
    if (inputVarsToFindDataFor.size()==0 && models.size()==0 && context.scenario != null) { // no vars found and no models selected
      inputVarsToFindDataFor = new HashSet<String>(getAllVariableNamesInScenario(context.scenario));   // so get all vars in scenario and hope the user is OK with that
      codeHolder.code += "/* NOTE: No model input variables provided, so data for all scenario variables provided: " +
          Utils.toLists(inputVarsToFindDataFor) + "  */\n\n";
    }

    // With no input variables, no scenario, history or hist_plus_scen data set is generated, and
    // genModelVarInputs later depends on the line item data alone.
    if (inputVarsToFindDataFor.size()==0) {
      codeHolder.logMsgs.add(I18NResolver.getText("services.modelgroup.no.model.input.vars.fmt.txt", new Object[] {mg.getName()}));
    } else {
      genScenarioDataSet(inputVarsToFindDataFor);          // generate create of scenario_data
      codeHolder.code += "\n\n";
      genRFHistoryDataSet(inputVarsToFindDataFor, mg.getPeriodType());      // create risk factor history

      // hist_plus_scen is created only when at least one source data set was generated, and the
      // flag records that for genModelVarInputs.
      if (scenario_data_created==false && history_created==false) {
        codeHolder.logMsgs.add(I18NResolver.getText("services.modelgroup.no.scen.no.hist.data.fmt.txt", new Object[] {mg.getName()}));
      } else {

        codeHolder.code += "\n\n" + box(" -- Generate the 'hist_plus_scen' data set containing both the historical and future values for risk factor variables -- ");
        // With both data sets present, a merge by date puts each date's history and scenario
        // values on one row, and scenario_data, named last, wins for variables in both. With only
        // one, a set copies it. The names left out become blank tokens in the SAS statement.
        String op = (history_created && scenario_data_created ? "merge" : "set");
        codeHolder.code += "data hist_plus_scen;\n" + 
            "  " + op + " " + (history_created ? "history" : "") + " " + (scenario_data_created ? "scenario_data" : "") + ";\n" +
            "  by date;\n" +
            "run;\n";
        codeHolder.code += debugGenCopyDataSetToOutput("hist_plus_scen");
        hist_plus_scen_created = true;
      }
    }


    // ======= setup of line item history data set for the input vars and models, then generate the model code
    codeHolder.code += genLineItemInputDataSets();

    // =======  the model macros
    codeHolder.code += genModelMacros(this.models);

    // ======= hierarchy related data sets 
    codeHolder.code += genHierDataSets();

    // ========= UDL 
    codeHolder.code += "\n\n" + box(" User Defined Logic start ") + mg.getUdlGlueCode() + box(" User Defined Logic end ");

    return codeHolder;
  }




  private Set<String> calcModelRootInputVars(Collection<Model> models) {
    Set<String> rootInputVars = new CaseInsensitiveSet();    // unique input variable names for the model group, including submodels

    if (models.size()>0) {
      String s = "";
      for (Model model : models) {
        CaseInsensitiveSet modelVars = new CaseInsensitiveSet(model.getModelRep().getRootInputVars());
        s += "  " + model.getModelRep().getName() + ": " + Utils.toLists(modelVars).replace(",", ", ") + "\n";
        rootInputVars.addAll(modelVars);
      }
      codeHolder.code += box("Model input variables:\n" + s) + "\n";
    }
    return rootInputVars;
  }


  /** fetch the variable names that have data values in a scenario, just in case the model group
   * doesn't have any models with vars in it.
   * 
   * @param scen
   * @return
   */
  private List<String> getAllVariableNamesInScenario(Scenario scen) {
    String sql = "select distinct v.variable_nm from variable_definition v " +
        " inner join scenario_value sv on v.variable_definition_sk = sv.variable_definition_sk " +
        "  where sv.scenario_definition_sk = ? ";

    return this.jdbcTemplate.queryForList(sql, String.class, new Object[]{scen.getScenarioKey()});
  }





  // generate global macros for as-of-date, project, scenario, entity, hierarchy, interval, AppData root and URL base values

  private String genKeyInputs(String fmtdAsOfDate) {
    // A LinkedHashMap keeps the %let lines in insertion order. Entity, scenario, interval and URL
    // macros are declared only when their source values are non-null.
    Map<String, String> nameValues = new LinkedHashMap<String, String>(); 
    StringBuilder gblDcls = new StringBuilder("%global ");
    if (context.entity!=null) {
      nameValues.put("sst_entity_name",Utils.fixupSasLiteralValue(context.entity.getName()));
      nameValues.put("sst_entity_likey",context.entity.getLiKey());
    }

    Hierarchy entityHierarchy = HierarchyService.hierarchyService.getEntityHierarchy(this.context.project.getProjectKey());
    if (entityHierarchy != null) {
      nameValues.put("sst_entity_hierarchy_name",Utils.fixupSasLiteralValue(entityHierarchy.getHierarchyName()));
    }

    if (context.scenario!=null) {
      nameValues.put("sst_scenario_name",Utils.fixupSasLiteralValue(context.scenario.getName()));
      nameValues.put("sst_scenario_likey",context.scenario.getLiKey());
    }

    // Quoted with a d suffix, this is a SAS date literal such as '12JAN2015'd, so it can be
    // compared with date values as &sst_as_of_dt.
    nameValues.put("sst_as_of_dt","'" + fmtdAsOfDate +"'d");
    if (mg.getPeriodType()!=null) {
      nameValues.put("sst_interval",mg.getPeriodType());
    }
    nameValues.put("sst_appdata_root",getAppDataRootPath());
    nameValues.put("sst_current_project_name",Utils.fixupSasLiteralValue(context.project.getProjectName()));
    nameValues.put("sst_current_project_id","" + context.project.getKey()); 

    if (context.urlBase != null) {
      nameValues.put("sst_url_base", context.urlBase);
    }  

    StringBuilder macroAssigns = new StringBuilder();
    for (String name : nameValues.keySet()) {
      gblDcls.append(" " + name);
      String value = nameValues.get(name);
      macroAssigns.append("%let " + name + "=" + value + ";\n");
    }
    gblDcls.append(";\n");
    String code = gblDcls + macroAssigns.toString() + "\n";          
    return code;
  }




  private String getAppDataRootPath() {
    String modelLoadingDir = ServerFileService.getPath(AppSettings.AppDir.models, null);
    String path = modelLoadingDir;

    // Walks up the model directory one path segment at a time, accepting either separator, until a
    // segment named exactly AppData ends the path. For example, /opt/x/AppData/models/y becomes
    // /opt/x/AppData.
    while(path.length() > 0 && ! (path.endsWith("/AppData") || path.endsWith("\\AppData")) ) {
      int iLastSlash = path.lastIndexOf('/');
      if (iLastSlash == -1)
        iLastSlash = path.lastIndexOf('\\');
      if (iLastSlash != -1) {
        path = path.substring(0,iLastSlash);
      } else {
        path = "";
      }
    }
    // An empty path means no AppData ancestor exists, so generation stops instead of writing an
    // empty macro value.
    if (path.length() == 0) {
      throw new RuntimeException("Could not find the path to the AppData directory");
    }        
    return path;
  }

  /** place business assumption values into macros */
  private String genBusAssumps() {

    //--------macros for the input business assumptions and parameters-------
    Map<String,String> nameValues = new LinkedHashMap<String,String>(context.effectiveBusinessAssumptions);
    // No assumptions means no %global statement at all, since a bare "%global ;" would be emitted
    // otherwise.
    if (nameValues.isEmpty()) {
      return "";
    }

    StringBuilder gblDcls = new StringBuilder("%global ");
    StringBuilder macroAssigns = new StringBuilder();
    for (String name : nameValues.keySet()) {
      gblDcls.append(" " + name);
      String value = nameValues.get(name);
      // Business assumption values are passed through fixupSasLiteralValue, but the names are used
      // as given as macro variable names.
      macroAssigns.append("%let " + name + "=" + Utils.fixupSasLiteralValue(value) + ";\n");
    }
    gblDcls.append(";\n");
    String code = gblDcls + macroAssigns.toString() + "\n";
    return code;
  }



  /** generate the code for creating the 'scenario_data' data set, which contains the future (not historical)
   *  values of risk factor variables.
   * 
   * @param rootInputVars  input variables used by the Model Group
   */
  private void genScenarioDataSet(Set<String> rootInputVars) {            
    // NOTE: createTableFromDB must result in data going into the 'work' library,
    // since we run into ambiguous data set reference errors later, particularly from debugGenCopyDataSetToOutput()

    Scenario scen = context.scenario;
    // Without a scenario, no scenario data is produced and scenario_data_created stays false.
    if (scen == null) {
      return;
    }

    this.codeHolder.code += box("Create 'SCENARIO_DATA' data set\n" + 
    "Create interim data sets (scenario_from_db, scenario_data_long and scenario_data)\n" + 
    "grabbing future data for all input variables for all models used by this model group.\n" +
    "These data sets are not meant to be used directly by model or UDL code since their contents are\nrolled into the main input data set MODEL_VAR_INPUTS." );

    // The scenario key is concatenated into the SQL. Time periods are joined on the upper-cased
    // period type of the scenario, and rows are sorted by end date, which the later by end_dt
    // transpose needs.
    String sql = "select v.variable_nm, scenario_val as value, tp.end_dt\n" +
        " from scenario_value sv, variable_definition v, time_period tp, scenario_definition s\n" +
        " where sv.scenario_definition_sk = " + scen.getScenarioKey() + "\n" +
        " and v.variable_definition_sk = sv.variable_definition_sk\n" +
        " and sv.scenario_definition_sk = s.scenario_definition_sk\n" +
        " and upper(s.period_type_cd) = tp.period_type_cd\n" +
        " and sv.period_id = tp.period_id\n" +
        " order by tp.end_dt, v.variable_nm";

    // the DB query is not filtered by input variables; the filtering is done afterwards in SAS
    this.codeHolder.code += createTableFromDB("scenario_from_db", this.dataSource, sql) + "\n\n" +
        "/* Filter the scenario data by all of the input variables for the models */\n" +
        " proc sql noprint;\n" +
        " create table work.scenario_data_long as\n" + 
        " select * \n" + 
        " from scenario_from_db\n" + 
        " where " +  Utils.toLists("variable_nm", rootInputVars, Utils.VM.Parens, Utils.VM.Quote) + ";\n" +
        " quit;\n\n" + 
        debugGenCopyDataSetToOutput("scenario_from_db");


    // set the variable name length and the end_dt format (converting datetime values to dates on Oracle)


    this.codeHolder.code += "data work.scenario_data_long; \n" +
        "  length variable_nm $32; \n" +
        "  set work.scenario_data_long; \n" +
        "  format end_dt nldate.; \n" +
        (JdbcUtil.jdbcUtil.isOracle(this.dataSource) ? "  end_dt=datepart(end_dt); \n" : "") +
        "run; \n";


    // If shocks exist, use the macro %hpr_create_sensitivity_pkg to compute the shocked values
    // and apply them (with floors and caps) to scenario_data_long.

    if (context.shocks !=null && context.shocks.size()>0) {
      // The shocks are serialized to JSON and wrapped with a baseline name for
      // %hpr_create_sensitivity_pkg; only the first shock's name appears in the banner.
      final String macroJsonInput = "{\"baselineName\" : \"base\", \"items\" : " + toJson(context.shocks) + " }";
      this.codeHolder.code +=  box("Before creating scenario_data, adjust scenario_data_long to take into account the shock named '" + context.shocks.get(0).getShockName() + "'") +
          "/* Convert the scenario data format to what %hpr_create_sensitivity_pkg expects */\n" + 
          "data sensitivity_scen; \n" + 
          "  set scenario_data_long(rename=(variable_nm=variable_name value=change_value end_dt=date)); \n" +
          "  length change_type $5  scenario_name $32; \n" +
          "  length cap 8 floor 8 baseline $32; /* added only to prevent warnings from macro below */\n" +
          "  change_type='VALUE'; \n"+            // all data from the DB should be in "value" terms, not %chg or bp change
          "  scenario_name='base_scen'; \n" + 
          "run; \n" +
          "\n" + 
          "/* Call the macro to process a named shock definition (as json) and output a data set\n" +
          "   that contains both the shock and the base scenario values (with a \n" +
          "   different scenario name and baseline between the two types of rows) */\n" +
          "%hpr_create_sensitivity_pkg(SCENARIO_DS=sensitivity_scen,\n" + 
          "SENSITIVITY_OUTPUT_DS=out_scenarios,\n" +
          "PERTURB_BASESCENARIO=base_scen,\n" +
          "SHOCKS=" + Utils.fixupSasLiteralValue(macroJsonInput) + ");\n" +
          "/* out_scenarios now has the combined scenario+shocked values with different scenario names */ \n" + 
          "\n" + 
          "/* Pull out the shocked values from the output data set to prepare for combining\n" + 
          "   the shocked values on the same rows as their baseline scenario value */\n" + 
          "proc sql noprint; \n" + 
          "  create table shock_values_for_1_shock_def as \n" +
          "  select date, variable_name, change_type as shock_type, change_value as shock_value, floor, cap \n" +
          "  from out_scenarios \n" +
          "  where baseline NE ''; \n" + 
          "\n" +   // left join
          "  create table same_row_value_and_shock as \n" +
          "  select sdl.*, sh.shock_type, sh.shock_value, sh.cap, sh.floor \n" +
          "  from scenario_data_long sdl \n" +
          "  left join shock_values_for_1_shock_def sh \n" +
          "       on sdl.end_dt=sh.date \n" +
          "          and upcase(sdl.variable_nm)=upcase(sh.variable_name); \n" + 
          "quit; \n" + 
          "\n" + 
          "\n" + 
          "/* Adjust the change values to take into account the shocks. \n" +
          "   All change_values by this time are of change_type VALUE.\n" + 
          "   All shock_types are either ABS or REL. */\n" + 
          "data work.scenario_data_long (drop=shock_type shock_value cap floor); \n" + 
          "  set work.same_row_value_and_shock; \n" + 
          "\n" + 
          "  if end_dt>=&sst_as_of_dt. then \n" + 
          "  do; \n" + 
          "    shock_type=upcase(shock_type); \n" +
          "    if shock_type='ABS' then \n" + 
          "    do; \n" +
          "      value=value + shock_value; \n" + 
          "    end; \n" + 
          "    else if shock_type='REL' then \n" + 
          "    do; \n" +
          "      value=value*(1.0+shock_value); \n" + 
          "    end; \n" + 
          "    else \n" + 
          "      ;  /* some rows/variables not shocked */ \n" + 
          "\n" + 
          "    /* Enforce floors and caps.  The macro %hpr_create_sensitivity_pkg already processed the fade-ins and fade-outs. */ \n" + 
          "    if NOT missing(floor) then \n" + 
          "      value=max(floor, value); \n" + 
          "    if NOT missing(cap) then \n" +
          "      value=min(cap, value); \n" + 
          "    end; \n" +
          "run; \n" + 
          "\n" + 
          "\n" + 
          debugGenCopyDataSetToOutput("sensitivity_scen") +
          debugGenCopyDataSetToOutput("out_scenarios") +
          debugGenCopyDataSetToOutput("shock_values_for_1_shock_def") +
          debugGenCopyDataSetToOutput("same_row_value_and_shock") + "\n" +
          "proc sql noprint; \n" + 
          "  drop table sensitivity_scen; \n" + 
          "  drop table out_scenarios; \n" + 
          "  drop table shock_values_for_1_shock_def; \n" + 
          "  drop table same_row_value_and_shock; \n" + 
          "quit; \n" +
          "\n";
    }

    this.codeHolder.code += debugGenCopyDataSetToOutput("scenario_data_long");

    // create scenario_data from that data set
    this.codeHolder.code += "\n/* create SCENARIO_DATA -- the final form of the scenario data */\n" +
        "proc transpose  data=scenario_data_long  out=scenario_data(rename=(end_dt=date ) drop=_name_ _label_ );\n" + 
        "  id variable_nm;\n" +
        "  by end_dt;\n" +
        "run;\n";

    this.codeHolder.code += debugGenCopyDataSetToOutput("scenario_data");
    this.scenario_data_created = true;
  } 

  private String createTableFromDB(String tableName, AtomikosNonXADataSourceBean dataSource, String innerSql) {
    // Oracle sessions switch CURRENT_SCHEMA by an execute, while the other branch prefixes the
    // pass-through query with set search_path. Either way the table lands in WORK, as
    // genScenarioDataSet's note requires.
    String code = "proc sql noerrorstop;\n";
    if (JdbcUtil.jdbcUtil.isOracle(dataSource)) {
      code = code + 
          getSasSqlConnectStatement(dataSource, null) + "\n" +
          "execute (\n" +
          "  ALTER SESSION SET CURRENT_SCHEMA = " + JdbcUtil.jdbcUtil.getSchemaName() + "\n" +
          ") by oracle;\n\n" +
          "create table work." + tableName + " as select * from connection to oracle (\n" +
          innerSql + 
          "\n" +
          ");\n" +
          "disconnect from oracle;\n" +
          "quit;\n";
    } else {
      String search_path = "set search_path to " + JdbcUtil.jdbcUtil.getSchemaName() + ";";
      code = code +  
          getSasSqlConnectStatement(dataSource, "x1") + "\n\n" + 
          "create table work." + tableName + " as select * from connection to x1 (\n" +
          search_path + "\n" +
          innerSql + "\n" +
          ");\n" +
          "disconnect from x1;\n" +
          "quit;\n";
    }
    return code;
  }

  /**
   * Builds a SAS connect statement holding the data source's user and password in clear text
   * within the generated code. Only postgresql and oracle are handled; any other type throws.
   */
  private String getSasSqlConnectStatement(AtomikosNonXADataSourceBean dataSource, String connectionName) {
    JdbcHelper.DBInfo dbInfo = JdbcHelper.getHostPortDB(dataSource);
    if ("postgresql".equals(dbInfo.dbType)) {
      return "connect to postgres as " + connectionName + " (" +
          "server='" + dbInfo.host + "'" +
          " port=" + dbInfo.port + 
          " user='" + dataSource.getUser() + "'" +
          " password='" + dataSource.getPassword() +"'" +
          " database='" + dbInfo.database + "'" + 
          ");"; 
    } else if ("oracle".equals(dbInfo.dbType)) {
      return "connect to oracle (user='" + dataSource.getUser() + "'" +
          " password='" + dataSource.getPassword() +"'" +
          " path='" + dbInfo.database + "'" + 
          ");";
    } else {
      throw new RuntimeException("Unsupported db type: " + dbInfo.dbType);
    }
  }


  /** pull out the history for each variable for the specific period type into 2 data sets, history_long and history
   * 
   * @param rootInputVars    current set of all input variables for all models in the model group
   * @param periodType       e.g. QUARTER, MONTH, etc
   */
  private void genRFHistoryDataSet(Set<String> rootInputVars, String periodType) {
    // Wraps the period type in single quotes and upper-cases it for direct use as a SQL literal,
    // e.g. "Quarter" becomes 'QUARTER'. A null period type throws here.
    periodType = "'" + periodType.toUpperCase() + "'";    // quote the period type data value

    List<String> varsWithData = getRFHistoryVarsWithData(rootInputVars, periodType, this.codeHolder);
    // No history data set is built when no variable has history, so history_created stays false
    // and hist_plus_scen uses scenario data alone.
    if (varsWithData.size()>0) {
      String sql = " select vd.variable_nm, vh.historic_val as value, tp.end_dt\n" +
          " from variable_history vh\n" +
          " inner join variable_definition vd on vh.variable_definition_sk = vd.variable_definition_sk\n" +
          " inner join time_period tp on vh.period_id = tp.period_id\n" +
          " and tp.period_type_cd = " + periodType + "\n" +
          " where " +  Utils.toLists("vd.variable_nm", rootInputVars, Utils.VM.Parens, Utils.VM.Quote) + "\n" +
          " order by tp.end_dt";

      codeHolder.code += box("Create 'HISTORY' data set\n" +
          "Create interim data sets (history_long and history) containing the historical values\n" + 
          "grabbing historical data for all input variables for all models used by this model group.\n" + 
          "History values are overridden by scenario values of the same date.\n" +
          "These data sets are not meant to be used directly by model or UDL code since their contents are\n" +
          "rolled into the main input data set MODEL_VAR_INPUTS.") +
          createTableFromDB("history_long", this.dataSource, sql);                    

      codeHolder.code += "data work.history_long;\n" + 
          "  set work.history_long;\n" +
          "  format end_dt nldate.;\n" +
          (JdbcUtil.jdbcUtil.isOracle(this.dataSource) ? "  end_dt=datepart(end_dt);\n" : "") +
          "run;\n";

      this.codeHolder.code += debugGenCopyDataSetToOutput("history_long");

      // now create the 'history' data set from the 'history_long' data set
      this.codeHolder.code += "\n/* create HISTORY -- the final form of the risk factor history data in its interim data set */\n" +
          "proc transpose  data=history_long  out=history(rename=(end_dt=date ) drop=_name_ _label_ );\n" + 
          "  id variable_nm;\n" +
          "  by end_dt;\n" +
          "run;\n";

      this.codeHolder.code += debugGenCopyDataSetToOutput("history");
      this.history_created = true;
    }
  }


  /** identify the history variables (from rootInputVars) that have data in the database, and log messages
   *  if some do not have data.
   * @param rootInputVars
   * @param periodType  MUST be surrounded by single quotes and converted to uppercase! 
   * @param codeHolder
   * @return
   */
  private List<String> getRFHistoryVarsWithData(Set<String> rootInputVars, final String periodType, CodeHolder codeHolder) {
    // Returns only those root input variables with at least one history row for the period type;
    // the group by yields each name once. The period type arrives already quoted, so it is
    // concatenated as is.
    String sql = "select v.variable_nm from variable_history vh " +
        "inner join variable_definition v on v.variable_definition_sk = vh.variable_definition_sk and " +
        Utils.toLists("v.variable_nm", rootInputVars, Utils.VM.Parens, Utils.VM.Quote) +
        " inner join time_period tp on tp.period_type_cd = " + periodType + " and tp.period_id = vh.period_id" +
        " group by v.variable_nm";

    List<String> varsWithData = this.jdbcTemplate.queryForList(sql, String.class);
    if (varsWithData.size()==0) {
      codeHolder.logMsgs.add(I18NResolver.getText("services.modelgroup.warning.no.history.data.for.all.model.vars.fmt.txt", new Object[] {mg.getName()}));
      codeHolder.code += box(
          "NO history data (loaded from scenarios w/ providing a history date) was found\n" + 
              "for all root input variables: " + 
              Utils.toLists(rootInputVars)) + "\n\n";
    } else if (varsWithData.size()!=rootInputVars.size()) {
      List<String> noData = new ArrayList<String>();
      for (String varName : rootInputVars) {
        if (!varsWithData.contains(varName)) {
          noData.add(varName);
        }
      }
      if (!noData.isEmpty()) {
        codeHolder.logMsgs.add(I18NResolver.getText("services.modelgroup.running.no.history.data.fmt.txt", new Object[] {Utils.toLists(noData)}));
      }
    }
    return varsWithData;
  }


  public String genModelMacros(Collection<Model> models) {
    Map<String,String> modelNameToModelMacroName = calcModelNameToModelMacroNames(models);
    // models to macros includes uniqueness processing
    String code = this.genRunModelMacro(modelNameToModelMacroName);  // macro to choose the right model macro to run
    code += this.genModelMacros(models, modelNameToModelMacroName);
    return code;
  }

  private Map<String,String> calcModelNameToModelMacroNames(Collection<Model> models) {
    Map<String,String> modelNameToModelMacroName = new HashMap<String,String>();
    for (Model model : models) {
      String modelName = model.getModelRep().getName();
      createModelMacroName(modelName,modelNameToModelMacroName);
    }
    return modelNameToModelMacroName;
  }


  private String genRunModelMacro(Map<String,String> modelNameToModelMacroName) {              

    if (modelNameToModelMacroName.isEmpty()) {     // no models, so... useless to generate the sst_run_model() macro
      return "";
    }

    String code = 
        "\n" +
            box("Macro: " + MACRO_PREFIX + "run_model\n" +
                "The macro to use when calling model code from UDL.\n") +
                "%macro " + MACRO_PREFIX + "run_model(model_name=);\n" + 
                "  %local sst_model_start_dttm;\n" +
                "  %let sst_model_start_dttm=%sysfunc(datetime());\n\n";

    boolean once = false;
    // The first model gets %if and the rest get %else %if, ending in an %else that reports an
    // unknown name. Iteration order of the HashMap decides the order of the tests.
    for (String name: modelNameToModelMacroName.keySet()) {
      code += "  " + (once ? "%else " : "" ) + "%if %superq(model_name)=" + name + " %then \n" +
          "    %" + modelNameToModelMacroName.get(name) + ";\n";
      once = true;
    }
    code += "  %else\n    %put ERROR: No model named %superq(model_name) is used by this model group. ;\n" +
        "\n" + 
        "  %put NOTE: Macro %superq(model_name) completed in %sysevalf(%sysfunc(datetime())-&sst_model_start_dttm) seconds.;\n" + 
        "%mend;\n\n";

    return code;
  }


  /** generate the macro definitions for each model in the list
   * @param modelNameToModelMacroName 
   * 
   * @param models
   * @return SAS code for the macro definition(s)
   */
  private String genModelMacros(Collection<Model> models, Map<String, String> modelNameToModelMacroName) {        
    String code = "";
    for (Model m : models) {
      ModelDefinition mdef = m.getModelRep();
      code += "\n" +
          box(genModelCommentHeader(mdef)) +
          "%macro " + modelNameToModelMacroName.get(mdef.getName()) + ";\n" + 
          genModelMacroContents(m) +
          "%mend;\n\n"
          ;
    }
    return code;
  }



  private String genModelMacroContents(Model m) {
    String code = "";

    // 1) generate the data set of inputs to the model
    code = genModelVarInputs(m) + code;

    // 2) generate the model
    String coreCode = m.getModelCode().getCode();
    ModelDefinition rep = m.getModelRep();

    if (rep.getExecutionType() == ExecutionType.sasModel) {
      code += "proc model data= model_var_inputs  noprint;\n" + 
          coreCode +      
          "       solve value / forecast out=model_output;\n" + 
          "       id date;\n" + 
          "run; quit;\n" ;

      String targetDs = "model_output" + rep.getName();
      // SAS data set names are limited to 32 characters, so longer names are truncated; two models
      // sharing a long prefix can then copy to the same target.
      if (targetDs.length() > 32) {      // max length for a SAS data set name
        targetDs = targetDs.substring(0, 32);
      }
      code += debugGenCopyDataSetToOutput("model_output", targetDs);
    } else {
      code += box("Model '" + rep.getName() + "' script start");
      code += coreCode;
      code += "\n" + box("Model '" + rep.getName() + "' script end") + "\n";
    }      

    return code;
  }




  /** generate the line item input data sets, one line item history data set per model
   */
  private String genLineItemInputDataSets() {
    String code = "";
    if (models.size()>0) {
      code += "\n\n" + box(" -- Generate the line item history data sets for all models in the model group -- ");
    }

    Set<String> processedLiKeys = new HashSet<String>();

    for (int i=0; i<models.size(); i++) {     // generate line item history data sets, one per model
      code += genLineItemInputDataSet(models.get(i),i,processedLiKeys);
    }

    return code;
  }

  /**
   * modelNum is 1-based, so data sets are named line_item_history_1, _2 and so on, following the
   * order of models.
   */
  private String genLineItemInputDataSet(Model model, int modelNumZeroBased, Set<String> processedLiKeys) {
    int modelNum = modelNumZeroBased + 1;
    AbstractModel detailedModel = model.getDetailedModel();

    @SuppressWarnings("unchecked")
    List<AbstractVar> vars = detailedModel.getInputVars();

    List<String> rootInputVars = model.getModelRep().getRootInputVars();
    Map<String,String> dataPointKeyToVarName = new HashMap<String,String>();
    Map<String,List<String>> skippedVarNameToLIKeyCause = new HashMap<String,List<String>>();     // for those that have line items for which the user has no auth to obtain

    for (AbstractVar var : vars) {
      if (rootInputVars.contains(var.getName())) {               // do it only for root input vars
        CaseInsensitiveSet liKeys = new CaseInsensitiveSet(var.getLiKeys());                 // e.g. B051G
        if (liKeys.size()>0) {                               // if there were any
          boolean skipVar = false;
          for (String liKey : liKeys) {
            // processedLiKeys is shared across all models and holds only keys the user may access,
            // so each allowed line item key is access-checked once per run. A denied key is checked
            // again, so every variable using it is skipped.
            if (!processedLiKeys.contains(liKey)) {     // not already processed, so check to ensure user has access to it
              if (!userHasAccessToLiKey(liKey, this.context.project)) { 
                skipVar = true;
                List<String> noAccessToLiKeys = skippedVarNameToLIKeyCause.get(var.getName());
                if (noAccessToLiKeys == null) {
                  noAccessToLiKeys = new ArrayList<String>();
                  skippedVarNameToLIKeyCause.put(var.getName(),noAccessToLiKeys);
                }
                noAccessToLiKeys.add(liKey);
              } else {
                processedLiKeys.add(liKey);
              }
            }
          }
          if (skipVar) {
            List<String> noAccessToLiKeys = skippedVarNameToLIKeyCause.get(var.getName());
            String s = toCommaSepString(noAccessToLiKeys);  
            this.codeHolder.logMsgs.add(I18NResolver.getText("services.modelgrouprun.no.line.item.history.for.var.no.auth.to.likeys.fmt.txt", new Object[]{var.getName(), s}));
          } else {        
            // The entity's line item key joins the variable's keys to form the data point key. In
            // preview mode a placeholder is used because no context exists.
            liKeys.add(genPreviewCode ? "<entity likey>" : this.context.entity.getLiKey());     // add entity for each data point of interest
            String dataPointKey = Utils.buildKey(liKeys.toArray());
            dataPointKeyToVarName.put(dataPointKey,var.getName());
          }

        }                     
      }
    }

    String code = "";
    if (dataPointKeyToVarName.size()>0) {                         // one or more line item data points exist for any of the input vars
      // Data point values are converted to numbers on each database. Only numeric, unrevised
      // values for the group's period type are read; project-scope values come only from the
      // latest iteration in this project.
      String dpValue = JdbcUtil.jdbcUtil.isOracle(this.dataSource) ? "to_number(to_char(dpv1.data_point_val))" : "cast(dpv1.data_point_val as numeric)";

      String sql = 
          "with \n" + 
              "iterations as ( \n" +
              "  select iteration_sk \n" +
              "  from project_iteration \n" +
              "  where project_definition_sk=" + this.context.getProject().getKey() + " \n" +
              "), \n" +
              "t1 as ( \n" + 
              "  select dpv1.data_point_key, \n" + 
              "         " + dpValue + " as value, \n" + 
              "         tp.end_dt,  \n" +              
              "         dpv1.scope_cd \n" + 
              "  from data_point_value dpv1 \n" + 
              "       inner join time_period tp on dpv1.period_id = tp.period_id \n" +
              "  where tp.period_type_cd = '" + this.mg.getPeriodType().toUpperCase() + "' \n" +
              "    AND  dpv1.data_point_value_cd='" + DataPointValue.DataPointType.numeric.getCode() + "' \n" +
              "    AND  dpv1.revision_num is null \n" +
              "    AND  " + Utils.toLists("dpv1.data_point_key", dataPointKeyToVarName.keySet(), Utils.VM.Quote) + " \n" +
              "    AND (scope_cd='" + DataPointValue.DataPointScope.global.getCode() + "' OR \n" +
              "        (scope_cd='" + DataPointValue.DataPointScope.project.getCode() + "' and iteration_sk=(select max(iteration_sk) as iteration_sk \n" +
              "                                        from data_point_value dpv2  \n" +
              "                                        where iteration_sk in (select iteration_sk from iterations) and \n" +
              "                                              data_point_value_cd='" + DataPointValue.DataPointType.numeric.getCode() + "' and  \n" +
              "                                              revision_num is null and  \n" +
              "                                              scope_cd = '" + DataPointValue.DataPointScope.project.getCode() + "' and  \n" +
              "                                              dpv1.data_point_key = dpv2.data_point_key and \n" +
              "                                              dpv1.period_id = dpv2.period_id))) \n" +
              ") \n" +
              "/* t1 now has the Global and most recent Project value for each data point if they exist \n" +
              "   (0 or 1 global and 0 or 1 project value). \n" + 
              "   Now convert the data keys to names the user knows them by and \n" +         
              "   return the results with a project value taking precedence over a global value. \n" +         
              "   */ \n" + 
              "select \n" + Utils.toCaseStmt("t1.data_point_key", dataPointKeyToVarName, new Utils.VM[]{Utils.VM.Quote}, new Utils.VM[]{Utils.VM.Quote}) + " as variable_nm, \n" + 
              "  t1.value, \n" + 
              "  t1.end_dt \n" +
              "from t1 \n" +
              "where scope_cd=(select MAX(t2.scope_cd) from t1 t2 \n" +
              "                where t2.data_point_key=t1.data_point_key and \n" +
              "                      t2.end_dt=t1.end_dt) \n" +
              "order by end_dt \n";

      String liHistoryLongDS = "line_item_history_long_" + modelNum;
      String liHistoryDS = "line_item_history_" + modelNum;

      code += createTableFromDB(liHistoryLongDS, this.dataSource, sql);        // select line item data by data point key  
      code += "data work." + liHistoryLongDS + ";\n" +
          "  set work." + liHistoryLongDS + ";\n" +
          "  format end_dt nldate.;\n" +
          (JdbcUtil.jdbcUtil.isOracle(this.dataSource) ? "  end_dt=datepart(end_dt);\n" : "") +
          "run;\n"
      ;

      code += debugGenCopyDataSetToOutput(liHistoryLongDS);

      code += "\n/* " + liHistoryDS + "= model " + detailedModel.getName() + "'s line item history data set */" +
          "\n" +           
          "proc transpose  data=" + liHistoryLongDS + " out=" + liHistoryDS + "(rename=(end_dt=date ) drop=_name_ _label_ );\n" + 
          "  id variable_nm;\n" +
          "  by end_dt;\n" +
          "run;\n"
      ;

      // Rows with a missing date are removed because the transpose can yield them when no line
      // item data exists.
      code += "data " + liHistoryDS + ";  /* remove rows with missing dates, such as that occur when no line item data exists */ \n" + 
          "  set " + liHistoryDS + "; \n" + 
          "  if missing(date) then delete; \n" + 
          "run;\n"
      ;


      // variables skipped for lack of authority to their line items get a column of missing values
      if (skippedVarNameToLIKeyCause.size()>0) {
        code += "\ndata " + liHistoryDS + ";\n" +
            "  set " + liHistoryDS + ";\n";
        for(String skippedVar : skippedVarNameToLIKeyCause.keySet()) {
          code += "  " + skippedVar + "=.;  /* NO line item history for this variable.  User has no authority to LIKEYS: " + skippedVarNameToLIKeyCause.get(skippedVar) + "  */\n";
        }
        code += "run;\n";
      }

      code += debugGenCopyDataSetToOutput(liHistoryDS);
      modelToLIHistoryDS.put(model, liHistoryDS);             // register which ds contains line item history for this model
    } else {
      // If every variable with line items was denied, the run fails; a model with no line item
      // variables only logs a SAS note.
      if (skippedVarNameToLIKeyCause.size()>0) {            // variables with line items exist, but the user has no authority to any of them
        CaseInsensitiveSet noAccessToLiKeys = new CaseInsensitiveSet();           
        for (List<String> likeys : skippedVarNameToLIKeyCause.values()) {
          noAccessToLiKeys.addAll(likeys);
        }
        throw new StressException("services.modelgrouprun.no.line.item.history.for.all.variables.fmt.txt", new Object[]{toCommaSepString(skippedVarNameToLIKeyCause.keySet()), toCommaSepString(noAccessToLiKeys)});
      } else {
        code = "%put NOTE: Model " + detailedModel.getModelId() + " has no variables with associated line item keys to provide line item history.;";  // scalar model.  Do nothing.  
      }
    }

    return code + "\n\n";
  }

  /**
   * Strips the brackets from the collection's toString, e.g. [A, B] becomes A, B; an empty
   * collection becomes an empty string.
   */
  private String toCommaSepString(Collection<String> noAccessToLiKeys) {
    String s = noAccessToLiKeys.toString();
    s = s.substring(1, s.length()-1);
    return s;
  }


  /**
   * @param liKey
   * @param project
   * @return true if the current user has access to the line item for this project
   */
  private boolean userHasAccessToLiKey(String liKey, Project project) {
    try {
      HierarchyService.hierarchyService.getHierarchyLineItemForProjectNonTransactional(project, liKey);
    } catch (DataAccessException e) {
      return false;
    }
    return true;
  }


  // merge the risk factor history and risk factor future values and line item history to supply
  // as model var input values to the model's code to use in calculations
  private String genModelVarInputs(Model m) {
    String code = "";
    String banner = "\n" + box("Generate 'MODEL_VAR_INPUTS' \n" + 
        "It is THE input data set for model code.\n" +
        "It combines both risk factor variable data (history and scenario) and\n" +
        "line item history data for the model's input variables.");

    String liHistoryDS = modelToLIHistoryDS.get(m);

    //  NOTE: at this point, either:
    //   1) both hist_plus_scen and a line item history data set exist, or
    //   2) only 1 kind exists, or
    //   3) no data is available to populate model_var_inputs!

    if (liHistoryDS != null) {      // copy this model's line item history into line_item_history
      code += "data line_item_history;\n" +
          "  set " + liHistoryDS + ";\n" +
          "run;\n";
    }

    // Both inputs are joined with a merge by date, so the two data sets must be sorted by date,
    // and line item columns win over same-named risk factor columns.
    if (liHistoryDS != null && hist_plus_scen_created==true) {
      code += "/* Merge scenario future and historical variable data with line item history variable data. */\n" +
          "data model_var_inputs; \n" + 
          "    merge hist_plus_scen line_item_history; \n" + 
          "    by date; \n" +
          "run;\n";
      code += debugGenCopyModelVarInputs(m);
    } else if (liHistoryDS != null) {
      code += 
          "/* No risk factor scenario data or history data is available for the model's input variables.\n" +
          "  Copy the line item history for input variables. */\n" +
          "data model_var_inputs; \n" + 
          "  set line_item_history; \n" + 
          "run;\n";
      code += debugGenCopyModelVarInputs(m);
    } else if (hist_plus_scen_created ==true) {
      code += "/* No line item history is available for this model.\n" +
          "  Copy scenario data for input variables. */\n" +
          "data model_var_inputs; \n" + 
          "  set hist_plus_scen; \n" + 
          "run;\n";
      code += debugGenCopyModelVarInputs(m);
    } else {
      banner = "";
      code = box("No scenario data or line item data is available to populate the model_var_inputs data set, that is input the model.\n" +
          "If that data set is required by the model, data should be supplied to the system prior to running the model group or\n" + 
          "the model or UDL code should supply the data set.");
    }

    return banner + code + "\n\n";
  }

  private String debugGenCopyModelVarInputs(Model m) {
    String targetDs = "model_var_inputs_" + m.getModelRep().getName();
    if (targetDs.length() > 32) {      // max length for a SAS data set name
      targetDs = targetDs.substring(0, 32);
    }
    return debugGenCopyDataSetToOutput("model_var_inputs", targetDs);      
  }

  private String genModelCommentHeader(ModelDefinition mdef) {
    String s = "Model Name:    " + mdef.getName() + "\n" + 
        "Model ID:      " + mdef.getModelId() + "\n" +
        "Model Version: " + mdef.getVersion() + "\n" +
        "Model Form:    " + mdef.getFormTypeText() + "\n" +
        "Description:   " + shorten(mdef.getDescription(), 100) + "\n" +   // keep from overwhelming the reader
        "Developer:     " + mdef.getDeveloper();
    return s;
  }


  private String shorten(String s, int max) {
    if (s == null) {
      return "";
    }
    if (s.length() <= max) {
      return s;
    }
    return s.substring(0,max);
  }

  private void createModelMacroName(String modelName, Map<String, String> modelNameToModelMacroName) {
    String macroName =  modelName;
    // Strips every leading occurrence of the prefix, case-insensitively, so the macro name cannot
    // clash with the generated sst_ macros; for example, sst_sst_pd becomes pd, and an empty
    // result becomes x.
    while (macroName.toLowerCase().startsWith(MACRO_PREFIX.toLowerCase())) {
      macroName = macroName.substring(MACRO_PREFIX.length());
    }
    if (macroName.length()==0) {        // nothing left after removing the prefix
      macroName = "x";
    }

    // Names already in use or reserved get a numeric suffix; the map is keyed by model name, so a
    // repeated model name replaces its earlier entry.
    if (isMacroNameUsedAlready(macroName, modelNameToModelMacroName.values())) {
      macroName = genMacroName(macroName, modelNameToModelMacroName.values());
    }

    modelNameToModelMacroName.put(modelName,macroName);
  }


  private boolean isMacroNameUsedAlready(String name, Collection<String> usedMacroNames) {
    return usedMacroNames.contains(name) || ModelGroupMgmtService.isMacroReservedKeyword(name);
  }

  /** given a name that could not be used due to being reserved or already used, generate a name that doesn't have a conflict
   *  by appending a number to it.
   * @param name
   * @param usedMacroNames
   * @return
   */
  private String genMacroName(String name, Collection<String> usedMacroNames) {
    // Truncating to 30 characters leaves room for a suffix; a suffix of three digits or more still
    // exceeds 32 characters.
    if (name.length()>30) {      // leave room for the numeric postfix
      name = name.substring(0, 30);
    }

    int i = 1;
    String tryName = name + i;
    while (isMacroNameUsedAlready(tryName, usedMacroNames)) {
      i += 1;
      tryName = name + i;
    }    
    return tryName;
  }

  /** generate the global macro definition of sst_tgt, quoted with %nrstr
   * 
   * @param tgt    e.g. 'data outputds; set a b; run;' or 'proc print data=xyz; run;'
   * @return       e.g. %global sst_tgt; %let sst_tgt=%nrstr(data outputds; set a b; run;); 
   * @throws Exception 
   */
  public static String genTGTCode(String tgt) throws Exception {
    // The text is wrapped in %nrstr so semicolons, ampersands and percent signs in it are not
    // resolved when the %let runs; an unbalanced parenthesis in the text would end the %nrstr
    // early.
    return "%global " + TGT_VAR_NAME + "; %let " + TGT_VAR_NAME + "=%nrstr(" + tgt + "); \n";
  }
}
