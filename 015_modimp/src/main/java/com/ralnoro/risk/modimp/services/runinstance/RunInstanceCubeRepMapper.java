/*
 * Maps one result-set row of run instance data into a RunInstanceRep, filling the output
 * currency's display text from an optional code-to-text map. setCurrencies must be called before
 * mapRow for that text to be filled; without it the currency carries only its code. The column
 * prefix is applied only to the created-user column, and all other columns are read by fixed
 * names.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Rowmapper for run instances retrieved from the cube.
 */
public class RunInstanceCubeRepMapper implements RowMapper<RunInstanceRep> {

	/**
	 * Public table and key column names; mapRow reads the key column into the sk.
	 */
	public static final String RUN_INSTANCE_TABLE = "run_instance";
	public static final String KEY_FIELD = "run_instance_sk";

	/**
	 * Stays null until setCurrencies is called, and mapRow checks for null before any lookup.
	 */
	private Map<String, String> currencyMap;
	private final String columnPrefix;

	/**
	 * The prefix is prepended only to "created_user_id", so the prefix "ri_" makes mapRow read
	 * "ri_created_user_id".
	 */
	public RunInstanceCubeRepMapper(String columnPrefix) {
		this.columnPrefix = columnPrefix;
	}

	/**
	 * Currencies can be supplemented by currency text mapped by code
	 * 
	 * @param currencies
	 */
	public void setCurrencies(List<CurrencyRep> currencies) {
		// Each call replaces the previous map. If two currencies share a code, the one later in
		// the list sets the text.
		currencyMap = new HashMap<String, String>();
		for (CurrencyRep currencyRep : currencies) {
			currencyMap.put(currencyRep.getCode(), currencyRep.getText());
		}
	}

	@Override
	public RunInstanceRep mapRow(ResultSet rs, int rowNum) throws SQLException {

		final RunInstanceRep pm = new RunInstanceRep();
		// JDBC getInt returns 0 for SQL NULL, so a missing key maps to sk 0. The same applies to
		// horizon, simulation and thread counts.
		pm.setSk(rs.getInt(KEY_FIELD));
		pm.setPortfolioDataName(rs.getString("portfolio_data_nm"));
		pm.setEconomicDataName(rs.getString("economic_data_nm"));
		pm.setCounterpartyDataName(rs.getString("counterparty_data_nm"));
		pm.setMitigationDataName(rs.getString("mitigation_data_nm"));
		String interval = rs.getString("interval_cd");
		// A null interval code leaves the interval unset instead of passing null to fromString.
		if (interval != null) {
			pm.setInterval(Interval.fromString(interval));
		}
		pm.setHorizon(rs.getInt("horizon_val"));
		pm.setCubeDescriptor(rs.getString("risk_cube_nm"));
		pm.setNumberSimulations(rs.getInt("simulation_cnt"));
		pm.setRunAsOfDateDate(rs.getDate("run_as_of_dt"));
		pm.setCreatedBy(rs.getString(this.columnPrefix + "created_user_id"));
		pm.setName(rs.getString("run_nm"));
		String instanceType = rs.getString("type_cd");
		if (instanceType != null) {
			// valueOf needs the exact constant name, so an unknown type code throws
			// IllegalArgumentException and fails the whole row.
			pm.setType(RunInstanceType.valueOf(instanceType));
		}
		String currencyCode = rs.getString("currency_cd");
		if (currencyCode != null) {
			CurrencyRep currency = new CurrencyRep();
			currency.setCode(currencyCode);
			if (currencyMap != null) {
				// A code with no entry in the map gets null text but still becomes the output
				// currency.
				currency.setText(currencyMap.get(currencyCode));
			}
			pm.setOutputCurrency(currency);
		}
		pm.setNumberNodes(rs.getString("nodes_cnt"));
		pm.setNumberThreads(rs.getInt("threads_cnt"));

		return pm;
	}
}
