package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Builds full variable beans from rows, one variable per row with no grouping by key.
 */
public class VariableExtractor implements ResultSetExtractor<List<AbstractVar>> {

	/**
	 * Maps every row of the result set to a variable, in row order, and
	 * applies the coefficient of the row when one is present.
	 */
	@Override
	public List<AbstractVar> extractData(ResultSet rs) throws SQLException, DataAccessException {
		List<AbstractVar> vars = new ArrayList<AbstractVar>();
		VariableMapper variableMapper = new VariableMapper();
		AbstractVar var = null;
		int rowNum = 0;
		while (rs.next()) {
			// The row number is incremented after use, so the first row is mapped as row 0.
			var = variableMapper.mapRow(rs, rowNum++);
			vars.add(var);

			// the coefficient is optional, so it is only set when the row has one
			BigDecimal coeff = JdbcUtil.readSqlBigDecimal(rs, VariableMapper.COEFFICIENT_FIELD);
			// A NULL coefficient leaves whatever default the variable bean holds.
			if (coeff != null) {
				var.setCoefficient(coeff);
			}
		}

		return vars;
	}

}
