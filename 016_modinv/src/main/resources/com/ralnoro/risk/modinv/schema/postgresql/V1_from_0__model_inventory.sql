-- Tables of the model inventory (016_modinv), from the SQL its code runs: models and their
-- variables (BeanServiceImpl, PersistanceHelper, ModelMapper, VariableMapper), model groups with
-- their models, output variables and transition matrices (InventoryServiceImpl), UDL templates.
-- Deleting a model removes what belongs to it; a model that a model group uses cannot be deleted.

CREATE TABLE mim_model (
  model_sk SERIAL PRIMARY KEY,
  model_id VARCHAR(32) NOT NULL UNIQUE,
  model_nm VARCHAR(32),
  model_desc VARCHAR(256),
  model_form_cd VARCHAR(32) NOT NULL,
  developer_nm VARCHAR(256),
  from_state VARCHAR(32),
  to_state VARCHAR(32),
  result_variable_form_cd VARCHAR(32),
  result_variable_nm VARCHAR(32),
  fit_statistics TEXT,
  documentation_link VARCHAR(1024),
  date_interval VARCHAR(32),
  risk_factor_form_variable_sk INTEGER,
  risk_factor_form_variable_nm VARCHAR(32),
  baseline_strata_variable_nm VARCHAR(32),
  age_variable_nm VARCHAR(32),
  const_value NUMERIC,
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP
);

CREATE TABLE model_custom_attribute (
  model_sk INTEGER NOT NULL REFERENCES mim_model (model_sk) ON DELETE CASCADE,
  attribute_nm VARCHAR(256) NOT NULL,
  attribute_val TEXT,
  PRIMARY KEY (model_sk, attribute_nm)
);

CREATE TABLE hazards_model_baseline (
  model_sk INTEGER NOT NULL REFERENCES mim_model (model_sk) ON DELETE CASCADE,
  strata_nm VARCHAR(256),
  hazard_age INTEGER NOT NULL,
  hazard_value NUMERIC
);

CREATE TABLE mim_variable (
  variable_sk SERIAL PRIMARY KEY,
  model_sk INTEGER NOT NULL REFERENCES mim_model (model_sk) ON DELETE CASCADE,
  variable_type_cd VARCHAR(32) NOT NULL,
  variable_nm VARCHAR(32) NOT NULL,
  variable_desc VARCHAR(256),
  calculation_type_cd VARCHAR(32),
  data_type_cd VARCHAR(32),
  constant_value NUMERIC,
  variable_expression TEXT,
  variable_expression2 TEXT,
  bin_definition TEXT,
  parent_variable_sk INTEGER,
  parent_variable_nm VARCHAR(32),
  knot1_value NUMERIC,
  parent_variable2_sk INTEGER,
  parent_variable2_nm VARCHAR(32),
  knot2_value NUMERIC,
  function_type_cd VARCHAR(32),
  cross_class_variable_flg BOOLEAN,
  lag_count INTEGER,
  mean NUMERIC,
  standard_deviation NUMERIC,
  pwl_group_id INTEGER
);

CREATE TABLE model_x_variable (
  model_sk INTEGER NOT NULL REFERENCES mim_model (model_sk) ON DELETE CASCADE,
  variable_sk INTEGER NOT NULL REFERENCES mim_variable (variable_sk) ON DELETE CASCADE,
  coefficient NUMERIC,
  PRIMARY KEY (model_sk, variable_sk)
);

CREATE TABLE model_group (
  model_group_sk SERIAL PRIMARY KEY,
  model_group_nm VARCHAR(32) NOT NULL UNIQUE,
  model_group_desc VARCHAR(256),
  udl_text TEXT,
  monte_carlo_flg BOOLEAN NOT NULL DEFAULT FALSE,
  created_user_id VARCHAR(256),
  updated_user_id VARCHAR(256),
  updated_dttm TIMESTAMP
);

CREATE TABLE model_group_x_model (
  model_group_sk INTEGER NOT NULL REFERENCES model_group (model_group_sk) ON DELETE CASCADE,
  model_sk INTEGER NOT NULL REFERENCES mim_model (model_sk),
  override_val NUMERIC,
  PRIMARY KEY (model_group_sk, model_sk)
);

CREATE TABLE model_group_out_variable (
  model_group_sk INTEGER NOT NULL REFERENCES model_group (model_group_sk) ON DELETE CASCADE,
  variable_nm VARCHAR(32) NOT NULL,
  label_txt VARCHAR(256),
  rollup_cd VARCHAR(32) NOT NULL
);

CREATE TABLE model_transition_matrix (
  model_transition_matrix_sk SERIAL PRIMARY KEY,
  model_transition_matrix_nm VARCHAR(32) NOT NULL,
  model_group_sk INTEGER NOT NULL REFERENCES model_group (model_group_sk) ON DELETE CASCADE
);

CREATE TABLE model_transition_state (
  model_transition_matrix_sk INTEGER NOT NULL REFERENCES model_transition_matrix (model_transition_matrix_sk) ON DELETE CASCADE,
  state_nm VARCHAR(32) NOT NULL,
  order_idx INTEGER NOT NULL
);

CREATE TABLE udl_template (
  udl_template_sk SERIAL PRIMARY KEY,
  udl_template_nm VARCHAR(32) NOT NULL,
  udl_template_desc VARCHAR(256),
  udl_template_txt TEXT,
  created_user_id VARCHAR(256),
  created_dttm TIMESTAMP
);

CREATE TABLE udl_template_out_variable (
  out_variable_sk SERIAL PRIMARY KEY,
  udl_template_sk INTEGER NOT NULL REFERENCES udl_template (udl_template_sk) ON DELETE CASCADE,
  variable_nm VARCHAR(32) NOT NULL,
  label_txt VARCHAR(256),
  rollup_cd VARCHAR(32) NOT NULL
);
