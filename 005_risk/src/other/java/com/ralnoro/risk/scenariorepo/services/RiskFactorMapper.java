/*
 * Maps one database row to a risk factor bean for Spring JDBC. The subclass is chosen from
 * variable_type_cd, then the name, label and description columns are filled in. Only single
 * factors also read historic_value.
 */
package com.ralnoro.risk.scenariorepo.services;

import com.ralnoro.risk.scenariorepo.beans.RiskFactor;
import com.ralnoro.risk.scenariorepo.beans.RiskFactorArray;
import com.ralnoro.risk.scenariorepo.beans.RiskFactorBase;
import com.ralnoro.risk.scenariorepo.beans.RiskFactorDriver;
import com.ralnoro.risk.scenariorepo.beans.RiskFactorGroup;
import com.ralnoro.risk.scenariorepo.beans.VariableType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

class RiskFactorMapper implements RowMapper<RiskFactorBase> {

	@Override
	public RiskFactorBase mapRow(ResultSet rs, int rowNum) throws SQLException {
		String typeCd = rs.getString("variable_type_cd");
		// A null type code is treated as SINGLE; any other code goes through
		// VariableType.fromString.
		VariableType type = rs.wasNull() ? VariableType.SINGLE : VariableType.fromString(typeCd); 
		RiskFactorBase rf = buildRiskFactor(type);
		rf.setName(rs.getString("variable_name"));
		rf.setLabel(rs.getString("variable_label"));
		rf.setDescription(rs.getString("variable_desc"));
		// The cast holds because buildRiskFactor returns a RiskFactor for SINGLE.
		if (type==VariableType.SINGLE) {
			((RiskFactor)rf).setBaseValue(rs.getDouble("historic_value"));
		}
		return rf;
	}

	private RiskFactorBase buildRiskFactor(VariableType type) {
		switch(type) {
		case SINGLE:
			return new RiskFactor();
			
		case ARRAY:
			return new RiskFactorArray();

		case GROUP:
			return new RiskFactorGroup();
			
		case DRIVER:
			return new RiskFactorDriver();
			
		// Reached only for VariableType values other than the four handled cases.
		default:
			throw new IllegalArgumentException("Unknown risk factor type: "+type);
			
		}

	}
}
