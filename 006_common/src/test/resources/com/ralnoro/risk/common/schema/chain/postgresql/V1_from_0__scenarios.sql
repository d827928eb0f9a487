CREATE TABLE scenario (
  scenario_id %numeric NOT NULL PRIMARY KEY,
  scenario_nm VARCHAR(100) NOT NULL
);
