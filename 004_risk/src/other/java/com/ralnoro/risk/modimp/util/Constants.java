package com.ralnoro.risk.modimp.util;

/**
 * Shared names, file names, step numbers and limits for model implementation.
 */
public class Constants {

   // Column names to recognize in portfolio data table
   public static final String PORTFOLIO_COLUMN_NAME_PRODUCT = "PRODUCT"; //$NON-NLS-1$
   public static final String PORTFOLIO_COLUMN_NAME_INSTTYPE = "INSTTYPE"; //$NON-NLS-1$
   public static final String PORTFOLIO_COLUMN_NAME_INSTID = "INSTID"; //$NON-NLS-1$
   public static final String PORTFOLIO_COLUMN_NAME_ID = "ID"; //$NON-NLS-1$
   
   public static final String SAS_VARIABLE_CHAR_TYPE = "CHAR"; //$NON-NLS-1$
   public static final String SAS_VARIABLE_NUM_TYPE = "NUM"; //$NON-NLS-1$

   public static final String CODEGEN_PREFIX = "MIPGeneratedCode"; //$NON-NLS-1$
   public static final String CODEGEN_SASFILE = CODEGEN_PREFIX + ".sas"; //$NON-NLS-1$
   public static final String CODEGEN_EXECUTION_LOGFILE = "MIPCodeExecution.log"; //$NON-NLS-1$
   public static final String CODEGEN_EXECUTION_ERRORS = "MIPCodeExecution_Errors.log"; //$NON-NLS-1$
   public static final String CODEGEN_GENERATION_LOGFILE = "MIPCodeGeneration.log"; //$NON-NLS-1$
   public static final String CODEGEN_GENERATION_ERRORS = "MIPCodeGeneration_Errors.log"; //$NON-NLS-1$
   public static final String CODEGEN_SUMMARY = CODEGEN_PREFIX + "Summary.pdf"; //$NON-NLS-1$
   
   public static final String SCEN_RESULTS_DATASET_NAME = "scenresults"; //$NON-NLS-1$ 
   public static final String SCEN_RESULTS_TABLE_NAME = SCEN_RESULTS_DATASET_NAME + ".sas7bdat"; //$NON-NLS-1$
   public static final String SCEN_SUMMARY_DATASET_NAME = "summary"; //$NON-NLS-1$ 
   public static final String SCEN_SUMMARY_TABLE_NAME = SCEN_SUMMARY_DATASET_NAME + ".sas7bdat"; //$NON-NLS-1$
   
   public static final String CODEGEN_STATUS_DS = "codeGenStatus"; //$NON-NLS-1$
   
   // Definition of all the possible steps
   public static final int CODE_EXEC_STEP_ENV_CREATE = 1;
   /**
    * The steps are numbered 1 to 4 in order, each one more than the last.
    */
   public static final int CODE_EXEC_STEP_HPRISK_INVOKE = CODE_EXEC_STEP_ENV_CREATE + 1;
   public static final int CODE_EXEC_STEP_WRITE_SUMMARY = CODE_EXEC_STEP_HPRISK_INVOKE + 1;
   public static final int CODE_EXEC_STEP_COMPLETED = CODE_EXEC_STEP_WRITE_SUMMARY + 1;
   
   /**
    * The completed step also gives the expected step count, here 4. A new step added before
    * completion must keep this true.
    */
   public static final int CODE_EXEC_EXPECTED_STEP_TOTAL = CODE_EXEC_STEP_COMPLETED;
   
   /** Name of the property holding the server context path to the mid tier */
   public static final String SERVER_CONTEXT_PROPERTY = "risk.server.context";
   
   // Minimum number of horizons for valid definition of run instance
   public static final int MIN_HORIZONS = 1;
   // Maximum number of horizons for valid definition of run instance
   public static final int MAX_HORIZONS = 1000;
   
   //Minimum number of simulations for valid definition of run instance
   public static final int MIN_SIMULATIONS = 0;
   //maximum number of simulations for valid definition of run instance
   public static final long MAX_SIMULATIONS = 2147483647;
   
   public final static String PROGRESS_KEY_SEPARATOR="::";
   /**
    * This gives "completed::", the prefix a progress key carries in the final state.
    */
   public final static String FINAL_STATE_IDENT ="completed" + PROGRESS_KEY_SEPARATOR;
   
   /** Suffix to add to progress key to derive the L10N key for i18n execution status messages  */
   public final static String PROGRESS_KEY_SUFFIX = ".fmt";
   /** Prefix prepended to L10N progress key stored in the messages file to derive the message added to the log file */
   public final static String PROGRESS_MSG_PREFIX = "Execution.Progress.Msg.";
   
   /** A suffix for Risk Cube descriptor file names, such as cubedesc1.rskcdesc  */
   public static final String CUBE_FILE_SUFFIX = ".rskcdesc";
   /** Format for constructing the Risk Cube logical name conventionally */
   public static final String CUBE_DEFAULT_NAME_FORMAT = "%s";
   /** Format for constructing the Risk Cube descriptor file name conventionally */
   public static final String CUBE_FILE_FORMAT = "%s" + Constants.CUBE_FILE_SUFFIX;
   
   public static final String SUMMARY_REPORT_CONFIG = "jobsummaryrptcfg";
   public static final String EXECUTION_SUMMARY_REPORT = "MIPExecutionSummary.pdf";
   
   // Macro variables for capturing start time & end time of the job.
   public static final String JOB_START_TIME_MACRO_VAR = "job_start_time";
   public static final String JOB_END_TIME_MACRO_VAR = "job_end_time";
   
   // The OK return code, as a String
   public static final String OK_SYSERR_STR = "0";
}
