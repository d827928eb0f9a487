-- Tables of the stress testing service (002_ralnoro, 003_ralnoro), from the SQL its code runs:
-- projects with their iterations, sheets, scenarios, time periods and data values (ConfigService,
-- SheetService, ScenarioService, DataLoadService); dimensions, hierarchies and their members
-- (HierarchyService); security (AccessControlService); models, model groups, scripts and their runs
-- (ModelPersistor, ModelGroupMgmtService, ModelGroupExecService, ScriptService); reports
-- (ReportConfigService, ReportService), packages (PackageService), attachments, notifications,
-- process orchestration, dimension crossings, data load maps, SLAM, user preferences and archives.
-- Flags are CHAR(1) '1'/'0' where the code writes text, INTEGER where it writes or compares numbers.
-- The DPM tables of packages are in the SSR database; the tables made at run time (report and
-- model group work tables) are made by the code.

CREATE TABLE category_definition (
  category_definition_sk SERIAL PRIMARY KEY,
  category_definition_nm VARCHAR(256) NOT NULL,
  object_type_cd VARCHAR(32) NOT NULL,
  project_definition_sk INTEGER,
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);
CREATE UNIQUE INDEX category_definition_nm_ix
  ON category_definition (object_type_cd, category_definition_nm, COALESCE(project_definition_sk, 0));

CREATE TABLE time_period (
  time_period_sk SERIAL PRIMARY KEY,
  period_id VARCHAR(32) NOT NULL UNIQUE,
  period_type_cd VARCHAR(32) NOT NULL,
  start_dt DATE NOT NULL,
  end_dt DATE NOT NULL
);

