package com.ralnoro.risk.modimp.codegen.util;

/**
 * PURPOSE: This enumeration describes the list of permissible key values and their label, 
 * i.e., which semantic structure they belong to.  
 * 
 * USAGE: This is used to create persistent key names with key constraints 
 * (e.g. no duplicates, etc)
 * 
 * This class also defines the list and the formal names of the valid labels/contexts for what the key represents.
 * 
 * The type is used to categorize keys into their mutually exclusive labels for various types of artifacts.
 *
 */
public enum ConfigEntryKeys {

	//Libname records
	//TODO: do away with the System prefix, record library refs together, NEED CROSS client consistency
	/**
	 * Library name mapped to the Modeling Implementation base folder ({library.mi_env}), usually a catalog used to store mappings, metadata etc
	 */
	LIB_MIMP_BASE_ENV,

	/**
	 * Library name mapped to the Modeling Implementation system level folder, where code flows are pulled from (e.g. {library.Mi_system_env}
	 */
	LIB_MIMP_SAS_ENV,
	/**
	 * Library name mapped to the Modeling Implementation output folder {root_dir}, folder ultimately plugged into the MI_ROOT macro var
	 */
	LIB_OUTPUT_BASE,
	
	/**
	 * Library name mapped to the Modeling Implementation output folder {rundata_dir}., where data files and such from a run are written
	 */
	LIB_OUTPUT_DIR,

	/**
	 * Library name mapped to the Modeling Implementation output folder {rundata_dir}., where data files and such from a run are written
	 * This is needed to separate the output files physically from the metadata
	 */
	LIB_OUTPUT_DATA,
	
	/**
	 * Library name mapped to the Modeling Implementation input folder {library.mi_portfolio}. also known as the portfolio folder
	 */
	LIB_PORTFOLIO,
	
	/**
	 * Library name mapped to the Modeling Implementation economic data folder {library.mi_econdata}, 
	 * sometimes also the location for the given model group aggregation instructions (.json)
	 */
	LIB_ECON_ORIG,
	
	/**
	 * Library name mapped to the Modeling Implementation stochastic data folder AKA {library.mi_stochastic}},  
	 * the location for the {prod_type}.sas programs when used
	 */
	LIB_STOCHASTIC,	

	/**
	 * Library name mapped to the Modeling Implementation counterparty data folder AKA {library.mi_counterparty},  
	 * the location for the counterparty ratings and counterparty runs
	 */
	LIB_COUNTERPARTY,

	/**
	 * Library name mapped to the Modeling Implementation mitigation data folder AKA {library.mi_mitigation},  
	 * the location for the mitigation structures and strategies
	 */
	LIB_MITIGATION,

	/**
	 * Library name mapped to the Modeling Implementation cashflows data folder AKA {library.mi_cashflow},  
	 * the location for the stored cashflow structures and strategies
	 */
	LIB_CASHFLOW,
	
	/**
	 * Library name mapped to the Modeling Implementation output results {library.mi_results}, AKA {output_dir}/results, 
	 * the location for the output datasets when used
	 */
	LIB_OUTPUT_RESULTS,

	
	/**
	 * Library name mapped to the Modeling Implementation output log, {library.mi_logs}, AKA {output_dir}/logs
	 */
	LIB_OUTPUT_LOG,	

	/**
	 * Library name mapped to the Modeling Implementation output environment file {library.env_log}, AKA {output_dir}/env
	 */
	LIB_OUTPUT_ENV,	
	
	
	/**
	 * The import location recorded as a macro variable pointing to the Modeling Implementation outputDir
	 */
	LIB_OUTPUT_DIR_MACRO_VAR,


	/**
	 * Libname location for the Summary report configuration variable
	 */
	LIB_SUMMARY_REPORT_CFG,
	
	
	/**
	 * Libname location for the Custom data
	 */
	LIB_CUSTOM_DATA,
	
	
	//Run Instance params
	/**
	 * The economic data set name
	 */
	RUN_INST_ECON_NAME,

	/**
	 * The calculation interval
	 */
	RUN_INST_INTERVAL,

	/**
	 * Provided mapping set name, the provided prod_type to provided model group mapping name
	 */
	RUN_INST_MODEL_GROUP_MAPPING_NM,

	/**
	 * Provided scoring set name, the provided prod_type to provided model group mapping name
	 */
	RUN_INST_SCORING_MODEL_GROUP_MAPPING_NM,
	
	/**
	 * The run name
	 */
	RUN_INST_NAME,
	
	/**
	 * The portfolio dataset name
	 */
	RUN_INST_PORTFOLIO_NM,
	
