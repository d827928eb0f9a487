package com.ralnoro.risk.modimp.services.mitigation;

import com.ralnoro.risk.modimp.services.mapper.RepMapperBase;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class MitigationMapRepMapper extends RepMapperBase<MitigationMapRep> implements RowMapper<MitigationMapRep> {
    public static final String TABLE_NAME = "mitigation_map";
    public static final String KEY_FIELD = "mitigation_map_sk";
    public static final String NAME_FIELD = "mitigation_map_nm";
    public static final String DESCRIPTION_FIELD = "mitigation_map_desc";
    
    public static final String MITIGATION_METHOD_MAP_NM_UX = TABLE_NAME+"_nm_ux";
    
    public static final String MITIGATION_METHOD_FK02 = "mitigation_method_x_map_fk02";
    
    public MitigationMapRepMapper() {
		this("");
	}
	
	public MitigationMapRepMapper(String columnPrefix) {
		super(columnPrefix);
	}

    @Override
    public MitigationMapRep mapRow(ResultSet rs, int rowNum) throws SQLException {

    	// The key is read first so its null flag can be tested with wasNull before any other
    	// column is read.
    	int key = rs.getInt(getFieldName(KEY_FIELD));
    	// a mapper may be asked to map a row whose fields are all null (optional joined children);
    	// a map never has a null key, so return null in that case
    	if (rs.wasNull()) {
    		return null;
    	}
    	MitigationMapRep pm = new MitigationMapRep();
		// Every field is read through getFieldName, so a non-empty column prefix passed to the
		// constructor applies to each lookup.
		pm.setId(key);            
		pm.setName(rs.getString(getFieldName(NAME_FIELD)));
		pm.setDescription(rs.getString(getFieldName(DESCRIPTION_FIELD)));
		pm.setDeveloper(rs.getString(getFieldName("developer_nm")));

    	// fill in common fields
    	initCommonFields(pm, rs, rowNum);
    	// Common fields are filled after the map-specific ones; both calls read from the same
    	// current row.
    	initModelingSystem(pm, rs, rowNum);
    	return pm;
    
    }
}
