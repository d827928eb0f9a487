package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.mva.SubmitUtils;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenHPRiskInput;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.domain.RunInstanceType;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.svcs.workspace.client.DataServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.GetOutputVariablesResponse;
import com.ralnoro.util.anno.NotNull;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * Code generator for HPRISK Step : LUA based generator
 * 
 */

public class HPRiskGeneratorWLua extends CodeGenBaseHelper { 
	private Logger log = Logger.getLogger(HPRiskGeneratorWLua.class);
	private GridConfigurationService gridConfigurationService;  	// Get grid nodes and threads numbers.
	
	/**
	 * The counter is shared by all instances, so temporary file names keep counting up across
	 * generators.
	 */
	private static int _tmpFileCnt = 0;
	/**
	 * This is the global macro variable that carries a get_* module's code back. The same name is
	 * used in the wrapper, in the Lua gsymput call and in the read-back.
	 */
	private static final String macroVarForDefaultCode = "_default_hprisk_code_"; // for macro variable
	private static final String localLUAVarForDefaultCode = "code";
	
	
	// Module Parameters 
	protected  enum ARG_NAMES {
		out_filename, 
		cube_descriptor, 
		cube_prefix,
		prior_cube_descriptor, // Source Cube
		grid_write_cube_path,  // write to grid path
		local_write_cube_path, // write to local path
		export_libname,
		env_name,
		project_name,
		env_overide_lib,
		export_lib_disabled,
		portfolio_dataset,
		hist_econ_dataset,
		curr_econ_dataset,
		scenarios_dataset,
		econsim_dataset,
		counterparty_dataset,
		mitigation_dataset,
		num_simulations,
		run_date,
		insttype_col,
		num_grid_nodes,
		num_grid_threads,
		output_vars,  
		cc_vars,
		results_lib,
		scen_resname,
		clean_cube,
		debug_enabled,
		status_dataset,
		basecell_enabled,
		trace_level,
		trace_maxprint,
		trace_instids,
		trace_methods,
		trace_subordinates,
		currency_code,
		// for getDefaultAdvProcHpriskArgs
		other,
		run_instance_type,
		counterparty_id_var,
		// advanced options
		adv_proc_hprisk_args,
		adv_cross_class_vars,
		adv_output,
		adv_query,
		is_back_testing
	}	

	/**
	 * Each of these arrays is the positional parameter list of one cgcube function, so the order
	 * must match that function's parameters. A name that has a value in the map but is not in the
	 * array is never emitted.
	 */
	protected static final ARG_NAMES[] DISTRIBUTE_PORTFOLIO_ARGS = {
		
		ARG_NAMES.out_filename, 
		ARG_NAMES.cube_descriptor,
		ARG_NAMES.cube_prefix,
		ARG_NAMES.grid_write_cube_path,
		ARG_NAMES.local_write_cube_path,
		ARG_NAMES.export_libname,
		ARG_NAMES.env_name,
		ARG_NAMES.project_name,
		ARG_NAMES.portfolio_dataset,
		
		ARG_NAMES.counterparty_dataset,
		ARG_NAMES.mitigation_dataset,
		ARG_NAMES.hist_econ_dataset,
		ARG_NAMES.curr_econ_dataset,
		ARG_NAMES.run_date,
		ARG_NAMES.counterparty_id_var,
		
		ARG_NAMES.debug_enabled,
		ARG_NAMES.status_dataset,
		
		ARG_NAMES.num_grid_nodes,		
		ARG_NAMES.num_grid_threads,
		ARG_NAMES.cc_vars,
		
		ARG_NAMES.adv_proc_hprisk_args,
		ARG_NAMES.adv_cross_class_vars

	};

	protected static final ARG_NAMES[] RUN_SCENARIOS_ARGS = {
		
		ARG_NAMES.out_filename, 
		ARG_NAMES.prior_cube_descriptor,
		ARG_NAMES.cube_descriptor,
		ARG_NAMES.cube_prefix,
		ARG_NAMES.grid_write_cube_path,
		ARG_NAMES.local_write_cube_path,
		ARG_NAMES.env_overide_lib,
		ARG_NAMES.env_name,
		ARG_NAMES.project_name,		
		ARG_NAMES.results_lib,
		ARG_NAMES.scen_resname,
		ARG_NAMES.hist_econ_dataset,
		ARG_NAMES.curr_econ_dataset,
		ARG_NAMES.scenarios_dataset,
		ARG_NAMES.num_simulations,
		
		ARG_NAMES.insttype_col,	
		ARG_NAMES.debug_enabled,
		ARG_NAMES.status_dataset,		
		ARG_NAMES.currency_code,
		ARG_NAMES.output_vars,
		ARG_NAMES.clean_cube,
		
		ARG_NAMES.trace_level,
		ARG_NAMES.trace_maxprint,
		ARG_NAMES.trace_instids,
		ARG_NAMES.trace_methods,
		ARG_NAMES.trace_subordinates,
		
		ARG_NAMES.adv_proc_hprisk_args,
		ARG_NAMES.adv_output,
		ARG_NAMES.adv_query,
		ARG_NAMES.is_back_testing
	};

    // Args for cgcube.write_run_simulation
	protected static final ARG_NAMES[] RUN_SIMULATION_ARGS = {
		ARG_NAMES.out_filename, 
		ARG_NAMES.cube_descriptor,
		ARG_NAMES.cube_prefix,
		ARG_NAMES.grid_write_cube_path,
		ARG_NAMES.local_write_cube_path,
		ARG_NAMES.export_libname,
		ARG_NAMES.env_name,
		ARG_NAMES.project_name,
		ARG_NAMES.results_lib,		

		ARG_NAMES.portfolio_dataset,
		ARG_NAMES.counterparty_dataset,
		ARG_NAMES.mitigation_dataset,
		ARG_NAMES.econsim_dataset,
		ARG_NAMES.hist_econ_dataset,
		ARG_NAMES.curr_econ_dataset,
		ARG_NAMES.scenarios_dataset,
		ARG_NAMES.run_date,
		ARG_NAMES.num_simulations,
		
		ARG_NAMES.insttype_col,	
		ARG_NAMES.counterparty_id_var,
		ARG_NAMES.debug_enabled,
		ARG_NAMES.status_dataset,		
		ARG_NAMES.currency_code,
		
		ARG_NAMES.num_grid_nodes,		
		ARG_NAMES.num_grid_threads,
		
		ARG_NAMES.trace_level,
		ARG_NAMES.trace_maxprint,
		ARG_NAMES.trace_instids,
		ARG_NAMES.trace_methods,
		ARG_NAMES.trace_subordinates,
		ARG_NAMES.cc_vars,
		ARG_NAMES.output_vars,
        ARG_NAMES.clean_cube,
        /* advanced options */
        ARG_NAMES.adv_proc_hprisk_args,
        ARG_NAMES.adv_cross_class_vars,
        ARG_NAMES.adv_output,
        ARG_NAMES.adv_query		
	};

