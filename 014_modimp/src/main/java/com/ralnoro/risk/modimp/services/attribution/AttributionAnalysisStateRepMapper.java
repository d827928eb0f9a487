package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisStateRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps attribution analysis state records to AttributionAnalysisStateRep objects.
 */
public class AttributionAnalysisStateRepMapper implements RowMapper<AttributionAnalysisStateRep> {

    /**
     * Maps the current row to a run state representation.
     * 
     * @param rs Result set to get current row values from.
     * @param rowNum Number of current row in the result set.
     * @return The mapped AttributionAnalysisStateRep object.
     */
    @Override
    public AttributionAnalysisStateRep mapRow(ResultSet rs, int rowNum) throws SQLException {
        AttributionAnalysisStateRep aasRep = new AttributionAnalysisStateRep();
        // Column names are unprefixed here, so the state query must return them under exactly
        // these names.
        aasRep.setSk(rs.getInt("attribution_analysis_sk"));
        aasRep.setName(rs.getString("attribution_analysis_nm"));
        aasRep.setWorkGroupName(rs.getString("work_group_nm"));
        aasRep.setCreatedBy(rs.getString("created_user_id"));
        // Both flags read as false when the column is NULL, because ResultSet.getBoolean returns
        // false for SQL NULL.
        aasRep.setGenCodeOnly(rs.getBoolean("gen_code_only_flg"));
        aasRep.setRemoveCubeEnabled(rs.getBoolean("discard_cube_flg"));
        return aasRep;
        
    }
}
