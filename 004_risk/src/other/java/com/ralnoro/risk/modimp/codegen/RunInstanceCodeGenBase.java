package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.generators.CodeGenBaseHelper;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLogForServerAppender;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.services.DirectoryService;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modinv.rest.reps.RiskVarTypeEntityRep;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.svcs.workspace.client.types.MakeDirectory;
import com.ralnoro.svcs.workspace.client.types.MakeDirectoryResponse;

import java.sql.Date;
import java.util.List;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.RootLogger;

/*******************************************************************************
 * Provides classes with common behavior associated with generating SAS code from a RunInstanceCodeGenSpec object.
 * Supports the mechanics of providing an output directory for code generation and to opening and closing output files. In addition it
 * defines properties the are relevant to generating any SAS code which acts on the RunInstanceCodeGenSpec.
 *<pre>
 * 
 CodeExecutionLogFile    = /MI_ROOT/appTemp/_secure_myproject_20160205T101255/log/generateCode20160205T1329145.1699.log  
 Execution Log Library Name = IMPLOG

<br><br>Macro variables used for various paths:<br>
MI_ROOT   macro variable defines the application temp directory<br>
MI_INPUT_DATA defines the path for the data used by the app<br>
MI_RUN_INSTANCE defines the path for the running instance<br>

There are two possible directory structures and all can be macro based on the MI_ROOT macro variable defined by the 
model-imp generated SAS code. In multi-user deployment this variable will point appTemp directory. In single user mode
this variable will point to the users HOME directory.

Multi-User mode
<pre>
The CodeExecutionLogFile should be stored in a private (secure) directory under the appTemp directory.  
The appTemp directory is in a read/write area of the file system accessible to worker instances of the server. 
For example, /MI_ROOT/appTemp/_secure_&RI_NAME/log/generateCode________.log. 
The naming of the file is used by the viewing log functionality to help locate a log file given a name. 
The log directory in the path allows all logs related to code generation to be in one place. 
The _secure_&RI_NAME ensures the CodeExecutionLogFile will not be overwritten by program code associated with another running instance.

With only the above information we can define the other files needed to generate, execute and log the generated code.

InputDataDirPath
The project input data resides in the directory 

/MI_INPUT_DATA/projectInputs.
<br> 
RunInstanceOutputDirPath 
The RunInstance data resides in the directory 
/MI_RUN_INSTANCE/out/runInstance_&RI_NAME

The project for a given implementation is a sub-directory of the projectInputs directory. The name of the project comes from the project table.

RunInstanceOutputDirPath
SAS Code Files
/MI_RUN_INSTANCE/code
Log Files
/MI_RUN_INSTANCE/log
CSV Monitor Files
/MI_RUN_INSTANCE/monitor
SAS Generated Data Files
/MI_RUN_INSTANCE/data
Other Generated Files
/MI_RUN_INSTANCE/other
Miscellaneous Files
/MI_RUN_INSTANCE/misc 



*
<br><br>Library references for use in generated SAS code
Whenever possible we want to explicitly define the libraries referenced in the code to enable code generation to work with
disparate project data. If the code does not explicitly define the libraries we will run into issues running with arbitrary project data unless we the engine
to only run against ad-hoc prject data which would render the project data input functionality useless. <br>

The elements in this table are: 
<table cellpadding='4' cellspacing='0' border='0' >
<tr bgcolor='#e0e0e0'><td><B><U>Name</U></B></td><td><B><U>Macro Var</U></B></td><td><B><U>Usage</U></B></td><td><B><U>Value</U></B></td><td><B><U>Comments</U></B></td></tr>
<tr bgcolor='#rowdeepodd_color'><td>input</td><td>MI_INPUT_LIB</td><td>Generated</td><td>/MI_INPUT_DATA/projectInputs/&PROJECT</td><td>Points to the project instance data directory</td></tr>
<tr bgcolor='#rowdeepeven_color'><td>ri_output</td><td>MI_RI_OUTPUT_LIB</td><td>Generated</td><td>/MI_RUN_INSTANCE/out/runInstance_&RI_NAME/data</td><td>Points to the run instance data directory</td></tr>
<tr bgcolor='#rowdeepodd_color'><td>log</td><td>MI_LOG_LIB</td><td>Generated</td><td>/MI_RUN_INSTANCE/log</td><td>Points to the run instance log directory. Created once before procedureExecutionStart and used for all log data</td></tr>
<tr bgcolor='#rowdeepeven_color'><td>cube</td><td>MI_CUBE_LIB<td>Generated</td><td>/MI_ROOT/appTemp/_secure_&RI_NAME</td></td><td>Stores the cube in private dir</td></tr>
<tr bgcolor='#rowdeepodd_color'><td>code</td><td>MI_CODE_LIB</td><td>Generated</td><td>/MI_RUN_INSTANCE/code<td></td><td>Stores all the generated SAS code in the code directory</td></tr>
</table>
<br>
LOG
The log library is used to store all the step related log files along with the final procedureExecutionStart log file.
Generated log files include a status chart as well as full logs for each stage of the execution.

The generated code picks up the log file the user model-implementer has configured for the run instance. <br>
All the generated log files reside in this directory <br>
/MI_RUN_INSTANCE/log


CODE
All generated code files are stored in this directory: <br>
/MI_RUN_INSTANCE/code



*</pre>


 *
 * @see CodeGenLibrefs
 */

