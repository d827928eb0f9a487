-- Tables of the model implementation (004, 013, 014, 015), from the SQL its code runs (the services'
-- statements, their row mappers and the constraint names they test for). The model implementation
-- keeps its data in the model inventory's database and shares its tables (models, variables, model
-- groups, transition matrices, UDL templates): this file follows the model inventory's
-- V1_from_0__model_inventory.sql in the one version chain of that database, adds the columns the
-- model implementation reads to the shared tables, and creates the tables of its own.
-- Deleting a modeling system or a content package removes what belongs to it; deleting a run or an
-- attribution analysis removes its options, references, executions and results. The references
-- whose constraint names the code tests (..._fk0n, ..._ux) refuse a delete or a duplicate.

CREATE TABLE modeling_system (
  modeling_system_sk SERIAL PRIMARY KEY,
  modeling_system_nm VARCHAR(256) NOT NULL,
  modeling_system_version VARCHAR(32),
  modeling_system_desc VARCHAR(256),
  work_group_nm VARCHAR(256),
  src_work_group_nm VARCHAR(256),
  src_server_nm VARCHAR(256),
  src_mip_release VARCHAR(32),
  src_system VARCHAR(256),
  export_user_id VARCHAR(256),
  export_dttm TIMESTAMP,
  loaded_flg BOOLEAN NOT NULL DEFAULT FALSE,
  published_flg BOOLEAN NOT NULL DEFAULT FALSE,
  created_user_id VARCHAR(256),
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);
CREATE UNIQUE INDEX modeling_system_nm_ux ON modeling_system (lower(modeling_system_nm), modeling_system_version, work_group_nm) NULLS NOT DISTINCT;

