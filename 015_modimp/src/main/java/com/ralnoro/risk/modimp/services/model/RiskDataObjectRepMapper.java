/*
 * Turns one result-set row of risk data object columns into a RiskDataObjectRep. It looks up each
 * column by the name getFieldName returns for the prefix given to the base constructor, and
 * hasData tells whether the row holds such an object at all.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.services.mapper.RepMapperBase;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RiskDataObjectRepMapper extends RepMapperBase<RiskDataObjectRep> {
    public RiskDataObjectRepMapper() {
        super("");
    }
    
    public RiskDataObjectRepMapper(String columnPrefix) {
        super(columnPrefix);
    }
    
    public static final String TABLE_NAME = "risk_data_object";
    
    public static final String NAME_FIELD = "risk_data_object_nm";
    public static final String DESC_FIELD = "risk_data_object_desc";
    public static final String TYPE_CD_FIELD = "type_cd";
    
    @Override
    public RiskDataObjectRep mapRow(ResultSet rs, int rowNum) throws SQLException {
        final RiskDataObjectRep rep = new RiskDataObjectRep();
        rep.setName(rs.getString(getFieldName(NAME_FIELD)));
        rep.setDescription(rs.getString(getFieldName(DESC_FIELD)));
        String typeStr = rs.getString(getFieldName(TYPE_CD_FIELD));
        // Enum.valueOf needs the exact constant name, so a null type_cd throws
        // NullPointerException, and an unknown or differently cased code throws
        // IllegalArgumentException, failing the row.
        rep.setType(RiskDataObjectType.valueOf(typeStr));
        return rep;
    }
    
    /**
     * Only the name column is checked: a null name counts as no object in the row, whatever the
     * other columns hold.
     */
    public boolean hasData(ResultSet rs) throws SQLException {
        return rs.getString(getFieldName(NAME_FIELD)) != null;
    }
}
