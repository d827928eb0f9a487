/*
 * Maps one run_instance_result row to a RunInstanceResultRep with its result type, name and file
 * size, reading the columns by their bare names.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceResultRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Handles mapping of <code>RunInstanceResultRep</code> from a SQL result set.
 */
public class RunInstanceResultRepMapper implements RowMapper<RunInstanceResultRep> {

	public static final String TABLE_NAME = "run_instance_result";
	public static final String TABLE_ALIAS = "rire";
	/**
	 * mapRow does not use this prefix, so the query must return the three columns without it.
	 */
	public static final String COLUMN_PREFIX = TABLE_ALIAS + "_";
	public static final String TYPE_FIELD = "result_type_cd";
	public static final String NAME_FIELD = "result_nm";
	public static final String SIZE_FIELD = "file_size";
	
	@Override
	public RunInstanceResultRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		RunInstanceResultRep pm = new RunInstanceResultRep();
		// Enum.valueOf throws NullPointerException for a NULL type code and
		// IllegalArgumentException for a code that names no RunResultType constant.
		pm.setType(RunResultType.valueOf(rs.getString(TYPE_FIELD)));
		pm.setResultName(rs.getString(NAME_FIELD));
		// getLong returns 0 for a NULL file size.
		pm.setFileSize(rs.getLong(SIZE_FIELD));
		return pm;
	}
	
}
