/*
 * Turns one row of an attribution analysis query into an AttributionAnalysisRep, reading each
 * column by a name built from the field constants and the prefix handed to the base class. mapRow
 * fills the scalar fields, wraps the two run names in bare RunInstanceRep objects, derives the
 * cube path, then lets the base class map the common fields. getSk reads only the key, so a caller
 * that sees several rows per analysis can decide whether to map the row at all.
 */
package com.ralnoro.risk.modimp.services.attribution;

import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisRep;
import com.ralnoro.risk.modimp.services.directory.DirectoryServiceImpl;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.mapper.SecuredMipEntityRepMapperBase;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Represents an attribution analysis entity to be mapped to an AttributionAnalysisRep DTO object.
 */
public class AttributionAnalysisRepMapper extends SecuredMipEntityRepMapperBase<AttributionAnalysisRep>  {

	public static final String 		TABLE_NAME 					= "attribution_analysis";
	
	public static final String 		TABLE_ALIAS					= "aa";
	
	public static final String 		COLUMN_PREFIX				= "aa_";
	
	public static final String 		KEY_FIELD 					= "attribution_analysis_sk";		
	
	public static final String 		NAME_FIELD			 		= "attribution_analysis_nm";
	
	public static final String 		RUN_1_NAME_FIELD 			= "run_1_nm";
	
	public static final String 		RUN_2_NAME_FIELD			= "run_2_nm";
	
	public static final String 		SCENARIO_1_NAME_FIELD 		= "scenario_1_nm";	
	
	public static final String 		SCENARIO_2_NAME_FIELD		= "scenario_2_nm";
	
	public static final String 		NODES_COUNT_FIELD			= "nodes_cnt";	
	
	public static final String 		THREADS_COUNT_FIELD			= "threads_cnt";	
	
	public static final String 		CROSSCLASS_VARS_FIELD 		= "crossclass_vars_txt";	
	
	public static final String 		DISCARD_CUBE_FIELD			= "discard_cube_flg";	
	
	public static final String 		GEN_CODE_ONLY_FIELD			= "gen_code_only_flg";	

	public static final String 		RESULTS_DTTM_FIELD 			= "results_dttm";
		
	/**
	 * Names the same column as DISCARD_CUBE_FIELD; mapRow reads the flag through
	 * DISCARD_CUBE_FIELD.
	 */
	public static final String 		DISCARD_CUBE_FLG_FIELD 		= "discard_cube_flg";

	public static final String 		NAME_UNIQUE_INDEX 			= "attribution_analysis_ux";
	
	
    /**
     * Constructor.
     * 
     * @param columnPrefix The field name prefix to use in the SELECT statement
     */
    public AttributionAnalysisRepMapper(String columnPrefix) {
        super(columnPrefix);
    }

	@Override
    public  AttributionAnalysisRep mapRow(ResultSet rs, int rowNum) throws SQLException {
		AttributionAnalysisRep pm = new AttributionAnalysisRep();
                
		pm.setSk(rs.getInt(getFieldName(KEY_FIELD)));
        pm.setName(rs.getString(getFieldName(NAME_FIELD)));
        // The work group column has no constant, but it still goes through getFieldName, so it
        // takes the same prefix as the other columns.
        pm.setWorkGroupName(rs.getString(getFieldName("work_group_nm")));
		// The node count is read as text, while the thread count is read as an int.
		pm.setNodeCount(rs.getString(getFieldName(NODES_COUNT_FIELD)));
		pm.setThreadCount(rs.getInt(getFieldName(THREADS_COUNT_FIELD)));

		pm.setCrossClassVariables(rs.getString(getFieldName(CROSSCLASS_VARS_FIELD)));

		// Only the run name is known here; AttributionAnalysisResultSetExtractor replaces this
		// object with a fully mapped run when the ri1_ columns hold data.
		RunInstanceRep sourceRun1 = new RunInstanceRep();
		sourceRun1.setName(rs.getString(getFieldName(RUN_1_NAME_FIELD)));
		pm.setSourceRun1(sourceRun1);
		
		RunInstanceRep sourceRun2 = new RunInstanceRep();
		sourceRun2.setName(rs.getString(getFieldName(RUN_2_NAME_FIELD)));
		pm.setSourceRun2(sourceRun2);

		pm.setScenario1(rs.getString(getFieldName(SCENARIO_1_NAME_FIELD)));
		pm.setScenario2(rs.getString(getFieldName(SCENARIO_2_NAME_FIELD)));
		pm.setDiscardCube(rs.getBoolean(getFieldName(DISCARD_CUBE_FIELD)));
		pm.setGenerateCodeOnly(rs.getBoolean(getFieldName(GEN_CODE_ONLY_FIELD)));
		// No column holds this value: the path is built from the configured directory name for
		// OUTPUT_ATTRIBUTIONS and the analysis name, so it follows whatever name was just mapped.
		pm.setCubeRelativePath(RunDirectoryStructure.abstractPath(DirectoryServiceImpl.getDirectoryName(DirectoryType.OUTPUT_ATTRIBUTIONS), pm.getName()));

		// map the common fields
		initCommonFields(pm, rs, rowNum);
		
        return pm;
    }
	
    /**
     * Reads just the key so the extractor can look up an already mapped analysis before running a
     * full mapRow on a repeated row.
     */
    public int getSk(ResultSet rs) throws SQLException {
		return rs.getInt(getFieldName(KEY_FIELD));
	}
	
}
