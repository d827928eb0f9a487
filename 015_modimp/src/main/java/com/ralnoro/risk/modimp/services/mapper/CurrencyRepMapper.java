/*
 * Maps each result set row to a new CurrencyRep, filling its code and text from the code and
 * description columns.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.runinstance.reps.CurrencyRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class CurrencyRepMapper implements RowMapper<CurrencyRep> {

	private static final String DESCRIPTION_FIELD = "description";
	private static final String CODE_FIELD = "code";

	public CurrencyRepMapper() {
		// nothing to do
	}

	public CurrencyRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		CurrencyRep ans = new CurrencyRep();

		// Both values pass through SQLHelper.safeTrim before being set, so the bean gets the
		// trimmed form of what the columns hold.
		ans.setCode(SQLHelper.safeTrim(rs.getString(CODE_FIELD)));
		ans.setText(SQLHelper.safeTrim(rs.getString(DESCRIPTION_FIELD)));

		return ans;
	}

}
