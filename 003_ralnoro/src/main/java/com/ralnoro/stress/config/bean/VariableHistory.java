/*
 * Bean pairing a variable name with a historic BigDecimal value for one TimePeriod. Its nested
 * mapper builds one instance per JDBC result row and attaches the period given to that mapper.
 */
package com.ralnoro.stress.config.bean;

import com.ralnoro.stress.util.Utils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class VariableHistory {
	
	private String varName;
	private BigDecimal historicValue;
	private TimePeriod timePeriod;
	
	public VariableHistory(String varName, BigDecimal historicValue, TimePeriod timePeriod) {
		super();
		this.varName = varName;
		this.historicValue = historicValue;
		this.timePeriod = timePeriod;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public BigDecimal getHistoricValue() {
		return historicValue;
	}

	public void setHistoricValue(BigDecimal historicValue) {
		this.historicValue = historicValue;
	}

	public TimePeriod getTimePeriod() {
		return timePeriod;
	}

	public void setTimePeriod(TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
	}
	
	public String toString() {
		return Utils.toLogString(this);
	}
	
	/**
	 * Every row mapped by one mapper instance shares the same TimePeriod object passed to its
	 * constructor, so the rows it maps should all belong to that period.
	 */
	public static class VariableHistoryMapper implements RowMapper<VariableHistory> {
		private TimePeriod timePeriod;
		public VariableHistoryMapper(TimePeriod tp) {
			this.timePeriod = tp;
		}
		public VariableHistory mapRow(ResultSet rs, int rowNum) throws SQLException {
			String varname = rs.getString("variable_nm");
			// JDBC getBigDecimal returns null for an SQL NULL, so historicValue can be null.
			BigDecimal histValue = rs.getBigDecimal("historic_val");	
			return new VariableHistory(varname, histValue, timePeriod);
		}
	}

}
