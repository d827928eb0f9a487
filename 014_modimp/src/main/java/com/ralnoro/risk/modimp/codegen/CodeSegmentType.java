/*
 * Names each kind of generated program segment and binds to it a resource key for its description,
 * a resource key for its section header, and an optional execution step. The segment file helper
 * reads the description key to build the comment header written before each segment, and switches
 * on these constants to pick index descriptions and to shorten file names. Constants carrying
 * ".fmt" keys take the caller's file-name suffix as a format argument for their header text.
 */
package com.ralnoro.risk.modimp.codegen;

/**
 * The type of section/segment. This type help to store the index data.
 *
 */
public enum CodeSegmentType {
	    /**
	     * Constructor arguments are, in order, the description key, the section header key, and
	     * the execution step, or null when the segment has none.
	     */
	    libref_definitions(
	    		"code_gen.piece.label.libref.txt",
	    		"code_gen.program.libref.txt",
	    		null),
	    
	    user_libref_definitions(
	    		"code_gen.piece.label.user_libref.txt",
	    		"code_gen.program.user_libref.txt",
	    		null),
	    
	    /**
	     * Shortened to "pre_exec" in segment file names by the helper.
	     */
	    pre_execution_program(
	    		"code_gen.piece.label.preExecution.txt",
	    		"code_gen.program.preExecution.txt",
	    		null),
	    
	    /**
	     * Only this constant and hprisk_code pass a non-null execution step.
	     */
	    risk_environment_setup(
	    		"code_gen.piece.label.risk.env.txt",
	    		"code_gen.program.risk.env.txt",
	    		CodeExecutionStepType.runExecEnvCreate),
	    
	    risk_data_object_code(
	    		"code_gen.piece.label.riskDataObject.txt",
	    		"code_gen.program.riskDataObject.txt",
	    		null),
	    
	    
	    /**
	     * The helper writes this type as "mg" in file names, so the first segment written with
	     * suffix "Loans" gets file name "001_mg_loans.sas".
	     */
	    model_code(
	    		"code_gen.piece.label.models.txt",
	    		"code_gen.program.models.txt",
	    		null),
	    
	    mitigation_code(
	    		"code_gen.piece.label.mitigation.txt",
	    		"code_gen.program.mitigation.txt",
	    		null),
	    
	    postprocess_code(
	    		"code_gen.piece.label.postprocess.txt",
	    		"code_gen.program.postprocess.txt",
	    		null),
	    computed_code(
	    		"code_gen.piece.label.computed.txt",
	    		"code_gen.program.computed.txt",
	    		null),
	    product_modelgroup_mapping(
	    		"code_gen.piece.label.loanMapping.txt",
	    		"code_gen.program.loanMapping.txt",
	    		null),
	    project_define_code(
	    		"code_gen.piece.label.projectDefine.txt",
	    		"code_gen.program.projectDefine.txt",
	    		null),
	    back_testing_code(
	    		"code_gen.piece.label.backtesting.txt",
	    		"code_gen.program.backtesting.txt",
	    		null),
	    
	    
	    hprisk_code(
	    		"code_gen.piece.label.invoking.hprisk.txt",
	    		"code_gen.program.invoking.hprisk.txt",
	    		CodeExecutionStepType.runExecHpriskInvoke),
	    
	    run_instance_summary(
	    		"code_gen.piece.label.invoking.summary.txt",
	    		"code_gen.program.invoking.summary.txt",
	    		null),
	    
	    
	    
		/**
		 * Its description key ends in ".fmt", so the helper formats the header with the
		 * appendToFileName passed to writeSegment as argument {0}, before that value is trimmed
		 * and lower-cased.
		 */
		factor_item_code(
				"code_gen.piece.label.attribution.factorAnalysis.fmt",
				"code_gen.program.attribution.factorAnalysis.fmt",
				null),
		
		
		source_run_libref_definitions(
				"code_gen.piece.label.attribution.libref.fmt",
				"code_gen.program.attribution.libref.fmt",
				null),
		
		source_run_function_definitions(
				"code_gen.piece.label.attribution.function.fmt",
				"code_gen.program.attribution.function.fmt",
				null),
		
		
		source_run_initBlock_code(
				"code_gen.piece.label.attribution.initBlock.fmt",
				"code_gen.program.attribution.initBlock.fmt",
				null),
		
		source_run_pre_execution_program(
				"code_gen.piece.label.attribution.preExecution.fmt",
				"code_gen.program.attribution.preExecution.fmt",
				null),
		
	    
	    data_preparation_code(
	    		"code_gen.piece.label.attribution.dataPreparation.txt",
	    		"code_gen.program.attribution.dataPreparation.txt",
	    		null),
	    
	    
	    query_result_code(
	    		"code_gen.piece.label.attribution.queryResults.txt",
	    		"code_gen.program.attribution.queryResults.txt",
	    		null),
	    
	    clean_cubes_code(
	    		"code_gen.piece.label.attribution.cleanCubes.txt",
	    		"code_gen.program.attribution.cleanCubes.txt",
	    		null),
	    
	    
	    source_run_libref_definitions_black_box(
	    		"code_gen.piece.label.attribution.libref.blackbox.fmt",
	    		"code_gen.program.attribution.libref.blackbox.fmt",
	    		null)
	    ;
	    
		private String descriptionRBKey = "";
		private String sectionHeaderRBKey = "";
		private CodeExecutionStepType executionStep = null;
		/**
		 * The enum's constructor is implicitly private, so the key pairs and steps are fixed per
		 * constant.
		 */
		CodeSegmentType(String descriptionKey, String sectionHeaderKey, CodeExecutionStepType executionStep) {
			this.executionStep  = executionStep;
			this.descriptionRBKey = descriptionKey;
			this.sectionHeaderRBKey = sectionHeaderKey;
		}
		
		/**
		 * Also used as the header resource key; when no text exists for it, the helper returns an
		 * empty header.
		 */
		public String getDescriptionResourceKey() { return this.descriptionRBKey; }
		public String getSectionHeaderResourceKey() { return this.sectionHeaderRBKey; }
		
		/**
		 * The execution step. E.g. HPRisk execution, run execution summary etc..<br>
		 * 
		 * @return step  which is not null if the segment has an associated execution step.
		 */
		public CodeExecutionStepType getExecutionStep() {
			// Null for every constant except risk_environment_setup and hprisk_code.
			return this.executionStep;
		}
	    
}
