package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.model.reps.TmxTransitionRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a result set to a rep object
 */
public class RunTmxTransitionMapper implements RowMapper<TmxTransitionRep> {

	public static final String FROM_STATE_FIELD = "from_state";
		
	public static final String TO_STATE_FIELD = "to_state";

	public static final String VALUE_FIELD = "balance";


	/**
    * Reads a transition from the result set row, normalizing the state names to trimmed lower case.
    */
	@Override
	public TmxTransitionRep mapRow (ResultSet rs, int rowNum) throws SQLException {
		
		TmxTransitionRep pm = new TmxTransitionRep();
		
		// Both state columns must be non-null, or trim throws a NullPointerException. Lower-casing
		// makes the names compare without regard to case.
		pm.setFromState(rs.getString(FROM_STATE_FIELD).trim().toLowerCase());
		pm.setToState(rs.getString(TO_STATE_FIELD).trim().toLowerCase());
		pm.setValue(JdbcUtil.readSqlBigDecimal(rs, VALUE_FIELD));
		return pm;
	}
}
