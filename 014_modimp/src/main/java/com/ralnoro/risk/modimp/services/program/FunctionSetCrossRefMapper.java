/*
 * Maps a row of the function-set cross-reference query to a FunctionSetCrossRef, using the
 * column-name constants declared here. The key and name columns are always read. The model group
 * and program names are read only after setIncludeReferencedNames(true), and the program type only
 * after setIncludeReferencedTypes(true), so the query must select those joined columns before the
 * matching flag is set. A NULL key column is skipped, so the entity's field keeps its default 0.
 */
package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class FunctionSetCrossRefMapper implements RowMapper<FunctionSetCrossRef> {

	public static final String TABLE_NAME = "function_set_ref";
	
    // Common fields
    public static final String KEY_FIELD = "function_set_ref_sk";
    public static final String NAME_FIELD = "function_set_nm";
    public static final String MODEL_GROUP_KEY_FIELD = "model_group_sk";
    public static final String PROGRAM_KEY_FIELD = "mip_program_sk";
    public static final String MODELING_SYSTEM_KEY_FIELD = "modeling_system_sk";
    
    public static final String MODEL_GROUP_NAME_FIELD = "model_group_nm";
    public static final String PROGRAM_NAME_FIELD = "mip_program_nm";
    public static final String PROGRAM_TYPE_FIELD = "type_cd";
    
    private boolean 		includeReferencedNames;
    
    private boolean 		includeReferencedTypes;
    
	@Override
	public FunctionSetCrossRef mapRow(ResultSet rs, int rowNum) throws SQLException {
		FunctionSetCrossRef fsRep = new FunctionSetCrossRef();
        
        fsRep.setSk(rs.getInt(KEY_FIELD));

		fsRep.setName(rs.getString(FunctionSetCrossRefMapper.NAME_FIELD));

		int mgKey = rs.getInt(FunctionSetCrossRefMapper.MODEL_GROUP_KEY_FIELD);
        // getInt returns 0 for SQL NULL, so wasNull is checked right after each read to tell a
        // real value from a missing reference.
        if (!rs.wasNull()) {
            fsRep.setModelGroupKey(mgKey);
        }

        int pgmKey =  rs.getInt(FunctionSetCrossRefMapper.PROGRAM_KEY_FIELD);
        if (!rs.wasNull()) {
            fsRep.setProgramKey(pgmKey);
        }
        
        int msKey =  rs.getInt(FunctionSetCrossRefMapper.MODELING_SYSTEM_KEY_FIELD);
        if (!rs.wasNull()) {
            fsRep.setModelingSystemKey(msKey);
        }

        if(includeReferencedNames) {
        	String mgName = rs.getString(FunctionSetCrossRefMapper.MODEL_GROUP_NAME_FIELD);
	        if (!rs.wasNull()) {
	            fsRep.setModelGroupName(mgName);
	        }

	        String pgmName =  rs.getString(FunctionSetCrossRefMapper.PROGRAM_NAME_FIELD);
	        if (!rs.wasNull()) {
	            fsRep.setProgramName(pgmName);
	        }
	        
        }

        // The type code must equal a MipProgramType constant name exactly; Enum.valueOf throws
        // IllegalArgumentException for any other non-null text, which aborts mapping of the row.
        if(includeReferencedTypes) {
	        String pgmType =  rs.getString(FunctionSetCrossRefMapper.PROGRAM_TYPE_FIELD);
	        if (!rs.wasNull()) {
	            fsRep.setProgramType(MipProgramType.valueOf(pgmType));
	        }

        }

        return fsRep;
	}

	
	public void setIncludeReferencedNames(boolean includeReferencedNames) {
		this.includeReferencedNames = includeReferencedNames;
	}
	

	public void setIncludeReferencedTypes(boolean includeReferencedTypes) {
		this.includeReferencedTypes = includeReferencedTypes;
	}

}