CREATE TABLE content_package (
  content_package_sk SERIAL PRIMARY KEY,
  content_package_nm VARCHAR(256) NOT NULL,
  content_package_version VARCHAR(32),
  content_package_type VARCHAR(32),
  developed_by_org VARCHAR(256),
  developed_dttm TIMESTAMP,
  work_group_nm VARCHAR(256),
  created_user_id VARCHAR(256),
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

-- Models: the model inventory's table, with the model implementation's columns. A model id is
-- unique within its work group, modeling system and content package.
ALTER TABLE mim_model
  ADD COLUMN category_nm VARCHAR(256),
  ADD COLUMN external_id VARCHAR(256),
  ADD COLUMN transition_matrix_nm VARCHAR(32),
  ADD COLUMN em_model_folder VARCHAR(1024),
  ADD COLUMN model_code TEXT,
  ADD COLUMN model_form_expression TEXT,
  ADD COLUMN tmx_type_cd VARCHAR(32),
  ADD COLUMN tmx_cdf_nm VARCHAR(256),
  ADD COLUMN tmx_invcdf_nm VARCHAR(256),
  ADD COLUMN hidden_flg BOOLEAN NOT NULL DEFAULT FALSE,
  ADD COLUMN work_group_nm VARCHAR(256),
  ADD COLUMN modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  ADD COLUMN content_package_sk INTEGER REFERENCES content_package (content_package_sk) ON DELETE CASCADE,
  DROP CONSTRAINT mim_model_model_id_key;
CREATE UNIQUE INDEX mim_model_id_ux ON mim_model (lower(model_id), work_group_nm, modeling_system_sk, content_package_sk) NULLS NOT DISTINCT;

ALTER TABLE mim_variable
  ADD COLUMN pwl_group_nm VARCHAR(256),
  ADD COLUMN age_index_by_exp TEXT;

CREATE TABLE tmx_model_state (
  model_sk INTEGER NOT NULL REFERENCES mim_model (model_sk) ON DELETE CASCADE,
  state_nm VARCHAR(32) NOT NULL,
  order_idx INTEGER NOT NULL
);

CREATE TABLE tmx_transition (
  model_sk INTEGER NOT NULL REFERENCES mim_model (model_sk) ON DELETE CASCADE,
  from_state VARCHAR(32) NOT NULL,
  to_state VARCHAR(32) NOT NULL,
  transition_val NUMERIC
);

-- Model groups: a name is unique within its work group, modeling system and content package.
ALTER TABLE model_group
  ADD COLUMN work_group_nm VARCHAR(256),
  ADD COLUMN kind_cd VARCHAR(32),
  ADD COLUMN developer_nm VARCHAR(256),
  ADD COLUMN hidden_flg BOOLEAN NOT NULL DEFAULT FALSE,
  ADD COLUMN modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  ADD COLUMN content_package_sk INTEGER REFERENCES content_package (content_package_sk) ON DELETE CASCADE,
  DROP CONSTRAINT model_group_model_group_nm_key;
CREATE UNIQUE INDEX model_group_nm_ux ON model_group (lower(model_group_nm), work_group_nm, modeling_system_sk, content_package_sk) NULLS NOT DISTINCT;

-- A model that a model group uses cannot be deleted (model_group_x_model_fk02).
ALTER TABLE model_group_x_model ADD COLUMN override_method VARCHAR(32);
ALTER TABLE model_group_x_model RENAME CONSTRAINT model_group_x_model_model_sk_fkey TO model_group_x_model_fk02;

ALTER TABLE udl_template
  ADD COLUMN work_group_nm VARCHAR(256),
  ADD COLUMN kind_cd VARCHAR(32);

CREATE TABLE cash_flow_leg (
  model_group_sk INTEGER NOT NULL REFERENCES model_group (model_group_sk) ON DELETE CASCADE,
  cash_flow_leg_nm VARCHAR(32) NOT NULL
);

CREATE TABLE risk_data_object (
  model_group_sk INTEGER NOT NULL REFERENCES model_group (model_group_sk) ON DELETE CASCADE,
  type_cd VARCHAR(32) NOT NULL,
  risk_data_object_nm VARCHAR(32) NOT NULL,
  risk_data_object_desc VARCHAR(256)
);

-- Programs and methods (type_cd): a name is unique per type within its work group and modeling system.
CREATE TABLE mip_program (
  mip_program_sk SERIAL PRIMARY KEY,
  mip_program_nm VARCHAR(256) NOT NULL,
  mip_program_desc VARCHAR(256),
  type_cd VARCHAR(32) NOT NULL,
  code_txt TEXT,
  rollup_flg BOOLEAN NOT NULL DEFAULT FALSE,
  backtest_metric_flg BOOLEAN NOT NULL DEFAULT FALSE,
  work_group_nm VARCHAR(256),
  developer_nm VARCHAR(256),
  modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  created_user_id VARCHAR(256),
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);
CREATE UNIQUE INDEX mip_program_nm_ux ON mip_program (lower(mip_program_nm), type_cd, work_group_nm, modeling_system_sk) NULLS NOT DISTINCT;

-- Output variables of a model group, a UDL template or a program.
CREATE TABLE out_variable (
  out_variable_sk SERIAL PRIMARY KEY,
  model_group_sk INTEGER REFERENCES model_group (model_group_sk) ON DELETE CASCADE,
  udl_template_sk INTEGER REFERENCES udl_template (udl_template_sk) ON DELETE CASCADE,
  mip_program_sk INTEGER REFERENCES mip_program (mip_program_sk) ON DELETE CASCADE,
  variable_nm VARCHAR(32) NOT NULL,
  label_txt VARCHAR(256),
  rollup_cd VARCHAR(32),
  monetary_flg BOOLEAN NOT NULL DEFAULT FALSE,
  foreign_exchange_flg BOOLEAN NOT NULL DEFAULT FALSE,
  comp_type_cd VARCHAR(32),
  array_len INTEGER
);

-- Function sets that a model group or a program uses.
CREATE TABLE function_set_ref (
  function_set_ref_sk SERIAL PRIMARY KEY,
  function_set_nm VARCHAR(256) NOT NULL,
  modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  model_group_sk INTEGER REFERENCES model_group (model_group_sk) ON DELETE CASCADE,
  mip_program_sk INTEGER REFERENCES mip_program (mip_program_sk) ON DELETE CASCADE
);

-- Model group mappings (products to model groups); a model group that a mapping uses cannot be deleted.
CREATE TABLE model_group_mapping (
  model_group_mapping_sk SERIAL PRIMARY KEY,
  model_group_mapping_nm VARCHAR(256) NOT NULL,
  model_group_mapping_desc VARCHAR(256),
  kind_cd VARCHAR(32),
  work_group_nm VARCHAR(256),
  developer_nm VARCHAR(256),
  modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  created_user_id VARCHAR(256),
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);
CREATE UNIQUE INDEX model_group_mapping_nm_ux ON model_group_mapping (lower(model_group_mapping_nm), work_group_nm, modeling_system_sk) NULLS NOT DISTINCT;

CREATE TABLE product_x_model_group (
  model_group_mapping_sk INTEGER NOT NULL CONSTRAINT product_x_model_group_fk01 REFERENCES model_group_mapping (model_group_mapping_sk) ON DELETE CASCADE,
  model_group_sk INTEGER NOT NULL CONSTRAINT product_x_model_group_fk02 REFERENCES model_group (model_group_sk),
  product_nm VARCHAR(32) NOT NULL
);

-- Mitigation maps: one mitigation method per mitigation type; a method in use cannot be deleted.
CREATE TABLE mitigation_map (
  mitigation_map_sk SERIAL PRIMARY KEY,
  mitigation_map_nm VARCHAR(256) NOT NULL,
  mitigation_map_desc VARCHAR(256),
  work_group_nm VARCHAR(256),
  developer_nm VARCHAR(256),
  modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  created_user_id VARCHAR(256),
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);
CREATE UNIQUE INDEX mitigation_map_nm_ux ON mitigation_map (lower(mitigation_map_nm), work_group_nm, modeling_system_sk) NULLS NOT DISTINCT;

CREATE TABLE mitigation_method_x_map (
  mitigation_map_sk INTEGER NOT NULL CONSTRAINT mitigation_method_x_map_fk01 REFERENCES mitigation_map (mitigation_map_sk) ON DELETE CASCADE,
  mip_program_sk INTEGER NOT NULL CONSTRAINT mitigation_method_x_map_fk02 REFERENCES mip_program (mip_program_sk),
  mitigation_type_nm VARCHAR(32) NOT NULL,
  CONSTRAINT mit_method_x_map_type_ux UNIQUE (mitigation_map_sk, mitigation_type_nm)
);

-- Time bucket schemes and their time points.
CREATE TABLE time_bucket_scheme (
  time_bucket_scheme_sk SERIAL PRIMARY KEY,
  time_bucket_scheme_nm VARCHAR(256) NOT NULL,
  time_bucket_scheme_desc VARCHAR(256),
  distribution_method_cd VARCHAR(32),
  distribution_rate NUMERIC,
  bucket_type_cd VARCHAR(32),
  time_point_cnt INTEGER,
  max_time_point_unit_cd VARCHAR(32),
  max_time_point_val INTEGER,
  work_group_nm VARCHAR(256),
  developer_nm VARCHAR(256),
  modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  created_user_id VARCHAR(256),
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);
CREATE UNIQUE INDEX time_bucket_scheme_nm_ux ON time_bucket_scheme (lower(time_bucket_scheme_nm), work_group_nm, modeling_system_sk) NULLS NOT DISTINCT;

CREATE TABLE time_points (
  time_bucket_scheme_sk INTEGER NOT NULL REFERENCES time_bucket_scheme (time_bucket_scheme_sk) ON DELETE CASCADE,
  unit_cd VARCHAR(32) NOT NULL,
  range_expressions TEXT
);

-- Runs (run instances): the data they read, the model group mappings, mitigation map and programs
-- they use (run_instance_fk01..06: a used one cannot be deleted), their options and results.
CREATE TABLE run_instance (
  run_instance_sk SERIAL PRIMARY KEY,
  run_nm VARCHAR(256) NOT NULL,
  work_group_nm VARCHAR(256),
  type_cd VARCHAR(32),
  portfolio_data_nm VARCHAR(256),
  economic_data_nm VARCHAR(256),
  econ_simulation_data_nm VARCHAR(256),
  counterparty_data_nm VARCHAR(256),
  mitigation_data_nm VARCHAR(256),
  cashflow_data_nm VARCHAR(256),
  actuals_data_set VARCHAR(256),
  interval_cd VARCHAR(32),
  horizon_val INTEGER,
  simulation_cnt INTEGER,
  nodes_cnt INTEGER,
  threads_cnt INTEGER,
  run_as_of_dt DATE,
  currency_cd VARCHAR(32),
  risk_cube_nm VARCHAR(256),
  source_risk_cube_nm VARCHAR(256),
  source_risk_cube_del_flg BOOLEAN NOT NULL DEFAULT FALSE,
  model_group_mapping_sk INTEGER CONSTRAINT run_instance_fk01 REFERENCES model_group_mapping (model_group_mapping_sk),
  scoring_model_group_map_sk INTEGER CONSTRAINT run_instance_fk02 REFERENCES model_group_mapping (model_group_mapping_sk),
  pre_execution_program_sk INTEGER CONSTRAINT run_instance_fk03 REFERENCES mip_program (mip_program_sk),
  post_execution_program_sk INTEGER CONSTRAINT run_instance_fk04 REFERENCES mip_program (mip_program_sk),
  post_exec_program_nm VARCHAR(256),
  modeling_system_sk INTEGER CONSTRAINT run_instance_fk05 REFERENCES modeling_system (modeling_system_sk) ON DELETE SET NULL,
  mitigation_map_sk INTEGER CONSTRAINT run_instance_fk06 REFERENCES mitigation_map (mitigation_map_sk),
  gen_code_only_flg BOOLEAN NOT NULL DEFAULT FALSE,
  debug_flg BOOLEAN NOT NULL DEFAULT FALSE,
  discard_cube_flg BOOLEAN NOT NULL DEFAULT FALSE,
  register_scenarios_flg BOOLEAN NOT NULL DEFAULT FALSE,
  msa_config_flg BOOLEAN NOT NULL DEFAULT FALSE,
  all_outvars_flg BOOLEAN NOT NULL DEFAULT FALSE,
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP,
  results_dttm TIMESTAMP
);
CREATE UNIQUE INDEX run_nm_ux ON run_instance (lower(run_nm), work_group_nm) NULLS NOT DISTINCT;

-- Attribution analyses (two runs compared).
CREATE TABLE attribution_analysis (
  attribution_analysis_sk SERIAL PRIMARY KEY,
  attribution_analysis_nm VARCHAR(256) NOT NULL,
  work_group_nm VARCHAR(256),
  run_1_nm VARCHAR(256),
  run_2_nm VARCHAR(256),
  scenario_1_nm VARCHAR(256),
  scenario_2_nm VARCHAR(256),
  nodes_cnt INTEGER,
  threads_cnt INTEGER,
  crossclass_vars_txt TEXT,
  discard_cube_flg BOOLEAN NOT NULL DEFAULT FALSE,
  gen_code_only_flg BOOLEAN NOT NULL DEFAULT FALSE,
  created_user_id VARCHAR(256),
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);
CREATE UNIQUE INDEX attribution_analysis_ux ON attribution_analysis (lower(attribution_analysis_nm), work_group_nm) NULLS NOT DISTINCT;

CREATE TABLE attribution_analysis_item (
  attribution_analysis_sk INTEGER NOT NULL REFERENCES attribution_analysis (attribution_analysis_sk) ON DELETE CASCADE,
  item_nm VARCHAR(256),
  type_cd VARCHAR(32),
  item_idx INTEGER,
  label_txt VARCHAR(256),
  group_item_idx INTEGER
);

-- The executions (tasks) of a run or an attribution analysis and their states.
CREATE TABLE run_execution (
  run_instance_sk INTEGER REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  attribution_analysis_sk INTEGER REFERENCES attribution_analysis (attribution_analysis_sk) ON DELETE CASCADE,
  sequence_num INTEGER,
  exec_type_cd VARCHAR(32) NOT NULL,
  exec_status_cd VARCHAR(32),
  exec_progress_cd VARCHAR(1024),
  error_type_cd VARCHAR(32),
  exec_job_id VARCHAR(256),
  submitted_dttm TIMESTAMP,
  completed_dttm TIMESTAMP
);

CREATE TABLE run_instance_result (
  run_instance_sk INTEGER REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  attribution_analysis_sk INTEGER REFERENCES attribution_analysis (attribution_analysis_sk) ON DELETE CASCADE,
  result_nm VARCHAR(256) NOT NULL,
  result_type_cd VARCHAR(32),
  file_size BIGINT
);

CREATE TABLE run_instance_cube_detail (
  run_instance_sk INTEGER REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  attribution_analysis_sk INTEGER REFERENCES attribution_analysis (attribution_analysis_sk) ON DELETE CASCADE,
  cube_nm VARCHAR(256),
  instruments_cnt BIGINT,
  nodes_cnt INTEGER,
  first_node_size BIGINT
);

CREATE TABLE run_instance_scenario (
  run_instance_sk INTEGER NOT NULL REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  scenario_id VARCHAR(256),
  scenario_nm VARCHAR(256),
  scenario_version VARCHAR(256)
);

CREATE TABLE run_instance_debug_option (
  run_instance_sk INTEGER NOT NULL REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  level_cd VARCHAR(32),
  max_print_cnt INTEGER,
  inst_ids_txt TEXT,
  all_models_and_groups_flg BOOLEAN NOT NULL DEFAULT FALSE,
  model_group_ids_txt TEXT,
  model_ids_txt TEXT,
  postprocess_method_ids_txt TEXT,
  subordinate_methods_flg BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE run_instance_adv_option (
  run_instance_sk INTEGER NOT NULL REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  option_nm VARCHAR(32) NOT NULL,
  option_txt TEXT
);

CREATE TABLE run_x_output_var (
  run_instance_sk INTEGER REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  attribution_analysis_sk INTEGER REFERENCES attribution_analysis (attribution_analysis_sk) ON DELETE CASCADE,
  variable_nm VARCHAR(32) NOT NULL,
  type_cd VARCHAR(32)
);

CREATE TABLE run_x_risk_data (
  run_instance_sk INTEGER NOT NULL REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  risk_data_object_nm VARCHAR(32),
  type_cd VARCHAR(32),
  data_nm VARCHAR(256)
);

CREATE TABLE msa_config (
  run_instance_sk INTEGER NOT NULL REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  base_line_nm VARCHAR(256),
  shock_nm VARCHAR(256),
  source_nm VARCHAR(256),
  source_type_cd VARCHAR(32),
  perturb_type_cd VARCHAR(32),
  shock_val NUMERIC,
  cap_val NUMERIC,
  floor_val NUMERIC,
  fade_in INTEGER,
  fade_out INTEGER
);

-- Programs that a run or a modeling system runs, in order; a program in use cannot be deleted.
CREATE TABLE mip_program_ref (
  modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  run_instance_sk INTEGER REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  mip_program_sk INTEGER NOT NULL CONSTRAINT mip_program_ref_fk03 REFERENCES mip_program (mip_program_sk),
  sequence_val INTEGER
);

-- Backtesting metrics of a run or a modeling system.
CREATE TABLE backtesting_metric_config (
  modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  run_instance_sk INTEGER REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  backtest_results_to_mrm_flg BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE run_x_metric_program (
  modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  run_instance_sk INTEGER REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  mip_program_sk INTEGER NOT NULL CONSTRAINT run_x_metric_program_fk03 REFERENCES mip_program (mip_program_sk)
);

CREATE TABLE run_x_metric_output_var (
  modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  run_instance_sk INTEGER REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  variable_nm VARCHAR(32) NOT NULL
);

-- Cash flow analysis of a run or a modeling system; a time bucket scheme in use cannot be deleted.
CREATE TABLE cash_flow_analysis (
  modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  run_instance_sk INTEGER REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  time_bucket_scheme_sk INTEGER CONSTRAINT cash_flow_analysis_fk03 REFERENCES time_bucket_scheme (time_bucket_scheme_sk),
  duration_cd VARCHAR(32),
  all_cashflowlegs_flg BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE cash_flow_analysis_x_leg (
  modeling_system_sk INTEGER REFERENCES modeling_system (modeling_system_sk) ON DELETE CASCADE,
  run_instance_sk INTEGER REFERENCES run_instance (run_instance_sk) ON DELETE CASCADE,
  cash_flow_leg_nm VARCHAR(32) NOT NULL
);

-- The work group each user works in, and each user's libraries.
CREATE TABLE mip_user (
  mip_user_nm VARCHAR(256) PRIMARY KEY,
  work_group_nm VARCHAR(256)
);

CREATE TABLE user_properties (
  user_nm VARCHAR(256) PRIMARY KEY,
  work_group_nm VARCHAR(256),
  libnames_txt TEXT
);

-- Upgrade tasks already done.
CREATE TABLE feature_registry (
  feature_id VARCHAR(256) PRIMARY KEY
);
