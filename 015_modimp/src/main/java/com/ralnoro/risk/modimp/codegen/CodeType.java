package com.ralnoro.risk.modimp.codegen;

/**
 * The kind of code to be generated
 */
public enum CodeType {

	// the main SAS program
	executionProgram,

	/**
	 * Program run after the main execution program.
	 */
	postExecutionProgram,

	// macro to invoke driver program
	runItMacro
}
