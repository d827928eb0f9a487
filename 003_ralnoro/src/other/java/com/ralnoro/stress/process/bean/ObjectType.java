/*
 * Object kinds mapped to a database table and key column, plus an optional extra filter for kinds
 * that share a table. Several constants point at the same table (category_definition,
 * model_group_definition, model_group_run) and are told apart by an object_cd condition in
 * extraWhere. Each constant's code is its own name, so valueOfCode and valueOfCodeIgnoreCase match
 * against constant names through Utils. Both pass null as the default argument.
 */
package com.ralnoro.stress.process.bean;

import com.ralnoro.stress.util.EnumWithCode;
import com.ralnoro.stress.util.Utils;

public enum ObjectType implements EnumWithCode<ObjectType, String>
{
  Attachment                ("attachment_definition",       "attachment_definition_sk"),
  Hierarchy                 ("hierarchy_definition",        "hierarchy_definition_sk"),
  /**
   * Four kinds share category_definition; the third argument limits rows to one object_cd value.
   */
  HierarchyCategory         ("category_definition",         "category_definition_sk", "object_cd = 'HierarchyCategory'"),
  HierarchyLineItem         ("hierarchy_line_item",         "li_key"),
  Model                     ("model_definition",            "model_definition_sk"),
  ModelCategory             ("category_definition",         "category_definition_sk", "object_cd = 'ModelCategory'"),
  ModelGroup                ("model_group_definition",      "model_group_definition_sk", "object_cd = 'ModelGroup'"),
  ModelGroupRun             ("model_group_run",             "model_group_run_sk", "object_cd = 'ModelGroupRun'"),
  ModelInputVariable        ("model_input_variable",        "model_input_variable_sk"),
  Package                   ("taxonomy_package_def",        "taxonomy_package_def_sk"),
  Process                   ("process_def_x_project",       "process_def_x_project_sk"),
  ProcessDefinition         ("process_def",                 "process_def_sk"),
  ProcessNode               ("process_node",                "process_node_sk"),
  Project                   ("project_definition",          "project_definition_sk"),
  ReportConfig              ("out_gen_config",              "out_gen_cfg_sk"),
  ReportConfigCategory      ("category_definition",         "category_definition_sk", "object_cd = 'ReportConfigCategory'"),
  ReportHistory             ("out_gen_history",             "history_sk"),
  Script                    ("model_group_definition",      "model_group_definition_sk", "object_cd = 'Script'"),
  ScriptRun                 ("model_group_run",             "model_group_run_sk", "object_cd = 'ScriptRun'"),
  Sheet                     ("sheet_definition",            "sheet_definition_sk"),
  SheetTemplate             ("sheet_template",              "sheet_template_sk"),
  SheetTemplateCategory     ("category_definition",         "category_definition_sk", "object_cd = 'SheetTemplateCategory'"),
  ProjectProperty           ("project_property_def",        "property_def_sk"),
  /**
   * These two have empty table and column strings and no extra filter.
   */
  ServerFile                ("",                            ""),
  ServerDir                 ("",                            ""),
  TimePeriod                ("time_period",                 "time_period_sk")
  ;

  private final String table;
  private final String column;
  private final String extraWhere;

  /**
   * The filter is varargs, so it is optional: with no third argument the array is empty and
   * extraWhere becomes null. If more than one is given, only the first is kept.
   */
  private ObjectType(String table, String column, String... extraWhere)
  {
    this.table = table;
    this.column = column;
    this.extraWhere = extraWhere == null || extraWhere.length <= 0 ? null : extraWhere[0];
  }

  @Override
  public String getCode() { return name(); }

  public static ObjectType valueOfCode(String code)
  {
    return Utils.valueOfCode(code, values(), null);
  }

  public static ObjectType valueOfCodeIgnoreCase(String code)
  {
    return Utils.valueOfCodeIgnoreCase(code, values(), null);
  }

  /**
   * @return the table
   */
  public String getTable()
  {
    return table;
  }

  /**
   * @return the columnSk
   */
  public String getTableColumn()
  {
    return column;
  }

  /**
   * Null for kinds declared with two arguments; otherwise a SQL condition such as object_cd =
   * 'Script'.
   */
  public String getExtraWhere()
  {
    return this.extraWhere;
  }
}
