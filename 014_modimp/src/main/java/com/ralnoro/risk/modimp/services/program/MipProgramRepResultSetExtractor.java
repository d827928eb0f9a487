/*
 * Collapses a result set in which one program can appear on several rows into one MipProgramRep
 * per program key. The first row for a key is mapped in full by a FULL-depth MipProgramRepMapper.
 * Each row then adds its output variable and its function set to that program if they are present
 * and not already in its lists. A LinkedHashMap keeps programs in the order their first rows
 * arrive, so the query's row order carries through to the returned list.
 */
package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.model.OutputVariableRepMapper;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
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

	public static final String MIP_PROGRAM_REF_TABLE_NAME = "mip_program_ref";
	public static final String MIP_PROGRAM_REF_FK_TO_MIP_PROGRAM = "mip_program_ref_fk03";
	public static final String MIP_PROGRAM_FK_TO_MOD_SYS = "mip_program_fk01";
	
	public static final String RUN_METRICS_PROGRAM_REF_TABLE_NAME = "run_x_metric_program";
	public static final String RUN_METRICS_FK_TO_MIP_PROGRAM = "run_x_metric_program_fk03";
	
    public static final String FUNCTION_SET_NM = "function_set_nm";
    public static final String FUNCTION_SET_MODSYS_SK = "fs_modeling_system_sk";
    public static final String FUNCTION_SET_MODSYS_NAME = "fs_modeling_system_nm";
    public static final String FUNCTION_SET_MODSYS_VERSION = "fs_modeling_system_version";
	
	private boolean includeSequence = false;

	public void setIncludeSequence(boolean includeSequence) {
		this.includeSequence = includeSequence;
	}

	@Override
	public List<MipProgramRep> extractData(ResultSet rs) throws SQLException, DataAccessException {
		LinkedHashMap<Integer, MipProgramRep> programReps = new LinkedHashMap<Integer, MipProgramRep>();
		MipProgramRepMapper programMapper = new MipProgramRepMapper(MipProgramRepMapper.Depth.FULL);
		// The sequence flag is passed on before any row is mapped, and the mapper gets no column
		// prefix, so it reads the sequence only when this flag is set.
		programMapper.setIncludeSequence(this.includeSequence);
		OutputVariableRepMapper outVarMapper = new OutputVariableRepMapper();

		int rowNum = 0;
		
		while (rs.next()) {
		    Integer sk=rs.getInt(MipProgramRepMapper.KEY_FIELD);
		    MipProgramRep programRep;
		    // Later rows for a known key are not mapped again; only their output-variable and
		    // function-set columns are used.
		    if (programReps.containsKey(sk))
		    {
		        programRep = programReps.get(sk);
		    }
		    else
		    {
                programRep = programMapper.mapRow(rs, rowNum);
                programReps.put(sk, programRep);
		    }
			
            // read the output variable key only to check whether the row has an output variable
            rs.getInt("out_variable_sk");
            if (!rs.wasNull()) {
                OutputVariableRep outVarRep = outVarMapper.mapRow(rs, rowNum);
                Collection<OutputVariableRep> outputVars = programRep.getOutputVariables();
                // The output-variable list is created lazily, so a program with no output-variable
                // rows keeps null rather than an empty list.
                if (outputVars == null) {
                    outputVars = new ArrayList<OutputVariableRep>();
                    programRep.setOutputVariables(outputVars);
                }
                if (!outputVars.contains(outVarRep))
                {
                    outputVars.add(outVarRep);
                }
            }
            
            String functionSetName = rs.getString(FUNCTION_SET_NM);
        	// A null function_set_nm means the row has no function set; this list is also created
        	// only when the first one is found, so otherwise it stays null.
        	if(functionSetName != null)
        	{
                List<FunctionSetRep> functionSets = programRep.getFunctionSets();
                if (functionSets == null) {
                    functionSets = new ArrayList<FunctionSetRep>();
                    programRep.setFunctionSets(functionSets);
                }
                FunctionSetRep functionSet = new FunctionSetRep(functionSetName);
                int fsModSysId = rs.getInt(FUNCTION_SET_MODSYS_SK);
                // When the row gives the function set its own modeling system key, a labelled
                // ModelingSystemRep is built from the fs_ columns; otherwise the function set
                // takes the program's modeling system.
                if (!rs.wasNull()) {
                	String fsModSysName	    = rs.getString(FUNCTION_SET_MODSYS_NAME);
        			String fsModSysVersion	= rs.getString(FUNCTION_SET_MODSYS_VERSION);
        			ModelingSystemRep fsModSys = new ModelingSystemRep(fsModSysName, fsModSysVersion);
        			fsModSys.setSk(fsModSysId);
        			fsModSys.setLabel(ModelingSystemServiceImpl.getLabel(fsModSys));
        			functionSet.setModelingSystem(fsModSys);
                } else {
                	functionSet.setModelingSystem(programRep.getModelingSystem());
                }
                // contains relies on FunctionSetRep equality to keep a function set repeated on
                // several rows of the same program from being added twice.
                if (!functionSets.contains(functionSet))
                {
                    functionSets.add(functionSet);
                }
        	}
        	
        	// rowNum counts every row read, not only the rows that start a new program, and is
        	// passed to both mappers.
        	rowNum++;
		}

		return new ArrayList<MipProgramRep>(programReps.values());
	}
}