public class RunInstanceCodeGenBase extends CodeGenBaseHelper {
	/**
	 * Per-class diagnostic logger, kept apart from the user-facing code generation log returned by
	 * getCGUserLog.
	 */
	Logger log = Logger.getLogger(getClass());
  //----------------- Class Properties ----------------------------//
  /** static cube counter used to calculate the next unique name in the current JVM */
  protected static int                              cubeCounter                           = 0;

	/**
	 * The base name used for output files.
	 */
	protected String                                  outputBaseName                        = null;

	/**
	 * Contains the output directory paths used by this runinstance so we can find all the
	 * output files.
	 */
	protected OutputLocation outputDirs = null;

  /** Directory for the individual program section files; set on first lookup. */
  protected String                                  programDebugFilePath;

  /** Appender that manages the log for code generation */
  protected CodeGenLogForServerAppender             codeGenerationLogAppender;

	/**
	 * Logger for messages intended for the generate code  user log. We create this, instead of using the log from the
	 * supplied CodeGenContext, because the requirements for the log are very specifically defined as a CRS.
	 * In particular we want a custom appender.
	 */
	private Logger logForServerCodeGen = null;

  /** Name of the configuration summary dataset. */
  protected String                                  configDatasetName                 = null;

	/** If a macro variable is used to define the root of the temp directory use this */
	private String                                    macroRootVar                               = "MI_ROOT";

	/** If a macro variable is used to define the location of the input data directory use this */
	private String                                    macroInputDirVar                           = "MI_INPUT_DATA";

	/** If a macro variable is used to define the location of the output directory use this */
	private String                                    macroOutputDirVar                          = "MI_RUN_INSTANCE";

  /** Contains the paths of all the econ datasets used. */
  protected EconDatasets    econDatasets                = new EconDatasets();

  /** Contains the library references used by generated code. */
  protected CodeGenLibrefs                          librefs                               = new CodeGenLibrefs();

	/** Name of the dataset that has variable use by portfolio datasets. Must match the input grammar and naming convention. */
	protected String                                  portReadVarDS                     = "portdata_readvars";

	/** Name of the dataset that has variable use by output datasets. Must match the input grammar and naming convention. */
	protected String                                  outvarReadVarDS                   = "output_readvars";

	/** Name of the dataset that maps products to model groups. Must match the input grammar and naming convention. */
  protected String                                  productGroupMapDS                 = "groups";

