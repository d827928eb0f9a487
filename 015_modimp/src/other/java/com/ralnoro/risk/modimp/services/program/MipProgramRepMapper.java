package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.modimp.services.mapper.RepMapperBase;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

/**
 * Maps one row to a program rep, reading more columns as the depth rises from BASIC through FLAT
 * to FULL.
 */
public class MipProgramRepMapper extends RepMapperBase<MipProgramRep> implements RowMapper<MipProgramRep>{

	//Table/field names
    public final static String TABLE_NAME               = "mip_program";
    public final static String KEY_FIELD                = "mip_program_sk";
    public final static String NAME_FIELD               = "mip_program_nm";
    public final static String DESC_FIELD              	= "mip_program_desc";
    public final static String TYPE_FIELD               = "type_cd";
    public final static String CODE_TEXT_FIELD			= "code_txt";
	public static final String SEQUENCE_VAL_FIELD 		= "sequence_val";
    public final static String PROGRAM_NM_UX            = "mip_program_nm_ux";
    
	public enum Depth {
		BASIC,
		FLAT, // no code text
		FULL
	}//End of enum Depth
	
	private final Depth depth;
	private boolean includeSequence = false;

	/**
	 * Constructs a MipProgramRepMapper with the specified {@link Depth} level and no prefix
	 *
	 * @param depth
	 * @see #MipProgramRepMapper(Depth, String)
	 */
	public MipProgramRepMapper(Depth depth) {
		// An empty prefix leaves column names unchanged, so "mip_program_sk" is read as is.
		this(depth, "");
	}//End of constructor MipProgramRepMapper

	/**
	 * Constructs a MipProgramRepMapper with the specified {@link Depth} level and prefix
	 *
	 * @param depth
	 * @param columnPrefix a prefix that will be added to the standard column name in this
	 *                     mapper (e.g. in the case of a join)
	 */
	public MipProgramRepMapper(Depth depth, String columnPrefix) {
		super(columnPrefix);
		this.depth = depth;
	}//End of constructor MipProgramRepMapper
	
	public void setIncludeSequence(boolean includeSequence) {
		this.includeSequence = includeSequence;
	}//End of setIncludeSequence

	@Override
	public MipProgramRep mapRow (ResultSet rs, int rowNum) throws SQLException {
		// Get the program type from the resultSet as a String and translate it to the
		// MipProgramType
		MipProgramType type = MipProgramType.valueOf(rs.getString(getFieldName(TYPE_FIELD)));
		MipProgramRep pm = new MipProgramRep();
		pm.setId(rs.getInt(getFieldName(KEY_FIELD)));
		pm.setName(rs.getString(getFieldName(NAME_FIELD)));
		pm.setType(type);
		initCommonFields(pm, rs, rowNum);
		// BASIC stops after id, name, type and the common fields, leaving description, modeling
		// system, code text and sequence unset.
		if (depth == Depth.BASIC) {
			return pm;
		}
		pm.setDescription(rs.getString(getFieldName(DESC_FIELD)));
		initModelingSystem(pm, rs, rowNum);
		if (depth == Depth.FULL) {
			// Only FULL reads code_txt, so FLAT queries need not select that column.
			pm.setCodeText(rs.getString(getFieldName(CODE_TEXT_FIELD)));
		}//End of if (depth == FULL)
		// The sequence column is read without the prefix
		if (includeSequence || getColumnPrefix().length() > 0) {
			pm.setSequence(rs.getInt(SEQUENCE_VAL_FIELD));
		}//End of if (includeSequence || prefixed)
		return pm;
	}//End of Method mapRow

}//End of Class MipProgramRepMapper