    // Args for cgcube.write_distribute_and_run_scenarios
	protected static final ARG_NAMES[] DISTRIBUTE_AND_RUN_ARGS = {
		
		ARG_NAMES.out_filename, 
		ARG_NAMES.cube_descriptor,
		ARG_NAMES.cube_prefix,
		ARG_NAMES.grid_write_cube_path,
		ARG_NAMES.local_write_cube_path,
		
		ARG_NAMES.export_libname,
		ARG_NAMES.env_name,
		ARG_NAMES.project_name,
		
		ARG_NAMES.portfolio_dataset,
		
		ARG_NAMES.hist_econ_dataset,
		ARG_NAMES.curr_econ_dataset,
		ARG_NAMES.scenarios_dataset,
		ARG_NAMES.counterparty_dataset,
		ARG_NAMES.mitigation_dataset,
		
		ARG_NAMES.num_simulations,
		ARG_NAMES.run_date,	
		ARG_NAMES.insttype_col,
		ARG_NAMES.counterparty_id_var,
		
		ARG_NAMES.num_grid_nodes,		
		ARG_NAMES.num_grid_threads,
		
		ARG_NAMES.output_vars,
		ARG_NAMES.cc_vars,
		
		ARG_NAMES.results_lib,
		ARG_NAMES.scen_resname,
		ARG_NAMES.clean_cube,	
		ARG_NAMES.debug_enabled,
		ARG_NAMES.status_dataset,		
		ARG_NAMES.currency_code,
		
		ARG_NAMES.trace_level,
		ARG_NAMES.trace_maxprint,
		ARG_NAMES.trace_instids,
		ARG_NAMES.trace_methods,
		ARG_NAMES.trace_subordinates,
		
		ARG_NAMES.adv_proc_hprisk_args,
		ARG_NAMES.adv_cross_class_vars,
		ARG_NAMES.adv_output,
		ARG_NAMES.adv_query
	};
	
	protected static final ARG_NAMES[] ENV_EXPORT_ARGS = {
		ARG_NAMES.out_filename, 
		ARG_NAMES.env_overide_lib,
		ARG_NAMES.env_name,
		ARG_NAMES.project_name,
		ARG_NAMES.status_dataset
	};
	
	protected static final ARG_NAMES[] CLEAN_CUBE_ARGS = {
		ARG_NAMES.out_filename, 
		ARG_NAMES.cube_descriptor,
		ARG_NAMES.status_dataset		
	};
	
	protected static final ARG_NAMES[] HPRISK_GRID_INIT_ARGS = {
		ARG_NAMES.out_filename
	};

	
	// arguments for  getDefaultAdvProcHpriskArgs
	protected static final ARG_NAMES[] DEFAULT_ADV_PROC_HPRISK_ARGS = {
		ARG_NAMES.run_instance_type,
		ARG_NAMES.counterparty_id_var,
		ARG_NAMES.mitigation_dataset
	};
	// arguments for  getDefaultCrossClassVars
	protected static final ARG_NAMES[] CROSS_CLASS_VARS = {
		ARG_NAMES.cc_vars
	};
	
	// arguments for getDefaultAggregationLevels
	protected static final ARG_NAMES[] DEFAULT_AGGREGATION_LEVELS = {
	    ARG_NAMES.run_instance_type,
	    ARG_NAMES.insttype_col
	};
	
	// arguments for getDefaultOutputDataSets
	protected static final ARG_NAMES[] DEFAULT_OUTPUT_DATASETS = {
	    ARG_NAMES.run_instance_type,
	    ARG_NAMES.results_lib
	};
	

	
	/**
	 * Constructor
	 * @param cgContext
	 * @param gridConfig
	 * @param isDebugOn
	 * @param hasPreExecutionProgram
	 */
	public HPRiskGeneratorWLua(CodeGenContext cgContext, GridConfigurationService gridConfig, boolean isDebugOn, boolean hasPreExecutionProgram) {
		super(cgContext,isDebugOn,hasPreExecutionProgram); 
		gridConfigurationService = gridConfig;			
	}
	
	/**
	 * Generates code to distribute portfolio and run scenarios
	 * @param writeIntoBuffer input workbuffer for hprisk code
	 * @param writeToFilePath Code output file
	 * @param opt  Hprisk input parameters
	 * @return boolean
	 * @throws Exception
	 */
	public boolean generateHPRiskCodeDistributeAndRun(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt) throws Exception { 
		return generateCode(HPRiskGenActionType.distribute_and_run_scenarios,writeIntoBuffer, writeToFilePath, opt);		
	}

	/**
	 * Generates code to distribute porfolio
	 * @param writeIntoBuffer input workbuffer for hprisk code
	 * @param writeToFilePath Code output file
	 * @param opt  Hprisk input parameters
	 * @return boolean
	 * @throws Exception
	 */
	public boolean generateHPRiskCodeDistributePortfolio(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt) throws Exception { 
		return generateCode(HPRiskGenActionType.distribute,writeIntoBuffer, writeToFilePath, opt);		
	}	

	/**
	 * Generates code to run scenarios
	 * @param writeIntoBuffer input workbuffer for hprisk code
	 * @param writeToFilePath Code output file
	 * @param opt  Hprisk input parameters
	 * @return boolean
	 * @throws Exception
	 */
	public boolean generateHPRiskCodeRunScenarios(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt) throws Exception { 
		return generateCode(HPRiskGenActionType.run_scenarios,writeIntoBuffer, writeToFilePath, opt);		
	}
	
	/**
	 * Generates code to run simulation
	 * @param writeIntoBuffer input workbuffer for hprisk code
	 * @param writeToFilePath Code output file
	 * @param opt  Hprisk input parameters
	 * @return boolean
	 * @throws Exception
	 */
	public boolean generateHPRiskCodeRunSimulation(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt) throws Exception { 
		return generateCode(HPRiskGenActionType.run_simulation,writeIntoBuffer, writeToFilePath, opt);		
	}	
	
	/**
	 * Generates code to clean cube
	 * @param writeIntoBuffer input workbuffer for hprisk code
	 * @param writeToFilePath Code output file
	 * @param opt  Hprisk input parameters
	 * @return boolean
	 * @throws Exception
	 */
	public boolean generateHPRiskCodeCleanCube(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt) throws Exception { 
		return generateCode(HPRiskGenActionType.clean,writeIntoBuffer, writeToFilePath, opt);		
	}
	
	/**
	 * Generates code to export environment
	 * @param writeIntoBuffer input workbuffer for hprisk code
	 * @param writeToFilePath Code output file
	 * @param opt  Hprisk input parameters
	 * @return boolean
	 * @throws Exception
	 */
	public boolean generateHPRiskCodeEnvExport(StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt) throws Exception { 
		return generateCode(HPRiskGenActionType.export,writeIntoBuffer, writeToFilePath, opt);		
	}	

	/**
	 * Generates SAS code to initialize the HPRISK procedure on the grid. 
	 * @param writeIntoBuffer
	 * @param writeToFilePath
	 * @return boolean
	 * @throws Exception
	 */
	public boolean generateHPRiskGridInit(StringBuilder writeIntoBuffer, String writeToFilePath) throws Exception {
		// This is the only action that runs without input; its single argument is the output file.
		return generateCode(HPRiskGenActionType.hprisk_grid_init,writeIntoBuffer, writeToFilePath, null);
	}
	
	