CREATE TABLE dimcrossing_definition (
  dimcrossing_definition_sk SERIAL PRIMARY KEY,
  dimcrossing_definition_nm VARCHAR(256) NOT NULL,
  dimcrossing_definition_desc VARCHAR(1024),
  file_nm VARCHAR(1024),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE process_def (
  process_def_sk SERIAL PRIMARY KEY,
  process_def_nm VARCHAR(256) NOT NULL,
  process_def_desc VARCHAR(1024),
  trans_capabilities_exist_flg CHAR(1) DEFAULT '0',
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE process_def_node (
  process_def_sk INTEGER NOT NULL REFERENCES process_def (process_def_sk) ON DELETE CASCADE,
  process_node_id VARCHAR(256) NOT NULL,
  parent_process_node_id VARCHAR(256),
  user_role_nm VARCHAR(256),
  node_cd INTEGER,
  node_label_nm VARCHAR(256),
  node_desc VARCHAR(1024),
  mode_cd INTEGER,
  node_impl_cd VARCHAR(256),
  node_parm_txt TEXT,
  script_sk INTEGER,
  due_days_no INTEGER,
  notification_cd INTEGER,
  notification_parms_txt TEXT,
  on_enter_txt TEXT,
  on_exit_txt TEXT,
  PRIMARY KEY (process_def_sk, process_node_id)
);

CREATE TABLE process_def_action (
  process_def_action_sk SERIAL PRIMARY KEY,
  process_def_sk INTEGER REFERENCES process_def (process_def_sk) ON DELETE CASCADE,
  process_node_id VARCHAR(256),
  status_cd INTEGER,
  status_id VARCHAR(256),
  status_label_nm VARCHAR(256),
  action_label_nm VARCHAR(256),
  icon_nm VARCHAR(256),
  audit_changes_cd INTEGER
);

CREATE TABLE process_def_node_trans (
  process_def_node_trans_sk SERIAL PRIMARY KEY,
  process_def_sk INTEGER NOT NULL REFERENCES process_def (process_def_sk) ON DELETE CASCADE,
  from_process_node_id VARCHAR(256),
  to_process_node_id VARCHAR(256),
  transition_expression_txt TEXT,
  sync_group_no INTEGER,
  process_def_action_sk INTEGER REFERENCES process_def_action (process_def_action_sk) ON DELETE CASCADE
);

CREATE TABLE process_def_node_rule (
  process_def_node_rule_sk SERIAL PRIMARY KEY,
  process_def_sk INTEGER NOT NULL REFERENCES process_def (process_def_sk) ON DELETE CASCADE,
  process_node_id VARCHAR(256),
  event_type VARCHAR(64),
  rule_type VARCHAR(64),
  days INTEGER,
  recipients_to VARCHAR(4000),
  recipients_cc VARCHAR(4000),
  subject VARCHAR(1024),
  template VARCHAR(1024),
  message TEXT
);

CREATE TABLE project_definition (
  project_definition_sk SERIAL PRIMARY KEY,
  project_nm VARCHAR(256) NOT NULL,
  project_desc VARCHAR(1024),
  as_of_dt DATE,
  process_start_dt DATE,
  process_notification_cd INTEGER,
  current_iteration_no INTEGER NOT NULL DEFAULT 0,
  req_comments_flg CHAR(1) DEFAULT '0',
  locked_flg CHAR(1) NOT NULL DEFAULT '0',
  locked_dttm TIMESTAMP,
  dimcrossing_definition_sk INTEGER DEFAULT 0,
  cps_planning_area_id VARCHAR(256),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE project_iteration (
  iteration_sk SERIAL PRIMARY KEY,
  project_definition_sk INTEGER NOT NULL REFERENCES project_definition (project_definition_sk) ON DELETE CASCADE,
  iteration_no INTEGER NOT NULL,
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP
);

CREATE TABLE process_def_x_project (
  process_def_x_project_sk SERIAL PRIMARY KEY,
  process_def_sk INTEGER NOT NULL REFERENCES process_def (process_def_sk),
  project_definition_sk INTEGER NOT NULL REFERENCES project_definition (project_definition_sk) ON DELETE CASCADE
);

CREATE TABLE process_node (
  process_node_sk SERIAL PRIMARY KEY,
  process_def_x_project_sk INTEGER NOT NULL REFERENCES process_def_x_project (process_def_x_project_sk) ON DELETE CASCADE,
  process_node_id VARCHAR(256) NOT NULL,
  process_def_action_sk INTEGER,
  script_run_sk INTEGER,
  script_run_status_cd VARCHAR(32),
  script_run_user_id VARCHAR(256),
  script_run_dttm TIMESTAMP
);

CREATE TABLE process_log (
  process_log_sk SERIAL PRIMARY KEY,
  process_def_x_project_sk INTEGER NOT NULL REFERENCES process_def_x_project (process_def_x_project_sk) ON DELETE CASCADE,
  process_node_id VARCHAR(256) NOT NULL,
  process_def_action_sk INTEGER,
  iteration_no INTEGER,
  log_user_id VARCHAR(256),
  log_dttm TIMESTAMP
);

CREATE TABLE process_node_comment (
  process_node_comment_sk SERIAL PRIMARY KEY,
  process_def_x_project_sk INTEGER NOT NULL REFERENCES process_def_x_project (process_def_x_project_sk) ON DELETE CASCADE,
  process_node_id VARCHAR(256) NOT NULL,
  comment_txt TEXT,
  iteration_no INTEGER,
  user_id VARCHAR(256),
  update_dttm TIMESTAMP
);

CREATE TABLE notification_active_rule (
  notification_active_rule_sk SERIAL PRIMARY KEY,
  process_def_x_project_sk INTEGER NOT NULL REFERENCES process_def_x_project (process_def_x_project_sk) ON DELETE CASCADE,
  process_node_id VARCHAR(256),
  process_def_node_rule_sk INTEGER NOT NULL REFERENCES process_def_node_rule (process_def_node_rule_sk) ON DELETE CASCADE,
  last_executed_dttm TIMESTAMP
);

CREATE TABLE notification_definition (
  notification_definition_sk SERIAL PRIMARY KEY,
  project_definition_sk INTEGER,
  process_node_id VARCHAR(256),
  notification_type VARCHAR(64),
  sender VARCHAR(256),
  subject VARCHAR(1024),
  template VARCHAR(1024),
  message TEXT,
  created_dttm TIMESTAMP,
  sent_dttm TIMESTAMP
);

CREATE TABLE notification_recipient (
  notification_definition_sk INTEGER NOT NULL REFERENCES notification_definition (notification_definition_sk) ON DELETE CASCADE,
  recipient_field VARCHAR(32),
  recipient_type VARCHAR(32),
  recipient_nm VARCHAR(256)
);

CREATE TABLE dimension_definition (
  dimension_definition_sk SERIAL PRIMARY KEY,
  dimension_nm VARCHAR(256) NOT NULL,
  dimension_desc VARCHAR(1024),
  dimension_cd INTEGER,
  category_definition_sk INTEGER,
  cps_dimension_cd VARCHAR(256),
  cps_dimension_id VARCHAR(256),
  cps_dimension_type_id VARCHAR(256),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE project_dimension (
  project_definition_sk INTEGER NOT NULL REFERENCES project_definition (project_definition_sk) ON DELETE CASCADE,
  dimension_definition_sk INTEGER NOT NULL REFERENCES dimension_definition (dimension_definition_sk),
  PRIMARY KEY (project_definition_sk, dimension_definition_sk)
);

CREATE TABLE hierarchy_definition (
  hierarchy_definition_sk SERIAL PRIMARY KEY,
  hierarchy_nm VARCHAR(256) NOT NULL,
  hierarchy_version_txt VARCHAR(256),
  hierarchy_desc VARCHAR(1024),
  dimension_definition_sk INTEGER NOT NULL REFERENCES dimension_definition (dimension_definition_sk),
  category_definition_sk INTEGER,
  default_hierarchy_flg CHAR(1) DEFAULT '0',
  cps_hierarchy_cd VARCHAR(256),
  cps_hierarchy_id VARCHAR(256),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

-- The names of a hierarchy's levels as the older line item queries join them.
CREATE TABLE hierarchy_level (
  hierarchy_definition_sk INTEGER NOT NULL REFERENCES hierarchy_definition (hierarchy_definition_sk) ON DELETE CASCADE,
  level_no INTEGER NOT NULL,
  level_nm VARCHAR(256),
  PRIMARY KEY (hierarchy_definition_sk, level_no)
);

CREATE TABLE dimension_member (
  dimension_member_sk SERIAL PRIMARY KEY,
  dimension_definition_sk INTEGER NOT NULL REFERENCES dimension_definition (dimension_definition_sk) ON DELETE CASCADE,
  li_key VARCHAR(256) NOT NULL
);
CREATE INDEX dimension_member_li_key_ix ON dimension_member (li_key);

-- One row a version of a member's details; the newest one that applies is the member.
CREATE TABLE dimension_member_detail (
  dimension_member_detail_sk SERIAL PRIMARY KEY,
  dimension_member_sk INTEGER NOT NULL REFERENCES dimension_member (dimension_member_sk) ON DELETE CASCADE,
  li_key VARCHAR(256) NOT NULL,
  member_nm VARCHAR(1024),
  contra_flg INTEGER DEFAULT 0,
  aggregation_cd INTEGER,
  format_cd VARCHAR(256),
  formula_txt TEXT,
  formula_cd INTEGER,
  period_id VARCHAR(32),
  lei_txt VARCHAR(256),
  country_cd VARCHAR(32),
  cps_member_cd VARCHAR(256),
  cps_member_id VARCHAR(256),
  level_no INTEGER,
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP
);

CREATE TABLE hierarchy_line_item (
  hierarchy_line_item_sk SERIAL PRIMARY KEY,
  hierarchy_definition_sk INTEGER NOT NULL REFERENCES hierarchy_definition (hierarchy_definition_sk) ON DELETE CASCADE,
  dimension_member_sk INTEGER NOT NULL REFERENCES dimension_member (dimension_member_sk),
  li_key VARCHAR(256) NOT NULL,
  parent_li_key VARCHAR(256),
  li_order_no INTEGER,
  leaf_flg INTEGER DEFAULT 0,
  level_no INTEGER,
  cps_member_cd VARCHAR(256),
  cps_member_id VARCHAR(256)
);
CREATE INDEX hierarchy_line_item_li_key_ix ON hierarchy_line_item (hierarchy_definition_sk, li_key);

CREATE TABLE hierarchy_mapping (
  mapspec_sk SERIAL PRIMARY KEY,
  mapspec_nm VARCHAR(256),
  from_hierarchy_definition_sk INTEGER NOT NULL REFERENCES hierarchy_definition (hierarchy_definition_sk) ON DELETE CASCADE,
  to_hierarchy_definition_sk INTEGER NOT NULL REFERENCES hierarchy_definition (hierarchy_definition_sk) ON DELETE CASCADE
);

CREATE TABLE hierarchy_mapping_detail (
  mapspec_sk INTEGER NOT NULL REFERENCES hierarchy_mapping (mapspec_sk) ON DELETE CASCADE,
  from_li_key VARCHAR(256) NOT NULL,
  to_li_key VARCHAR(256) NOT NULL
);

-- The level names of a hierarchy (object_type_cd Hierarchy) or an axis.
CREATE TABLE object_level (
  object_sk INTEGER NOT NULL,
  object_type_cd VARCHAR(32) NOT NULL,
  level_no INTEGER NOT NULL,
  level_nm VARCHAR(256)
);

-- Which work groups may read or write an object (object_type_cd, object_sk); project_definition_sk
-- 0 for objects of no project.
CREATE TABLE workgroup_membership (
  object_type_cd VARCHAR(32) NOT NULL,
  object_sk INTEGER NOT NULL,
  project_definition_sk INTEGER NOT NULL DEFAULT 0,
  workgroup_nm VARCHAR(256),
  permission_cd VARCHAR(32) NOT NULL,
  parameters_txt VARCHAR(4000)
);
CREATE INDEX workgroup_membership_object_ix ON workgroup_membership (object_type_cd, object_sk);

-- Which owner (a project, a package, a process task...) holds an object.
CREATE TABLE owner_x_object (
  owner_type_cd VARCHAR(32) NOT NULL,
  owner_sk INTEGER NOT NULL,
  object_type_cd VARCHAR(32) NOT NULL,
  object_sk INTEGER NOT NULL
);
CREATE INDEX owner_x_object_object_ix ON owner_x_object (object_type_cd, object_sk);

CREATE TABLE object_message (
  object_type_cd VARCHAR(32) NOT NULL,
  object_sk INTEGER NOT NULL,
  message_txt TEXT,
  created_dttm TIMESTAMP
);

CREATE TABLE event_log (
  event_log_sk SERIAL PRIMARY KEY,
  event_cd VARCHAR(64) NOT NULL,
  event_desc VARCHAR(1024),
  event_detail_txt TEXT,
  object_sk INTEGER,
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP
);

CREATE TABLE sheet_template (
  sheet_template_sk SERIAL PRIMARY KEY,
  sheet_template_nm VARCHAR(256) NOT NULL,
  sheet_template_version_txt VARCHAR(256),
  sheet_template_desc VARCHAR(1024),
  category_definition_sk INTEGER,
  history_period_no INTEGER,
  future_period_no INTEGER,
  agg_missing_values_flg CHAR(1) DEFAULT '0',
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE sheet_template_axis (
  sheet_template_axis_sk SERIAL PRIMARY KEY,
  sheet_template_sk INTEGER NOT NULL REFERENCES sheet_template (sheet_template_sk) ON DELETE CASCADE,
  hierarchy_definition_sk INTEGER NOT NULL REFERENCES hierarchy_definition (hierarchy_definition_sk),
  axis_cd VARCHAR(32) NOT NULL,
  subtotal_cd VARCHAR(32),
  order_no INTEGER,
  start_level_no INTEGER,
  end_level_no INTEGER
);

CREATE TABLE sheet_template_axis_member (
  sheet_template_axis_sk INTEGER NOT NULL REFERENCES sheet_template_axis (sheet_template_axis_sk) ON DELETE CASCADE,
  li_key VARCHAR(256) NOT NULL
);

CREATE TABLE sheet_definition (
  sheet_definition_sk SERIAL PRIMARY KEY,
  sheet_template_sk INTEGER NOT NULL REFERENCES sheet_template (sheet_template_sk),
  project_definition_sk INTEGER NOT NULL REFERENCES project_definition (project_definition_sk) ON DELETE CASCADE,
  start_dt DATE,
  end_dt DATE,
  validation_status_cd VARCHAR(32),
  validation_dttm TIMESTAMP,
  cps_scope_cd VARCHAR(256),
  cps_scope_id VARCHAR(256)
);

CREATE TABLE project_property_def (
  property_def_sk SERIAL PRIMARY KEY,
  project_definition_sk INTEGER REFERENCES project_definition (project_definition_sk) ON DELETE CASCADE,
  property_nm VARCHAR(256) NOT NULL,
  property_desc VARCHAR(1024),
  property_namespace_nm VARCHAR(256),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE project_property_detail (
  property_def_sk INTEGER NOT NULL REFERENCES project_property_def (property_def_sk) ON DELETE CASCADE,
  key_nm VARCHAR(256) NOT NULL,
  key_value_txt VARCHAR(4000)
);

-- Values of the data points: project values (scope_cd project) belong to an iteration, global
-- values (scope_cd global) to none; older revisions of a value carry a revision_num.
CREATE TABLE data_point_value (
  data_point_sk SERIAL PRIMARY KEY,
  data_point_key VARCHAR(4000) NOT NULL,
  period_id VARCHAR(32) NOT NULL REFERENCES time_period (period_id) ON DELETE CASCADE,
  data_point_val TEXT NOT NULL,
  data_point_value_cd VARCHAR(1) NOT NULL,
  scope_cd VARCHAR(32),
  iteration_sk INTEGER REFERENCES project_iteration (iteration_sk) ON DELETE CASCADE,
  revision_num INTEGER,
  property_def_sk INTEGER REFERENCES project_property_def (property_def_sk),
  source_cd VARCHAR(4),
  source_key INTEGER,
  source_txt TEXT,
  created_user_id VARCHAR(256) NOT NULL,
  created_dttm TIMESTAMP NOT NULL
);
CREATE INDEX data_point_value_key_ix ON data_point_value (data_point_key, period_id);
CREATE INDEX data_point_value_iteration_ix ON data_point_value (iteration_sk);

CREATE TABLE unique_key (
  unique_key_sk INTEGER PRIMARY KEY,
  source_nm VARCHAR(4000) NOT NULL,
  li_key_prefix_txt VARCHAR(8) NOT NULL,
  li_key VARCHAR(256) NOT NULL
);
CREATE SEQUENCE unique_key_sk_seq;

CREATE TABLE variable_definition (
  variable_definition_sk SERIAL PRIMARY KEY,
  variable_nm VARCHAR(256) NOT NULL,
  variable_desc VARCHAR(1024),
  occ_mandatory_variable_flg CHAR(1) DEFAULT '0'
);

CREATE TABLE variable_history (
  variable_definition_sk INTEGER NOT NULL REFERENCES variable_definition (variable_definition_sk) ON DELETE CASCADE,
  period_id VARCHAR(32) NOT NULL REFERENCES time_period (period_id) ON DELETE CASCADE,
  historic_val NUMERIC,
  observation_dt DATE
);

CREATE TABLE scenario_definition (
  scenario_definition_sk SERIAL PRIMARY KEY,
  project_definition_sk INTEGER NOT NULL REFERENCES project_definition (project_definition_sk) ON DELETE CASCADE,
  scenario_rk INTEGER,
  scenario_nm VARCHAR(256) NOT NULL,
  scenario_desc VARCHAR(1024),
  scenario_version_txt VARCHAR(256),
  period_type_cd VARCHAR(32),
  li_key VARCHAR(256),
  natively_compatible_flg INTEGER DEFAULT 0,
  repo_updated_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE scenario_value (
  scenario_definition_sk INTEGER NOT NULL REFERENCES scenario_definition (scenario_definition_sk) ON DELETE CASCADE,
  variable_definition_sk INTEGER NOT NULL REFERENCES variable_definition (variable_definition_sk),
  period_id VARCHAR(32) NOT NULL REFERENCES time_period (period_id) ON DELETE CASCADE,
  scenario_val NUMERIC,
  orig_scen_period_dt DATE
);

CREATE TABLE scenario_variable_seq (
  scenario_definition_sk INTEGER NOT NULL REFERENCES scenario_definition (scenario_definition_sk) ON DELETE CASCADE,
  variable_definition_sk INTEGER NOT NULL REFERENCES variable_definition (variable_definition_sk),
  sequence_no INTEGER
);

CREATE TABLE attachment_definition (
  attachment_definition_sk SERIAL PRIMARY KEY,
  attachment_nm VARCHAR(1024) NOT NULL,
  attachment_desc VARCHAR(1024),
  document_path_txt VARCHAR(4000),
  iteration_no INTEGER,
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE out_gen_config (
  out_gen_cfg_sk SERIAL PRIMARY KEY,
  project_definition_sk INTEGER REFERENCES project_definition (project_definition_sk) ON DELETE CASCADE,
  report_nm VARCHAR(256) NOT NULL,
  category_definition_sk INTEGER,
  template_nm VARCHAR(1024),
  generator_nm VARCHAR(256),
  data_nm VARCHAR(256),
  dependent_cfg_sk INTEGER,
  hidden_flg INTEGER DEFAULT 0,
  output_nm VARCHAR(1024),
  output_parm_txt TEXT,
  exportable_flg CHAR(1) DEFAULT '0',
  req_file_dir_cd VARCHAR(32),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);
CREATE UNIQUE INDEX out_gen_config_nm_ix ON out_gen_config (COALESCE(project_definition_sk, 0), report_nm);

CREATE TABLE out_gen_history (
  history_sk SERIAL PRIMARY KEY,
  out_gen_cfg_sk INTEGER NOT NULL REFERENCES out_gen_config (out_gen_cfg_sk) ON DELETE CASCADE,
  user_id VARCHAR(256),
  comment_txt VARCHAR(1024),
  iteration_no INTEGER,
  report_status_cd VARCHAR(32),
  attachment_definition_sk INTEGER,
  published_flg INTEGER DEFAULT 0,
  rdm_exported_flg INTEGER DEFAULT 0,
  created_dttm TIMESTAMP
);

CREATE TABLE taxonomy_package_def (
  taxonomy_package_def_sk SERIAL PRIMARY KEY,
  project_definition_sk INTEGER NOT NULL REFERENCES project_definition (project_definition_sk) ON DELETE CASCADE,
  taxonomy_package_nm VARCHAR(256) NOT NULL,
  taxonomy_package_desc VARCHAR(1024),
  entity_hierarchy_definition_sk INTEGER,
  entity_li_key VARCHAR(256),
  time_hierarchy_definition_sk INTEGER,
  time_level_no INTEGER,
  currency_cd VARCHAR(32),
  taxonomy_cd VARCHAR(256),
  module_cd VARCHAR(256),
  owner_cd VARCHAR(256),
  filing_status_txt TEXT,
  package_status_cd VARCHAR(32),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE taxonomy_template (
  taxonomy_package_def_sk INTEGER NOT NULL REFERENCES taxonomy_package_def (taxonomy_package_def_sk) ON DELETE CASCADE,
  template_cd VARCHAR(256) NOT NULL
);

CREATE TABLE model_definition (
  model_definition_sk SERIAL PRIMARY KEY,
  model_id VARCHAR(256),
  model_nm VARCHAR(256) NOT NULL,
  model_form_cd VARCHAR(64),
  model_desc VARCHAR(1024),
  date_interval_cd VARCHAR(32),
  model_version_txt VARCHAR(256),
  execution_type_cd VARCHAR(64),
  model_code_location_txt VARCHAR(4000),
  model_code_txt TEXT,
  load_history_flg CHAR(1) DEFAULT '0',
  developer_nm VARCHAR(256),
  risk_factor_form_variable_sk INTEGER,
  risk_factor_form_variable_nm VARCHAR(256),
  result_variable_form_cd VARCHAR(64),
  result_variable_nm VARCHAR(256),
  fit_statistics_txt TEXT,
  documentation_link_txt VARCHAR(4000),
  category_definition_sk INTEGER,
  business_unit_txt VARCHAR(1024),
  source_type_txt VARCHAR(1024),
  model_dependency_txt TEXT,
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP
);

CREATE TABLE model_input_variable (
  model_input_variable_sk SERIAL PRIMARY KEY,
  model_definition_sk INTEGER NOT NULL REFERENCES model_definition (model_definition_sk) ON DELETE CASCADE,
  variable_definition_sk INTEGER NOT NULL REFERENCES variable_definition (variable_definition_sk),
  coefficient_val NUMERIC,
  variable_type_cd VARCHAR(64),
  data_type_cd VARCHAR(64),
  calculation_type_cd VARCHAR(64),
  function_type_cd VARCHAR(64),
  lag_count_no INTEGER,
  parent_variable_sk INTEGER,
  parent_variable_nm VARCHAR(256),
  bin_definition_txt TEXT,
  constant_val NUMERIC,
  pwl_group_id INTEGER,
  variable_expression_txt TEXT,
  knot1_val NUMERIC,
  variable_expression2_txt TEXT,
  knot2_val NUMERIC,
  parent_variable2_sk INTEGER,
  parent_variable2_nm VARCHAR(256),
  cross_class_variable_flg CHAR(1) DEFAULT '0'
);

CREATE TABLE model_input_variable_x_li_key (
  model_input_variable_sk INTEGER NOT NULL REFERENCES model_input_variable (model_input_variable_sk) ON DELETE CASCADE,
  li_key VARCHAR(256) NOT NULL
);

-- Model groups and scripts (object_type_cd ModelGroup or Script).
CREATE TABLE model_group_definition (
  model_group_definition_sk SERIAL PRIMARY KEY,
  model_group_nm VARCHAR(256) NOT NULL,
  model_group_desc VARCHAR(1024),
  model_group_version_txt VARCHAR(256),
  udl_glue_code_txt TEXT,
  period_type_cd VARCHAR(32),
  object_type_cd VARCHAR(32) NOT NULL,
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE model_group_model (
  model_group_definition_sk INTEGER NOT NULL REFERENCES model_group_definition (model_group_definition_sk) ON DELETE CASCADE,
  model_definition_sk INTEGER NOT NULL REFERENCES model_definition (model_definition_sk),
  order_no INTEGER
);

CREATE TABLE model_group_load_class_var (
  model_group_definition_sk INTEGER NOT NULL REFERENCES model_group_definition (model_group_definition_sk) ON DELETE CASCADE,
  hierarchy_definition_sk INTEGER,
  order_no INTEGER,
  variable_nm VARCHAR(256)
);

CREATE TABLE model_group_load_output_var (
  model_group_definition_sk INTEGER NOT NULL REFERENCES model_group_definition (model_group_definition_sk) ON DELETE CASCADE,
  hierarchy_definition_sk INTEGER,
  order_no INTEGER,
  member_nm VARCHAR(1024),
  variable_nm VARCHAR(256)
);

CREATE TABLE parameter_set_definition (
  model_group_definition_sk INTEGER NOT NULL REFERENCES model_group_definition (model_group_definition_sk) ON DELETE CASCADE,
  parameter_nm VARCHAR(256),
  type_cd VARCHAR(64),
  content_txt TEXT
);

-- Runs of model groups and of scripts (object_type_cd ModelGroupRun or ScriptRun).
CREATE TABLE model_group_run (
  model_group_run_sk SERIAL PRIMARY KEY,
  model_group_definition_sk INTEGER REFERENCES model_group_definition (model_group_definition_sk),
  project_definition_sk INTEGER REFERENCES project_definition (project_definition_sk) ON DELETE CASCADE,
  scenario_definition_sk INTEGER,
  object_type_cd VARCHAR(32) NOT NULL,
  run_nm VARCHAR(256),
  run_desc VARCHAR(1024),
  run_status_cd VARCHAR(32),
  run_type_cd VARCHAR(32),
  run_error_txt TEXT,
  run_by_user_id VARCHAR(256),
  run_by_user_nm VARCHAR(256),
  entity_hierarchy_definition_sk INTEGER,
  entity_li_key VARCHAR(256),
  as_of_dt DATE,
  output_dir_val VARCHAR(4000),
  debug_run_mask_no INTEGER,
  results_loaded_flg INTEGER DEFAULT 0,
  data_values_loaded_no INTEGER,
  partial_data_load_flg INTEGER DEFAULT 0,
  created_dttm TIMESTAMP,
  started_dttm TIMESTAMP,
  ended_dttm TIMESTAMP,
  updated_dttm TIMESTAMP
);

CREATE TABLE model_group_business_assumptn (
  model_group_definition_sk INTEGER REFERENCES model_group_definition (model_group_definition_sk) ON DELETE CASCADE,
  model_group_run_sk INTEGER REFERENCES model_group_run (model_group_run_sk) ON DELETE CASCADE,
  order_no INTEGER,
  assumption_nm VARCHAR(256),
  value_txt VARCHAR(4000),
  value_desc VARCHAR(1024)
);

CREATE TABLE model_group_run_output_file (
  model_group_run_sk INTEGER NOT NULL REFERENCES model_group_run (model_group_run_sk) ON DELETE CASCADE,
  file_nm VARCHAR(1024) NOT NULL,
  file_type_cd VARCHAR(32),
  file_size_val BIGINT,
  updated_dttm TIMESTAMP
);

CREATE TABLE variable_shock (
  variable_shock_sk SERIAL PRIMARY KEY,
  scenario_definition_sk INTEGER NOT NULL REFERENCES scenario_definition (scenario_definition_sk) ON DELETE CASCADE,
  model_group_run_sk INTEGER REFERENCES model_group_run (model_group_run_sk) ON DELETE CASCADE,
  li_key VARCHAR(256),
  shock_order_no INTEGER,
  shock_nm VARCHAR(256),
  source_nm VARCHAR(256),
  source_type_cd VARCHAR(64),
  change_type_cd VARCHAR(64),
  shock_val NUMERIC,
  cap_val NUMERIC,
  floor_val NUMERIC,
  fade_in_horizon_no INTEGER,
  fade_out_horizon_no INTEGER,
  data_loaded_flg INTEGER DEFAULT 0
);

CREATE TABLE project_template (
  project_template_sk SERIAL PRIMARY KEY,
  project_template_nm VARCHAR(256) NOT NULL,
  project_template_desc VARCHAR(1024),
  process_def_sk INTEGER,
  process_start_dt DATE,
  dimension_cross_filepath_txt VARCHAR(4000),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE project_template_x_dimension (
  project_template_sk INTEGER NOT NULL REFERENCES project_template (project_template_sk) ON DELETE CASCADE,
  dimension_definition_sk INTEGER NOT NULL REFERENCES dimension_definition (dimension_definition_sk)
);

CREATE TABLE project_template_x_sheet_tpl (
  project_template_sk INTEGER NOT NULL REFERENCES project_template (project_template_sk) ON DELETE CASCADE,
  sheet_template_sk INTEGER NOT NULL REFERENCES sheet_template (sheet_template_sk)
);

CREATE TABLE dimcrossing_set (
  dimcrossing_set_sk SERIAL PRIMARY KEY,
  dimcrossing_definition_sk INTEGER NOT NULL REFERENCES dimcrossing_definition (dimcrossing_definition_sk) ON DELETE CASCADE,
  dimcrossing_set_nm VARCHAR(256)
);

CREATE TABLE dimcrossing_member_set (
  dimcrossing_member_set_sk SERIAL PRIMARY KEY,
  dimension_definition_sk INTEGER NOT NULL REFERENCES dimension_definition (dimension_definition_sk),
  dimcrossing_member_set_nm VARCHAR(256),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE dimcrossing_member (
  dimcrossing_member_sk SERIAL PRIMARY KEY,
  dimcrossing_member_set_sk INTEGER NOT NULL REFERENCES dimcrossing_member_set (dimcrossing_member_set_sk) ON DELETE CASCADE,
  dimension_member_sk INTEGER NOT NULL REFERENCES dimension_member (dimension_member_sk)
);

CREATE TABLE data_load_map (
  data_load_map_sk SERIAL PRIMARY KEY,
  map_nm VARCHAR(256) NOT NULL,
  map_desc VARCHAR(1024),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE data_load_map_variable (
  data_load_map_sk INTEGER NOT NULL REFERENCES data_load_map (data_load_map_sk) ON DELETE CASCADE,
  order_no INTEGER,
  variable_nm VARCHAR(256),
  data_type_val VARCHAR(64),
  dimension_definition_sk INTEGER,
  mapping_val VARCHAR(4000),
  hierarchy_definition_sk INTEGER,
  level_nm VARCHAR(256),
  member_separator_char_val VARCHAR(8)
);

CREATE TABLE slam_domain (
  slam_domain_sk SERIAL PRIMARY KEY,
  slam_domain_nm VARCHAR(256) NOT NULL UNIQUE,
  slam_domain_desc VARCHAR(1024),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE subledger (
  subledger_sk SERIAL PRIMARY KEY,
  slam_domain_sk INTEGER NOT NULL REFERENCES slam_domain (slam_domain_sk) ON DELETE CASCADE,
  subledger_nm VARCHAR(256) NOT NULL,
  subledger_version_txt VARCHAR(256),
  subledger_desc VARCHAR(1024),
  subledger_json TEXT,
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP,
  UNIQUE (slam_domain_sk, subledger_nm)
);

CREATE TABLE member_property_def (
  member_property_def_sk SERIAL PRIMARY KEY,
  hierarchy_definition_sk INTEGER NOT NULL REFERENCES hierarchy_definition (hierarchy_definition_sk) ON DELETE CASCADE,
  property_nm VARCHAR(256) NOT NULL,
  property_desc VARCHAR(1024),
  value_type VARCHAR(64),
  as_of_dt DATE,
  required_flg CHAR(1) DEFAULT '0',
  default_value VARCHAR(4000),
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP,
  UNIQUE (hierarchy_definition_sk, property_nm)
);

CREATE TABLE member_property_value (
  member_property_def_sk INTEGER NOT NULL REFERENCES member_property_def (member_property_def_sk) ON DELETE CASCADE,
  dimension_member_detail_sk INTEGER NOT NULL REFERENCES dimension_member_detail (dimension_member_detail_sk) ON DELETE CASCADE,
  value VARCHAR(4000)
);

CREATE TABLE user_preference (
  user_id VARCHAR(256) NOT NULL,
  preference_id VARCHAR(256) NOT NULL,
  preference_val TEXT,
  project_definition_sk INTEGER
);

-- Archives and archive import logs kept in the database: a user's own (user_id) or a work
-- group's (user_id null, object_nm the archive's path).
CREATE TABLE user_owned_object (
  user_id VARCHAR(256),
  object_nm VARCHAR(1024) NOT NULL,
  object_type_cd VARCHAR(32) NOT NULL,
  object_val BYTEA,
  object_size_val BIGINT,
  updated_dttm TIMESTAMP
);
