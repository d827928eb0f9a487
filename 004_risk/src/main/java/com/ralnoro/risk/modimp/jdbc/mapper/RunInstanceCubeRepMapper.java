/*
 * Builds a RunInstanceCubeRep from one run instance row, reading the data names, interval,
 * horizon, cube name, simulation count and as-of date by column name.
 */
package com.ralnoro.risk.modimp.jdbc.mapper;

import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.rest.reps.RunInstanceCubeRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class RunInstanceCubeRepMapper implements RowMapper<RunInstanceCubeRep> {

	public static final String RUN_INSTANCE_TABLE = "run_instance";
	public static final String KEY_FIELD = "run_instance_sk";

	@Override
	public RunInstanceCubeRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		RunInstanceCubeRep pm = new RunInstanceCubeRep();
		pm.setId(rs.getInt(KEY_FIELD));
		pm.setPortfolioDataName(rs.getString("portfolio_data_nm"));
		pm.setEconomicDataName(rs.getString("economic_data_nm"));
	    // Enum valueOf needs interval_cd to equal a constant name exactly; other text throws
	    // IllegalArgumentException and NULL throws NullPointerException, ending the mapping of the
	    // row.
	    pm.setInterval(Interval.valueOf(rs.getString("interval_cd")));
		pm.setHorizon(rs.getInt("horizon_val"));
		pm.setCubeDescriptor(rs.getString("risk_cube_nm"));
        pm.setNumberSimulations(rs.getInt("simulation_cnt"));
        pm.setRunAsOfDateDate(rs.getDate("run_as_of_dt"));
		
		return pm;
	}
}
