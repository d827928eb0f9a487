/*
 * Maps one result-set row to a HazardCurveValue by reading four named columns (model key, strata
 * name, hazard age and hazard value) and copying each into the bean, trimming the strata name on
 * the way.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modinv.beans.models.HazardCurveValue;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class HazardCurveValueMapper implements RowMapper<HazardCurveValue>{

    public static final String MODEL_KEY_FIELD = "model_sk";
    public static final String STRATA_NAME_FIELD = "strata_nm";
    public static final String HAZARD_AGE_FIELD = "hazard_age";
    public static final String HAZARD_VALUE_FIELD = "hazard_value";


    @Override
    public HazardCurveValue mapRow(ResultSet rs, int row) throws SQLException {
        HazardCurveValue hazardCurveValue = new HazardCurveValue();

        hazardCurveValue.setModelKey(rs.getInt(MODEL_KEY_FIELD));
        // The strata column must be non-null, because trim() is called directly on the string that
        // getString returns.
        hazardCurveValue.setStrataName(rs.getString(STRATA_NAME_FIELD).trim());
        hazardCurveValue.setHazardAge(rs.getInt(HAZARD_AGE_FIELD));
        hazardCurveValue.setHazardValue(rs.getBigDecimal(HAZARD_VALUE_FIELD));

        return hazardCurveValue;
    }
}
