/*
 * Turns one row into a risk data map, made of a nested risk data object holding a name and type,
 * plus a data name.
 */
package com.ralnoro.risk.modimp.services.runinstance;

import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps a result set row to a risk data map.
 */
class RiskDataMapRepMapper implements RowMapper<RiskDataMapRep> {

    @Override
    public RiskDataMapRep mapRow(ResultSet rs, int i) throws SQLException {
        RiskDataMapRep pm = new RiskDataMapRep();
        RiskDataObjectRep riskDataObject = new RiskDataObjectRep();
        riskDataObject.setName(rs.getString("risk_data_object_nm"));
        // valueOf needs type_cd to match an enum constant name exactly; a null code or an unknown
        // code throws instead of mapping.
        riskDataObject.setType(RiskDataObjectType.valueOf(rs.getString("type_cd")));
        pm.setRiskDataObject(riskDataObject);
        pm.setDataName(rs.getString("data_nm"));
        return pm;
    }

}
