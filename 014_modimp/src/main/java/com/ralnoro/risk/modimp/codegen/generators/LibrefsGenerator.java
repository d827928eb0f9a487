/*
 * Builds SAS LIBNAME statements for the input and output directories of a model-implementation
 * run, and shortens their paths by replacing known base-directory prefixes with macro-variable
 * references. Each generator gets a directory for every libref, either from the directory service
 * or from the output directory structure, and checks it through the workspace file service. It
 * then collects the pairs into ConfigEntry arrays, rewrites their prefixes and appends one
 * statement per non-empty path. The macro base-path fields are shared state: the constructor sets
 * the root, work-group and input bases, the input and output path updates overwrite the input and
 * output bases, and the macro-definition generators read all four, so definitions must be built
 * after the rewriting. Full setup can submit the code to the live workspace session; otherwise the
 * text is returned and the entries are added to the code-gen config context.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.attribution.AttributionAnalysisCodeGenSpec;
import com.ralnoro.risk.modimp.codegen.attribution.AttributionAnalysisSource;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.SASSubmitException;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.common.RunDirectoryStructureBase;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.attribution.AttributionAnalysisDirectoryStructure;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SplitName;
import com.ralnoro.svcs.workspace.client.types.SplitNameResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Generate the code that creates the libnames for input and output required for
 * the model implementation run.
 * 
 * If the current session is running, the code is submitted. If asynchronous,
 * the code is just returned.
 */
public class LibrefsGenerator extends CodeGenBaseHelper {

	
	// Macro Vars for base directory paths where the libname will replace path with their macro var in the path.
	// This is to shorten the length of the libname/path pair in the LIBNAME statements so they are readable.
	private String macroOutputDirPath = "";
	/**
	 * Starts as the INPUT_BASE path from the constructor; updateInputBuPathsWithMacro replaces it
	 * with the parent of the base env path, and that value is the one the input macro definition
	 * uses.
	 */
	private String macroInputDirPath = "";
	/**
	 * Set in the constructor and read again from the directory service by
	 * generateLibrefCodeAndSetup.
	 */
	private        String macroRootDirPath = "";
	/**
	 * Work-group base path; the output, input and attribution paths are expressed against its
	 * macro variable.
	 */
	private        String macroWorkGroupRootDirPath = "";



	/**
	 * Holds the definitions from the last full setup, even when they were left out of the code
	 * that call returned.
	 */
	private String macroVarDefCode  =  "";
	/**
	 * Each of these holds the text from the last call of its generator, including the partial text
	 * left by a failed call.
	 */
	private String inputLibrefCode  =  "";
	private String outputLibrefCode =  "";
	private String attributionAdditionalLibrefCode =  "";
	
	// the librefs generated
	private List<String> inputLibrefs = new CaseInsensitiveList();
	/**
	 * The libref-name lists are only appended to by the generators and never cleared here, so
	 * repeated calls on one instance accumulate names; the setters can replace them.
	 */
	private List<String> outputLibrefs = new CaseInsensitiveList();
	private List<String> attributionAdditionalLibrefs = new CaseInsensitiveList();
	
	private Logger log = Logger.getLogger(getClass());
		
	
	/**
	 * Only the root, work-group and input base paths are read here. The output base path stays
	 * empty until an output-path update runs, so generateOutputDirMacroVarDefintion returns an
	 * empty string before that.
	 */
	public LibrefsGenerator(CodeGenContext cgContext, boolean isDebugOn, boolean hasPreExecutionProgram)
	{
		super(cgContext, isDebugOn, hasPreExecutionProgram);
		
		
		// get the common directory base paths
		this.macroRootDirPath = getDirectoryService().getRootDir();
		this.macroWorkGroupRootDirPath = getDirectoryService().getDirPath(DirectoryType.WORK_GROUP_BASE);
		this.macroInputDirPath  = getDirectoryService().getDirPath(DirectoryType.INPUT_BASE);	
	}


	
	public String generateRootDirMacroVarDefintion()
	{
		// An empty root path or an empty root variable name drops the definition and returns an
		// empty string instead of emitting a partial one.
		if(isEmpty(macroRootDirPath)) return "";
		String rootMacorVar = getMacroRootDirVar();
		
		if(isEmpty(rootMacorVar)) return "";

		return generateCodeToDefineMacroVar(rootMacorVar, bquote(macroRootDirPath));		
	}

	
	public String generateWrkGrpRootDirMacroVarDefintion()
	{
		// Same rule as the root definition: an empty path or variable name yields an empty string.
		if(isEmpty(macroWorkGroupRootDirPath)) return "";
		String wrkGrpRootMacorVar = getMacroWrkGrpRootDirVar();
		if(isEmpty(wrkGrpRootMacorVar)) return "";
		return generateCodeToDefineMacroVar( wrkGrpRootMacorVar,  bquote(macroWorkGroupRootDirPath));		
	}

	
	public String generateOutputDirMacroVarDefintion()
	{
		// Empty until updateOutputPathsWithMacro has recorded an output directory, so calling this
		// before any output entries are processed defines nothing.
		if(isEmpty(macroOutputDirPath)) return "";

		String outMacorVar = getMacroOutputDirVar();
		String macroWrkGrpRootDirVar = getMacroWrkGrpRootDirVar();
		
		if(isEmpty(outMacorVar)) return "";
		// The output path goes through the base helper's three-argument replacePathWithVar with
		// the work-group variable and path, so this definition may depend on the work-group
		// variable being defined first.
		String outputDirPath = replacePathWithVar(macroWrkGrpRootDirVar, macroOutputDirPath, macroWorkGroupRootDirPath);
		return generateCodeToDefineMacroVar(outMacorVar, bquote(outputDirPath));		
	}

	
	public String generateInputDirMacroVarDefintion()
	{
		// Reads the input base as last updated, which after an input update is the parent of the
		// base env path rather than the constructor's INPUT_BASE value.
		if(isEmpty(macroInputDirPath)) return "";

		String inputDirMacorVar = getMacroInputDirVar();
		String macroWrkGrpRootDirVar = getMacroWrkGrpRootDirVar();
		
		if(isEmpty(inputDirMacorVar)) return "";
		
		// Rewritten against the work-group root in the same way as the output path.
		String inputDirPath = replacePathWithVar(macroWrkGrpRootDirVar, macroInputDirPath, macroWorkGroupRootDirPath);

		return generateCodeToDefineMacroVar(inputDirMacorVar, bquote(inputDirPath));		
	}
	