	/** Name of the dataset that maps model groups to models. Must match the input grammar and naming convention. */
  protected String                                  groupModelMapDS                   = "models";

	/** Name of the dataset that details the output variables used by a model-imp project. Must match the input grammar and naming convention. */
  protected String                                  varIndexDS                        = "riskvaridx";

	/** Name of the dataset that has information on how to write data. Must match the input grammar and naming convention. */
  protected String                                  writeVarDS                        = "writevards";

	/** Name of the dataset that has information on how to link field names to the final name to write to. Must match the input grammar and naming convention. */
  protected String                                  writeVarRefDS                     = "writevarrefds";

  /** Must match the name in the riskoutparser.sas file. */
  protected String                                  envShortName                      = "risk_env";

  /** Must match the project name in the riskoutparser.sas file. */
  protected String                                  riskProjectName                   = "mipProject";

  /** Defines the combination of model group, models and portfolio the user wants to invoke HPRisk for. */
  protected ModelGroupMappingRep                    modelGroupMapping                 = null;

  /** Name of the job as provided by the user. */
  protected String                                  jobName;

  /** Name of the portfolio dataset associated with this run instance */
  protected String                                  portfolioDatasetName;

  /** As of date for the run instance data*/
  protected Date                                    runAsOfDate;

  /**Interval Type
   * ex Year, Quarter
   * Needed for cubing exporter
   */
  protected String interval;

  /** Used to control the maximum # of horizons for cube loading */
  protected int                                     maxHorizons                           = -1;

  /** Risk variable types used by this run instance. */
  private List<RiskVarTypeEntityRep>                riskVariables;

	//----------------- END Class Properties ----------------------------//

	public RunInstanceCodeGenBase( String jobName, ModelGroupMappingRep mapping, String portfolioDataName,
	    String economicDataName, String interval, Date runAsOfDate, int maxHorizons, CodeGenContext codeGenContext,
	    boolean isDebugOn ) {
    // The base helper gets the context first, so getCodeGenContext is ready before anything here
    // uses services or the user log.
    super( codeGenContext, isDebugOn );

    this.maxHorizons = maxHorizons;
    this.jobName = jobName;
    this.modelGroupMapping = mapping;
    this.portfolioDatasetName = portfolioDataName;
    // Only the original economic dataset name is recorded here. The rest of the EconDatasets paths
    // stay unset until later code fills them in.
    econDatasets.setOriginalDatasetName( economicDataName );
    this.interval = interval;
    this.runAsOfDate = runAsOfDate;
	}

	/**
	 * Returns the LIBREF names used in generating SAS code. The creation methods which will create the SAS
	 * LIBNAME statements are in this class.
	 *
	 * @return LIBREF information used for the RunInstanceCodeGenSpec
	 */
	public CodeGenLibrefs getLibrefs() {
		// Returns the live instance rather than a copy. Changes made through it, such as
		// setEnvLibname from setEnvFullName, are seen by every later caller.
		return librefs;
	}

	 /** The expected number of macro invocations. Used for reporting. Not designed to be exact! */
  protected int totalExpectedMacroSteps = 4;

  /**
   * Returns the expected number of macro steps that can be generated.
   * @return Returns the total number of expected macro steps.
   */
  protected int getTotalExpectedMacroSteps() {
    // This is only an estimate for progress reporting. Nothing here relies on it matching the real
    // number of macro calls.
    return totalExpectedMacroSteps;
  }

  /**
   * Sets the expected number of macro steps that can be generated.
   *
   * @param expected Returns the total number of expected macro steps.
   */
  protected void setTotalExpectedMacroSteps( int expected ) {
    totalExpectedMacroSteps = expected;
  }

	/**
	 * Gets the varIndexDS name which defines the output location for vars that are not in the final cube or cube load.
   *
   * The name is in the form of [work.]varIndexDS.
	 *
	 * @return varIndexDS name
	 */
  public String getVarIndexDS() {
    return varIndexDS;
  }

