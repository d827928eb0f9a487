-- Tables of the scenario repository (001_ralnoro), from the SQL its code runs: scenarios with their
-- horizons, risk factor and variable stresses and tags (ScenarioRepoService, TagService), the
-- economic variables with their history, risk factor facts and group members (VariableService) and
-- the portfolio filters (PortfolioFilterService). The temporary tables temp_var_names and temp_ids
-- are made by JdbcUtil when it needs them. Deleting a scenario or a variable removes what belongs
-- to it.

CREATE TABLE scenario_meta (
  scenario_rk SERIAL PRIMARY KEY,
  scenario_name VARCHAR(32) NOT NULL,
  scenario_label VARCHAR(256),
  scenario_desc VARCHAR(1024),
  scenario_version VARCHAR(32),
  workgroup_name VARCHAR(256),
  baseline_rk INTEGER,
  period_type_cd VARCHAR(32),
  read_only_flg CHAR(1) NOT NULL DEFAULT 'N',
  deprecated_flg CHAR(1) NOT NULL DEFAULT 'N',
  data_source_name VARCHAR(256),
  data_source_type VARCHAR(8),
  data_source_args VARCHAR(4000),
  file_name VARCHAR(1024),
  source_rk INTEGER,
  change_reason VARCHAR(1024),
  history_dt DATE,
  created_user VARCHAR(256),
  created_dttm TIMESTAMP NOT NULL,
  updated_user VARCHAR(256),
  updated_dttm TIMESTAMP NOT NULL
);

CREATE TABLE scenario_horizon (
  scenario_rk INTEGER NOT NULL REFERENCES scenario_meta (scenario_rk) ON DELETE CASCADE,
  horizon_rk INTEGER NOT NULL,
  horizon_num INTEGER,
  horizon_dt DATE,
  PRIMARY KEY (scenario_rk, horizon_rk)
);

-- One value a horizon (1 is the first), as JdbcUtil binds them; get_perturbation picks one.
CREATE TABLE scenario_variable (
  scenario_rk INTEGER NOT NULL REFERENCES scenario_meta (scenario_rk) ON DELETE CASCADE,
  variable_name VARCHAR(32) NOT NULL,
  change_order INTEGER NOT NULL,
  change_type_cd VARCHAR(32),
  variable_perturbations FLOAT8[],
  PRIMARY KEY (scenario_rk, variable_name)
);

CREATE FUNCTION get_perturbation(FLOAT8[], INTEGER) RETURNS FLOAT8 AS 'SELECT $1[$2]' LANGUAGE sql IMMUTABLE;

CREATE TABLE variable_perturbation (
  scenario_rk INTEGER NOT NULL REFERENCES scenario_meta (scenario_rk) ON DELETE CASCADE,
  variable_name VARCHAR(32) NOT NULL,
  change_order INTEGER NOT NULL,
  change_type_cd VARCHAR(32),
  rule_type VARCHAR(32),
  rule_value VARCHAR(256),
  change_amount FLOAT8,
  change_value VARCHAR(256)
);

CREATE TABLE scenario_annotation (
  scenario_rk INTEGER NOT NULL REFERENCES scenario_meta (scenario_rk) ON DELETE CASCADE,
  annotation_nm VARCHAR(256) NOT NULL,
  PRIMARY KEY (scenario_rk, annotation_nm)
);

-- A scenario's tags as one text, for the tag filter.
CREATE VIEW scenario_annotation_vw AS
  SELECT scenario_rk, string_agg(annotation_nm, ',' ORDER BY annotation_nm) AS scenario_annotations
  FROM scenario_annotation GROUP BY scenario_rk;

CREATE TABLE economic_variable (
  variable_sk SERIAL PRIMARY KEY,
  variable_name VARCHAR(32) NOT NULL,
  variable_label VARCHAR(256),
  variable_desc VARCHAR(1024),
  variable_type_cd VARCHAR(32)
);
CREATE UNIQUE INDEX economic_variable_name ON economic_variable (upper(variable_name));

CREATE TABLE variable_history (
  variable_sk INTEGER NOT NULL REFERENCES economic_variable (variable_sk) ON DELETE CASCADE,
  period_type_cd VARCHAR(32) NOT NULL,
  historic_dt DATE NOT NULL,
  historic_value FLOAT8,
  observation_dt DATE,
  PRIMARY KEY (variable_sk, period_type_cd, historic_dt)
);

CREATE TABLE risk_factor (
  variable_sk INTEGER PRIMARY KEY REFERENCES economic_variable (variable_sk) ON DELETE CASCADE,
  role_cd VARCHAR(32),
  maturity_value FLOAT8,
  maturity_provided FLOAT8,
  maturity_unit VARCHAR(32),
  volatility_of INTEGER REFERENCES economic_variable (variable_sk) ON DELETE SET NULL,
  volatility_by INTEGER REFERENCES economic_variable (variable_sk) ON DELETE SET NULL
);

CREATE TABLE risk_array (
  variable_sk INTEGER PRIMARY KEY REFERENCES economic_variable (variable_sk) ON DELETE CASCADE,
  role_cd VARCHAR(32),
  maturity_flg CHAR(1)
);

-- The members of a group, driver or array variable.
CREATE TABLE risk_member (
  variable_sk INTEGER NOT NULL REFERENCES economic_variable (variable_sk) ON DELETE CASCADE,
  member_sk INTEGER NOT NULL REFERENCES economic_variable (variable_sk) ON DELETE CASCADE,
  PRIMARY KEY (variable_sk, member_sk)
);

CREATE TABLE portfolio_filter (
  filter_name VARCHAR(32) PRIMARY KEY
);
