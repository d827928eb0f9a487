/*
 * Turns each JDBC result row into a risk factor whose concrete class follows the row's variable
 * type code, then sets its name, label and description.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.analytics.riskhp.api.RiskFactor;
import com.ralnoro.analytics.riskhp.api.RiskFactorArray;
import com.ralnoro.analytics.riskhp.api.RiskFactorBase;
import com.ralnoro.analytics.riskhp.api.RiskFactorDriver;
import com.ralnoro.analytics.riskhp.api.RiskFactorGroup;
import com.ralnoro.risk.scenariorepo.api.VariableType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class RiskFactorMapper implements RowMapper<RiskFactorBase> {
	@Override
	public RiskFactorBase mapRow(ResultSet rs, int rowNum) throws SQLException {
		String typeCd = rs.getString("variable_type_cd");
		// Null type codes default to SINGLE.
		VariableType type = rs.wasNull() ? VariableType.SINGLE : VariableType.fromString(typeCd);
		RiskFactorBase rf = buildRiskFactor(type);

		rf.setName(rs.getString("variable_name"));
		rf.setLabel(rs.getString("variable_label"));
		rf.setDescription(rs.getString("variable_desc"));

		// Only SINGLE builds a RiskFactor, so this cast holds; other types ignore historic_value,
		// and a SQL NULL there reads as 0.0 through getDouble.
		if (type == VariableType.SINGLE) {
			((RiskFactor) rf).setBaseValue(rs.getDouble("historic_value"));
		}

		return rf;
	}

	private RiskFactorBase buildRiskFactor(VariableType type) {
		switch (type) {
		case SINGLE:
			return new RiskFactor();
		case ARRAY:
			return new RiskFactorArray();
		case GROUP:
			return new RiskFactorGroup();
		case DRIVER:
			return new RiskFactorDriver();
		// Reached for any type constant not handled above.
		default:
			throw new IllegalArgumentException("Unknown risk factor type: " + type);
		}
	}
}
