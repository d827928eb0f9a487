CREATE TABLE schema_version (
  version_id VARCHAR(50) NOT NULL PRIMARY KEY,
  version_from VARCHAR(50),
  version_desc VARCHAR(500),
  status_cd VARCHAR(20) NOT NULL,
  updated_dttm TIMESTAMP NOT NULL
);
