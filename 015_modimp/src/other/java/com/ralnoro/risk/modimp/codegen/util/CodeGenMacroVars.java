package com.ralnoro.risk.modimp.codegen.util;

/**
 * 
 * PURPOSE: This class contains the list of macro variables that may be passed into
 * the HLM code file as parameters.
 * 
 *
 */
public class CodeGenMacroVars {

			
	/**
	 * Represent the root location on disk where outputs are written.
	 * The MI_root directory contains the underlying subfolders
	 * MI_run -- default location to write the SAS code listings
	 * MI_rundata -- default location to write results, logs, etc during execution.
	 */
	private String macroRootDirVar = "MI_ROOT";

	/**
	 * Represent the location on disk where input is read from, specifically the run instance (_CONFIG) files
	 */
	private String macroInputDirVar = "MI_INPUT_DATA";

	
	/**
	 * Represent the location on disk where output is written, specifically the log and intermediate data instance files
	 */
	private String macroOutputDirVar = "MI_RUN_INSTANCE";
	
	/**
	 * The location on disk where code segments are written to disk.  
	 * This may or may not equal the one of the above DIR variables (input, output, root) 
	 */
	private String macroCodeSegmentOutputDirVar = "MI_RUN_CODE";

	/**
	 * The name of the HP Cube to create/use
	 */
	private String macroCubeNameVar = "MI_CUBE_NAME";

	/**
	 * The name of the portfolio dataset to use for the run
	 */
	private String macroPortfolioNameVar = "MI_PORT_NAME";

	/**
	 * The name of the source HP cube..or the cube name to access data from to create the new cube
	 */
	private String macroSourceCubeVar = "MI_SOURCE_CUBE";

	
	/**
	 * Every field starts at a default macro variable name, so a fresh instance is usable without
	 * calling any setter; setters only rename the variable, never its value.
	 */
	public CodeGenMacroVars() {	}
	
	/**
	 * Returns the macro variable name, not a path; the generated code resolves it at run time.
	 */
	public String getMacroInputDirVar() {
		return macroInputDirVar;
	}

	public void setMacroInputDirVar(String macroInputDirVar) {
		this.macroInputDirVar = macroInputDirVar;
	}

	public String getMacroOutputDirVar() {
		return macroOutputDirVar;
	}

	public void setMacroOutputDirVar(String macroOutputDirVar) {
		this.macroOutputDirVar = macroOutputDirVar;
	}

	/**
	 * The root variable is the parent of the run and rundata folders, so renaming it affects every
	 * path built from it.
	 */
	public String getMacroRootDirVar() {
		return macroRootDirVar;
	}

	public void setMacroRootDirVar(String macroRootDirVar) {
		this.macroRootDirVar = macroRootDirVar;
	}

	/**
	 * This name may resolve to the same folder as the root, input or output variable; nothing here
	 * keeps them distinct.
	 */
	public String getMacroCodeSegmentOutputDirVar() {
		return macroCodeSegmentOutputDirVar;
	}

	public void setMacroCodeSegmentOutputDirVar(String macroCodeSegmentOutputDirVar) {
		this.macroCodeSegmentOutputDirVar = macroCodeSegmentOutputDirVar;
	}

	public String getMacroCubeNameVar() {
		return macroCubeNameVar;
	}

	public void setMacroCubeNameVar(String macroCubeNameVar) {
		this.macroCubeNameVar = macroCubeNameVar;
	}

	public String getMacroPortfolioNameVar() {
		return macroPortfolioNameVar;
	}

	public void setMacroPortfolioNameVar(String macroPortfolioNameVar) {
		this.macroPortfolioNameVar = macroPortfolioNameVar;
	}

	public String getMacroSourceCubeVar() {
		return macroSourceCubeVar;
	}

	/**
	 * Accepts any string, including null or empty; no check is made on the name.
	 */
	public void setMacroSourceCubeVar(String macroSourceCubeVar) {
		this.macroSourceCubeVar = macroSourceCubeVar;
	}
}
