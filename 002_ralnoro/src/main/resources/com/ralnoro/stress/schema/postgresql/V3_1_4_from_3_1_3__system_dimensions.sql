-- The system dimensions that the service holds and that cannot be made through its REST API
-- (HierarchyService: getScenarioHierarchyKey, getShockHierarchyKey, getMeasureHierarchyKey): the
-- scenario dimension with its scenario hierarchy (one level: scenarios) and its shock hierarchy
-- (two levels: scenarios and their shocks), and the measure dimension with its hierarchy.

INSERT INTO dimension_definition (dimension_nm, dimension_desc, dimension_cd, created_user_id, created_dttm, updated_user_id, updated_dttm)
  VALUES ('Scenario', 'Scenarios of the project', 4, 'system', CURRENT_TIMESTAMP, 'system', CURRENT_TIMESTAMP);
INSERT INTO dimension_definition (dimension_nm, dimension_desc, dimension_cd, created_user_id, created_dttm, updated_user_id, updated_dttm)
  VALUES ('Measure', 'Measures', 5, 'system', CURRENT_TIMESTAMP, 'system', CURRENT_TIMESTAMP);

INSERT INTO hierarchy_definition (hierarchy_nm, hierarchy_version_txt, hierarchy_desc, dimension_definition_sk, default_hierarchy_flg, created_user_id, created_dttm, updated_user_id, updated_dttm)
  SELECT 'Scenario', '1', 'Scenarios of the project', dimension_definition_sk, '1', 'system', CURRENT_TIMESTAMP, 'system', CURRENT_TIMESTAMP
  FROM dimension_definition WHERE dimension_cd = 4;
INSERT INTO hierarchy_definition (hierarchy_nm, hierarchy_version_txt, hierarchy_desc, dimension_definition_sk, default_hierarchy_flg, created_user_id, created_dttm, updated_user_id, updated_dttm)
  SELECT 'Shock', '1', 'Scenarios and their shocks', dimension_definition_sk, '0', 'system', CURRENT_TIMESTAMP, 'system', CURRENT_TIMESTAMP
  FROM dimension_definition WHERE dimension_cd = 4;
INSERT INTO hierarchy_definition (hierarchy_nm, hierarchy_version_txt, hierarchy_desc, dimension_definition_sk, default_hierarchy_flg, created_user_id, created_dttm, updated_user_id, updated_dttm)
  SELECT 'Measure', '1', 'Measures', dimension_definition_sk, '1', 'system', CURRENT_TIMESTAMP, 'system', CURRENT_TIMESTAMP
  FROM dimension_definition WHERE dimension_cd = 5;

INSERT INTO object_level (object_sk, object_type_cd, level_no, level_nm)
  SELECT hierarchy_definition_sk, 'Hierarchy', 1, 'Scenario' FROM hierarchy_definition WHERE hierarchy_nm IN ('Scenario', 'Shock');
INSERT INTO object_level (object_sk, object_type_cd, level_no, level_nm)
  SELECT hierarchy_definition_sk, 'Hierarchy', 2, 'Shock' FROM hierarchy_definition WHERE hierarchy_nm = 'Shock';
INSERT INTO object_level (object_sk, object_type_cd, level_no, level_nm)
  SELECT hierarchy_definition_sk, 'Hierarchy', 1, 'Measure' FROM hierarchy_definition WHERE hierarchy_nm = 'Measure';
