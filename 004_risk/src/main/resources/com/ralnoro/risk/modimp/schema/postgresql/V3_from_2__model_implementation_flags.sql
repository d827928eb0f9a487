-- The model implementation writes its flags from the representations it is sent, where a flag that
-- is not given is null: the flag columns take null (read back as false) and keep their default.
ALTER TABLE modeling_system ALTER COLUMN loaded_flg DROP NOT NULL, ALTER COLUMN published_flg DROP NOT NULL;
ALTER TABLE mim_model ALTER COLUMN hidden_flg DROP NOT NULL;
ALTER TABLE model_group ALTER COLUMN hidden_flg DROP NOT NULL;
ALTER TABLE mip_program ALTER COLUMN rollup_flg DROP NOT NULL, ALTER COLUMN backtest_metric_flg DROP NOT NULL;
ALTER TABLE out_variable ALTER COLUMN monetary_flg DROP NOT NULL, ALTER COLUMN foreign_exchange_flg DROP NOT NULL;
ALTER TABLE run_instance
  ALTER COLUMN source_risk_cube_del_flg DROP NOT NULL,
  ALTER COLUMN gen_code_only_flg DROP NOT NULL,
  ALTER COLUMN debug_flg DROP NOT NULL,
  ALTER COLUMN discard_cube_flg DROP NOT NULL,
  ALTER COLUMN register_scenarios_flg DROP NOT NULL,
  ALTER COLUMN msa_config_flg DROP NOT NULL,
  ALTER COLUMN all_outvars_flg DROP NOT NULL;
ALTER TABLE attribution_analysis ALTER COLUMN discard_cube_flg DROP NOT NULL, ALTER COLUMN gen_code_only_flg DROP NOT NULL;
ALTER TABLE run_instance_debug_option ALTER COLUMN all_models_and_groups_flg DROP NOT NULL, ALTER COLUMN subordinate_methods_flg DROP NOT NULL;
ALTER TABLE backtesting_metric_config ALTER COLUMN backtest_results_to_mrm_flg DROP NOT NULL;
ALTER TABLE cash_flow_analysis ALTER COLUMN all_cashflowlegs_flg DROP NOT NULL;
