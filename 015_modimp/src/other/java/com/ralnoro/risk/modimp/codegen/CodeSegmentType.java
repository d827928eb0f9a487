/*
 * Lists the kinds of generated code segment, each with a resource key for its description label, a
 * key for its program section header, and the execution step tied to it; only
 * risk_environment_setup and hprisk_code carry a step, the rest carry null. Values are fixed at
 * construction and exposed unchanged through the getters.
 */
package com.ralnoro.risk.modimp.codegen;

public enum CodeSegmentType {

	/**
	 * The description keys equal the label keys CodeSegmentFileHelper looks up directly, which
	 * uses neither these getters nor the "code_gen.program" keys.
	 */
	libref_definitions("code_gen.piece.label.libref.txt", "code_gen.program.libref.txt", null),
	pre_execution_program("code_gen.piece.label.preExecution.txt","code_gen.program.preExecution.txt", null),
	risk_environment_setup("code_gen.piece.label.risk.env.txt","code_gen.program.risk.env.txt", CodeExecutionStepType.envCreate),
	model_code("code_gen.piece.label.models.txt","code_gen.program.models.txt", null),
	mitigation_code("code_gen.piece.label.mitigation.txt","code_gen.program.mitigation.txt", null),
	postprocess_code("code_gen.piece.label.postprocess.txt","code_gen.program.postprocess.txt", null),
	product_modelgroup_mapping("code_gen.piece.label.loanMapping.txt",	"code_gen.program.loanMapping.txt", null),
	project_define_code("code_gen.piece.label.projectDefine.txt","code_gen.program.projectDefine.txt", null),
	hprisk_code("code_gen.piece.label.invoking.hprisk.txt","code_gen.program.invoking.hprisk.txt", CodeExecutionStepType.hpriskInvoke),
	run_instance_summary("code_gen.piece.label.invoking.summary.txt", "code_gen.program.invoking.summary.txt", null),
	back_testing_code("code_gen.piece.label.backtesting.txt","code_gen.program.backtesting.txt", null),
	;

	private String descriptionRBKey = "";
	private String sectionHeaderRBKey = "";
	/**
	 * Null for segments with no associated step, so callers of getExecutionStep must handle null.
	 */
	private CodeExecutionStepType executionStep = null;

	CodeSegmentType(String descriptionKey, String sectionHeaderKey, CodeExecutionStepType executionStep) {
		this.executionStep = executionStep;
		this.descriptionRBKey = descriptionKey;
		this.sectionHeaderRBKey = sectionHeaderKey;
	}

	public String getDescriptionResourceKey() {
		return descriptionRBKey;
	}

	public String getSectionHeaderResourceKey() {
		return sectionHeaderRBKey;
	}

	public CodeExecutionStepType getExecutionStep() {
		return executionStep;
	}
}