	/**
	 * Sets the varIndexDS name which defines the output location for vars that are not in the final cube or cube load.
   *
   * The name is in the form of [work.]varIndexDS.
	 */
  public void setVarIndexDS( String dsName ) {
    this.varIndexDS = dsName;
  }

	/**
	 * Gets the writeVarDS name which defines the write methods used to output values.
   *
   * The name is in the form of [work.]dsName.
	 *
	 */
  public String getVarWriteDS() {
    return writeVarDS;
  }

	/**
	 * Sets the writeVarDS name which defines the write methods used to output values.
   *
   * The name is in the form of [work.]dsName.
	 */
  public void setVarWriteDS( String dsName ) {
    this.writeVarDS = dsName;
  }

	/**
	 * Gets the writeVarRefsDS name which defines the references used to match an output field to the name of the output.
	 * It also can contain an optional output path used for the field.
   *
   * The name is in the form of [work.]dsName.
	 *
	 */
  public String getVarWriteRefsDS() {
    return writeVarRefDS;
  }

	/**
	 * Sets the writeVarRefsDS name which which defines the references used to match an output field to the name of the output.
	 * It also can contain an optional output path used for the field.
   *
   * The name is in the form of [work.]dsName.
	 */
  public void setVarWriteRefsDS( String dsName ) {
    this.writeVarRefDS = dsName;
  }

  public String getPortReadVarDS() {
		return portReadVarDS;
	}

	public void setPortReadVarDS( String portReadVarDS ) {
		this.portReadVarDS = portReadVarDS;
	}

	public String getOutvarReadVarDS() {
		return outvarReadVarDS;
	}

	public void setOutvarReadVarDS( String outvarReadVarDS ) {
		this.outvarReadVarDS = outvarReadVarDS;
	}

	/**
	 * Returns the model group mapping used with this RIs
	 * Only 1 is supported today and it can be null.
	 *
	 * @return ModelGroupMappingRep other null.
	 */
	public ModelGroupMappingRep getModelGroupMapping() {
		return modelGroupMapping;
	}

	/**
	 * Sets the model group mapping used with this RIs
	 * Only 1 is supported today and it can be null.
	 *
	 * @param modelGroupMapping ModelGroupMappingRep or null.
	 */
	public void setModelGroupMapping( ModelGroupMappingRep modelGroupMapping ) {
		this.modelGroupMapping = modelGroupMapping;
	}

  public String getModelGroupToModelMappingDS() {
    return groupModelMapDS;
  }

	public void setModelGroupToModelMappingDS( String groupModelMapDS ) {
		this.groupModelMapDS = groupModelMapDS;
	}

  public String getRiskProjectName() {
    return riskProjectName;
  }

	public void setRiskProjectName( String prj ) {
		this.riskProjectName = prj;
	}

	/**
	 * Gets the name of the dataset containing configuration related information.
	 * If the configuration details dataset is not set then it will set it to a default value.
	 * If the getLibrefs().getOutputLibname() returns non-null then it returns this value in the form
	 * of outputLibname.ConfigSummary
	 *
	 *
	 * @return [tablename]
	 */
	public String getConfigDatasetName() {
    if ( configDatasetName == null ) {
			// This is worked out once and cached. If the output libname is still null at that
			// moment, the cached name becomes "null.ConfigSummary" and later libref changes do not
			// update it.
			configDatasetName = getLibrefs().getOutputLibname() + ".ConfigSummary";
    }
    return configDatasetName;
  }

	public void setConfigDatasetName( String configDatasetName ) {
    this.configDatasetName = configDatasetName;
	}

  protected void setInterval( String i ) {
		interval = i;
	}

	protected String getInterval() {
		return interval;
	}