	/**
	 * Generate HPRISK code 
	 * @param action  HPRISK action to generate code for 
	 * @param writeIntoBuffer StringBuilder to write loaded program text into
	 * @param writeToFilePath Local file Path to write loaded program text generated to
	 * @param opt hprisk input 
	 * @return
	 * @throws Exception
	 */
	protected boolean generateCode(HPRiskGenActionType action, StringBuilder writeIntoBuffer, String writeToFilePath, CodeGenHPRiskInput opt) throws Exception {
		// Without input, every action except grid init is skipped and reported as success.
		if ( opt == null && action != HPRiskGenActionType.hprisk_grid_init ) {
			return true; 
		} 
		
	    String luaModule = getModuleLuaName(action);
	    ARG_NAMES[] argNames = getModuleLuaArgNames(action);
		
		// With neither a buffer nor a file path nothing is submitted, and this also counts as
		// success.
		if ( ( writeIntoBuffer == null  ) && (writeToFilePath == null || writeToFilePath.trim().length() == 0)) {
			// no output mechanism provided			
			log.debug(String.format("HPRisk code will not generate for %s , no output mechanism provided." , luaModule  ));
			return true;
		}

		boolean tmpFile = false;
		// With a buffer but no file path, the program goes to a temporary file in the SAS WORK
		// directory, for example mipcode_distribute_0.sas, then _1 on the next call.
		if (isEmpty( writeToFilePath)) {
			tmpFile = true;
			String workpath = (String) getCodeGenContext().getDirectoryService().getSASLibrefDirectoryPaths("WORK").get(0);
			String filename = "mipcode_" + action.name() + "_" + (_tmpFileCnt++) + ".sas";
			writeToFilePath = workpath + getFileSep(workpath) + filename;
		}
              
	    
	    HashMap<ARG_NAMES,String> argValues = new HashMap<ARG_NAMES,String>();
	    
	    // The file name is quoted here so addArgs does not wrap it again; fixPathsForLua still
	    // escapes its backslashes.
	    argValues.put(ARG_NAMES.out_filename, '"' + writeToFilePath + '"');  // always quoted
	    
		if (action != HPRiskGenActionType.hprisk_grid_init ) {
			// Grid init takes only out_filename, so no input values are loaded for it.
			fillArguements(argValues, opt); // Fills in the argument values of argValues
		}
	   
		StringBuilder luaCode = new StringBuilder(1000);
		luaCode.append( "\n       " + luaModule + "(" );		
		addArgs(argNames, argValues, luaCode);
		luaCode.append( ") " );
							
		try {			
			String code = wrapWithLuaHeaderFooter(luaCode.toString() );
			submitSASCode(code);			
		}
		catch(Exception e) {
			log.error("Code generation for hprisk action "+action.name()+" failed. " + e.getMessage(),e);
			addCodeGenerationErrors(getErrorType(action), e, null);
			// The error is both recorded and rethrown, so callers see the exception and the error
			// list also holds it.
			throw e;
		}
		
		if (writeIntoBuffer != null) {             
           // The program text is read from writeToFilePath only after the submit, so the file must
           // be complete once submitSASCode returns.
           getCodeGenContext().getDirectoryService().readFromServerFile(writeToFilePath, writeIntoBuffer);           
        }
	
		// This counts every error recorded on this helper so far, not only those of this action,
		// so one earlier failure makes later calls return false too.
		return getCodeGenerationErrors().size() == 0;
	}	
	