	/**
	 * The optional date to represent the run as of date
	 */
	RUN_INST_RUN_AS_DATE,
	
	
	/**
	 * The filename for the cube descriptor input parameters
	 */
	RUN_INST_CUBE_DESCRIPTOR,
	
	
	/**
	 * The horizon
	 */
	RUN_INST_HORIZON,
	
	
	/**
	 * The number of simulations
	 */
	RUN_INST_NUM_SIMULATION,
	
	/**
	 * The Scenario name.  If multiple names are passed, they will be separated by semicolon in the original text
	 */
	RUN_INST_ECON_SIM_NM,
	
	
	/**
	 * Boolean value to indicate whether or not post processing should run
	 */
	RUN_INST_POSTPROCESS,
	
	/**
	 * Name of the custom post execution program to run
	 */
	RUN_INST_POST_EXEC_PGRM,

	/**
	 * Name of the dataset to use for the counterparty mapping
	 */
	RUN_INST_COUNTERPARTY_NM,
	
	/**
	 * Name of the mitigation dataset
	 */
	RUN_INST_MITIGATION_DATA_NM,
	
	
	/**
	 * Name of the cashflow dataset
	 */
	RUN_INST_CASHFLOW_NM,
	
	/**
	 * The user locale information
	 */
	RUN_INST_USER_LOCALE,
	
	
	/**
	 * Pre - Run execution program to run before the MI run starts
	 */
	RUN_INST_PRE_EXEC_PGRM,

	/**
	 * The priced mitigation to model flag - indicating whether pricing for the specified 
	 * model group mappings will be done for ALL mitigation or just the non-priced subset
	 */
	RUN_INST_MITIGATION_MAP_NM,

	
	
	/**
	 * Record the details for the the location (folder/libref) of a given artifact (economic, etc) 
	 */
	RISK_ENV,

	/**
	 * Name of the read vars dataset local to the flow 
	 */
	RISK_READ_VAR_RF_DS,
	
	
	/**
	 * Name of the dataset containing run instance read params
	 */
	RISK_READ_VAR_INST_DS,
	
	/**
	 * name of the dataset containing the model group to outvar mappings
	 */
	RISK_READ_VAR_MDLGRP_OUTVAR_DS,
	
	/**
	 * Name of the dataset containing the postprocess output read variables
	 */
	RISK_READ_VAR_POSTPROCESS_OUTVAR_DS,
	
	
	/**
	 * Name of the dataset to use as reference "pointer" to the econ_map dataset mapping files
	 */
	RISK_READ_VAR_REF_DS,
	
	/**
	 * Counterparty mapping file name
	 */
	RISK_READ_VAR_CPTY_DS,
	
	/**
	 * The scoring model group to outvar mapping dataset
	 */
	RISK_READ_VAR_SCR_MDLGRP_OUTVAR_DS,
	
	/**
	 * Name of the mitigation variable list/ scrubber config data set
	 */
	RISK_READ_VAR_MIT_DS,
	
	
	/**
	 * Location of the model group to model mapping
	 */
	MODEL_GROUP_TO_MODEL,
	
	/**
	 * Location of the prod type to model group mapping
	 */
	PRODUCT_TO_MODEL_GROUP,
	
	//Economic data 
	
	/**
	 * The name of the ORIGINAL economic dataset .  The one delivered by the user, prior to ANY processing
	 */
	ECONDATA_ORIG,
	
	/**
	 * The name of the processed history economic dataset
	 */
	ECONDATA_HISTORY, 
	/**
	 * The name of the processed current economic dataset
	 */
	ECONDATA_CURRENT,
	/**
	 * The name of the processed scenario economic dataset
	 */
	ECONDATA_SCENARIO, 
	/**
	 * The name of the error dataset produced in procesing the econ data
	 */
	ECONDATA_ERROR,


	//Visual Analytic environment file
	/**
	 * The job name + timestamp
	 */
	HP_CUBENAME,
	
	/**
	 * The name code to use to persist/access the source cube (generally null/empty unless based on another cube instance
	 */
	HP_SOURCECUBENAME,	

	/**
	 *  Grid host name
	 */
	HP_GRIDHOST,
	
	/**
	 * Grid install location
	 */
	HP_GRIDINSTALL, 
	
	/**
	 * Grid reply host location
	 */
	HP_GRIDREPLYHOST,
	
	/**
	 * Grid path to the cube descriptor file, otherwise known as the AOT file
	 */
	HP_CUBEDESCGRIDPATH,

	/**
	 * Grid path of the cube to use and/or persist 
	 */
	HP_CUBE_GRIDPATH,
	
	/**
	 * Grid path prefix for persisting cube
	 */
	HP_SOURCECUBEFILEPREFIX,
	
	/**
	 * Server side cube root path, prepended to the cubename to achieve the fully 
	 * qualified path from where to find or persist the cube 
	 */
	HP_CUBEFILEPREFIX,