	/**
	 * Returns the maximum number of horizons to generate code for. A value of 0 or less means the
	 * entire number of horizons are generated. Anything else means the intial number of horizons used in
	 * the PMQ will be generated.
	 *
	 * @return number of horizons to use
	 */
	public int getMaxHorizons() {
    // A value of 0 or less, including the constructor default of -1 when passed through, means all
    // horizons are used.
    return maxHorizons;
  }

  /**
   * Sets the maximum number of horizons to generate code for. A value of 0 or less means the
   * entire number of horizons are generated. Anything else means the intial number of horizons used in
   * the PMQ will be generated.
   *
   *
   * @param maxHorizons maximum number of horizons
   */
  public void setMaxHorizons( int maxHorizons ) {
    this.maxHorizons = maxHorizons;
  }

  public String getProductGroupMapDS() {
    return productGroupMapDS;
  }

	public void setProductGroupMapDS( String productGroupMapDS ) {
		this.productGroupMapDS = productGroupMapDS;
	}

  /** Gets the name (description) of the run instance. */
  protected String getName() {
    return this.jobName;
  }

	/** Sets the name (description) of the run instance. */
	protected void setName( String jname ) {
	  this.jobName = jname;
	}

  /** Gets the name of the portfolio dataset */
  protected String getPortfolioDatasetName() {
    return this.portfolioDatasetName;
  }

	/** Sets the name of the portfolio dataset */
	protected void setPortfolioDatasetName( String pdn ) {
	  this.portfolioDatasetName = pdn;
	}

	/** Gets the as of date from the Run Instance. */
	protected Date getRunAsOfDate() {
	  return this.runAsOfDate;
	}

	/** Sets the as of date from the Run Instance. */
	protected void setRunAsOfDate( Date d ) {
	  this.runAsOfDate = d;
	}

  /**
   * Returns the full name of the environment file associated with a project.
   * @return null if not defined yet. Otherwise in the form lib.environmentFile
   */
  public String getEnvFullName() {
    // Both the libname and the short name must be non-empty. If either is missing the result is
    // null, never a partly formed "lib." or ".name".
    String libname = getLibrefs().getEnvLibname();
    String envShortName = getEnvShortName();
    if ( isEmpty( libname ) ) {
      return null;
    }
    if ( isEmpty( envShortName ) ) {
      return null;
    }
    return libname + "." + envShortName;
  }

	/**
	 * Sets the name of the dataset where the library is defined. Can pass in null or "" to erase the value.
	 * <p>
	 * The partialName can be in the form of:
	 * <ul>
	 * <li>&lt;env[ironment name]LibRef, shortEnvFileName
	 * <li>shortEnvFileName
	 * </ul>
	 * Examples of valid names: <br>
  	 * <ul>
  	 * <li>mib.dataFileName <b>=> mib, dataFileName</b>
  	 * <li>dataFileName <b>=> work, dataFileName</b>
  	 * </ul>
	 * </p>
	 *
	 * @param envFullName Library qualified dataset name or just dataset name
	 */
	public void setEnvFullName( String envFullName ) {
	  // A null or empty argument clears only the short name. The env libname already held in
	  // librefs is left as it was.
	  if ( isEmpty( envFullName ) ) {
	    this.envShortName = null;
	  } else {
      // The regex splits on a literal dot. Any text after a second dot is dropped, so "a.b.c"
      // becomes lib "a" and name "b".
      String[] parts = envFullName.split( "\\." );
			// An unqualified name, or a name with an empty library part such as ".ds", falls back
			// to the WORK library.
			String libname = "WORK";
			// Covers "ds" (one part) and "ds." (empty second part). In both cases the first part
			// is used as the short name with the WORK libname.
			if ( parts.length < 2 || isEmpty( parts[1] ) ) {
        this.envShortName = parts[0];
      } else {
				if ( !isEmpty( parts[0] ) ) {
          libname = parts[0];
        }
				this.envShortName = parts[1];
			}
			// The libname is written to librefs even when it is the default WORK, which replaces
			// any libname set earlier.
			getLibrefs().setEnvLibname( libname );
	  }
	}

