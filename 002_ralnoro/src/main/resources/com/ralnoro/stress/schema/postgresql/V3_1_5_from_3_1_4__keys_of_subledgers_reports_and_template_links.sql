-- The keys as the code expects them: a subledger is one of its domain by name and version
-- (SlamService); a report configuration is one of its project by category and name, each
-- package making its own reports in its own category (ReportConfigService
-- getReportConfigKeyByNameCaseInsensitive); the sheets of a sheet template and the links of a
-- project or project template to a dimension or sheet template go with the template or
-- dimension deleted (PackageService, ConfigService).

ALTER TABLE subledger DROP CONSTRAINT subledger_slam_domain_sk_subledger_nm_key;
ALTER TABLE subledger ADD UNIQUE (slam_domain_sk, subledger_nm, subledger_version_txt);

DROP INDEX out_gen_config_nm_ix;
CREATE UNIQUE INDEX out_gen_config_nm_ix ON out_gen_config (COALESCE(project_definition_sk, 0), COALESCE(category_definition_sk, 0), report_nm);

ALTER TABLE sheet_definition DROP CONSTRAINT sheet_definition_sheet_template_sk_fkey;
ALTER TABLE sheet_definition ADD FOREIGN KEY (sheet_template_sk) REFERENCES sheet_template (sheet_template_sk) ON DELETE CASCADE;
ALTER TABLE project_template_x_dimension DROP CONSTRAINT project_template_x_dimension_dimension_definition_sk_fkey;
ALTER TABLE project_template_x_dimension ADD FOREIGN KEY (dimension_definition_sk) REFERENCES dimension_definition (dimension_definition_sk) ON DELETE CASCADE;
ALTER TABLE project_template_x_sheet_tpl DROP CONSTRAINT project_template_x_sheet_tpl_sheet_template_sk_fkey;
ALTER TABLE project_template_x_sheet_tpl ADD FOREIGN KEY (sheet_template_sk) REFERENCES sheet_template (sheet_template_sk) ON DELETE CASCADE;
ALTER TABLE project_dimension DROP CONSTRAINT project_dimension_dimension_definition_sk_fkey;
ALTER TABLE project_dimension ADD FOREIGN KEY (dimension_definition_sk) REFERENCES dimension_definition (dimension_definition_sk) ON DELETE CASCADE;