	/**
	 * Provided risk environment name
	 */
	HP_RISKENV,	

	/**
	 * Provided risk environment FULLY QUALIFIED path from which to use
	 */
	HP_RISKENV_PATH,	

	/**
	 * Provided risk project name
	 */
	HP_RISKPROJECT,	


	/**
	 * the results library. could be an empty string or none specified
	 */
	HP_RESULTS_LIB,
	
	
	/**
	 * The current economic data set name
	 */
	HP_ECON_CURRENT, 

	/**
	 * Economic history dataset name
	 */
	HP_ECON_HISTORICAL,
	
	
	/**
	 * Scenario to make active in the environment
	 */
	HP_SCENARIO,
	
	/**
	 * The specific scenario data to load for this run
	 */
	HP_ECON_DATA,
	
	/**
	 * number of nodes
	 */
	HP_NODES,
	
	/**
	 * Number of threads to use for execution
	 */
	HP_NTHREADS,
	
	/**
	 * Categorization class specification
	 */
	HP_CROSSCLASS,
	
	/**
	 * outvar specification 
	 */
	HP_OUTVARS,
	
	/**
	 * The input date for the values/as of date
	 */
	HP_RUN_DATE,

	/**
	 * The portfolio key
	 */
	HP_PORTFOLIO_KEY,

	/**
	 * Flg indicating the scenario is loaded for this run  or not
	 */
	HP_LOAD_SCENARIO_FLG,
	
	/**
	 * Lib name pointing to the export location
	 */
	HP_EXPORT_LIB,
	
	
	/**
	 * The name of the original snapshot datafile (may be more than one)
	 */
	HP_PORTFOLIO,
	
	/**
	 * The number of siulations/nsims requested (aka iterations)
	 */
	HP_NUM_SIMULATIONS,
	
	/**
	 * Name of the dataset containing the scenario level results (one row per scenario)
	 */
	HP_RESULTS_SCEN_DS,
	
	/**
	 * Name of the dataset containing the summary level results (one row per portfolio record) 
	 */
	HP_RESULTS_SUMMARY_DS,
	
	/**
	 * A merged dataset containing both the scenario and summary results
	 */
	HP_RESULTS_SCENRES_DS,

	/**
	 * Flag to delete the cube after the run (for small cubes)
	 */
	HP_CLEAN_CUBE,

	/**
	 * Flag to turn on debugging
	 */
	HP_DEBUG_ON,
	
	/**
	 * Location on the AP servers (where cube is being created) to use as the local cube working space
	 */
	HP_CUBEWORKSPACEPATH,
	
	/**
	 *A hp dataset that can be used in loops/access to derive a series of dataset names
	 */
	HP_UI_DATASET_NAME,
	
	/**
	 *Econ simulation dataset
	 */
	HP_ECON_SIM_DATA,

	/**
	 * Currency code entry
	 */
	HP_CURRENCY_CODE,
	
	/**
	 * Counterparty mapping file name
	 */
	HP_COUNTERPARTY,
	

	//Summary report program filename and libref.memname
	/**
	 * Path to the model implementation summary report (for MR lib ref)
	 */
	JOB_SUMMARY_REPORT_PATH,
	
	/**
	 * File (libref.memname) to use for the summary report generator
	 */
	JOB_SUMMARY_REPORT_NM,
	
	
	/**
	 * The libref/file name to use for the library name for the post execution program
	 */
	POST_EXEC_PRGM,

	


	/**
	 * Name of the program to auto generate entries for the scenario
	 */
	REGISTER_SCENARIOS;