	/*
	 * Generate the macro var definitions for the root, work group, input and output dir paths.
	 *
	 * Instead of a full path in the library, e.g.
	 *     LIBNAME MPIN "/SAS/Config/Lev1/riskUploadData/Documentation/ModelImplementation/examples";
	 * 
	 * this creates:
	 * %let mimp_root_dir = %nrbquote(/SAS/Config/Lev1/riskUploadData/Documentation/ModelImplementation); 
     * %let mimp_input_dir = %nrbquote(&mimp_root_dir/examples);
     * so the right-side path in the libname becomes:
     *   LIBNAME MPIN  "&mimp_input_dir"; 
     *
	 */
	protected String generateLibrefMacroVarsDefintion(){	
		
		// Order matters: the root and work-group definitions come before the input and output
		// ones, which may be written in terms of the work-group variable.
		return generateRootDirMacroVarDefintion() + generateWrkGrpRootDirMacroVarDefintion() +
			   generateInputDirMacroVarDefintion() +
			   generateOutputDirMacroVarDefintion();	
		
	}

	
	/**
	 * 
	 * @param outputDirs - containing the server paths for non-shared librefs.
	 * @param librefs
	 * @param submitToCurrentSession
	 * @param generateOutVarMacroDefinition
	 * @param econDataDirName
	 * @param hasFunctionSets
	 */
	public String generateLibrefCodeAndSetup(OutputLocation outputDirs, CodeGenLibrefs librefs, boolean submitToCurrentSession,
			boolean generateOutVarMacroDefinition, String econDataDirName, ModelingSystemRep modelingSystem, boolean hasFunctionSets)
	{
		StringBuilder code = new StringBuilder(1000);
		
		// Any exception below, including a SAS submit failure, is caught at the end. The error
		// goes to the user log and the logger, and whatever code was appended before the failure
		// is returned.
		try{
			
			DirectoryService directoryService =  getCodeGenContext().getDirectoryService();
	
			//The pathnames that can only be obtained from config
			String outputDirLibname    = librefs.getOutputLibname();
			String outputDataLibname   = librefs.getGeneratedDataLibname();
			String outputEnvLibname    = librefs.getEnvLibname();
			String outputResultsLibname    = librefs.getResultsLibname();
			String outputLogLibname    = librefs.getLogLibname();
			
			String inputPortLibname    = librefs.getPortfolioDataLibname();
			String inputEconLibname    = librefs.getEconomicDataLibname();
			String inputStochLibname   = librefs.getEconSimulationDataLibname();
			String inputCptyLibname    = librefs.getCounterpartyDataLibname();
			String inputCashFlowLibname   = librefs.getCashflowDataLibname();
			String inputMitLibname     = librefs.getMitigatinDataLibname();
			String customDataLibname = librefs.getCustomDataLibname();
			String summaryReportCftLibname = librefs.getsummaryReportCfgLibname();
			String inputEconDirLibname = librefs.getEconomicDirLibname();
			String inputPmxLibname = librefs.getPmxDataLibname();
			String inputValDataLibname = librefs.getValueDataLibname();
			String inputFunctionSetsLibname = librefs.getFunctionsSetLibname();
			String workGroupLibname = librefs.getWorkGroupLibname();
			
			String modelingSystemFuncsLibname = "";
			
			// The modeling-system function-set libref is resolved only when a modeling system is
			// given and function sets exist. Otherwise its name and path stay empty, and
			// createLibrefStatements later skips that entry because its path is empty.
			if(modelingSystem != null && hasFunctionSets) 
				modelingSystemFuncsLibname = librefs.getModelingSystemFuncsLibname();
			
			FileServiceInterface fs = getFileService();
	
	
			
			// Marks the libref step in the user log before any path checks write their own errors.
			writeInfoMsgUserLog(CodeGenSteps.cgLibrefBundle.getMessage(), null);
			
			// get the server paths for each libref and validation that each path exists

			String outputPath = outputDirs.getOutputDirPath();    
			// validateLib only writes to the user log, so generation goes on after a failed check
			// and a missing directory still gets its entry.
			validateLib(fs, outputDirLibname, outputPath);   
			
			String outputEnvPath = outputDirs.getOutputEnvDirPath();
			validateLib(fs, outputEnvLibname, outputEnvPath);
			
			String outputDataPath = outputDirs.getOutputDataDirPath();
			validateLib(fs, outputDataLibname, outputDataPath);
			
			String inputEconPath = "";
			// A name accepted by DirectoryHelper.isEconDataWithLibref is treated as a library
			// reference. For a name like X.Y only X is kept and wrapped by addParenthese, so
			// createLibrefStatements leaves it unquoted, and no directory check is made. An empty
			// name leaves the path empty, which drops the economic-data statement.
			if(DirectoryHelper.isEconDataWithLibref(econDataDirName)){
				String[] parts = econDataDirName.split("\\.");
				inputEconPath  = addParenthese(parts[0]);
			}else if(!isEmpty(econDataDirName)){
				
				// Any other non-empty name is a directory name resolved through the directory
				// service and then checked on the server.
				inputEconPath = directoryService.getEconDataDirPath(econDataDirName);
				validateLib(fs, inputEconLibname, inputEconPath);			
			}
			
			String inputPortPath  = directoryService.getDirPath(DirectoryType.INPUT_PORFOLIO);
			validateLib(fs, inputPortLibname, inputPortPath);
				
			String inputStochPath = directoryService.getDirPath(DirectoryType.INPUT_ECON_SIMULATION_DATA); 
			validateLib(fs, inputStochLibname, inputStochPath);
	
			String inputCptyPath  = directoryService.getDirPath(DirectoryType.INPUT_COUNTERPARTY_DATA);
			validateLib(fs, inputCptyLibname, inputCptyPath);
			
			String inputMitPath   = directoryService.getDirPath(DirectoryType.INPUT_MITIGATION_DATA);
			validateLib(fs, inputMitLibname, inputMitPath);
			
			String inputCashFlowPath   = directoryService.getDirPath(DirectoryType.INPUT_CASHFLOW_DATA);
			validateLib(fs, inputCashFlowLibname, inputCashFlowPath);
			
			String customDataPath = directoryService.getDirPath(DirectoryType.CUSTOM_DATA);
			validateLib(fs, customDataLibname, customDataPath);
			
			String resultsPath = outputDirs.getOutputResultsDirPath();
			validateLib(fs, outputResultsLibname, resultsPath);
			
			String logPath	= outputDirs.getOutputLogDirPath();
			validateLib(fs, outputLogLibname, logPath);
			
			String reportCfgPath	= directoryService.getDirPath(DirectoryType.SUMMARY_REPORT_CFG);
			validateLib(fs, summaryReportCftLibname, reportCfgPath);
			
			String inputEconDirPath = directoryService.getDirPath(DirectoryType.INPUT_ECONOMIC_DATA); 
			validateLib(fs, inputEconDirLibname, inputEconDirPath);
			
			String inputPmxDirPath = directoryService.getDirPath(DirectoryType.INPUT_PMX_DATA); 
			validateLib(fs, inputPmxLibname, inputPmxDirPath);
			
			String inputValDataDirPath = directoryService.getDirPath(DirectoryType.INPUT_VALUE_DATA);
			validateLib(fs, inputValDataLibname, inputValDataDirPath);
			
			String inputFunctionSetsDirPath = directoryService.getDirPath(DirectoryType.INPUT_FUNCTION_SETS);
			validateLib(fs, inputFunctionSetsLibname, inputFunctionSetsDirPath);
			
			String modelingSystemFuncsDirPath = "";
				
			if(modelingSystem != null && hasFunctionSets) 
			{
				modelingSystemFuncsDirPath = directoryService.getModelingSystemFuncsDirPath(modelingSystem);
				validateLib(fs, modelingSystemFuncsLibname, modelingSystemFuncsDirPath);
			}
			
			// The work-group directory comes from its own directory-service call rather than from
			// a DirectoryType lookup.
			String workGroupDirPath =directoryService.getWorkGroupDirPath();
			validateLib(fs, workGroupLibname, workGroupDirPath);
				
			// The root and work-group bases are read again, so the prefix rewriting and macro
			// definitions below use the directory service's current values rather than those the
			// constructor saw.
			this.macroRootDirPath = directoryService.getRootDir();
			this.macroWorkGroupRootDirPath = directoryService.getDirPath(DirectoryType.WORK_GROUP_BASE);
				
			//Customer and SAS directories need to be accessible, but not libref-ed
			String base_env_path = directoryService.getDirPath(DirectoryType.CUSTOMER_BASE_ENV); 
			// These two paths are not validated. They only feed the SAS env and base env entries,
			// and the base env path later decides the input macro prefix.
			String sas_env_path = directoryService.getDirPath(DirectoryType.SAS_ENV);
			
			
			//set up the required librefs
			//The Config Library is the shared building block Library that is reference together with other Model
			//Implementation Shared Libraries.
			ConfigEntry[] inputCommonLibrefValues = new ConfigEntry[] {
			new ConfigEntry(ConfigEntryKeys.LIB_MIMP_SAS_ENV,librefs.getSasEnvLibname(),null, librefs.getSasEnvLibname(),"", sas_env_path ) //note:dir path may be sas installation lib
			};
				
			
			//work group libraries
			ConfigEntry[] inputWrkGrpLibrefValues = new ConfigEntry[] {
			new ConfigEntry(ConfigEntryKeys.LIB_CUSTOM_DATA,customDataLibname,null, customDataLibname,"", customDataPath ),
			new ConfigEntry(ConfigEntryKeys.LIB_WORK_GROUP,workGroupLibname, null, workGroupLibname,"", workGroupDirPath ) 
			};
			
			//input Business Unit libraries
			ConfigEntry[] inputBuLibrefValues = new ConfigEntry[] 
			{
			new ConfigEntry(ConfigEntryKeys.LIB_MIMP_BASE_ENV,librefs.getBaseEnvLibname(),null, librefs.getBaseEnvLibname(),"", base_env_path ),
			new ConfigEntry(ConfigEntryKeys.LIB_PORTFOLIO,inputPortLibname,null,inputPortLibname,"", inputPortPath),
			new ConfigEntry(ConfigEntryKeys.LIB_ECON_DATA,inputEconLibname,null,inputEconLibname,"", inputEconPath),
			new ConfigEntry(ConfigEntryKeys.LIB_ECON_DIR,inputEconLibname,null,inputEconDirLibname,"",inputEconDirPath ),
			new ConfigEntry(ConfigEntryKeys.LIB_STOCHASTIC,inputStochLibname, null, inputStochLibname,"",inputStochPath ),
			new ConfigEntry(ConfigEntryKeys.LIB_COUNTERPARTY,inputCptyLibname,null, inputCptyLibname,"", inputCptyPath ),
			new ConfigEntry(ConfigEntryKeys.LIB_MITIGATION,inputMitLibname,null, inputMitLibname,"", inputMitPath ),
			new ConfigEntry(ConfigEntryKeys.LIB_CASHFLOW,inputCashFlowLibname,null, inputCashFlowLibname,"", inputCashFlowPath ),
			new ConfigEntry(ConfigEntryKeys.LIB_SUMMARY_REPORT_CFG,summaryReportCftLibname,null, summaryReportCftLibname,"", reportCfgPath),
			new ConfigEntry(ConfigEntryKeys.LIB_PMX,inputPmxLibname,null, inputPmxLibname,"", inputPmxDirPath),
			new ConfigEntry(ConfigEntryKeys.LIB_VALUE_DATA,inputValDataLibname,null, inputValDataLibname,"", inputValDataDirPath),
			new ConfigEntry(ConfigEntryKeys.LIB_FUNCTION_SETS,inputFunctionSetsLibname,null, inputFunctionSetsLibname,"", inputFunctionSetsDirPath),
			new ConfigEntry(ConfigEntryKeys.LIB_MS_FUNC_SETS, modelingSystemFuncsLibname, null, modelingSystemFuncsLibname,"", modelingSystemFuncsDirPath)
			};
			
			//output libraries
			ConfigEntry[] outputLibrefValues = new ConfigEntry[] {
			new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_DIR,outputDirLibname, null,outputDirLibname,"", outputPath ),
			new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_DATA,outputDataLibname, null,outputDataLibname,"", outputDataPath ),
			new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_RESULTS,outputResultsLibname, null,outputResultsLibname,"", resultsPath ),
			new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_LOG,outputLogLibname, null,outputLogLibname,"", logPath ),
			new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_ENV,outputEnvLibname, null,outputEnvLibname,"", outputEnvPath)
			};


			
			// Each entry group is rewritten against a different base: the common group against the
			// root path, the work-group group against the work-group root, the business-unit group
			// against the parent of the base env path, and the output group against the output
			// directory.
			String macroRootDirVar    = getMacroRootDirVar();
			String 	macroWrkGrpRootDirVar = getMacroWrkGrpRootDirVar();
			
			StringBuilder inputLibCode = new StringBuilder();
			// Each section opens with a localized comment block taken from the message bundle.
			inputLibCode.append(formatAsMacroSectionComment(Messages.getString("code_gen.program.libref.input.txt")));
			
			// create root and common libraries paths using macro var to reduce path length
			if(!isEmpty(macroRootDirVar) && !isEmpty(macroRootDirPath))
			{
	            // Skipped when either the variable name or the root path is empty, and the common
	            // entries then keep their full paths.
	            replacePathWithVar(macroRootDirVar, macroRootDirPath, inputCommonLibrefValues);
			}
			// The log libref name is passed so createLibrefStatements can flag that one statement
			// differently. Only the names of statements actually written are added to
			// inputLibrefs.
			inputLibrefs.addAll(createLibrefStatements(inputCommonLibrefValues, inputLibCode, outputLogLibname, submitToCurrentSession));	

			if(!isEmpty(macroWrkGrpRootDirVar) && !isEmpty(macroWorkGroupRootDirPath))
			{
				replacePathWithVar(macroWrkGrpRootDirVar, macroWorkGroupRootDirPath, inputWrkGrpLibrefValues); 
			}
			inputLibrefs.addAll(createLibrefStatements(inputWrkGrpLibrefValues, inputLibCode, outputLogLibname, submitToCurrentSession));		
			// Must run before this group's statements are created, because it rewrites the paths
			// and also sets macroInputDirPath, which the input macro definition reads later.
			updateInputBuPathsWithMacro(inputBuLibrefValues);
			inputLibrefs.addAll(createLibrefStatements(inputBuLibrefValues, inputLibCode, outputLogLibname, submitToCurrentSession));	
			// Stored for getInputLibrefCode; this text has no macro definitions.
			inputLibrefCode =inputLibCode.toString();
			
			StringBuilder outputLibCode = new StringBuilder();
			outputLibCode.append(formatAsMacroSectionComment(Messages.getString("code_gen.program.libref.output.txt")));
			// Records the output directory in macroOutputDirPath as well as rewriting the paths,
			// which is why the macro definitions are built only after this call.
			updateOutputPathsWithMacro(outputLibrefValues);
			outputLibrefs.addAll(createLibrefStatements(outputLibrefValues, outputLibCode, outputLogLibname, submitToCurrentSession));	
			outputLibrefCode = outputLibCode.toString();
			
			
			// Built after all the prefix rewriting, so the definitions describe the prefixes
			// replaced above.
			macroVarDefCode = generateLibrefMacroVarsDefintion();
			if(generateOutVarMacroDefinition)
			{
				code.append(macroVarDefCode);
				code .append("\n");
			}
			
			code.append(inputLibCode);
			code.append(outputLibCode);
			
			
			if(submitToCurrentSession){	
				
				//create librefs code.    
				// need this code to be generated access to the dir paths when rendering results.
				// The macro var definitions needed to be submitted along with the libref LIBNAME statements.
				
				String submitCode = code.toString();
				// When the definitions were left out of the returned code, they are still put in
				// front for submission, because the LIBNAME statements use the macro variables and
				// would not resolve in the session without them.
				if(!generateOutVarMacroDefinition)
					submitCode = macroVarDefCode +"\n"+submitCode;
				
				// A submit failure throws SASSubmitException, which skips the config recording
				// below and ends in the catch.
				submitSASCode(submitCode);			

			}
			
			// write the config sections to user log and/or executed.sas and/or code properties file.
			if(submitToCurrentSession)
			{
				// Submitted runs record each entry group as a summary under the config-librefs
				// step; unsubmitted runs add the same four groups to the code-gen config context
				// instead.
				recordConfigDataSummary(CodeGenSteps.cgConfigLibrefs.getMessage(), inputCommonLibrefValues);
				recordConfigDataSummary(CodeGenSteps.cgConfigLibrefs.getMessage(), inputWrkGrpLibrefValues);			
				recordConfigDataSummary(CodeGenSteps.cgConfigLibrefs.getMessage(), inputBuLibrefValues);
				recordConfigDataSummary(CodeGenSteps.cgConfigLibrefs.getMessage(), outputLibrefValues);
			}
			else
			{ // not submitted: add to the code gen config context instead
				addCodeGenConfigs(inputCommonLibrefValues);
				addCodeGenConfigs(inputWrkGrpLibrefValues);			
				addCodeGenConfigs(inputBuLibrefValues);
				addCodeGenConfigs(outputLibrefValues);				
			}


		
		} catch (Exception e) {
			
			// The error type is the libref-bundle one, unlike the input-only and output-only
			// generators, which use their own.
			writeErrorMsgUserLog(CodeGenErrorType.librefBundleCreate,null, e,(Object[])null);
			this.log.error("Libref create failed.  "+ e.getMessage());
		}
	

		return  code.toString();
	}


	    // generate only the input librefs code
		public String generateInputLibrefsCode(CodeGenLibrefs librefs, ModelingSystemRep modelingSystem, String econDataDirName,
													boolean hasFunctionSets)
		{
			// Builds the input half of generateLibrefCodeAndSetup but never submits, writes into a
			// single builder and does not read the root and work-group paths again, so it relies
			// on the values set by the constructor or an earlier full setup.
			StringBuilder code = new StringBuilder(1000);
			
			// Exceptions are caught at the end; the partial code is still stored and returned.
			try{
				
				DirectoryService directoryService =  getCodeGenContext().getDirectoryService();
				
		
				//The pathnames that can only be obtained from config
				String inputPortLibname    = librefs.getPortfolioDataLibname();
				String inputEconLibname    = librefs.getEconomicDataLibname();
				String inputStochLibname   = librefs.getEconSimulationDataLibname();
				String inputCptyLibname    = librefs.getCounterpartyDataLibname();
				String inputCashFlowLibname   = librefs.getCashflowDataLibname();
				String inputMitLibname     = librefs.getMitigatinDataLibname();
				String customDataLibname = librefs.getCustomDataLibname();
				String summaryReportCftLibname = librefs.getsummaryReportCfgLibname();
				String inputEconDirLibname = librefs.getEconomicDirLibname();
				String inputPmxLibname = librefs.getPmxDataLibname();
				String inputValDataLibname = librefs.getValueDataLibname();
				String inputFunctionSetsLibname = librefs.getFunctionsSetLibname();
				String workGroupLibname = librefs.getWorkGroupLibname();
				
				String modelingSystemFuncsLibname = "";
				
				if(modelingSystem != null && hasFunctionSets) 
					modelingSystemFuncsLibname = librefs.getModelingSystemFuncsLibname();
				
				FileServiceInterface fs = getFileService();
		
		
				
				writeInfoMsgUserLog(CodeGenSteps.cgLibrefBundle.getMessage(), null);
				
				// get the server paths for each libref and validation that each path exists

				String inputEconPath = "";
				// Same economic-data rule as full setup: a name in library form is kept in
				// parentheses without a check, a directory name is resolved and validated, and an
				// empty name drops the statement.
				if(DirectoryHelper.isEconDataWithLibref(econDataDirName)){
					String[] parts = econDataDirName.split("\\.");
					inputEconPath  = addParenthese(parts[0]);
				}else if(!isEmpty(econDataDirName)){
					
					inputEconPath = directoryService.getEconDataDirPath(econDataDirName);
					validateLib(fs, inputEconLibname, inputEconPath);
						
				}
				
				String inputPortPath  = directoryService.getDirPath(DirectoryType.INPUT_PORFOLIO);
				validateLib(fs, inputPortLibname, inputPortPath);
					
				String inputStochPath = directoryService.getDirPath(DirectoryType.INPUT_ECON_SIMULATION_DATA); 
				validateLib(fs, inputStochLibname, inputStochPath);
		
				String inputCptyPath  = directoryService.getDirPath(DirectoryType.INPUT_COUNTERPARTY_DATA);
				validateLib(fs, inputCptyLibname, inputCptyPath);
				
				String inputMitPath   = directoryService.getDirPath(DirectoryType.INPUT_MITIGATION_DATA);
				validateLib(fs, inputMitLibname, inputMitPath);
				
				String inputCashFlowPath   = directoryService.getDirPath(DirectoryType.INPUT_CASHFLOW_DATA);
				validateLib(fs, inputCashFlowLibname, inputCashFlowPath);
				
				String customDataPath = directoryService.getDirPath(DirectoryType.CUSTOM_DATA);
				validateLib(fs, customDataLibname, customDataPath);
				
				String reportCfgPath	= directoryService.getDirPath(DirectoryType.SUMMARY_REPORT_CFG);
				validateLib(fs, summaryReportCftLibname, reportCfgPath);
				
				String inputEconDirPath = directoryService.getDirPath(DirectoryType.INPUT_ECONOMIC_DATA); 
				validateLib(fs, inputEconDirLibname, inputEconDirPath);
				
				String inputPmxDirPath = directoryService.getDirPath(DirectoryType.INPUT_PMX_DATA); 
				validateLib(fs, inputPmxLibname, inputPmxDirPath);
				
				String inputValDataDirPath = directoryService.getDirPath(DirectoryType.INPUT_VALUE_DATA);
				validateLib(fs, inputValDataLibname, inputValDataDirPath);
				
				String inputFunctionSetsDirPath = directoryService.getDirPath(DirectoryType.INPUT_FUNCTION_SETS);
				validateLib(fs, inputFunctionSetsLibname, inputFunctionSetsDirPath);
				
				String modelingSystemFuncsDirPath = "";
					
				if(modelingSystem != null && hasFunctionSets) 
				{
					modelingSystemFuncsDirPath = directoryService.getModelingSystemFuncsDirPath(modelingSystem);
					validateLib(fs, modelingSystemFuncsLibname, modelingSystemFuncsDirPath);
				}
				
				String workGroupDirPath =directoryService.getWorkGroupDirPath();
				validateLib(fs, workGroupLibname, workGroupDirPath);
					
				//Customer and SAS directories need to be accessible, but not libref-ed
				String base_env_path = directoryService.getDirPath(DirectoryType.CUSTOMER_BASE_ENV); 
				String sas_env_path = directoryService.getDirPath(DirectoryType.SAS_ENV);
				
				
				//set up the required librefs
				//The Config Library is the shared building block Library that is reference together with other Model
				//Implementation Shared Libraries.
				ConfigEntry[] inputCommonLibrefValues = new ConfigEntry[] {
				new ConfigEntry(ConfigEntryKeys.LIB_MIMP_SAS_ENV,librefs.getSasEnvLibname(),null, librefs.getSasEnvLibname(),"", sas_env_path ) //note:dir path may be sas installation lib
				};
					
				
				//work group libraries
				ConfigEntry[] inputWrkGrpLibrefValues = new ConfigEntry[] {
				new ConfigEntry(ConfigEntryKeys.LIB_CUSTOM_DATA,customDataLibname,null, customDataLibname,"", customDataPath ),
				new ConfigEntry(ConfigEntryKeys.LIB_WORK_GROUP,workGroupLibname, null, workGroupLibname,"", workGroupDirPath ) 
				};
				
				//input Business Unit libraries
				ConfigEntry[] inputBuLibrefValues = new ConfigEntry[] 
				{
				new ConfigEntry(ConfigEntryKeys.LIB_MIMP_BASE_ENV,librefs.getBaseEnvLibname(),null, librefs.getBaseEnvLibname(),"", base_env_path ),
				new ConfigEntry(ConfigEntryKeys.LIB_PORTFOLIO,inputPortLibname,null,inputPortLibname,"", inputPortPath),
				new ConfigEntry(ConfigEntryKeys.LIB_ECON_DATA,inputEconLibname,null,inputEconLibname,"", inputEconPath),
				new ConfigEntry(ConfigEntryKeys.LIB_ECON_DIR,inputEconLibname,null,inputEconDirLibname,"",inputEconDirPath ),
				new ConfigEntry(ConfigEntryKeys.LIB_STOCHASTIC,inputStochLibname, null, inputStochLibname,"",inputStochPath ),
				new ConfigEntry(ConfigEntryKeys.LIB_COUNTERPARTY,inputCptyLibname,null, inputCptyLibname,"", inputCptyPath ),
				new ConfigEntry(ConfigEntryKeys.LIB_MITIGATION,inputMitLibname,null, inputMitLibname,"", inputMitPath ),
				new ConfigEntry(ConfigEntryKeys.LIB_CASHFLOW,inputCashFlowLibname,null, inputCashFlowLibname,"", inputCashFlowPath ),
				new ConfigEntry(ConfigEntryKeys.LIB_SUMMARY_REPORT_CFG,summaryReportCftLibname,null, summaryReportCftLibname,"", reportCfgPath),
				new ConfigEntry(ConfigEntryKeys.LIB_PMX,inputPmxLibname,null, inputPmxLibname,"", inputPmxDirPath),
				new ConfigEntry(ConfigEntryKeys.LIB_VALUE_DATA,inputValDataLibname,null, inputValDataLibname,"", inputValDataDirPath),
				new ConfigEntry(ConfigEntryKeys.LIB_FUNCTION_SETS,inputFunctionSetsLibname,null, inputFunctionSetsLibname,"", inputFunctionSetsDirPath),
				new ConfigEntry(ConfigEntryKeys.LIB_MS_FUNC_SETS, modelingSystemFuncsLibname, null, modelingSystemFuncsLibname,"", modelingSystemFuncsDirPath)
				};

				
				String macroRootDirVar    = getMacroRootDirVar();
				String 	macroWrkGrpRootDirVar = getMacroWrkGrpRootDirVar();
				// Passed only so createLibrefStatements can recognise the log libref by name.
				String outputLogLibref = librefs.getLogLibname();
				
				code.append(formatAsMacroSectionComment(Messages.getString("code_gen.program.libref.input.txt")));
				
				// create root and common libraries paths using macro var to reduce path length
				if(!isEmpty(macroRootDirVar) && !isEmpty(macroRootDirPath))
				{
		            replacePathWithVar(macroRootDirVar, macroRootDirPath, inputCommonLibrefValues);
				}
				// Submission flag is always false here; this method only produces text.
				inputLibrefs.addAll(createLibrefStatements(inputCommonLibrefValues, code, outputLogLibref, false));	

				if(!isEmpty(macroWrkGrpRootDirVar) && !isEmpty(macroWorkGroupRootDirPath))
				{
					replacePathWithVar(macroWrkGrpRootDirVar, macroWorkGroupRootDirPath, inputWrkGrpLibrefValues); 
				}
				inputLibrefs.addAll(createLibrefStatements(inputWrkGrpLibrefValues, code, outputLogLibref, false));		
				// Also overwrites macroInputDirPath with the parent of the base env path.
				updateInputBuPathsWithMacro(inputBuLibrefValues);
				inputLibrefs.addAll(createLibrefStatements(inputBuLibrefValues, code, outputLogLibref, false));	

			} catch (Exception e) {
				
				writeErrorMsgUserLog(CodeGenErrorType.inputLibrefsCreateFailed,null, e,(Object[])null);
				this.log.error("Input Librefs create failed.  "+ e.getMessage());
			}
		

			// Stored even after a failure, so getInputLibrefCode returns the partial text.
			inputLibrefCode = code.toString();
			return   inputLibrefCode;
		}

	// generate only the output librefs code
	public <T extends RunDirectoryStructureBase> String generateOutputLibrefsCode(T outputDirs, CodeGenLibrefs librefs)
	{
		// Works for any RunDirectoryStructureBase, and reads paths only from the structure passed
		// in, not from the directory service.
		StringBuilder code = new StringBuilder(1000);
		
		try{
					
					String outputDirLibname;
					String outputDataLibname  ;
					String outputEnvLibname   ;
					String outputResultsLibname  ;
					String outputLogLibname   ;
			        String outputDirMacroVar;
					
					// An attribution-analysis structure selects the attribution librefs and the
					// attribution output-dir macro variable; any other structure uses the run
					// librefs and the regular output-dir variable.
					if (outputDirs instanceof AttributionAnalysisDirectoryStructure ){
						 outputDirLibname    = librefs.getAttributionAnalysisBaseOutputLibname();
						 outputDataLibname   = librefs.getAttributionAnalysisDataLibnam();
						 outputEnvLibname    = librefs.getAttributionAnalysisRiskEnvLibname();
						 outputResultsLibname    = librefs.getAttributionAnalysisResultsLibname();
						 outputLogLibname    = librefs.getAttributionAnalysislogLibname();
						 outputDirMacroVar = this.getMacroVars().getAttributionOutputDirMacroVar();

					}else {
						 outputDirLibname    = librefs.getOutputLibname();
						 outputDataLibname   = librefs.getGeneratedDataLibname();
						 outputEnvLibname    = librefs.getEnvLibname();
						 outputResultsLibname    = librefs.getResultsLibname();
						 outputLogLibname    = librefs.getLogLibname();
						 outputDirMacroVar = getMacroOutputDirVar();
					}
				FileServiceInterface fs = getFileService();
				
				// get the server paths for each libref and validation that each path exists


				String outputPath = outputDirs.getRunOutputDir();
				// Each output directory is validated before its entry is built; failures are only
				// reported.
				validateLib(fs, outputDirLibname, outputPath);   
			
				String outputEnvPath = outputDirs.getOutputEnvDirPath();
				validateLib(fs, outputEnvLibname, outputEnvPath);
				
				String outputDataPath = outputDirs.getOutputDataDirPath();
				validateLib(fs, outputDataLibname, outputDataPath);	
								

				String resultsPath = outputDirs.getOutputResultsDirPath();
				validateLib(fs, outputResultsLibname, resultsPath);
				
				// Log directory comes from getOutputLogsDirPath on this type, a different getter
				// from the one OutputLocation offers in full setup.
				String logPath	= outputDirs.getOutputLogsDirPath();
				validateLib(fs, outputLogLibname, logPath);
				
				
				//output libraries
				ConfigEntry[] outputLibrefValues = new ConfigEntry[] {
				new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_DIR,outputDirLibname, null,outputDirLibname,"", outputPath ),
				new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_DATA,outputDataLibname, null,outputDataLibname,"", outputDataPath ),
				new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_RESULTS,outputResultsLibname, null,outputResultsLibname,"", resultsPath ),
				new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_LOG,outputLogLibname, null,outputLogLibname,"", logPath ),
				new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_ENV,outputEnvLibname, null,outputEnvLibname,"", outputEnvPath)
				};

				
				//output librefs code
				code.append(formatAsMacroSectionComment(Messages.getString("code_gen.program.libref.output.txt")));
				// The two-argument form records the output directory only if no output path has
				// been recorded yet on this instance, then rewrites every entry with the given
				// variable.
				updateOutputPathsWithMacro(outputLibrefValues,outputDirMacroVar);
				outputLibrefs.addAll(createLibrefStatements(outputLibrefValues, code, outputLogLibname, false));	

				
				//  Attribution Analysis additional output librefs 
				if(outputDirs instanceof AttributionAnalysisDirectoryStructure)
				{
					
					
					// Each data sub-directory of an attribution structure gets its own libref,
					// looked up by sub-directory name in the libref map. The array is sized to the
					// sub-directory list and filled in list order, so the indices match one to
					// one.
					Map<String, String> subDataDirLibMap = librefs.getDataSubDirMap();
					List<String> subDataDirs =((AttributionAnalysisDirectoryStructure) outputDirs).getDataSubDirectories();
					ConfigEntry[] outputSubDataLibrefValues = new ConfigEntry[subDataDirs.size()];	
					int i=0;
					for ( String subDataDir :  subDataDirs )
					{
						// Each sub-directory path is resolved by the attribution structure from
						// the sub-directory name.
						String subDataDirPath = ((AttributionAnalysisDirectoryStructure) outputDirs).getOutputDataSubDirPath(subDataDir);
						String subDataDirLib = subDataDirLibMap.get(subDataDir);
						validateLib(fs, subDataDirLib, subDataDirPath);  
						
						outputSubDataLibrefValues[i] = new ConfigEntry(ConfigEntryKeys.LIB_OUTPUT_DATA_SUB,subDataDirLib, null,subDataDirLib,"", subDataDirPath );	
						i++;
					}
					// This array has no LIB_OUTPUT_DIR entry, so the path recorded by the earlier
					// call for the main output entries is the prefix replaced here.
					updateOutputPathsWithMacro(outputSubDataLibrefValues,outputDirMacroVar);
					outputLibrefs.addAll(createLibrefStatements(outputSubDataLibrefValues, code, outputLogLibname, false));		
				}

				
				
			} catch (Exception e) {
				
				// Same error type as the attribution method below uses for its failures.
				writeErrorMsgUserLog(CodeGenErrorType.outputLibrefsCreateFailed,null, e,(Object[])null);
				this.log.error("Output Librefs create failed.  "+ e.getMessage());
			}
		
			
			// Stored even after a failure, so getOutputLibrefCode returns the partial text.
			outputLibrefCode = code.toString();
		    return   outputLibrefCode ;

		}
	
	
	/**
	 * Emits three extra libnames for an attribution analysis: the results directory of the first
	 * source run, the data directory of the second, and the economic data used by the second run.
	 * Each name is also added to attributionAdditionalLibrefs.
	 */
	public String generateAttributionAdditionalLibrefsCode(CodeGenLibrefs librefs, 
			AttributionAnalysisCodeGenSpec spec )
	{
		StringBuilder code = new StringBuilder(1000);
		
		try{
			
			DirectoryService directoryService = getCodeGenContext().getDirectoryService();

				// Source runs come from the spec, and their directory structures are looked up by
				// run name within the spec's work group.
				RunInstanceRep run1 = spec.getSourceRun(AttributionAnalysisSource.run1);
				RunDirectoryStructure outDirsRun1 =directoryService.getRunInstanceDirectoryStructure(run1.getName(), spec.getWorkGroupName());
				
				// The results and data paths are not validated. Both are written relative to the
				// work-group root variable through the base helper.
				String outputResultDirPath = outDirsRun1.getDirectoryPath("results");
				String outputResultDirPathReplaced =  replacePathWithVar(getMacroWrkGrpRootDirVar(), outputResultDirPath, 
						macroWorkGroupRootDirPath); 
				String outputResultDirLibref = librefs.getAttributionAnalysisRun1ResultLibname();
				code.append(formatAsMacroSectionComment(Messages.getString("code_gen.program.libref.Attribution.txt")));
				// Written directly with generateCodeToDefineLibname rather than through
				// createLibrefStatements, so no empty-path skip applies and both flags are false.
				code.append(generateCodeToDefineLibname(outputResultDirLibref, quote(outputResultDirPathReplaced), false, false));
				attributionAdditionalLibrefs.add(outputResultDirLibref);
				
				RunInstanceRep run2 = spec.getSourceRun(AttributionAnalysisSource.run2);				
				RunDirectoryStructure outDirsRun2 =directoryService.getRunInstanceDirectoryStructure(run2.getName(), spec.getWorkGroupName());
				String outputDataDirPath = outDirsRun2.getDirectoryPath("data");
				String outputDataDirPathReplaced = replacePathWithVar(getMacroWrkGrpRootDirVar(), outputDataDirPath, 
						macroWorkGroupRootDirPath);
				String outputDataDirLibref = librefs.getAttributionAnalysisRun2DataLibname();
				code.append(generateCodeToDefineLibname(outputDataDirLibref, quote(outputDataDirPathReplaced), false, false));
				attributionAdditionalLibrefs.add(outputDataDirLibref);

				
				// Economic data follows the same rule as the other generators; only the directory
				// form is validated.
				String run2EconDataName = run2.getEconomicDataName();
				String run2EconDataLibref =   librefs.getAttributionAnalysisRun2EconLibname();			
				
				String inputEconPath ="";
				if(DirectoryHelper.isEconDataWithLibref(run2EconDataName)){
					String[] parts = run2EconDataName.split("\\.");
					inputEconPath  = addParenthese(parts[0]);
				}else if(!isEmpty(run2EconDataName)){
					FileServiceInterface fs = getFileService();
					inputEconPath = directoryService.getEconDataDirPath(run2EconDataName);
					validateLib(fs, run2EconDataLibref, inputEconPath);		
				}
				// Rewritten against the input base path, so the result depends on
				// macroInputDirPath, which an earlier input update may have changed to the parent
				// of the base env path.
				String inputEconPathReplaced = replacePathWithVar( getMacroInputDirVar(), inputEconPath,
						macroInputDirPath);
				
				// A parenthesised library reference is passed through unchanged; any other path is
				// quoted.
				code.append(generateCodeToDefineLibname(run2EconDataLibref, 
						isInParenthese(inputEconPathReplaced) ? inputEconPathReplaced : quote(inputEconPathReplaced), false, false));
				attributionAdditionalLibrefs.add(run2EconDataLibref);
			
		} catch (Exception e) {
			
			writeErrorMsgUserLog(CodeGenErrorType.outputLibrefsCreateFailed,null, e,(Object[])null);
			this.log.error("Output Librefs create failed.  "+ e.getMessage());
		}
	
		
		// Stored even after a failure, so the getter returns the partial text.
		attributionAdditionalLibrefCode = code.toString();
		return   attributionAdditionalLibrefCode ;
	}
	/*
	* Create the LIBNAME definition statements.
	*/
    protected List<String> createLibrefStatements(ConfigEntry[] librefsValues, StringBuilder librefCode , String outputLogLibname, boolean submitToCurrentSession)
    {
        // Returns, in entry order, the names of only those entries that produced a statement;
        // entries with an empty path add neither a statement nor a name.
        List<String> libnames = new CaseInsensitiveList();
        
        for(int   i = 0 ;i < librefsValues.length;i++)
        {
	        ConfigEntry values = librefsValues[i];

        	String dirPath = values.getDirPath();
        	if(!isEmpty(dirPath)) //libref path may be empty if we are not run
        	{
        		// A path already in parentheses is used as it is; every other path is quoted.
        		if(!isInParenthese(dirPath)) dirPath = quote(dirPath);
        		
        		// Matched with exact, case-sensitive String.equals; only the matching statement is
        		// generated with the third flag set true.
        		if(values.getLibName().equals(outputLogLibname))
        		{
        			librefCode.append(generateCodeToDefineLibname(values.getLibName(), dirPath, true, submitToCurrentSession));
        		}
        		else
        		{
            		// need this code to be generated access to the dir paths when rendering results.
        			librefCode.append(generateCodeToDefineLibname(values.getLibName(), dirPath, 
        					false, submitToCurrentSession));
        		}
        		
        		// The name is added after its statement, so the returned list matches the appended
        		// statements.
        		libnames.add(values.getLibName());
        		
        	}
        }
		
        return libnames;

}	
    

    
	/*
	 *  Update the paths with the macro var for the output dir for the
	 *  librefs if they start with matching path.
	 */
    protected void updateOutputPathsWithMacro( ConfigEntry[] librefsValues) throws Exception
    {
    	// The map is only a lookup by entry name. Removing from it does not touch the array, so
    	// the output-dir entry is rewritten too and becomes just the macro variable.
    	Map<String, ConfigEntry > entries = new HashMap<String, ConfigEntry >(); 
    	
    	for(int   i = 0 ;i < librefsValues.length;i++)
        {
    		entries.put( librefsValues[i].getName(),  librefsValues[i] );
         }
    
    	
        ConfigEntry outputDir = entries.remove(ConfigEntryKeys.LIB_OUTPUT_DIR.name());
      
        // With no output-dir entry or an empty output path, every entry and macroOutputDirPath
        // stay as they were.
        if(outputDir == null )  return;
        
        String    outputDirPath = outputDir.getDirPath();
        
        if(isEmpty(outputDirPath)) return;
    	
    	String outMacorVar =  getMacroOutputDirVar();
    	if(!isEmpty(outMacorVar) && !isEmpty(outputDirPath))
    	{ 	
    		// Overwritten on every call, unlike the two-argument form. For output /w/run1, a data
    		// entry /w/run1/data becomes the output variable followed by /data.
    		macroOutputDirPath = outputDirPath;

    		replacePathWithVar( outMacorVar, outputDirPath, librefsValues);
    	}

    }
    
    /*
     *  Update the paths with the given macro var for the
     *  librefs if they start with matching path.
     */
    protected void updateOutputPathsWithMacro( ConfigEntry[] librefsValues, String outMacorVar) throws Exception
    {
        
        Map<String,ConfigEntry > entries = new HashMap<String, ConfigEntry >(); 
        
        for(int   i = 0 ;i < librefsValues.length;i++)
        {
            entries.put( librefsValues[i].getName(),  librefsValues[i] );
         }
    
        //first time, set the macro path
        if(StringUtils.isEmpty(macroOutputDirPath))
        {
            // Taken only when no output path has been recorded on this instance. Later calls, such
            // as the sub-data entries, reuse the stored path even if their array has no output-dir
            // entry.
            ConfigEntry outputDir = entries.remove(ConfigEntryKeys.LIB_OUTPUT_DIR.name());
            
            if(outputDir == null )  return;
            
            String    outputDirPath = outputDir.getDirPath();
            if(isEmpty(outputDirPath)) return;     
            macroOutputDirPath = outputDirPath;
            
        }
        
        // With an empty variable nothing is rewritten, though the path may already have been
        // recorded above.
        if(!isEmpty(outMacorVar))
        {    
            // Uses the recorded path, not this array's own output-dir entry, so entries under a
            // different output root than the first one recorded keep their full paths.
            replacePathWithVar( outMacorVar, macroOutputDirPath, librefsValues);
        }

    }

	/*
	 *  Update the paths with the macro var for the input dir (parent of the base env dir)
	 *  for the librefs if they start with matching path.
	 */
    protected void updateInputBuPathsWithMacro( ConfigEntry[] librefsValues) throws Exception
    {
    	// Lookup map by entry name; get is used rather than remove, and the base env entry itself
    	// is rewritten along with the rest.
    	Map<String, ConfigEntry > entries = new HashMap<String, ConfigEntry >(); 
    	
    	for(int   i = 0 ;i < librefsValues.length;i++)
        {
    		entries.put( librefsValues[i].getName(),  librefsValues[i] );
         }
    	
    	String inMacroVar =  getMacroInputDirVar();
    	// An empty input variable name returns before the file service is contacted.
    	if(isEmpty(inMacroVar)) return;
       
        ConfigEntry envDir = entries.get(ConfigEntryKeys.LIB_MIMP_BASE_ENV.name());
      
        if(envDir == null )  return;
        
        String    envPath = envDir.getDirPath();
        
        if(isEmpty(envPath)) return;
        
        // The parent comes from the workspace file service. For a base env path of /d/bu1/env it
        // gives /d/bu1, so every business-unit path under /d/bu1 is shortened.
        String dataPath = getParentPath(envPath);
        if(isEmpty(dataPath))  return;
        
    	if(!isEmpty(inMacroVar) && !isEmpty(dataPath))
    	{ 	
    		replacePathWithVar( inMacroVar, dataPath, librefsValues);
    		// Stored so generateInputDirMacroVarDefintion defines the variable with the same
    		// prefix that was replaced here.
    		this.macroInputDirPath = dataPath;
        	
    	}
    }

    
    /*
     * look for path within the libref values that match the path string.  If it matches then
     * replace it with the var name.
     */
    protected void replacePathWithVar(String macroVar, String path, ConfigEntry[] librefsValues  )
    {
    	// An empty variable, empty path, or null or empty array leaves the entries untouched.
    	if(isEmpty(macroVar)) return;
    	if(isEmpty(path)) return;
    	if(librefsValues == null || librefsValues.length==0) return;
    	
        // Trimmed and given a leading '&' when missing, so both v and &v produce the reference &v.
        macroVar = macroVar.trim();
        
        if(macroVar.charAt(0) != '&')
        {	
        	macroVar = '&'+macroVar;
        }
        
        for(int   i = 0 ;i < librefsValues.length;i++)
        {
	        ConfigEntry values = librefsValues[i];
	        String libpath = values.getDirPath();

	        // An entry whose directory type has no configured path is skipped.
	        if(!isEmpty(libpath))
	        {
	        	        // String prefix test. With path /a/b, an entry /a/b/c becomes &v/c, and an
	        	        // entry equal to /a/b becomes just &v.
	        	        if( libpath.startsWith(path) )
	        	        {
		        			if(libpath.length() == path.length())
		        			{
		        				libpath = macroVar;
		        			}
		        			else
		        				libpath = macroVar+libpath.substring(path.length());
	        	        }
	        	// Written back even when unchanged; entries whose path does not start with the
	        	// prefix keep their path.
	        	values.setDirPath(libpath);			
	        }
	        
        }
    }


    
    /*
     * Read the file service to split the path to get the parent path.
     */
	protected String getParentPath(String path) throws Exception
	{
		String parent;
		
		// Empty input returns an empty string without calling the file service.
		if(isEmpty(path))  return "";
		
		FileServiceInterface fileService;
		try {
			fileService = getFileService();
		} catch (Exception e) {			
			throw e;
		}

		SplitName splitName = new SplitName();
        
        splitName.setPath(path);
        // Any file-service failure propagates to the caller; in the generators it ends in their
        // catch blocks.
        SplitNameResponse parts =  fileService.splitName(splitName);
        parent =  parts.getParentName();  
        
        return parent;
	}

    /*
     * Warn if we expected library path to exist on server and it does not.
     */
    protected  boolean validateLib(FileServiceInterface fileService, String libname,  String serverPath )
    {	
    	// Checks run in order and stop at the first failure, each writing its own error type to
    	// the user log: empty libref name, then empty path, then a missing directory.
    	if(isEmpty(libname))
    	{
            writeErrorMsgUserLog(CodeGenErrorType.librefCreateFailed,null,null, libname, serverPath );
    		return false;
    	}	
    	if(isEmpty(serverPath))
    	{
           writeErrorMsgUserLog(CodeGenErrorType.librefNoPath,null,null, libname );

    		return false;
    	}   	
    	
        boolean fileExists = true;
		try {
			// A permission refusal is logged but leaves fileExists true, so the method then
			// returns true.
			fileExists = fileService.doesFileExist( serverPath );
		} catch (FilePermissionException pe) {
			log.error("Libref path permissions refused. " +pe.getMessage(), pe);
	        writeErrorMsgUserLog(CodeGenErrorType.librefNoPermission, null, pe, libname );          
		}
	
        if (!fileExists) 
        {
           // A missing directory is reported both to the user log and to the logger.
           writeErrorMsgUserLog(CodeGenErrorType.librefDirDoesNotExist,null,null, libname, serverPath );
           log.error("Libref " + libname + " dir does not exist. " + serverPath);
           return false;
        }
        
        return true;
    }
    
 
	/**
	 * Submit sas code and write the SAS logs to the user log.
	 *
	 * @throws SASSubmitException 
	 */
	@Override
	protected void submitSASCode(String code) throws SASSubmitException
	{
		// Each submission uses the workspace service held by the code-gen context, with a new
		// helper per call.
		WorkspaceServiceInterface workspace = getCodeGenContext().getWorkspaceServiceInterface();
		
		SubmitSASHelper sh = new SubmitSASHelper(workspace, code);
		
			try {
				
				sh.submitSASCode(); //exception thrown for non-warning errors
			
			} finally{
				try{
					// Logs are written in finally so the SAS log reaches the user log even when
					// submission throws. A failure while writing them is only warned about, so it
					// cannot replace the submit exception.
					sh.writeLogs(getCGUserLog());
				}catch(Exception e)
				{
				  this.log.warn("Writing SAS log failed. "+e.getMessage());
				}
			
			}
	}

	   /**
	    * Fetched from the context's workspace service on each call rather than cached.
	    */
	   protected FileServiceInterface getFileService() throws Exception {
			WorkspaceServiceInterface svc;
			FileServiceInterface fs;
			
			
			svc = getCodeGenContext().getWorkspaceServiceInterface();
			fs = svc.getFileService();

			return fs;	   
	   }
 

	/**
	 * Empty until an output-path update has recorded a directory.
	 */
	public String getMacroOutputDirPath() {
		return macroOutputDirPath;
	}

	/**
	 * Returns the INPUT_BASE path until an input update replaces it with the parent of the base
	 * env path.
	 */
	public String getMacroInputDirPath() {
		return macroInputDirPath;
	}

	public String getMacroRootDirPath() {
		return macroRootDirPath;
	}

	/**
	 * Returns the definitions built by the last full setup, including when they were left out of
	 * its returned code.
	 */
	public String getMacroVarDefCode() {
		return macroVarDefCode;
	}

	public void setMacroVarDefCode(String macroVarDefCode) {
		this.macroVarDefCode = macroVarDefCode;
	}



	public String getInputLibrefCode() {
		return inputLibrefCode;
	}

	public void setInputLibrefCode(String inputLibrefCode) {
		this.inputLibrefCode = inputLibrefCode;
	}

	public String getOutputLibrefCode() {
		return outputLibrefCode;
	}

	public void setOutputLibrefCode(String outputLibrefCode) {
		this.outputLibrefCode = outputLibrefCode;
	}

	public List<String> getInputLibrefs() {
		return inputLibrefs;
	}

	public void setInputLibrefs(List<String> inputLibrefs) {
		this.inputLibrefs = inputLibrefs;
	}

	public List<String> getOutputLibrefs() {
		return outputLibrefs;
	}

	public void setOutputLibrefs(List<String> outputLibrefs) {
		this.outputLibrefs = outputLibrefs;
	}



	public String getAttributionAdditionalLibrefCode() {
		return attributionAdditionalLibrefCode;
	}



	public void setAttributionAdditionalLibrefCode(String attributionAdditionalLibrefCode) {
		this.attributionAdditionalLibrefCode = attributionAdditionalLibrefCode;
	}



	public List<String> getAttributionAdditionalLibrefs() {
		return attributionAdditionalLibrefs;
	}



	public void setAttributionAdditionalLibrefs(List<String> attributionAdditionalLibrefs) {
		this.attributionAdditionalLibrefs = attributionAdditionalLibrefs;
	}


	
}
