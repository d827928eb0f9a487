ALTER TABLE scenario ADD scenario_desc %text;
-- postgresql COMMENT ON TABLE scenario IS 'Scenarios';
