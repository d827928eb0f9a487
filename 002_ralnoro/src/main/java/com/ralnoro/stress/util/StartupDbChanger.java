/*
 * At startup, marks rows in five job and run tables that were left in an active state so they no
 * longer look active. The constructor builds a JdbcTemplate on the injected data source, and the
 * PostConstruct method then runs five separate updates through it, each followed by a debug log
 * line. Only the template and one shared timestamp link the steps.
 */
package com.ralnoro.stress.util;

import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.ralnoro.risk.common.schema.bean.RollingSchemaManagerBean;
import com.ralnoro.stress.rest.reps.JobStatus;
import com.ralnoro.stress.rest.reps.ModelGroupRun;

import java.sql.Timestamp;

import javax.annotation.PostConstruct;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Startup processing that requires DB access.
 * <br/>
 * Marks runs that were still executing when the mid-tier last terminated
 * as terminated or in error.
 */
public class StartupDbChanger {
	
	private static final Log log = LogFactory.getLog(StartupDbChanger.class);
	private JdbcTemplate jdbcTemplate;

	@Autowired
	public StartupDbChanger(AtomikosNonXADataSourceBean dataSource,
			RollingSchemaManagerBean schemaBean) {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * Runs once, after constructor injection, so the template already exists when the updates run.
	 */
	@PostConstruct
	public void doit() {
		// Taken once and reused, so every row closed in this pass gets the same end time.
		Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
		// Model group runs use Status enum names, not JobStatus codes. Any status other than
		// Completed, Error or TerminatedByShutdown is overwritten. Because TerminatedByShutdown is
		// excluded, rows marked on an earlier restart keep their first ended_dttm.
		int rowCount = jdbcTemplate
				.update(
					"update model_group_run set run_status_cd=?, ended_dttm=? where run_status_cd not in (?,?,?)",
						new Object[] { ModelGroupRun.Status.TerminatedByShutdown.name(),
								currentTimestamp, ModelGroupRun.Status.Completed.name(),
								ModelGroupRun.Status.Error.name(),
								ModelGroupRun.Status.TerminatedByShutdown.name() });
		// The update returns the number of affected rows. Zero means nothing was left running, so
		// nothing is logged.
		if (rowCount > 0) {
			log.debug("Changed status of "
					+ rowCount
					+ " model group runs to TerminatedByShutdown because they were running when mid-tier last terminated.");
		}

		// Only rows still at the Executing code change, and this table gets no timestamp column
		// update.
		rowCount = jdbcTemplate
				.update(
						"update out_gen_history set report_status_cd=? where report_status_cd = ?",
						new Object[] { JobStatus.Error.getCode(),
								JobStatus.Executing.getCode() });
		if (rowCount > 0) {
			log.debug("Changed status of "
					+ rowCount
					+ " report runs to ERROR because they were running when mid-tier last terminated.");
		}

		rowCount = jdbcTemplate
				.update(
					"update process_node set script_run_status_cd=?, script_run_dttm=? where script_run_status_cd = ?",
						new Object[] { JobStatus.Error.getCode(),
								currentTimestamp,
								JobStatus.Executing.getCode() });
		if (rowCount > 0) {
			log.debug("Changed status of "
					+ rowCount
					+ " process orchestration script runs to ERROR because they were running when mid-tier last terminated.");
		}

		rowCount = jdbcTemplate
				.update(
						"update sheet_definition set validation_status_cd=?, validation_dttm=? where validation_status_cd = ?",
						new Object[] { JobStatus.Error.getCode(),
								currentTimestamp,
								JobStatus.Executing.getCode() });
		if (rowCount > 0) {
			log.debug("Changed status of "
					+ rowCount
					+ " worksheet validation runs to ERROR because they were running when mid-tier last terminated.");
		}


		// Package rows, like report rows, get a status change only, with no timestamp written.
		rowCount = jdbcTemplate
				.update(
						"update taxonomy_package_def set package_status_cd=? where package_status_cd = ?",
						new Object[] { JobStatus.Error.getCode(),
								JobStatus.Executing.getCode() });
		if (rowCount > 0) {
			log.debug("Changed status of "
					+ rowCount
					+ " package creation runs to ERROR because they were running when mid-tier last terminated.");
		}

	}

}
