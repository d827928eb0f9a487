package com.ralnoro.risk.modimp.services.mitigation;

import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/** 
 * this class retrieves and builds a list of MitigationMapRep objects plus their "joined" children
 * (map entries of type and method) built off a single joined query.
 *
 */
public class MitigationMapResultSetExtractor implements ResultSetExtractor<List<MitigationMapRep>> {
    public static final String MITIGATION_MAP_SK_COLUMN = MitigationMapRepMapper.KEY_FIELD;
    public static final String MITIGATION_METHOD_SK_COLUMN = "mip_program_sk";
    public static final String MITIGATION_TYPE_NM_COLUMN = "mitigation_type_nm";
    
    public static final String MITIGATION_METHOD_X_MAP_TABLE = "mitigation_method_x_map";
    public static final String MITIGATION_METHOD_X_MAP_METHOD_UX = "mit_method_x_map_type_ux";
	public static final String MITIGATION_METHOD_X_MAP_FK02 = MITIGATION_METHOD_X_MAP_TABLE+"_fk02";

    @Override
    public List<MitigationMapRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
        // this is where we basically build our "joined" entities... we build/key a hashmap of all
        // the rollup reps we see in results, also wiring up and populating child lists as we retrieve them
        // LinkedHashMap to ensure consistent order
        LinkedHashMap<Integer,MitigationMapRep> mapReps = new LinkedHashMap<>(); // mitigation map key is map key
        // Counts every result row, including rows that only add a child to an existing map, so it
        // is not an index of distinct maps.
        int rowNum = 0; // row index passed to the row mapper
        MitigationMapRepMapper mitigationMapRepMapper = new MitigationMapRepMapper();
        MitigationMapRep mitigationMapRep;
        while (rs.next()) {
            int modelGroupMappingSk;
            // look for the mitigation map
            modelGroupMappingSk = rs.getInt(MITIGATION_MAP_SK_COLUMN);
            if (mapReps.containsKey(modelGroupMappingSk)) {
                mitigationMapRep = mapReps.get(modelGroupMappingSk);
            } else {
                // The row mapper returns null when the key column is null, and setMapEntries on
                // that result would then throw.
                mitigationMapRep = mitigationMapRepMapper.mapRow(rs, rowNum);
                mitigationMapRep.setMapEntries(new ArrayList<MitigationMapItemRep>());
                mapReps.put(modelGroupMappingSk, mitigationMapRep);
            }
            
            // A null type name marks a map with no joined entries, as with an outer join, so no
            // child item is created for that row.
            String type = rs.getString(MITIGATION_TYPE_NM_COLUMN);
            
            if (!rs.wasNull()) {
            	// Only the method id is filled in; the method's other fields stay unset in the
            	// returned items.
            	int methodSk = rs.getInt(MITIGATION_METHOD_SK_COLUMN);
            	MipProgramRep mitigationMethodRep = new MipProgramRep();
            	mitigationMethodRep.setId(methodSk);
            	
            	MitigationMapItemRep productTypeModelGroupRep = new MitigationMapItemRep();
            	productTypeModelGroupRep.setType(type);
            	productTypeModelGroupRep.setMethod(mitigationMethodRep);
            	
            	mitigationMapRep.getMapEntries().add(productTypeModelGroupRep);
            }
            rowNum += 1;
        }

        // just returned an ArrayList of the rollup reps
        return new ArrayList<MitigationMapRep>(mapReps.values());
    }
    
}
