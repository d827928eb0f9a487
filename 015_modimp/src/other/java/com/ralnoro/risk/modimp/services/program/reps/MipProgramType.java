/*
 * Kinds of MIP program; only postprocessMethod allows output variables.
 */
package com.ralnoro.risk.modimp.services.program.reps;

public enum MipProgramType {
    preExecutionProgram,
    postExecutionProgram,
    postprocessMethod,
    mitigationMethod;
    
    public boolean isOutputVariableSupported(){
    	return this == postprocessMethod;
    }
}
