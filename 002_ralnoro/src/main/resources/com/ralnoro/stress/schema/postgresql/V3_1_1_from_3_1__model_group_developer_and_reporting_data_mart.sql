-- The developer of a model group (ModelGroupMgmtService), and the list of the reports exported to
-- the reporting data mart (ReportService; the data mart, stressRDMDataSource, is this database).

ALTER TABLE model_group_definition ADD COLUMN developer_nm VARCHAR(256);

CREATE TABLE report_definition (
  report_definition_sk INTEGER PRIMARY KEY,
  app_nm VARCHAR(256),
  table_nm VARCHAR(256) NOT NULL,
  project_nm VARCHAR(256),
  iteration_num INTEGER,
  as_of_dt DATE,
  comment_txt VARCHAR(1024),
  user_id VARCHAR(256),
  created_dttm TIMESTAMP
);
CREATE SEQUENCE report_definition_sk_seq;
