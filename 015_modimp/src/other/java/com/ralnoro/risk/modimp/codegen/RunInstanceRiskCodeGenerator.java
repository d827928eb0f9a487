/*
 * Builds the HP risk part of a run instance's generated SAS program and records the run's
 * settings. generateBody appends the inherited body and then one hprisk_code segment. That segment
 * comes from generateHPRiskCode, which gets the cached CodeGenHPRiskInput from
 * getHpRiskInputOptions and passes it to an HPRiskGeneratorWLua. Failures are turned into an
 * error-message block placed ahead of whatever code was produced. The cube descriptor and the
 * input options are each computed on first use and then reused. The source-cube helpers resolve
 * the source run's directories through the directory service, and return an empty string when
 * there is no source run.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.codegen.generators.LibrefsGenerator;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.domain.RunInstanceCodeGenSpec;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.AdvancedExecutionBlock;
import com.ralnoro.risk.modimp.services.runinstance.reps.DebugOptionsRep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RunInstanceRiskCodeGenerator extends RunInstanceRiskConfigCodeGenerator {
	protected static final String CODE_SEQ_HPRISK_NAME = "codeGen_hpriskCode";

	protected static final String CODE_SEQ_SCENARIOS_NAME = "codeGen_scenarioLoadCode";


	/**
	 * Passed to recordHPRiskUIDetails and replaceable through setCubeType, so subclasses and
	 * callers can label the cube differently.
	 */
	private String cubeType = "STRESS";

	/**
	 * Cache filled by getCubeDescriptor; while it is non-null the spec is not consulted again.
	 */
	protected String cubeDescriptor = null;

	protected RunInstanceCodeGenSpec sourceCubeSpec = null;
	
	private Logger log = Logger.getLogger(getClass());

	protected CodeGenHPRiskInput hpRiskInputOptions = null;
	
	/**
	 * Passed unchanged into the input options as the modelsChanged flag; nothing shown here sets
	 * it to false.
	 */
	protected boolean modelsChanged = true;

	public RunInstanceRiskCodeGenerator(
			ModelGroupMapRep mapping, ModelGroupMapRep scoringMapping, MitigationMapRep mitigationMapping, List<MipProgramRep> postProcessMethods, RunInstanceCodeGenSpec spec, RunInstanceCodeGenSpec sourceCubeSpec, GridConfigurationService gridConfigurationService, CodeGenContext cgContext) {
		super(spec,  mapping, scoringMapping, mitigationMapping, postProcessMethods, cgContext, gridConfigurationService);
		this.sourceCubeSpec = sourceCubeSpec;
		Logger.getLogger(getClass()).debug("In constructor = is source cube set? "+ (sourceCubeSpec==null));
	}

	/*
	 ** Defines the cube name macro variable ahead of the inherited macro variable definitions.
	 */
	@Override
	protected String generateMacroVarCode(LibrefsGenerator libGen, OutputLocation outputLocation) throws Exception {
		// The '%' is added outside String.format because "%let" inside a format string would be
		// read as a format specifier. With a descriptor of "Q1Stress" this gives "%let <cube name
		// var> = Q1Stress;" followed by a newline.
		String cubeNameMacroVarDefinition = '%' + String.format("let %s = %s;\n", getMacroVars().getMacroCubeNameVar(), getCubeDescriptor());
		// The cube name variable is defined before the inherited macro variables, and subclasses
		// append their own definitions after it.
		return cubeNameMacroVarDefinition + super.generateMacroVarCode(libGen,  outputLocation);
	}

	
	@Override
	protected String generateBody(StringBuilder sasJobs) throws Exception {
		getCGUserLog().info('\n');
		// The inherited body comes first, so the HP risk segment always follows it in the program.
		String parentCode = super.generateBody(sasJobs);

		
		StringBuilder code = new StringBuilder(parentCode.length() + 1000);
		code.append(parentCode);

		String hpriskcode = generateHPRiskCode(sasJobs);
		String hprt = hpriskcode.trim();
		if (hprt.length() > 0 && hprt.charAt(0) == '\n') hpriskcode = hpriskcode.replaceFirst("\n", " ");
		writeSegment(CodeSegmentType.hprisk_code, hpriskcode, code, null);

		return code.toString();
	}

	/**
	 * Exceptions from building options or generating code are logged and kept here rather than
	 * rethrown, so the caller always gets text back. On failure the result is the error block, a
	 * newline, and any partial code. If getHpRiskInputOptions itself throws, the code part is
	 * empty.
	 */
	public String generateHPRiskCode(StringBuilder sasJobs) throws Exception {
		List<CodeGenError> errors = new ArrayList<CodeGenError>();
		StringBuilder writeCodeInto = new StringBuilder(1000);
		Exception w = null;
		boolean success = false;
		try {
			CodeGenHPRiskInput options = getHpRiskInputOptions(errors);
		
			success = generateHPRiskCodeWithLua(writeCodeInto, sasJobs, options, errors);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			w = e;
		}
		StringBuilder errorBuffer = new StringBuilder();
		// The error block is written if the generator reported failure, if any error was
		// collected, or if an exception was caught; any one of these is enough.
		if (!success || (errors.size() > 0) || w != null) {
			log.error("A failure occured using the lua code generation", w);
			writeErrorMsgBuffer(createHPRiskCodeGenError(w, errors), errorBuffer);
		}
		return errorBuffer.toString() + "\n" + writeCodeInto.toString();
	}

	/**
	 * Picks the generation path from the options. With no source cube name it distributes and runs
	 * the full simulation; otherwise it runs scenarios against the named source cube. UI details
	 * are recorded whether or not generation succeeded.
	 */
	public boolean generateHPRiskCodeWithLua(StringBuilder code, StringBuilder sasJobs, CodeGenHPRiskInput options, List<CodeGenError> errors) throws Exception {
		
		HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(getCodeGenContext(), getGridConfigurationService(), isDebugOn(), hasPreExecutionProgram());
		
		cg.setCodeGenerationErrors(errors);
		
		boolean success = false;

		if (isEmpty(options.getSourceCubeName())) {
			success = cg.generateHPRiskCodeDistributeAndRun(code, null, options);
		} else {
			success = cg.generateHPRiskCodeRunScenarios(code, null, options);
		}
		
		cg.recordHPRiskUIDetails(sasJobs, options, null, cubeType);
		
		return success;
	}

	/**
	 * The exception may be null when generation only reported errors; the collected errors are
	 * attached as causes only when the list is non-empty.
	 */
	private CodeGenError createHPRiskCodeGenError(Exception e, List<CodeGenError> errors) {
		CodeGenError error = new CodeGenError(CodeGenErrorType.hpRiskCodeGenFailed, e, (String) null);

		if ((errors == null) || (errors.size() == 0)) return error;

		error.setCauses(errors);

		return error;
	}

	public String getCubeType() {
		return cubeType;
	}

	public void setCubeType(String cubeType) {
		this.cubeType = cubeType;
	}

	/**
	 * Uses the spec's cube descriptor, or the spec name when the descriptor is empty, and caches
	 * the result. Because String.format("%s", ...) renders null as "null", a spec with neither
	 * value yields the text "null".
	 */
	public String getCubeDescriptor() {
		if (cubeDescriptor != null) {
			return cubeDescriptor;
		}

		String cubeName = getSpec().getCubeDescriptor();

		// use name instead
		if (isEmpty(cubeName)) {
			cubeName = String.format("%s", this.getSpec().getName());
		}
		cubeDescriptor = cubeName;

		return cubeDescriptor;
	}

	@Override
	protected String writeProgramFile(String code) throws RunInstanceCodeGenException {
		// The inherited write produces the path, which is then stored on the spec together with
		// the code so later steps can find both.
		String filePath = super.writeProgramFile(code);
		// save file path on the spec instance
		RunInstanceCodeGenSpec runInstance = this.getSpec();
		runInstance.setCodeFilePath(filePath);
		runInstance.setCode(code);
		// If the output directories cannot be resolved, the output directory path is left unset on
		// the spec, and the file path is still returned.
		try{
			runInstance.setOutputDirectoryPath( getOutputDirectories().getBaseDirPath());
		} catch (Exception e) {
		}
		return filePath;
	}

	/**
	 * Called to generate code containing a list of all the input arguments to the code generates.
	 */
	@Override
	protected void recordConfigArguments() {
		super.recordConfigArguments();
		// Recording the cube descriptor and simulation count is best effort: a failure is logged
		// and code generation continues.
		try {
			ConfigEntry[] config = {
					new ConfigEntry(ConfigEntryKeys.RUN_INST_CUBE_DESCRIPTOR, getCubeDescriptor()),
					new ConfigEntry(ConfigEntryKeys.RUN_INST_NUM_SIMULATION, getNumberSimulations())
			};
			recordConfigDataSummary(CodeGenSteps.cgConfigInputData.getMessage(), config);
		} catch (Exception e) {
			log.error("Config data failed to write.", e);
		}
	}

	
	/**
	 * Builds the options once and caches them, so the errors list is only filled on the first
	 * call; later calls return the same object, including any changes made to it by generators.
	 * Each argument to the CodeGenHPRiskInput constructor is positional and must stay in the order
	 * labelled beside it.
	 */
	public CodeGenHPRiskInput getHpRiskInputOptions(List<CodeGenError> errors) throws Exception {
		if (hpRiskInputOptions == null) {
			List<String> crossClassNames = new CaseInsensitiveList(getCrossClassVarNamesFromRiskEnv());
			// An instance identifier column is always added to the cross-class variables unless
			// "InstID" or "id" is already among them.
			if (!crossClassNames.contains("InstID") && !crossClassNames.contains("id")) crossClassNames.add("InstID");
			String portfolioKey = getPortfolioProductKey(errors);
			String debugLevel = null;
			Integer debugMaxprint = null;
			String debugIDs = null;
			String debugMethods = "";
			boolean suboridinateMethodsFlag = false;
			DebugOptionsRep debugOptions = this.spec.getDebugOptions();
			if (debugOptions != null) {
				debugLevel = (debugOptions.getLevel() != null) ? debugOptions.getLevel().name() : null;
				debugMaxprint = debugOptions.getMaxPrint();
				debugIDs = debugOptions.getInstIds();
				// Per-method debug names are only gathered when the debug options do not cover all
				// models and groups; otherwise debugMethods stays empty.
				if (!debugOptions.isAllModelsAndGroups()) {
					debugMethods = getDebugOptionsPostprocessMethodNames(debugOptions);
					String traceModelMethodNames = getDebugOptionsMethodNames(debugOptions);
					// A single space separates the two name lists only when both are non-empty.
					// For example, post-process "pp1" and model names "m1 m2" give "pp1 m1 m2",
					// while an empty post-process list gives just "m1 m2".
					if ((!isEmpty(debugMethods)) && (!isEmpty(traceModelMethodNames))) debugMethods = debugMethods + " ";
					debugMethods = debugMethods + traceModelMethodNames;
				}
				suboridinateMethodsFlag = debugOptions.isSubordinateMethodsFlag();
			}
			String adv_proc_hprisk_args = null;
			String adv_cross_class_vars = null;
			String adv_output = null;
			String adv_query = null;
			// Each advanced option is looked up by the name of its AdvancedExecutionBlock
			// constant; a missing entry leaves that argument null.
			if (this.spec.getAdvancedOptions() != null) {
				adv_proc_hprisk_args = this.spec.getAdvancedOptions().get(AdvancedExecutionBlock.procHpriskArguments.toString());
				adv_cross_class_vars = this.spec.getAdvancedOptions().get(AdvancedExecutionBlock.crossClassVars.toString());
				adv_output = this.spec.getAdvancedOptions().get(AdvancedExecutionBlock.outputDataSets.toString());
				adv_query = this.spec.getAdvancedOptions().get(AdvancedExecutionBlock.aggregationLevels.toString());
			}
			
			hpRiskInputOptions = new CodeGenHPRiskInput(
					this.spec.getName(), 								// instance_name
					getCubeNameWithMacroVarReplace(), 					// output_cube_name
					getWorkspaceCubeDirectoryPathWithMacroVarReplace(), // output_workspace_instance_path
					this.spec.getSourceCubeDescriptor(), 				// scenario_cube_name
					getWorkspaceSourceCubeDirectoryPath(),				// scenario_workspace_instance_path
					getSourceCubeFullPathWithMacroVarReplace() , 		// input_cube_name
					getEnvFullName(),									// env_folder_name
					getRiskProjectName(),								// risk_project_name
					getLibrefs(),										// librefs
					getEconDatasets(),									// input_dataset_work_names;
					getPortNameWithMacroVarReplace(),					// port_dataset_name
					getEconSimulationDatasetName(),						// econ_simulation_dataset_name
					getCounterpartyDatasetName(),						// cpty_dataset_name
					getMitigationDatasetName(),							// mitigation_dataset_name
					getLibrefs().getLogLibname() + "." + "codeGenStatus",	// code_status_libname
					crossClassNames,
					getOutputVarNamesFromRiskEnv(),
					this.getRunAsOfDate(),								// run_as_of_date,
					this.getNumberSimulations().intValue(),				// num_sim
					modelsChanged,										// modelsChanged
					this.spec.isRemoveCubeEnabled(),					// removeCubeEnabled
					portfolioKey,										// json string's product key
					this.spec.getNumberNodes(), 						// actual number of nodes
					this.spec.getNumberThreads(),						// actual number of threads per node,
					this.spec.getCurrencyCode(),						// currency_code
					debugLevel,											// Debug Level
					debugMaxprint,										// Debug Maxprint
					debugIDs,											// Debug IDs
					debugMethods,										// Debug Methods
					suboridinateMethodsFlag,							// Debug Suboridinate Methods Flag
					adv_proc_hprisk_args,							// advanced_options
					adv_cross_class_vars,							// advanced_cross_class_vars
					adv_output,										// advanced_output
					adv_query,										// advanced_query
					isBackTesting()
			);
		}
		return hpRiskInputOptions;
	}

	/**
	 * @return the workspace path of the source cube, if one is set. Else returns the empty string.
	 * Note: does not validate the cube exists or not.
	 * @throws Exception 
	 */
	protected String getWorkspaceSourceCubeDirectoryPath() throws Exception {
		log.debug("source cube is  "+( (null==this.sourceCubeSpec)? " null " : " not null"));
		if (null == this.sourceCubeSpec)
			return "";

		log.debug("source cube desciptor=>"+ this.sourceCubeSpec.getCubeDescriptor()+"<  name=>"+ this.sourceCubeSpec.getName()+"<");
		String sourceCube = this.sourceCubeSpec.getCubeDescriptor();
		if (isEmpty(sourceCube))
			return "";
		if (isEmpty(this.sourceCubeSpec.getName()))
			return "";

		OutputLocation outputLocation = this.getDirectoryService().getOutputDirectories(this.sourceCubeSpec.getName(), this.sourceCubeSpec.getWorkGroupName());
		log.debug("Source cube instance name=>"+ this.sourceCubeSpec.getName() + "<  cube=>"+ this.sourceCubeSpec.getCubeDescriptor()+"< "+ "  workspace path=>"+ outputLocation.getOutputCubeDirPath() + "<");
		return outputLocation.getOutputCubeDirPath();
	}
	
	public void setHpRiskInputOptions(CodeGenHPRiskInput hpRiskInputOptions) {
		this.hpRiskInputOptions = hpRiskInputOptions;
	}
	
	/**
	 * @return the output Directory Path of the source cube, if one is set. Else returns the empty string.
	 * Note: does not validate the cube exists or not.
	 * @throws Exception 
	 */
	protected String getSourceCubeOutputDirectoryPath() throws Exception {
		log.debug("source cube is  "+ ((null==this.sourceCubeSpec)? " null " : " not null"));
		if (null == this.sourceCubeSpec)
			return "";

		if (isEmpty(this.sourceCubeSpec.getName()))
			return "";

		OutputLocation outputLocation = this.getDirectoryService().getOutputDirectories(this.sourceCubeSpec.getName(), this.sourceCubeSpec.getWorkGroupName());
		log.debug("Source cube instance name=>"+ this.sourceCubeSpec.getName() + "  output directory path=>"+ outputLocation.getOutputDirPath() + "<");
		return outputLocation.getOutputDirPath();
	}

	/**
	 * @return the full source cube path, if one is set. Else returns the empty string.
	 * Note: does not validate the cube exists or not.
	 * @throws Exception 
	 */
	protected String getSourceCubeFullPath() throws Exception {
		if (null == this.sourceCubeSpec)
			return "";

		if (isEmpty(this.sourceCubeSpec.getName()))
			return "";

		OutputLocation outputLocation = this.getDirectoryService().getOutputDirectories(this.sourceCubeSpec.getName(), this.sourceCubeSpec.getWorkGroupName());
		return outputLocation.getOutputCubeDirPath() + outputLocation.getFileSep() + this.sourceCubeSpec.getCubeDescriptor();
	}

	/**
	 * Collects the names of the debugged model groups and models from both the main mapping and
	 * the scoring mapping. Because a HashSet is used, duplicates across the mappings collapse and
	 * the space-joined order is unspecified.
	 */
	protected String getDebugOptionsMethodNames(DebugOptionsRep debugOptions) throws Exception {
		Set<String> methodNames = new HashSet<String>();
		if (debugOptions != null) {
			methodNames.addAll(
					getModelGroupMethodNamesByIDs(
							debugOptions.getModelGroupIds(),
							getModelGroupMapping()));
			methodNames.addAll(
					getModelMethodNamesByIDs(
							debugOptions.getModelIds(),
							getModelGroupMapping()));
			methodNames.addAll(
					getModelGroupMethodNamesByIDs(
							debugOptions.getModelGroupIds(),
							getScoringModelGroupMapping()));
			methodNames.addAll(
					getModelMethodNamesByIDs(
							debugOptions.getModelIds(),
							getScoringModelGroupMapping()));
		}
		return StringUtils.join(methodNames, ' ');
	}

	protected String getDebugOptionsPostprocessMethodNames(DebugOptionsRep debugOptions) throws Exception {
		Set<String> methodNames = new HashSet<String>();
		if (debugOptions != null) {
			methodNames.addAll(
					getPostprocessMethodNamesByIDs(
							debugOptions.getPostprocessMethodIds()));
		}
		return StringUtils.join(methodNames, ' ');
	}

	/**
	 * Several product entries can point to the same model group, so each group id is examined only
	 * once. For example, with required ids {3} and two products both mapped to group 3 named
	 * "Retail", the result is {"Retail"}.
	 */
	protected Set<String> getModelGroupMethodNamesByIDs(int[] requiredModelGroupIDs, ModelGroupMapRep modelGroupMappingRep) {
		Set<String> modelGroupMethodNames = new HashSet<String>();

		if (requiredModelGroupIDs == null || requiredModelGroupIDs.length == 0) return modelGroupMethodNames;
		if (modelGroupMappingRep == null) return modelGroupMethodNames;

		Set<Integer> modelGroupIds = new HashSet<Integer>();
		for (ProductModelGroupRep pmgr : modelGroupMappingRep.getMapEntries()) {
			ModelGroupRep modelGroup = pmgr.getModelGroup();
			int modelGroupId = modelGroup.getId();
			if (!modelGroupIds.add(modelGroupId)) {
			    // model group already handled
				continue;
			}
			if (ArrayUtils.contains(requiredModelGroupIDs, modelGroupId)) {
				modelGroupMethodNames.add(modelGroup.getName());
			}
		}
		return modelGroupMethodNames;
	}

	/**
	 * Models are matched on their numeric getId, but the name returned is the model's getModelId
	 * string; each model group's models are scanned only once even when several products share the
	 * group.
	 */
	protected Set<String> getModelMethodNamesByIDs(int[] requiredModelIDs, ModelGroupMapRep modelGroupMappingRep) {
		Set<String> modelMethodNames = new HashSet<String>();

		if (requiredModelIDs == null || requiredModelIDs.length == 0) return modelMethodNames;
		if (modelGroupMappingRep == null) return modelMethodNames;
		Collection<ProductModelGroupRep> pmg = modelGroupMappingRep.getMapEntries();
		if (pmg==null) return modelMethodNames;
		Set<Integer> modelGroupIds = new HashSet<Integer>();
		for (ProductModelGroupRep pmgr : modelGroupMappingRep.getMapEntries()) {
			ModelGroupRep modelGroup = pmgr.getModelGroup();
			if (!modelGroupIds.add(modelGroup.getId())) {
			    // model group already handled
				continue;
			}
			for (ModelGroupModelRep modelGroupModel : modelGroup.getModelGroupModels()) {
				ModelRep model = modelGroupModel.getModel();
				if (ArrayUtils.contains(requiredModelIDs, model.getId())) {
					modelMethodNames.add(model.getModelId());
				}
			}
		}
		return modelMethodNames;
	}

	/**
	 * Only the post-process methods supplied for this run are considered; ids that match none of
	 * them are silently ignored.
	 */
	protected Set<String> getPostprocessMethodNamesByIDs(int[] requiredPostprocessMethodIDs) {
		Set<String> postprocessMethodNames = new HashSet<String>();

		if (requiredPostprocessMethodIDs == null || requiredPostprocessMethodIDs.length == 0) return postprocessMethodNames;

		List<MipProgramRep> postprocessMethodsForRun = getPostprocessMethods();
		if (postprocessMethodsForRun == null) return postprocessMethodNames;

		for (MipProgramRep postprocessMethodRep : postprocessMethodsForRun) {
			if (ArrayUtils.contains(requiredPostprocessMethodIDs, postprocessMethodRep.getId())) {
				postprocessMethodNames.add(postprocessMethodRep.getName());
			}
		}
		return postprocessMethodNames;
	}
}