  /**
   * Sets the name of the environment short file name. This is name without the library.
   */
  public void setEnvShortName( String name ) {
    // An empty string is stored as null, so getEnvFullName only has to deal with null and
    // non-empty names.
    if ( isEmpty( name ) ) {
      envShortName = null;
    } else {
      envShortName = name;
    }
  }

  /**
   * Gets the name of the environment short file name. This is name without the library.
   */
  public String getEnvShortName() {
    return this.envShortName;
  }

	protected boolean isOutputDirSet() {
		return outputDirs != null;
	}

	/**
	 * Requests that the workspace server create the directory structure for the code generation files
	 * to the file server for which the user can access the servers file service through their session.
	 * See getOutputDirectories return values for what directories are created.
	 * 
	 * <br> The user log configuration occurs as part of this operation as we need to know what the output paths were
	 * before we can write to user log.<br>
	 *
	 * @throws Exception All exceptions are passed directly back to the calling method. The exception messages are fully defined
	 * and returned to the end user for consumption.
	 */
	public void createOutputDirectories() throws Exception {
		// The user log is obtained first because getCGUserLog creates codeGenerationLogAppender.
		// The appender calls below would throw a NullPointerException without it.
		Logger clog = getCGUserLog();
		try {
			getCGUserLog().info( CodeGenSteps.cgOutputDirCreate.getMessage() );
			// Passing true asks the directory service to create the directories rather than only
			// look them up. getWorkspaceSourceCubeDirectoryPath passes false for the same call.
			this.outputDirs = getDirectoryService().getOutputDirectories( getName(), true );
			// outputDirs must already be set before the two path lookups below. Otherwise
			// getOutputDirectories would call back into this method and loop.
			codeGenerationLogAppender.setOutputDirCreated( true );
			codeGenerationLogAppender.setGenerateCodeErrorLogFilePath( this.getGenerateCodeErrorLogFilePath() );
			codeGenerationLogAppender.setGenerateCodeLogFilePath( this.getGenerateCodeLogFilePath() );
			clog.info( String.format( Messages.getString( "code_gen.logmsg.outputDirectoryPath.fmt.txt" ),
	        this.outputDirs.getBaseDirPath() ) );
		} catch ( Exception e ) {
			clog.error( CodeGenSteps.cgOutputDirCreate.getFailureMessage() + ' ' + e.getMessage(), e );
			// The exception is rethrown after logging. Called through getOutputDirectories, the
			// same failure is logged a second time by that method.
			throw e;
		}
	}

	/**
	 * Method called to create or lookup the output directories.
	 * 
	 * @return OutputLocation that describes the output directories for Base code generation.
	 * @throws Exception All exceptions are passed directly back to the calling method. The exception messages are fully defined
	 * and returned to the end user for consumption.
	 */
	public OutputLocation getOutputDirectories() throws Exception {
		Logger clog = getCGUserLog();
		try {
			// Directories are created at most once for each instance. After that the cached
			// location is returned, including one set through setOutputDirectories.
			if ( this.outputDirs != null ) {
				return this.outputDirs;
			}
			// need to go create the directories and setup the log path
			this.createOutputDirectories();
			return this.outputDirs;
		} catch ( Exception e ) {
			clog.error( CodeGenSteps.cgOutputDirCreate.getFailureMessage() + ' ' + e.getMessage(), e );
			throw e;
		}
	}

  /**
   * Lets you set the output directories.
   * 
   * @param o OutputLocation that describes the output directories for Base code generation.
   * @throws Exception All exceptions are passed directly back to the calling method. The exception messages are fully defined
   * and returned to the end user for consumption.
   */
  public void setOutputDirectories( OutputLocation o ) throws Exception {
    this.outputDirs = o;
  }

