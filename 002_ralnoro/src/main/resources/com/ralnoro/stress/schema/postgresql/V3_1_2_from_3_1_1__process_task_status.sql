-- The status of a process task and of each entry of its log, who set it and when
-- (ProcessOrchestrationService).

ALTER TABLE process_node ADD COLUMN status_cd INTEGER NOT NULL DEFAULT 0;
ALTER TABLE process_node ADD COLUMN status_user_id VARCHAR(256);
ALTER TABLE process_node ADD COLUMN status_dttm TIMESTAMP;
ALTER TABLE process_log ADD COLUMN status_cd INTEGER;
