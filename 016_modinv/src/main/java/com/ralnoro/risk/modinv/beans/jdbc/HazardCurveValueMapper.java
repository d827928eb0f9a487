/*
 * Spring row mapper that turns each hazard curve result row into a HazardCurveValue, reading the
 * model key, strata name, age and value by column label.
 */
package com.ralnoro.risk.modinv.beans.jdbc;

import com.ralnoro.risk.modinv.beans.models.HazardCurveValue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HazardCurveValueMapper implements RowMapper<HazardCurveValue>
{
	public static final String MODEL_KEY_FIELD = "model_sk";
	public static final String STRATA_NAME_FIELD = "strata_nm";
	public static final String HAZARD_AGE_FIELD = "hazard_age";
    public static final String HAZARD_VALUE_FIELD = "hazard_value";
	
	@Override
	public HazardCurveValue mapRow(ResultSet rs, int row) throws SQLException
	{
		HazardCurveValue hazardCurveValue = new HazardCurveValue();
		// getInt yields 0 for an SQL NULL, whereas getBigDecimal below returns null, so a missing
		// key or age cannot be told apart from zero.
		hazardCurveValue.setModelKey(rs.getInt(MODEL_KEY_FIELD));
		hazardCurveValue.setStrataName(rs.getString(STRATA_NAME_FIELD));
		hazardCurveValue.setHazardAge(rs.getInt(HAZARD_AGE_FIELD));
		hazardCurveValue.setHazardValue(rs.getBigDecimal(HAZARD_VALUE_FIELD));
		
		return hazardCurveValue;
	}


}
