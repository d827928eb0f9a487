/*
 * Holds one function-set cross-reference row: the function set's key and name, plus the keys of
 * the model group, program and modeling system it is tied to. It can also hold the names of the
 * referenced model group and program, and the program type. FunctionSetCrossRefMapper fills it
 * from a result set. An int key stays 0 when its column is SQL NULL, and the name and type fields
 * stay null unless the mapper was told to read them.
 */
package com.ralnoro.risk.modimp.services.program;

import com.ralnoro.risk.modimp.services.program.reps.MipProgramType;

/**
 * The function set cross reference entity.
 */
public class FunctionSetCrossRef {

	private int key;

	private String name;

	private int modelGroupKey;
	
	private int programKey;
	
	private int modelingSystemKey;
	
	private String modelGroupName;

	private String programName;

    private MipProgramType programType;

    /**
     * The accessor pair is named Sk but reads and writes the key field.
     */
    public int getSk() {
		return key;
	}
	

	public void setSk(int key) {
		this.key = key;
	}

	
	public String getName() {
		return name;
	}
	

	
	public void setName(String name) {
		this.name = name;
	}
	

	public int getModelGroupKey() {
		return modelGroupKey;
	}

	public void setModelGroupKey(int modelGroupKey) {
		this.modelGroupKey = modelGroupKey;
	}

	public int getProgramKey() {
		return programKey;
	}


	public void setProgramKey(int programKey) {
		this.programKey = programKey;
	}
	

	public int getModelingSystemKey() {
		return modelingSystemKey;
	}
	

	public void setModelingSystemKey(int modelingSystemKey) {
		this.modelingSystemKey = modelingSystemKey;
	}
	

	public String getModelGroupName() {
		return modelGroupName;
	}
	

	public void setModelGroupName(String modelGroupName) {
		this.modelGroupName = modelGroupName;
	}
	

	public String getProgramName() {
		return programName;
	}
	

	public void setProgramName(String programName) {
		this.programName = programName;
	}
	

	public MipProgramType getProgramType() {
		return programType;
	}
	

	public void setProgramType(MipProgramType programType) {
		this.programType = programType;
	}

}
