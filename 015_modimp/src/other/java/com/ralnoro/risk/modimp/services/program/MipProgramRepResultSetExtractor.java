package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.modimp.services.model.OutputVariableRepMapper;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class MipProgramRepResultSetExtractor implements ResultSetExtractor<List<MipProgramRep>> {
	
	//Table/field names
    public final static String MIP_PROGRAM_REF_TABLE_NAME      	= "mip_program_ref";
    public final static String MIP_PROGRAM_REF_FK_TO_MIP_PROGRAM = "mip_program_ref_fk03";
    
    boolean includeSequence = false;

	public void setIncludeSequence(boolean includeSequence) {
		this.includeSequence = includeSequence;
	} //End of setIncludeSequence

	@Override
	public List<MipProgramRep> extractData (ResultSet rs) throws SQLException, DataAccessException {
		// Rows for one program repeat once per output variable; keying on mip_program_sk collapses
		// them, and the linked map keeps first-seen order.
		LinkedHashMap<Integer, MipProgramRep> programReps = new LinkedHashMap<Integer, MipProgramRep>();
		// Always FULL depth with no prefix, so the query must select code_txt and the unprefixed
		// program columns.
		MipProgramRepMapper programMapper = new MipProgramRepMapper(MipProgramRepMapper.Depth.FULL);
		programMapper.setIncludeSequence(includeSequence);
		OutputVariableRepMapper outVarMapper = new OutputVariableRepMapper();
		int rowNum = 0;
		while (rs.next()) {
			Integer sk = rs.getInt(MipProgramRepMapper.KEY_FIELD);
			// Retrieve the existing post-process method rep from the map if present
			// create a new rep and retrieve the first level detail otherwise (so that
			// first level detail will only be retrieved once)
			MipProgramRep postprocessMethodRep;
			if (programReps.containsKey(sk)) {
				postprocessMethodRep = programReps.get(sk);
			} else {
				// The program columns are mapped only on the first row for each key; later rows
				// add output variables only.
				postprocessMethodRep = programMapper.mapRow(rs, rowNum);
				programReps.put(sk, postprocessMethodRep);
			}
			// Process the output variable mappings if present
			rs.getInt("out_variable_sk");
			if (!rs.wasNull()) {
				// Map a new output variable rep
				OutputVariableRep outVarRep = outVarMapper.mapRow(rs, rowNum);
				// Retrieve and create the output variable list if it doesn't already exist
				Collection<OutputVariableRep> outputVars =
						postprocessMethodRep.getOutputVars();
				// A program with no output variable rows keeps a null list rather than an empty
				// one.
				if (outputVars == null) {
					outputVars = new ArrayList<OutputVariableRep>();
					postprocessMethodRep.setOutputVars(outputVars);
				}//End of if (outputVars == null)
				// Add the new output variable to the list
				outputVars.add(outVarRep);
			}//End of if (!rs.wasNull())
			// rowNum counts result rows, not distinct programs, so it can skip values between
			// mapped programs.
			rowNum++;
	    } // end result set loop
		return new ArrayList<MipProgramRep>(programReps.values());
	}//End of method extractData

}//End of Class MipProgramRepResultSetExtractor