	/**
	 * Get the label assigned to the passed in key
	 * @return
	 */
	public String getValueType() {

		
		//Refactor - put this in it's own enumeration to manage
		switch(this) {
		// Every library key maps to LIBREFS.
		case LIB_MIMP_BASE_ENV :
		case LIB_OUTPUT_DIR :
		case LIB_MIMP_SAS_ENV : 
		case LIB_OUTPUT_BASE : 
		case LIB_OUTPUT_DATA : 
		case LIB_PORTFOLIO : 
		case LIB_ECON_ORIG : 
		case LIB_STOCHASTIC : 
		case LIB_COUNTERPARTY : 
		case LIB_MITIGATION : 
		case LIB_CASHFLOW : 
		case LIB_OUTPUT_RESULTS : 
		case LIB_OUTPUT_LOG : 
		case LIB_OUTPUT_ENV : 
		case LIB_OUTPUT_DIR_MACRO_VAR :
		case LIB_SUMMARY_REPORT_CFG:
		case LIB_CUSTOM_DATA:
			// The returned labels are written to the VALUE_TYPE column, which holds at most 100
			// characters.
			return "LIBREFS";
			

		// RISK_ENV is grouped with the read-var dataset keys, so it is stored under READ_VARS.
		case RISK_ENV :
		case RISK_READ_VAR_RF_DS : 
		case RISK_READ_VAR_INST_DS :
		case RISK_READ_VAR_MDLGRP_OUTVAR_DS :
		case RISK_READ_VAR_POSTPROCESS_OUTVAR_DS : 
		case RISK_READ_VAR_REF_DS : 
		case RISK_READ_VAR_CPTY_DS :
		case RISK_READ_VAR_SCR_MDLGRP_OUTVAR_DS : 
		case RISK_READ_VAR_MIT_DS :
			return "READ_VARS";
			
			
		// Both mapping keys share one label, so readers cannot tell them apart by type alone.
		case MODEL_GROUP_TO_MODEL : 
		case PRODUCT_TO_MODEL_GROUP :
			return "MAPPING";
			
		case ECONDATA_ORIG : 	
		case ECONDATA_HISTORY : 
		case ECONDATA_CURRENT :
		case ECONDATA_SCENARIO : 
		case ECONDATA_ERROR :
			return "ECON";
			
		// Every run instance parameter maps to INPUT_PARAMETERS; a new RUN_INST key must be added
		// here or it gets the empty default.
		case RUN_INST_ECON_NAME : 
		case RUN_INST_INTERVAL : 
		case RUN_INST_MODEL_GROUP_MAPPING_NM : 
		case RUN_INST_SCORING_MODEL_GROUP_MAPPING_NM: 
		case RUN_INST_NAME : 
		case RUN_INST_PORTFOLIO_NM : 
		case RUN_INST_RUN_AS_DATE : 
		case RUN_INST_CUBE_DESCRIPTOR : 
		case RUN_INST_HORIZON : 
		case RUN_INST_NUM_SIMULATION : 
		case RUN_INST_ECON_SIM_NM : 
		case RUN_INST_POSTPROCESS:
		case RUN_INST_POST_EXEC_PGRM:
		case RUN_INST_COUNTERPARTY_NM:
		case RUN_INST_MITIGATION_DATA_NM:
		case RUN_INST_CASHFLOW_NM:
		case RUN_INST_USER_LOCALE:
		case RUN_INST_PRE_EXEC_PGRM:
		case RUN_INST_MITIGATION_MAP_NM:
			return "INPUT_PARAMETERS";
		
			
		// HP_CUBE_GRIDPATH and HP_RISKENV_PATH are not listed and fall to the default empty label.
		case HP_GRIDHOST : 
		case HP_GRIDINSTALL : 
		case HP_GRIDREPLYHOST : 
		case HP_CUBEDESCGRIDPATH : 
		case HP_CUBEFILEPREFIX : 
		case HP_CUBENAME : 
		case HP_SOURCECUBENAME : 
		case HP_SOURCECUBEFILEPREFIX : 
		case HP_RISKENV:
		case HP_RISKPROJECT: 
		case HP_RESULTS_LIB : 
		case HP_ECON_CURRENT : 
		case HP_SCENARIO :
		case HP_ECON_DATA :
		case HP_NODES :
		case HP_NTHREADS :
		case HP_CROSSCLASS : 
		case HP_OUTVARS : 
		case HP_RUN_DATE : 
		case HP_PORTFOLIO_KEY : 
		case HP_LOAD_SCENARIO_FLG : 
		case HP_EXPORT_LIB : 
		case HP_PORTFOLIO : 
		case HP_NUM_SIMULATIONS :
		case HP_RESULTS_SCEN_DS :
		case HP_RESULTS_SUMMARY_DS : 
		case HP_RESULTS_SCENRES_DS: 
		case HP_CLEAN_CUBE : 
		case HP_DEBUG_ON : 
		case HP_ECON_HISTORICAL : 
		case HP_CUBEWORKSPACEPATH : 
		case HP_UI_DATASET_NAME : 
		case HP_ECON_SIM_DATA : 
		case HP_CURRENCY_CODE : 
		case HP_COUNTERPARTY :
			return "HPRISK";
		
			
		//TODO: Figure out which this is and make this permanent
		case JOB_SUMMARY_REPORT_PATH : 
		case JOB_SUMMARY_REPORT_NM : 
			return "SUMMARY_REPORT";
			
		// POST_EXEC_PRGM has its own label, separate from RUN_INST_POST_EXEC_PGRM, which is an
		// input parameter.
		case POST_EXEC_PRGM :
			return "POST_EXECUTION_PROGRAM";
			
		case REGISTER_SCENARIOS : 
			return "REGISTER_SCENARIOS";
			
		// Any constant not listed above gets an empty string, never null, so callers can store the
		// result without a null check.
		default : 
			return "";
		
		}//switch
		

	}//getValueType

	
}