  /**
   * Returns the full path for a file or directory that is a child of the parent path. The file does NOT have to exist.
   *
   * @param parentDir Directory the file would go in
   * @param childElement Name of a direct child element (no wildcards)
   * @return Full path to the child element
   */
	public String getFileFullPath( String parentDir, String childElement ) throws Exception {
    // Each call goes to the workspace file service, so the path is built by the server's rules and
    // not by joining strings locally.
    FileServiceInterface fileService = getFileService();
    FullName fname = new FullName();
    fname.setParentName( parentDir );
    fname.setShortName( childElement );
    FullNameResponse resp = fileService.fullName( fname );
    return resp.getFullPath();
  }

  /**
   * Gets the full path to the output file, creating the output directories if needed.
   *
   * @return full path to the output file.
   */
  public String getProgramFilePath() throws Exception {
		return getOutputDirectories().getSASProgramFilePath();
  }

	/**
	 * Gets the full path to the output log, creating the output directories if needed.
	 *
	 * @return full path to the output file.
	 */
	public String getLogFilePath() throws Exception {
		return getOutputDirectories().getCodeExecutionLogFilePath();
	}

	/**
	 * Gets the full path to the code generation log, creating the output directories if needed.
	 *
	 * @return full path to the output file.
	 */
	public String getGenerateCodeLogFilePath() throws Exception {
		return getOutputDirectories().getCodeGenerationLogFilePath();
	}

	/**
	 * Gets the full path to the code generation error log, creating the output directories if needed.
	 *
	 * @return full path to the output file.
	 */
	public String getGenerateCodeErrorLogFilePath() throws Exception {
		return getOutputDirectories().getCodeGenerationErrorLogFilePath();
	}

  /**
   * Creates the program debug directory which is the sub directory of the output program directory
   * which will contain the individual program file sections.
   */
  protected String getProgramDebugFilePath() throws Exception {
    // The result is cached, including the fallback path. A failure is therefore not retried on
    // later calls.
    if ( programDebugFilePath != null ) {
      return programDebugFilePath;
    }
    try {
      String subdir = "sections";
      String codeBaseDir = getOutputDirectories().getOutputCodeDirPath();
      FileServiceInterface fileService = getFileService();
      this.programDebugFilePath = this.getFileFullPath( codeBaseDir, subdir );
      // The directory is created only if missing. The path returned by the server after creation
      // replaces the one calculated above.
      if ( !fileService.doesFileExist( this.programDebugFilePath ) ) {
        // create the directory
        MakeDirectory md = new MakeDirectory();
        md.setDirectoryName( subdir );
        md.setParentDirectory( codeBaseDir );
        MakeDirectoryResponse mdr = fileService.makeDirectory( md );
        this.programDebugFilePath = mdr.getFullPath();
      }
    } catch ( Throwable t ) {
      // Any failure, including Errors, falls back to the code directory itself, so section files
      // are still written there. If getOutputDirectories throws at this point, that exception is
      // propagated.
      this.programDebugFilePath = this.getOutputDirectories().getOutputCodeDirPath();
    }
    return programDebugFilePath;
  }

	/**
	 * Safe way to get the name of this objects model group mapping.
	 * @return "No model group mapping provided. " if none exists.
	 */
	protected String getModelGroupMappingName() {
		// The null check lets log and message text be built before a mapping has been assigned.
		return modelGroupMapping == null ? "No model group mapping provided. " : modelGroupMapping.getName();
	}

	/**
	 * Returns the risk variable types set for this run instance.
	 */
  public List<RiskVarTypeEntityRep> getRiskVarTypeList() throws Exception {
	  return this.riskVariables;
	}

	/**
	 * Sets the risk variable types for this run instance.
	 *
	 * @param riskVariables risk variable types
	 */
	public void setRiskVarTypeList( List<RiskVarTypeEntityRep> riskVariables ) {
	  this.riskVariables = riskVariables;
	}

