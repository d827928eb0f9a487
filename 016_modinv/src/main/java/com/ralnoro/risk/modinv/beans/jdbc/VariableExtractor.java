package com.ralnoro.risk.modinv.beans.jdbc;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Builds one AbstractVar per row, in row order. Each row is handed to a VariableMapper that gets
 * this extractor's read-from-database flag.
 */
public class VariableExtractor implements ResultSetExtractor<List<AbstractVar>> {
	/** Logging */
	Logger log = Logger.getLogger(this.getClass());

	private boolean readFromDBFlag = true;

	/**
	 * @param readFromDBEnabled set to true if processing reading from the database, otherwise false
	 */
	public void setReadFromDBFlag(boolean readFromDBEnabled) {
		this.readFromDBFlag = readFromDBEnabled;
	}

	/**
	 * 
	 * @param rs - result set
	 * @NotNull
	 * @return a list of variables
	 */
	@Override
	public List<AbstractVar> extractData(ResultSet rs) throws SQLException, DataAccessException {
		List<AbstractVar> vars = new ArrayList<AbstractVar>();

		// A new mapper is made on each call, so the current flag value applies to every row of
		// this result set.
		VariableMapper variableMapper = new VariableMapper();
		variableMapper.setReadFromDBFlag(this.readFromDBFlag);

		AbstractVar var = null;

		int rowNum = 0;
		while(rs.next()) {
			var = variableMapper.mapRow(rs, rowNum++);
			vars.add(var);

			// when reading from the database, pick up the optional coefficient for the variable
			if (readFromDBFlag) {
				var.getDbKey();
				// The coefficient column is optional. A null value leaves the variable's
				// coefficient as the mapper built it.
				BigDecimal coeff = LoadBaseMapper.readSqlBigDecimal(rs, VariableMapper.COEFFICIENT_FIELD, false, "outest");
				if (coeff != null) {
					var.setCoefficient(coeff);
				}
			}

		}

		// An empty result set yields an empty list, not null.
		return vars;
	}

	/** Get the column names of the result set as a case-insensitive list, for checking valid columns */
	public List<String> getTableColumns(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		int size = meta.getColumnCount();

		CaseInsensitiveList list = new CaseInsensitiveList();
		for(int i=1; i<=size; i++) {
			list.add(meta.getColumnName(i));
		}
		return list;
	}

}
