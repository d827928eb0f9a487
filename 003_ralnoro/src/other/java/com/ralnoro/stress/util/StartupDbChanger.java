package com.ralnoro.stress.util;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.schema.bean.RollingSchemaManagerBean;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.ModelGroupRun;
import com.ralnoro.stress.rest.services.IModelMgmtService;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class StartupDbChanger {
	private static final Log log = LogFactory.getLog(StartupDbChanger.class);

	private JdbcTemplate jdbcTemplate;

	/**
	 * Only the data source is kept; the schema bean and model service are injected but unused,
	 * presumably so that creation waits on those beans.
	 */
	@Autowired
	public StartupDbChanger(AtomikosNonXADataSourceBean dataSource, RollingSchemaManagerBean schemaBean, IModelMgmtService modelMgmtService) {
	   this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * Runs once after construction, before this bean is used, so rows left in progress by a
	 * previous run are closed out before new work starts.
	 */
	@PostConstruct
	public void doit() {
		// Mark any model group runs neither completed, in error, nor already terminated by shutdown as terminated by shutdown
		int rowCount = this.jdbcTemplate.update("update model_group_run set run_status_cd=?, ended_dttm=CURRENT_TIMESTAMP where run_status_cd not in (?,?,?)",
				ModelGroupRun.Status.TerminatedByShutdown.name(), ModelGroupRun.Status.Completed.name(), ModelGroupRun.Status.Error.name(),
				ModelGroupRun.Status.TerminatedByShutdown.name());

		if ( rowCount > 0 ) {
		    // The text says ERROR, but the status written is TerminatedByShutdown.
		    log.debug("Changed status of " + rowCount + " model group runs to ERROR because they were running when mid-tier last terminated.");
		}

		// Mark any report runs still marked as executing as having a status of error
		rowCount = this.jdbcTemplate.update("update out_gen_history set report_status_cd=? where report_status_cd = ?", JobStatus.Error.getCode(), JobStatus.Executing.getCode());

        if ( rowCount > 0 ) {
            log.debug("Changed status of " + rowCount + " report runs to ERROR because they were running when mid-tier last terminated.");
        }

        // Mark any process orchestration script runs still marked as executing as having a status of error
        rowCount = this.jdbcTemplate.update("update process_node set script_run_status_cd=?, script_run_dttm=CURRENT_TIMESTAMP where script_run_status_cd = ?", JobStatus.Error.getCode(), JobStatus.Executing.getCode());

        if ( rowCount > 0 ) {
            log.debug("Changed status of " + rowCount + " process orchestration script runs to ERROR because they were running when mid-tier last terminated.");
        }

        // Mark any worksheet validation runs still marked as executing as having a status of error
        rowCount = this.jdbcTemplate.update("update sheet_definition set validation_status_cd=?, validation_dttm=CURRENT_TIMESTAMP where validation_status_cd = ?", JobStatus.Error.getCode(), JobStatus.Executing.getCode());

        if ( rowCount > 0 ) {
            log.debug("Changed status of " + rowCount + " worksheet validation runs to ERROR because they were running when mid-tier last terminated.");
        }

        // Mark any package creation runs still marked as executing as having a status of error
        rowCount = this.jdbcTemplate.update("update taxonomy_package_def set package_status_cd=? where package_status_cd = ?", JobStatus.Error.getCode(), JobStatus.Executing.getCode());

        if ( rowCount > 0 ) {
            log.debug("Changed status of " + rowCount + " package creation runs to ERROR because they were running when mid-tier last terminated.");
        }
	}
}