	/**
	 *
	 * @see com.ralnoro.risk.modimp.codegen.generators.CodeGenBaseHelper#getCGUserLog()
	 */
	@Override
	public Logger getCGUserLog() {
		if ( logForServerCodeGen == null ) {
			// The logger name is "CodeGen_" plus the job name. A hierarchy of its own gives each
			// instance its own logger, so instances with one job name do not share appenders.
			logForServerCodeGen = new Hierarchy( new RootLogger( Level.DEBUG ) ).getLogger( "CodeGen_" + this.jobName );

			// setup the log files to go to the right output file
			logForServerCodeGen.setAdditivity( false ); // dont inherit from root as we don't want to flow upwards to other logs.
			// Until createOutputDirectories gives the appender file paths and marks the output
			// directory as created, the appender holds messages without paths.
			codeGenerationLogAppender = new CodeGenLogForServerAppender( getDirectoryService() );
			logForServerCodeGen.addAppender( codeGenerationLogAppender );

			// now just to be sure override the usual defaults
			logForServerCodeGen.setLevel( Level.DEBUG );

			// set log on the codeGenContext so everyone who can, can start logging
			super.getCodeGenContext().setUserDisplayableLog( logForServerCodeGen );
		}
		return logForServerCodeGen;
	}

	protected WorkspaceServiceInterface getWorkspaceServiceInterface() {
		return super.getCodeGenContext().getWorkspaceServiceInterface();
	}

	protected DirectoryService getDirectoryService() {
		return super.getCodeGenContext().getDirectoryService();
	}

	protected FileServiceInterface getFileService() throws Exception {
		return super.getCodeGenContext().getWorkspaceServiceInterface().getFileService();
	}

	/**
	 * Flush the log appender if exists
	 */
	protected void flushCGUserLog() throws Exception {
	  // The appender exists only after getCGUserLog has run once, so flushing before that does
	  // nothing.
	  if ( codeGenerationLogAppender != null ) {
	    codeGenerationLogAppender.flushBuffers();
	  }
	}

	/**
	 * If a macro variable is used to define the root of the temp directory use this in place of a absolute
	 * path for the where data is located. 
	 *
	 * @return the macroRootVar
	 */
	public String getMacroRootVar() {
	  return this.macroRootVar;
	}

	/**
	 * If a macro variable is used to define the root of the temp directory use this in place of a absolute
	 * path for the where data is located. 
	 *
	 * @param macroRootVar the macroRootVar to set
	 */
	public void setMacroRootVar( String macroRootVar ) {
	  this.macroRootVar = macroRootVar;
	}


	/**
	 * If a macro variable is used to define where the input data directory is located use this in place of a absolute
	 * path for the where data is located. 
	 *
	 * @return the macroInputDirVar
	 */
	public String getMacroInputDirVar() {
	  return this.macroInputDirVar;
	}

	/**
	 * If a macro variable is used to define where the input data directory is located use this in place of a absolute path for the where data is located.
	 *
	 *
	 * @param macroInputDirVar the macroInputDirVar to set
	 */
	public void setMacroInputDirVar( String macroInputDirVar ) {
	  this.macroInputDirVar = macroInputDirVar;
	}


	/**
	 * If a macro variable is used to define where the output directory is located use this in place of a absolute
	 * path for the where data is located. 
	 *
	 * @return the macroOutputDirVar
	 */
	public String getMacroOutputDirVar() {
	  return this.macroOutputDirVar;
	}

	/**
	 * If a macro variable is used to define the root of the run instance directory use this in place of a absolute
	 * path for the where data is located. 
	 *
	 * @param macroOutputDirVar the macroOutputDirVar to set
	 */
	public void setMacroOutputDirVar( String macroOutputDirVar ) {
	  this.macroOutputDirVar = macroOutputDirVar;
	}

	public EconDatasets getEconDatasets() {
		return econDatasets;
	}

	public void setEconDatasets( EconDatasets econDatasets ) {
		this.econDatasets = econDatasets;
	}

}
