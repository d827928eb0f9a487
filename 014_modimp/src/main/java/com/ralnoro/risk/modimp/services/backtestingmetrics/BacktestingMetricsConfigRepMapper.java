/*
 * Turns each row of the backtesting metric config table into a configuration rep, reading only the
 * send-to-MRM flag column. The lists of metrics programs and output variables are filled in
 * afterwards by the service from other tables.
 */
package com.ralnoro.risk.modimp.services.backtestingmetrics;

import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.mapper.RepMapperBase;

import java.sql.ResultSet;
import java.sql.SQLException;

public class BacktestingMetricsConfigRepMapper extends RepMapperBase<BacktestingMetricsConfigRep>  {

	public static final String TABLE_NAME = "backtesting_metric_config";
	public static final String RUN_INST_KEY_FIELD = "run_instance_sk";
	public static final String BACKTEST_RESULTS_TO_MRM_FIELD = "backtest_results_to_mrm_flg";

	public BacktestingMetricsConfigRepMapper() {
		super("");
	}

	public BacktestingMetricsConfigRepMapper(String fieldPrefix) {
		super(fieldPrefix);
	}
	
	@Override
	public BacktestingMetricsConfigRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		BacktestingMetricsConfigRep pm = new BacktestingMetricsConfigRep();
		// JDBC getBoolean returns false for a SQL NULL, so a row with no flag value maps to false.
		pm.setSendToMrmFlag(rs.getBoolean(BACKTEST_RESULTS_TO_MRM_FIELD));
		return pm;
	}

}