	protected String wrapWithLuaHeaderFooter(String luaCodeBody) {
		StringBuilder luaCode = new StringBuilder(1000);
	    
		luaCode.append( generateSASAutosLUAPathCode(false) );
		
		// restart gives each submit a fresh Lua state, and the terminate below ends it, so no Lua
		// globals carry over between generated programs.
		luaCode.append("\n    proc lua restart; submit; " );
		
	    // The local name cgcube must stay as it is, because every module name returned by
	    // getModuleLuaName is called through it.
	    luaCode.append("\n       local cgcube=require 'sas.risk.modimp.rskmimpl_codegen_cube'  ");

	    if (luaCodeBody != null) {
	    	luaCode.append(luaCodeBody);
	    }
		
		luaCode.append("\n   endsubmit; run; quit;\n " );
		
		luaCode.append("\n   proc lua terminate; run;");
		
		return luaCode.toString();
	}
	
	
	/**
	 * Retrieves values for arguements related to Risk Project
	 * @param args
	 * @param opt
	 */
	protected void addRiskProjectSpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
		int numOfSimulations = opt.getNumOfSimulations();
		Date runDate  = opt.getRunAsOfDate();
		// The English locale keeps the month as three letters such as Mar whatever the JVM default
		// locale is, as the SAS date literal in hasHistory requires.
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);
		String dateStr = (runDate != null) ? dateFormat.format(runDate) : "";
		String riskEnv = opt.getRiskEnvironmentName();
		String riskProject = opt.getRiskProjectName();
				

		List<String> crossClassVarListNames = opt.getCrossClassVarNames();
		String crossClassVarNames = formatString(crossClassVarListNames);
		List <String> outVarListNames = opt.getOutputVarNames();
		String outVarNames = formatString(outVarListNames);
		

		// Record the project information that being used
		ConfigEntry[] config = new ConfigEntry[] {
				new ConfigEntry(ConfigEntryKeys.HP_RISKENV, riskEnv),
				new ConfigEntry(ConfigEntryKeys.HP_RISKPROJECT, riskProject),
				new ConfigEntry(ConfigEntryKeys.HP_OUTVARS, outVarNames),
				new ConfigEntry(ConfigEntryKeys.HP_RUN_DATE, dateStr),
				new ConfigEntry(ConfigEntryKeys.HP_CROSSCLASS, crossClassVarNames),
				new ConfigEntry(ConfigEntryKeys.HP_NUM_SIMULATIONS, numOfSimulations)
		};		
		recordConfigDataSummary(CodeGenSteps.cgConfigHPRisk.getMessage(), config);


		if (!isEmpty(riskEnv) ) {
			args.put(ARG_NAMES.env_name, riskEnv); 			
		} 	
		if (!isEmpty(riskProject) ) {
			args.put(ARG_NAMES.project_name,riskProject);
		} 		
		if (opt.isReExportDisabled()) {
			args.put(ARG_NAMES.export_lib_disabled, "YES");			
		}
		
		// Zero or a negative count leaves num_simulations nil.
		if (numOfSimulations > 0) {
			args.put(ARG_NAMES.num_simulations, Integer.toString(numOfSimulations));
		}	
		if (!isEmpty(outVarNames)) {
			args.put(ARG_NAMES.output_vars, outVarNames);			  
		}		
		// With a source cube, run_date and cc_vars stay nil even when they are set.
		if (isEmpty( opt.getSourceCubeName())) {
			// the date and crossclass vars are only passed when no source cube is defined
			if (!isEmpty(dateStr)) {
				args.put(ARG_NAMES.run_date, dateStr);				
			}
			if (!isEmpty(crossClassVarNames)) {
				args.put(ARG_NAMES.cc_vars, crossClassVarNames);			
			}
		}

		String adv_proc_hprisk_args = opt.getAdv_proc_hprisk_args();
		// The advanced options are passed whenever they are non-null, so an empty string reaches
		// Lua as "" while null reaches it as nil.
		if(adv_proc_hprisk_args != null) 
		{
			args.put(ARG_NAMES.adv_proc_hprisk_args, adv_proc_hprisk_args);
		}
		String adv_cross_class_vars = opt.getAdv_cross_class_vars();
		if(adv_cross_class_vars != null)
                {
                    args.put(ARG_NAMES.adv_cross_class_vars, adv_cross_class_vars);
                }
		String adv_output = opt.getAdv_output();
		if(adv_output != null)
                {
                    args.put(ARG_NAMES.adv_output, adv_output);
                }
		String adv_query = opt.getAdv_query();
		if(adv_query != null)
                {
                    args.put(ARG_NAMES.adv_query, adv_query); 
                }		
		if (opt.isBackTesting()) {
			args.put(ARG_NAMES.is_back_testing, "YES");
		}
	}
	
	/**
	 * Retrieves vlaues for arguements related to Portfolio data
	 * @param args
	 * @param opt
	 */
	protected void addPortfolioSpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
		String portfolioLibName = opt.getLibrefs().getPortfolioDataLibname();
		String portfolioShortName  = opt.getPortfolioDatasetName();
		
		String portfolioFullName = addLib(portfolioLibName,portfolioShortName);
	    String portfolioKey = opt.getPortfolioKey();

	    	    	  	  	    
		if (!isEmpty(portfolioFullName)) {
			args.put(ARG_NAMES.portfolio_dataset, portfolioFullName);
		}
		if (!isEmpty(portfolioKey)) {
			args.put(ARG_NAMES.insttype_col,portfolioKey);
		}		
	}
	
	
	/**
	 * Retrieves Arguements related to counterparty data
	 * @param args
	 * @param opt
	 */
	protected void addCounterpartySpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
		
		String counterpartyLibName = opt.getLibrefs().getCounterpartyDataLibname();
		String counterpartyShortName = opt.getCounterpartyDatasetName();
		String counterpartyFullName = addLib(counterpartyLibName,counterpartyShortName);

		// The ID variable is derived from the short dataset name and is passed only when there is
		// a counterparty dataset.
		if ( ! isEmpty(counterpartyFullName)) { 		   
		    args.put(ARG_NAMES.counterparty_dataset, counterpartyFullName);
		    String counterpartyID = getCounterpartyIDVar(counterpartyShortName);
			args.put(ARG_NAMES.counterparty_id_var, counterpartyID);
		}		
	}
	
	/**
	 * Retrieves arguments related to mitigation data
	 * @param args
	 * @param opt
	 */
	protected void addMitigationSpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
		
		String mitigationLibName = opt.getLibrefs().getMitigatinDataLibname();
		String mitigationShortName = opt.getMitigationDatasetName();
		String mitigationFullName =  addLib(mitigationLibName,mitigationShortName);
		
		if (!isEmpty(mitigationFullName)) {		   
			args.put(ARG_NAMES.mitigation_dataset, mitigationFullName);
		}	
	}

	protected void addGridSpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {

		String cubeName = opt.getCubeName();
		String gridNNodes = opt.getNumberNodes(); // set via config or UI
		Integer gridThreads = opt.getNumberThreads(); // set via config or UI

		if (isEmpty( opt.getSourceCubeName())) {
		    // get the default grid related parameters, if grid node, threads are not defined
			// skip for sourcecube
	    	if (isEmpty(gridNNodes)) {        	
	    		try {        		
	    			 gridNNodes = gridConfigurationService.getGridNNodes();
	    			 // An empty node setting from the grid configuration falls back to ALL. If the
	    			 // lookup throws, the error goes to the user log and generation continues with
	    			 // the empty value.
	    			 if (isEmpty(gridNNodes))
	     				gridNNodes = "ALL";        			 
	    		}
	    		catch(Exception e) {
	    			 log.error("Failed to retrieve grid node number. " + e.getMessage(), e);
	    			 writeErrorMsgUserLog(new CodeGenError(CodeGenErrorType.gridOptionNNodesFailed,e), null);            		
	    		}
	    	} 

	    	// A non-positive thread count means the grid configuration's value is used.
	    	if (gridThreads <= 0) {        	
	    		try {        			
	    			 gridThreads = gridConfigurationService.getGridNThreads();
	     		}
	     		catch(Exception e) {
	     			 log.error("Failed to retrieve grid thread number. " + e.getMessage(), e);
	     			 writeErrorMsgUserLog(new CodeGenError(CodeGenErrorType.gridOptionsNThreadsFailed,e), null);            		
	     		}            	
	    	}		
		}
		
		// Variables related to the source cube
		String sourceCube = opt.getSourceCubeName();               		
		String sourceCubeWorkspaceFilePath = "";
		if ( !isEmpty(sourceCube)  )
		{
			sourceCubeWorkspaceFilePath = opt.getSourceCubeWorkspaceFilePath();
		}
               		
		/* HP Grid Server Connection Variables */
		String gridDirPath = null;                		
		// The grid path is looked up even with a source cube. A failure is logged and leaves the
		// grid paths empty.
		try {
			// get result cube save path
			gridDirPath = gridConfigurationService.getGridPathPrefix();
		}
		catch(Exception e) {               			
			log.error("Failed to retrieve grid path . " + e.getMessage(), e);
			writeErrorMsgUserLog(new CodeGenError(CodeGenErrorType.gridOptionsPrefixPathFailed,e), null);
		}
		
		String cubeGridFilePath = "";
		if ( !isEmpty(gridDirPath) ) {
			cubeGridFilePath = gridDirPath + getFileSep(gridDirPath) + cubeName;
		}
		
		// Variables related to the workspace cube
		// Get result cube save path
		String workspaceCubeDirPath = opt.getCubeWorkspaceDirectoryPath();                	 		
		String cubeWorkspaceFilePath = "";                		
		if ( !isEmpty(workspaceCubeDirPath) ) {
			cubeWorkspaceFilePath = workspaceCubeDirPath + getFileSep(workspaceCubeDirPath) + cubeName;
		}            

		// Record all the grid related information being used
		ConfigEntry[] config = new ConfigEntry[] {
				new ConfigEntry(ConfigEntryKeys.HP_SOURCECUBENAME, sourceCube),
				new ConfigEntry(ConfigEntryKeys.HP_CUBEWORKSPACEPATH, cubeGridFilePath),	
				new ConfigEntry(ConfigEntryKeys.HP_CUBEDESCGRIDPATH, cubeWorkspaceFilePath),	
				new ConfigEntry(ConfigEntryKeys.HP_CUBE_GRIDPATH, gridDirPath),
				new ConfigEntry(ConfigEntryKeys.HP_SOURCECUBEFILEPREFIX, sourceCubeWorkspaceFilePath),
				new ConfigEntry(ConfigEntryKeys.HP_NODES, gridNNodes),
				new ConfigEntry(ConfigEntryKeys.HP_NTHREADS, gridThreads )
		};		
		recordConfigDataSummary(CodeGenSteps.cgConfigHPRisk.getMessage(), config);
		
		// Nulls become empty strings before quoting, so these three arguments are always passed
		// rather than nil.
		if ( gridDirPath == null) { gridDirPath = ""; }
		if ( workspaceCubeDirPath == null) { workspaceCubeDirPath = ""; }
		if ( sourceCubeWorkspaceFilePath == null) {sourceCubeWorkspaceFilePath = "";}
		args.put(ARG_NAMES.grid_write_cube_path, quote(gridDirPath));
		args.put(ARG_NAMES.local_write_cube_path, quote(workspaceCubeDirPath));
		args.put(ARG_NAMES.cube_descriptor, quote(cubeWorkspaceFilePath));             		
		// Only a new cube gets node and thread counts; a source cube gets prior_cube_descriptor
		// instead.
		if ( isEmpty(opt.getSourceCubeName())  ) {
			// don't have number of nodes and threads required for re-evaluation
			args.put(ARG_NAMES.num_grid_nodes, gridNNodes);			
			// A null thread count leaves num_grid_threads nil.
			if (gridThreads != null)
				args.put(ARG_NAMES.num_grid_threads, Integer.toString(gridThreads));
		}
		else {                    			 
		   // use source workspace cube file path
			args.put(ARG_NAMES.prior_cube_descriptor, quote(sourceCubeWorkspaceFilePath));
		}
	}
	
	protected void addTraceDebugArguements(Map<ARG_NAMES, String> args,  CodeGenHPRiskInput opt) {
	
		String traceLevel = opt.getTraceLevel();
		Integer traceMaxprint = opt.getTraceMaxprint();
		String traceInstids = opt.getTraceInstids();
		// set the subordinateMethodsFlag using the isSuboridinateMethodsFlag() method
		String suboridinateMethodsFlag = (opt.isSuboridinateMethodsFlag() ? "yes" : "no");
		if(!isEmpty(traceInstids))
		{
			// Inner quotes are escaped for the Lua string, so "A1" "B2" becomes \"A1\" \"B2\".
			traceInstids = traceInstids.trim().replaceAll("\"", "\\\\\"");
		}
		String traceMethods = opt.getTraceMethods();		
		
		if (!isEmpty(traceLevel)) {			
			args.put(ARG_NAMES.trace_level, traceLevel);
		}
		
		// A maxprint below 1 leaves trace_maxprint nil.
		if (traceMaxprint != null &&  traceMaxprint >= 1) {			
			args.put(ARG_NAMES.trace_maxprint, traceMaxprint.toString());
		}
		
		if (!isEmpty(traceInstids)) {			
			args.put(ARG_NAMES.trace_instids, traceInstids);   
		}
		
		if (!isEmpty(traceMethods)) {			
			args.put(ARG_NAMES.trace_methods, traceMethods);   
		}
		
		args.put(ARG_NAMES.trace_subordinates, suboridinateMethodsFlag); 	
	}	
	
	// Helper method for cube path string
	protected String getWorkspaceCubePath(String workspaceDirPath, String cubeName) {

		// Without a directory the bare cube name is returned. Without a cube name the result is
		// empty even when a directory is set.
		if (isEmpty(workspaceDirPath))
			return cubeName;
		
		if (isEmpty(cubeName))
			return "";
		
		char fileSep = getFileSep(workspaceDirPath);
		String cubeWorkspaceFilePath = workspaceDirPath + fileSep + cubeName;
		return cubeWorkspaceFilePath;	    	
	}
	
	protected void addResultsSpecificArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {
		String resultsLib = opt.getLibrefs().getResultsLibname();
		String scenResname = opt.getScenResResultName();
		// The scenario result name falls back to the cube name.
		if (isEmpty(scenResname)) {
			scenResname = opt.getCubeName();
		}
		
		String exportLib = opt.getLibrefs().getHpExportLibname();
		String cubeWorkspaceDirectoryPath = opt.getCubeWorkspaceDirectoryPath();
		String cubeWorkspaceFilePath = getWorkspaceCubePath(cubeWorkspaceDirectoryPath, opt.getCubeName() );
		
		boolean isDebugOn = isDebugOn();
		boolean removeCube = opt.isRemoveCubeEnabled();
		String currencyCode = opt.getCurrencyCode();		

		if (currencyCode == null) { currencyCode = "";}
		
		String statusDS = opt.getStatusDatasetName();               
		// Record all the results related information being used		
		ConfigEntry[] config = new ConfigEntry[] {
				new ConfigEntry(ConfigEntryKeys.HP_CUBEFILEPREFIX, cubeWorkspaceFilePath),				
				new ConfigEntry(ConfigEntryKeys.HP_RESULTS_LIB, resultsLib),
				new ConfigEntry(ConfigEntryKeys.HP_EXPORT_LIB, exportLib),
				new ConfigEntry(ConfigEntryKeys.HP_RESULTS_SCENRES_DS, scenResname),
				new ConfigEntry(ConfigEntryKeys.HP_CLEAN_CUBE,String.valueOf(removeCube)),
				new ConfigEntry(ConfigEntryKeys.HP_DEBUG_ON,String.valueOf(isDebugOn)),
				new ConfigEntry(ConfigEntryKeys.HP_CUBENAME, opt.getCubeName()),
				new ConfigEntry(ConfigEntryKeys.HP_CURRENCY_CODE, currencyCode ),
		};		
		recordConfigDataSummary(CodeGenSteps.cgConfigHPRisk.getMessage(), config);

		args.put(ARG_NAMES.cube_prefix, quote(opt.getCubeName()));
		         		
		exportLib = (!isEmpty(exportLib)) ? exportLib.trim() : "";
		
		boolean useSourceCube = !isEmpty( opt.getSourceCubeName()  );
		// The export library goes to env_overide_lib for a source cube and to export_libname
		// otherwise. It is always passed, empty when unset, rather than nil.
		if (useSourceCube) {			
			args.put(ARG_NAMES.env_overide_lib, exportLib);
		}
		else {
			args.put(ARG_NAMES.export_libname,exportLib);
		}
		if (!isEmpty(resultsLib)) {			
			args.put(ARG_NAMES.results_lib,resultsLib);
		}
		
		if (!isEmpty(scenResname)) {			
			args.put(ARG_NAMES.scen_resname, scenResname);			
		}
		
		if (isDebugOn) {
			args.put(ARG_NAMES.debug_enabled, "YES");			
		}

		if (!isEmpty(statusDS)) {
			args.put(ARG_NAMES.status_dataset,statusDS);
		}

		if (removeCube) {
			args.put(ARG_NAMES.clean_cube,"YES");
		}
		
		if (!isEmpty(currencyCode)) {
			args.put(ARG_NAMES.currency_code,currencyCode);
		}
		
	}
	
	/**
	 * Prepares and records the configuration information for storage in the HPUI Configuration dataset
	 * @param sasJobs
	 * @param opt
	 * @param hpuiCfgDS
	 * @param cubeType
	 * @throws Exception
	 */
	public void recordHPRiskUIDetails(StringBuilder sasJobs, CodeGenHPRiskInput opt, String hpuiCfgDS, String cubeType) throws Exception {

		String workspaceCubeDirPath = opt.getCubeWorkspaceDirectoryPath();
		String cubeDescriptor = workspaceCubeDirPath + getFileSep(workspaceCubeDirPath) + opt.getCubeName();  
		
		if (isEmpty(hpuiCfgDS))
			hpuiCfgDS = "mipjob._hprui_cfg"; // default if not specified

		// Record the HPUI configuration dataset being used		
		ConfigEntry[] config = new ConfigEntry[] {
				new ConfigEntry(ConfigEntryKeys.HP_UI_DATASET_NAME, hpuiCfgDS),				
		};		
		recordConfigDataSummary(CodeGenSteps.cgConfigHPRisk.getMessage(), config);
		
        if (isEmpty(cubeType))
        	cubeType = "STRESS";  // default cube type
        
		// %bquote masks special characters in the quoted descriptor, so the macro call sees it as
		// one value.
		String code = "   %rskmimpl_hpuicfg(MIM_CUBE_DESC_QUOTED=%bquote(" + quote(cubeDescriptor) + ")" +
		             ", MIM_HPUICFG_DS=" + hpuiCfgDS +
		             ", MIM_CUBETYPE=" + cubeType + ");\n";                 

		
		sasJobs.append("\n" + code); 
		
			
	}
	
	protected void addEconDataArguements(Map<ARG_NAMES, String> args, CodeGenHPRiskInput opt) {

		CodeGenLibrefs librefs = opt.getLibrefs();		
		// Econ datasets are autogenerated. 
		String econDatasetsLibname = librefs.getGeneratedDataLibname();
		String econInputLibname =  librefs.getEconomicDataLibname();
		EconDatasets econDatasets = opt.getEconDatasets();		
		// With no econ datasets, or an empty original name, every econ argument except econsim
		// stays nil. The original dataset gets the econ input libref only when that libref is set.
		String econDataOriguinalDataset = (econDatasets != null) ?
				(isEmpty(econInputLibname) ? econDatasets.getOriginalDatasetName() : econInputLibname + '.' + econDatasets.getOriginalDatasetName() ) : "";							

		String econScenarioName = ""; 
		String econCurrentName = "";
		String econHistoricName = "";

		if (!isEmpty(econDataOriguinalDataset)) {	
			// The scenario, current and history datasets are named in the generated-data library,
			// not in the econ input library.
			econScenarioName = econDatasetsLibname + "." + econDatasets.getScenarioDatasetName(); 
			econCurrentName = econDatasetsLibname + "." + econDatasets.getCurrentDatasetName();
			econHistoricName = econDatasetsLibname + "." + econDatasets.getHistoryDatasetName();		
		}
		
		// Econ Simulation is not autogenerated
		String econSimulationInputLibname = librefs.getEconSimulationDataLibname();
		String econSimulationShortName = opt.getEconSimulationDatasetName();
		String econSimulationFullName = addLib(econSimulationInputLibname, econSimulationShortName);

		// Record all the econ data being used
		ConfigEntry[] config = new ConfigEntry[] {
				new ConfigEntry(ConfigEntryKeys.HP_ECON_CURRENT, econCurrentName),				
				new ConfigEntry(ConfigEntryKeys.HP_SCENARIO, econScenarioName),
				new ConfigEntry(ConfigEntryKeys.HP_ECON_HISTORICAL, econHistoricName),
				new ConfigEntry(ConfigEntryKeys.HP_ECON_DATA, econDataOriguinalDataset),
				new ConfigEntry(ConfigEntryKeys.HP_ECON_SIM_DATA, econSimulationFullName),
		};		
		recordConfigDataSummary(CodeGenSteps.cgConfigHPRisk.getMessage(), config);
		
		if (!isEmpty(econCurrentName)) {
			args.put(ARG_NAMES.curr_econ_dataset, econCurrentName);
		}
		
		Date runDate  = opt.getRunAsOfDate();
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);		
		String dateStr = (runDate != null) ? dateFormat.format(runDate) : "";			
		
		// History is passed only if the original econ dataset, not the generated history dataset,
		// has rows dated before the run date. With no run date it is never passed.
		if ( hasHistory(econDataOriguinalDataset, dateStr) ) {
			args.put(ARG_NAMES.hist_econ_dataset, econHistoricName);
		}
		if (!isEmpty(econScenarioName)) {		
			args.put(ARG_NAMES.scenarios_dataset, econScenarioName);
		}					
		
		if (!isEmpty(econSimulationFullName)) {		
			args.put(ARG_NAMES.econsim_dataset, econSimulationFullName);
		}		

	}
	
	/**
	 * Checks if DS is populated with data
	 * @param dataset input data set name
	 * @return boolean
	 */
	public boolean isResultSetPopulated(String dataset) {
		// dataset input name will have the libref
		if (isEmpty(dataset)) { return false; }
		
		// Need to check if the table has any rows. 
        boolean hasRows = false;
        
        Statement stmt = null;
        ResultSet rs = null;
        
		try {
	        stmt = getCodeGenContext().getSASJDBCConnection().createStatement();
			// Only the first row is needed, so a small fetch size is enough.
			stmt.setFetchSize(2);			
           
            rs = stmt.executeQuery("select * from " + dataset );                                         
            hasRows = rs.next();

		} catch (Exception e) {
			// a failed query is treated as having no rows
		}
		finally {
			try { if (rs != null) { rs.close(); } } catch(Exception w) {}
			try { if (stmt != null) { stmt.close(); } } catch(Exception w) {}			
		}
		return hasRows;	
   }

	/**
	 * Checks if DS has rows dated before the run date
	 * @param dataset input data set name
	 * @param runAsOfDate run date in ddMMMyyyy format
	 * @return boolean
	 */
	public boolean hasHistory(String dataset, String runAsOfDate ) {
		// dataset input name will have the libref
		if (isEmpty(dataset)) { return false; }
		
		if (isEmpty(runAsOfDate)) { return false; }
		
		
		// Need to check if the table has any rows for dates less than run_date. 
        boolean hasRows = false;
        Statement stmt = null;
        ResultSet rs = null;
        
		try {
	        stmt = getCodeGenContext().getSASJDBCConnection().createStatement();
			stmt.setFetchSize(2);			
           
            // The ddMMMyyyy string is used as a SAS date literal, so the table needs a column
            // named date and the run date must keep the English three-letter month format.
            rs = stmt.executeQuery( String.format( "select * from %s where date < '%s'd", dataset, runAsOfDate ) );                                         
            hasRows = rs.next();

		} catch (Exception e) {
			// a failed query is treated as having no rows
		}
		finally {
			try { if (rs != null) { rs.close(); } } catch(Exception w) {}
			try { if (stmt != null) { stmt.close(); } } catch(Exception w) {}			
		}
		return hasRows;	
   }	

	
	/**
	 * An empty ds gives "". A name that already has a dot is kept as qualified, so X.loans stays
	 * X.loans, while loans with lib PORT becomes PORT.loans.
	 */
	private String addLib(String resultsLib, String ds) {
		if (isEmpty(ds)) {return "";}
		if (ds.indexOf('.') != -1) {return ds;}		
		return resultsLib + '.' + ds;		
	}
	

	
	
	/**
	 * Submit SAS code
	 * @param code
	 * @throws Exception
	 */
	protected void submitSASCode(String code) throws Exception {         		
  		WorkspaceServiceInterface workspace = getCodeGenContext().getWorkspaceServiceInterface();  		 
  		SubmitSASHelper sh = new SubmitSASHelper(workspace,code);  
  		try {
  		  sh.submitSASCode();
  		}
  		finally {
  		  try {  		
  			sh.writeLogs(getCGUserLog());
  		  } catch(Exception e) {}
  		  try {  		
  			// The SAS log is echoed to stderr after every submit, failed or not. Failures while
  			// writing logs are dropped so that the submit's own exception propagates.
  			System.err.println(sh.getLog());
  			System.err.flush();
  		  } catch(Exception w) {}
  		}
	}

	/**
	 * Get Lua module name by the action 
	 * @param action
	 * @return null for invalid action
	 */
	protected String getModuleLuaName(HPRiskGenActionType action){
	  switch(action) {
	    case distribute:
	        return "cgcube.write_portfolio_distribute";
	    case clean:
		    return "cgcube.write_clean_cube";
	    case export:
		    return "cgcube.write_env_export";
	    case run_scenarios:
		    return "cgcube.write_run_scenarios";
	    case run_simulation:
		    return "cgcube.write_run_simulation";
	    case distribute_and_run_scenarios:
	    	return "cgcube.write_distribute_and_run_scenarios" ;
	    case hprisk_grid_init:
	    	return  "cgcube.write_hprisk_init"; 
	    case get_default_proc_hprisk_args:
	        return "cgcube.get_default_adv_prochprisk_args"; 
	    case get_cross_class_vars:
	        return "cgcube.get_crossclassvars";
	    case get_default_aggregation_levels:
	        return "cgcube.get_default_aggregation_levels";
	    case get_default_output_datasets:         
	        return "cgcube.get_default_output_datasets";        
	  }
	  // Actions not listed above get null.
	  return null;
	}
	
	/**
	 * Loads and fills the supplied Lua Arguements 
	 * @param moduleArguements
	 * @param opt
	 * @throws Exception
	 */
	protected void fillArguements(Map<ARG_NAMES, String> moduleArguements, CodeGenHPRiskInput opt) throws Exception {
		
		if (opt == null)
			return;  // no input
		
		// Load all the argument values from the various sources
		Map<ARG_NAMES, String> args = new HashMap<ARG_NAMES, String>();
		
		// The adders set disjoint keys, so their order only decides the order of the
		// recordConfigDataSummary calls. out_filename is not among those keys and stays as set by
		// the caller.
		addGridSpecificArguements(args, opt);
		addResultsSpecificArguements(args, opt);
		addEconDataArguements(args, opt);
		addPortfolioSpecificArguements(args, opt);
		addCounterpartySpecificArguements(args, opt);
		addMitigationSpecificArguements(args, opt);
		addRiskProjectSpecificArguements( args,  opt);
		addTraceDebugArguements(args, opt);
		moduleArguements.putAll(args);
		
	}

    /**
     * Ordered Lua module argument names by the action
     * @param action
     * @return null for actions without a module argument list
     */
    protected ARG_NAMES[] getModuleLuaArgNames(HPRiskGenActionType action) {
        switch(action) {
        case distribute:
            return DISTRIBUTE_PORTFOLIO_ARGS;
        case clean:
            return CLEAN_CUBE_ARGS;
        case export:
            return ENV_EXPORT_ARGS;
        case run_scenarios:
            return RUN_SCENARIOS_ARGS;
        case run_simulation:
            return RUN_SIMULATION_ARGS;
        case distribute_and_run_scenarios:
            return DISTRIBUTE_AND_RUN_ARGS ;
        // The get_* actions have no list here; their callers pass their own arrays.
        case hprisk_grid_init:
            return  HPRISK_GRID_INIT_ARGS ;             
      }
      return null;        
	}
	
	/**
	 * Error type by action 
	 * @param action
	 * @return
	 */
	protected CodeGenErrorType getErrorType(HPRiskGenActionType action) {
		switch(action) {
		case distribute:
			return CodeGenErrorType.hpRiskCodeGenDistributeFailed;
		case clean:
			return CodeGenErrorType.hpRiskCodeGenCleanCubeFailed;
		case export:
			return CodeGenErrorType.hpRiskCodeGenEnvExportFailed;
		case run_scenarios:
			return CodeGenErrorType.hpRiskCodeGenRunScenariosFailed;
		case run_simulation:
			return CodeGenErrorType.hpRiskCodeGenRunSimulationFailed;
		case distribute_and_run_scenarios:
			// Distribute-and-run reports failures under the distribute error type.
			return CodeGenErrorType.hpRiskCodeGenDistributeFailed;
		case get_default_proc_hprisk_args:
			return CodeGenErrorType.hpRiskCodeGenDefaultProcHPRiskArgsFailed;
		case get_cross_class_vars:
			return CodeGenErrorType.hpRiskCodeGenCrossClassVarsFailed;
		case get_default_aggregation_levels:    
		    return CodeGenErrorType.hpRiskCodeGenCrossAggregationLevelsFailed;
		case get_default_output_datasets:
		    return CodeGenErrorType.hpRiskCodeGenOutputDataSetsFailed;	
		}
		// hprisk_grid_init and any action not listed get null.
		return null;		

	}
	 

	 /**
	  * Create argument list by ordered arguement names
	  * @param orderedArgNames	  
	  * @param values   - arguement name value pairs. Values not starting with a quote get quoted  
	  * @param codeBuffer
	  */
	 protected void addArgs(ARG_NAMES[] orderedArgNames, Map<ARG_NAMES,String> values, StringBuilder codeBuffer) {
		 String indent = "\n         ";
		 // With no argument names, the call is written with empty parentheses.
		 if (orderedArgNames == null || orderedArgNames.length == 0) { return; }
		 
		 int numArgs = orderedArgNames.length;
		 int lastArgIdx = numArgs - 1;		 
		 for(int i = 0; i < numArgs; i++) { 
			 String argValue = values.get( orderedArgNames[i] );			
			 codeBuffer.append(indent);						 
			 if (argValue != null) {
				 if (argValue instanceof String) {					 
					 argValue = fixPathsForLua(orderedArgNames[i], argValue);					 
					 // fix args which is multiple line
					 argValue = fixArgsWithMultipleLinesForLUA(orderedArgNames[i], argValue);
					 // fix args for advanced options
					 argValue = fixAdvOptionsArgsForLUA(orderedArgNames[i], argValue);					 
					 // Values that already start with a quote pass as they are, such as
					 // out_filename and the pre-quoted defaults; anything else is wrapped in
					 // double quotes, so an empty string becomes "" rather than nil.
					 if (!argValue.trim().startsWith("\"")) {
						 argValue = '"' + argValue + '"';						 
					 }					 
				 }				 
			     codeBuffer.append(argValue);
			 }
			 else {				 
				 // A missing value is written as nil so that every later argument keeps its
				 // position in the Lua call.
				 codeBuffer.append("nil"); // optional value nil			 
			 }			 
			 // Commas go between arguments only, with none after the last.
			 if (i != lastArgIdx) {
				 codeBuffer.append(','); 
			 } 
			 
		 }		 
	 }

    /**
     * Changes the backslash format so that it is lua friendly
     * @param argname
     * @param value
     * @return
     */
    private String fixPathsForLua(ARG_NAMES argname, String value) {
        
        if (value == null) return value;
        if (argname == null) return value;
       
        // Only these path arguments get backslash escaping.
        boolean is_path = ( argname == ARG_NAMES.out_filename
                ||  argname == ARG_NAMES.cube_descriptor
                ||  argname == ARG_NAMES.cube_prefix 
                ||  argname == ARG_NAMES.prior_cube_descriptor
                ||  argname == ARG_NAMES.local_write_cube_path
                ||  argname == ARG_NAMES.grid_write_cube_path );
                
                
        if (is_path == false) return value;
        if (value.indexOf("\\") != -1 ) {
        	// Collapsing first means input that is already escaped is not doubled twice:
        	// C:\\data\x becomes C:\data\x and then C:\\data\\x, which a Lua quoted string reads
        	// back as C:\data\x.
        	value = value.replaceAll("\\\\\\\\", "\\\\");   // collapse double backslashes to single ones
        	value = value.replaceAll("\\\\", "\\\\\\\\");   // then escape every backslash
        }
        return value;
    }

    /**
     * helper function to fix the input arguments for adv_* options, so it is lua friendly
     * we fix by
     * replace " with \" 
     * replace line break with \ followed by the line break
     * @param argname
     * @param value
     * @return
     */
    private String fixAdvOptionsArgsForLUA(ARG_NAMES argname, String value) {        
        if (value == null) 
            return value;
        if (argname == null) 
            return value;
       
        boolean isAdvOptions = ( argname == ARG_NAMES.adv_proc_hprisk_args
                || argname == ARG_NAMES.adv_cross_class_vars  
                || argname == ARG_NAMES.adv_output 
                || argname == ARG_NAMES.adv_query );
                
                
        if (isAdvOptions == false) return value;
        // replace " with \"
        // if there is not " in the input string, it does nothing
        int quotePos = value.indexOf('"'); 
        if (quotePos != -1 ) {
            // Quotes are escaped so addArgs can wrap the value in double quotes. A value that was
            // already quoted then no longer starts with a quote and is wrapped again.
            value = value.replaceAll("\"", "\\\\\"");
        }
        // escape line breaks so the lua string keeps them
        int feedPos = value.indexOf('\n');  // "\n" is line feed \n
        if (feedPos != -1 ) {
            // A backslash before a line break is a line continuation inside a Lua quoted string,
            // and it keeps the break in the value: a, newline, b becomes a, backslash, newline, b.
            value = value.replaceAll("\n", "\\\\\n");
        }
        return value;
    }
    
    
    /**
     * helper function to change the input arguments for output_vars and cc_vars 
     * this is for the arguments with multiple lines, so it is lua friendly
     * we fix existing multiple lines by
     * escaping each line break with a backslash, so lua translation will keep the line break
     * @param argname
     * @param value
     * @return
     */
    private String fixArgsWithMultipleLinesForLUA(ARG_NAMES argname, String value) {        
        if (value == null) 
            return value;
        if (argname == null) 
            return value;
       
        boolean needtoBeFixed = ( argname == ARG_NAMES.cc_vars 
                || argname == ARG_NAMES.output_vars );
                
        if (needtoBeFixed == false) return value;
        // multiple lines case
        int feedPos = value.indexOf('\n');  // "\n" is line feed \n
        if (feedPos != -1 ) {
            // This is the same line continuation as for the advanced options; quotes in these
            // values are not escaped here.
            value = value.replaceAll("\n", "\\\\\n");
        }
        return value;
    }
    
    
    /**
     * Get default value for advanced arguments of proc HpRisk
     * @param runInstanceType
     * @param counterpartyDS
     * @param mitigationDS
     * @return
     * @throws Exception 
     */
    public String getDefaultAdvProcHpriskArgs(@NotNull RunInstanceType runInstanceType, String counterpartyDS, String mitigationDS) throws Exception {
        ARG_NAMES[] argNames = DEFAULT_ADV_PROC_HPRISK_ARGS;
        HashMap<ARG_NAMES,String> argValues = new HashMap<ARG_NAMES,String>();
        // Values are quoted here, so addArgs passes them on unchanged.
        argValues.put(ARG_NAMES.run_instance_type, '"' +  runInstanceType.toString() + '"');

        if (! isEmpty( counterpartyDS) ) {
            String counterpartyID = getCounterpartyIDVar(counterpartyDS);
            argValues.put(ARG_NAMES.counterparty_id_var, '"' + counterpartyID + '"');
        }
        
        if (! isEmpty( mitigationDS) ) {
            argValues.put(ARG_NAMES.mitigation_dataset, '"' + mitigationDS + '"');
        }
        
        // returns the code string stored in a single macro variable
        return generateCodeForDefaultModules(argNames, argValues, HPRiskGenActionType.get_default_proc_hprisk_args, getCodeGenContext().getWorkspaceServiceInterface() );
    }

    /**
     * Get default cross class vars for proc hprisk
     * @param datasetName 
     * @return
     * @throws Exception
     */
    public String getDefaultCrossClassVars(@NotNull String datasetName) throws Exception {
        List<String> crossClassVars = getCharCrossClassVarsFromPortfolio(datasetName);
        return getDefaultCrossClassVars(crossClassVars);
    }    
    
    public String getDefaultCrossClassVars(@NotNull List<String> crossClassVars) throws Exception {
        ARG_NAMES[] argNames = CROSS_CLASS_VARS;
        HashMap<ARG_NAMES,String> argValues = new HashMap<ARG_NAMES,String>();
               
        String crossClassVarNames = formatString(crossClassVars);
        // cc_vars is quoted here, yet addArgs still escapes its line breaks.
        argValues.put(ARG_NAMES.cc_vars, '"' + crossClassVarNames + '"');
        
        // returns the code string stored in a single macro variable
        return generateCodeForDefaultModules(argNames, argValues, HPRiskGenActionType.get_cross_class_vars, getCodeGenContext().getWorkspaceServiceInterface() );
    }

    /**
     * Get default aggregation levels for proc hpriskmagic
     * @param runInstanceType
     * @param portfolioDS
     * @return
     * @throws Exception 
     */
    public String getDefaultAggregationLevels(@NotNull RunInstanceType runInstanceType, @NotNull String portfolioDS) throws Exception {
        ARG_NAMES[] argNames = DEFAULT_AGGREGATION_LEVELS;
        HashMap<ARG_NAMES,String> argValues = new HashMap<ARG_NAMES,String>();
        argValues.put(ARG_NAMES.run_instance_type, '"' + runInstanceType.toString() + '"');
        String instTypeCol = getPortfolioProductVar(portfolioDS);
        argValues.put(ARG_NAMES.insttype_col, '"' + instTypeCol + '"');
        
        return generateCodeForDefaultModules(argNames, argValues, HPRiskGenActionType.get_default_aggregation_levels, getCodeGenContext().getWorkspaceServiceInterface() );
    }
    
    /**
     * Get default output datasets for proc hpriskmagic
     * @param runInstanceType
     * @return
     * @throws Exception 
     */
    public String getDefaultOutputDataSets(@NotNull RunInstanceType runInstanceType) throws Exception {
        // add libname for the results
        String resultLib = getLibrefs().getResultsLibname();
        return getDefaultOutputDataSets(runInstanceType, resultLib);
    }

    public String getDefaultOutputDataSets(@NotNull RunInstanceType runInstanceType, String resultLib) throws Exception {
        ARG_NAMES[] argNames = DEFAULT_OUTPUT_DATASETS;
        HashMap<ARG_NAMES,String> argValues = new HashMap<ARG_NAMES,String>();
        argValues.put(ARG_NAMES.run_instance_type, '"' + runInstanceType.toString() + '"');
        // add libname for the results
        if ( ! isEmpty(resultLib)) {
            // An empty library leaves results_lib nil.
            argValues.put(ARG_NAMES.results_lib, '"' + resultLib + '"');
        }
        return generateCodeForDefaultModules(argNames, argValues, HPRiskGenActionType.get_default_output_datasets, getCodeGenContext().getWorkspaceServiceInterface() );
    }
    
    /**
     * Generate the code for the defult modules supplied Lua Arguements 
     * @param argNames
     * @param argValues
     * @param action
     * @return
     * @throws Exception
     */
    protected String generateCodeForDefaultModules(ARG_NAMES[] argNames,
            HashMap<ARG_NAMES, String> argValues, HPRiskGenActionType action, WorkspaceServiceInterface workspaceServiceInterface) throws  Exception {
       
       String luaModule = getModuleLuaName(action);
       try {         
           String luaCode = generateLUACodeForDefaultModule( argNames, argValues, luaModule );           
           String sasCode = wrapWithLuaCodeForDefaultModule( luaCode );
           submitSASCode(sasCode);
       } catch (Exception e) {
           log.error(
                   "Code generation for hprisk action " + action.name()
                           + " failed. " + e.getMessage(), e);
           addCodeGenerationErrors(getErrorType(action), e, null);
           throw e;
       }
       
       // all the generated SAS code is stored in a single macro variable
       List<String> items =  Arrays.asList( macroVarForDefaultCode );
       DataServiceInterface dataService = workspaceServiceInterface.getDataService(null);
       GetOutputVariablesResponse outputVariables = SubmitUtils.getMacroOutputVars(items, dataService);
       // This holds whatever the Lua function returned, and is empty when it returned nothing.
       String code = SubmitUtils.getMacroVariableValue(outputVariables, macroVarForDefaultCode);
       return code;
    }

    /**
     * Generate the Lua codes with the given module name and arguements. 
     * @param argNames
     * @param argValues
     * @param luaModuleName
     * @return
     */
    protected String generateLUACodeForDefaultModule(ARG_NAMES[] argNames,
            HashMap<ARG_NAMES, String> argValues, String luaModuleName) {
        StringBuilder luaCode = new StringBuilder(1000);
        luaCode.append( "\n       local " + localLUAVarForDefaultCode + " = " + luaModuleName + "(" );       
        addArgs(argNames, argValues, luaCode);
        luaCode.append( ") " );
        // set the code to a macro variable         
        luaCode.append("\n       sas.gsymput('" + macroVarForDefaultCode + "'," + localLUAVarForDefaultCode + ")");
        return luaCode.toString();                          
    }

    /**
     * Add Sas Lua headers and footers
     * @param luaCodeBody
     * @return
     */
    protected String wrapWithLuaCodeForDefaultModule(String luaCodeBody) {
        StringBuilder luaCode = new StringBuilder(1000);
        
        luaCode.append( generateSASAutosLUAPathCode(false) );
                
        // make sure there is the macro variable to receive the code, it can be an empty code
        String macroVar = macroVarForDefaultCode;
        // The macro variable is declared and cleared first, so a call whose Lua function sets
        // nothing returns an empty string instead of the value left by the previous call.
        luaCode.append("\n   %global " + macroVar + "; ");        
        luaCode.append("\n   %let " + macroVar + "=; ");
        
        luaCode.append("\n   proc lua restart; submit; " );
        
        // This binds a different Lua module to the same cgcube name, so the get_* functions
        // resolve here and not in the module used by wrapWithLuaHeaderFooter.
        luaCode.append("\n       local cgcube=require 'sas.risk.modimp.rskmimpl_codegen_cubeutil'  ");

        if (luaCodeBody != null) {
            luaCode.append(luaCodeBody);
        }
        
        luaCode.append("\n   endsubmit; run; quit;\n " );
        
        luaCode.append("\n   proc lua terminate; run;");
        
        return luaCode.toString();
    }
}
