package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.codegen.generators.HPRiskGenerator;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.domain.RunInstanceCodeGenSpec;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/*******************************************************************************
 * Generates the SAS code that invokes HPRisk for a RunInstanceCodeGenSpec object.
 */

public class RunInstanceCodeHpRiskGenerator extends RunInstanceCodeGenerator {
  //**************Members*************************

  /** Segment name used for the HPRisk program code */
  protected static final String CODE_SEQ_HPRISK_NAME        = "codeGen_hpriskCode";

  /** Segment name used for the scenario load program code */
  protected static final String CODE_SEQ_SCENARIOS_NAME     = "codeGen_scenarioLoadCode";

  /**
   * Returns the name used to describe the output
   */
  protected String              cubeDescriptor = null;

  protected GridConfigurationService gridConfigurationService;

  /** Stores values of the RunInstanceCodeGenSpec so can find output directory to deposit data. */
  protected RunInstanceCodeGenSpec spec;

  /**
   * The source cube information. If null, then no source cube is used.
   */
  protected RunInstanceCodeGenSpec sourceCubeSpec;

  private Logger log = Logger.getLogger( getClass() );
  
  /** As needed store the data HPRiskInputOptions have collected. */
  protected CodeGenHPRiskInput hpRiskInputOptions = null;

  /** Tells code generation that one or more models are differ from existing HPRisk model. */
  protected boolean modelsChanged = true;

  public RunInstanceCodeHpRiskGenerator( ModelGroupMappingRep mapping, RunInstanceCodeGenSpec spec, 
      RunInstanceCodeGenSpec sourceCubeSpec,
      GridConfigurationService gridConfigurationService, CodeGenContext cgContext ) {

    super( spec.getName(), mapping, spec.getPortfolioDataName(), spec.getEconomicDataName(), spec.getInterval(), spec.getRunAsOfDate(), spec.getHorizon(), spec.isDebugOn(),
        cgContext );
    this.gridConfigurationService = gridConfigurationService;
    this.spec = spec;
    this.sourceCubeSpec = sourceCubeSpec;
    // The logged flag is true when there is no source cube, which is the opposite of what the
    // message text says.
    Logger.getLogger( this.getClass() ).debug( "In constructor = is source cube set? " + ( sourceCubeSpec == null ) );


  }

  @Override
  protected String getHeaderText() throws Exception {

    String header = super.getHeaderText( );
    String format = Messages.getString( "code_gen.program.header.details.fmt.txt" );
    // Locale.ENGLISH keeps month abbreviations such as "05Feb2016" the same whatever the server
    // locale is.
    SimpleDateFormat sdf = new SimpleDateFormat( "ddMMMyyyy", Locale.ENGLISH );
    String datestr = sdf.format( spec.getRunAsOfDate() );
    // The argument order must match the placeholders in the header format message.
    return header + "\n\n" + Message.format( format, new Object[] { spec.getEconomicDataName(), spec.getPortfolioDataName(), datestr, spec.getInterval(), spec.getHorizon(), spec.getNumberSimulations() } ) + "\n";
  }

  @Override
  protected String generateBody() throws Exception {

    // log that we are going to start
    this.getCGUserLog().info( '\n' );
    
    //Call parent to generate
    String parentCode = super.generateBody();
    
    // The buffer is sized ahead for the parent code plus room for the HPRisk section.
    StringBuilder code = new StringBuilder( parentCode.length() + 1000 );
    code.append( parentCode );
    long startTime = System.currentTimeMillis();
    
    //Add section for invoking hprisk
    code.append( formatAsMacroSectionComment( Messages.getString( "code_gen.program.invoking.hprisk.txt" ) ) );

    // Add section macro call - make sure to use the macro definition enum
    code.append( generateStatusMacroCode( CodeExecutionStepType.hpriskInvoke ) );

    //Add hprisk call
    String hpriskcode = generateHPRiskCode();
    code.append( hpriskcode );
    // The HPRisk code is also written as its own section file, and the full body still contains
    // the same code.
    writeProgramSegmentFile( hpriskcode, CODE_SEQ_HPRISK_NAME, false );

    //Record sections code generation time
    long endTime = System.currentTimeMillis();
    log.debug( "\ncodeGenTime: hprisk=" + (endTime - startTime) );
    
    //Return full body
    return code.toString();
  }

  public String generateHPRiskCode() throws Exception {

    List<CodeGenError> errors = new ArrayList<>();
    StringBuilder writeCodeInto = new StringBuilder( INITIAL_BUFFER_CAPACITY );
    Exception failure = null;
    boolean success = false;
    // Generation errors are caught instead of thrown. The program text is still returned, with an
    // error block placed in front of whatever code was produced.
    try {

      // get the inputs object and lets create the gernerator we need
      CodeGenHPRiskInput options = this.getHpRiskInputOptions( errors );
      HPRiskGenerator cg = new HPRiskGenerator( getCodeGenContext(), gridConfigurationService, this.isDebugOn() );
      cg.setCodeGenerationErrors( errors );

      //run generator
      success = cg.generateHPRiskCode( writeCodeInto, options );

    } catch ( Exception e ) {
      failure = e;
    }
    StringBuilder errorBuffer = new StringBuilder();
    // An error block is written if the generator returned false, gathered any errors, or threw.
    if ( !success || errors.size() > 0 || failure != null ) {
      writeErrorMsgBuffer( createHPRiskCodeGenError( failure, errors ), errorBuffer );
    }
    return errorBuffer.toString() + "\n" + writeCodeInto.toString();
  }

  /**
   *
   *
   * @param e exception raised during generation, may be null
   * @param errors errors collected during generation
   * @return CodeGenError for the errors passed in or a generic error if the errors var is empty.
   */
  private CodeGenError createHPRiskCodeGenError( Exception e, List<CodeGenError> errors ) {

    // There is always one top-level hpRiskMacroGenFailed error. Collected errors, if any, are
    // attached as its causes.
    CodeGenError error = new CodeGenError( CodeGenErrorType.hpRiskMacroGenFailed, e, ( String ) null );
    if ( errors == null || errors.size() == 0 ) {
      return error;
    }
    error.setCauses( errors );
    return error;
  }

  public RunInstanceCodeGenSpec getRunInstance() {
    return this.spec;
  }

  public String getCubeDescriptor() {
    if ( this.cubeDescriptor != null ) {
      return this.cubeDescriptor;
    }
    String cubeName = getRunInstance().getCubeDescriptor();
    if ( isEmpty( cubeName ) ) {
      // When the spec has no descriptor, the run instance name is used. The value is cached after
      // the first call.
      cubeName = String.format( "%s", getRunInstance().getName() );
    }
    this.cubeDescriptor = cubeName;
    return this.cubeDescriptor;
  }

  protected Integer getNumberSimulations( ) {
    return getRunInstance().getNumberSimulations() ;
  }

  /**
   * After writing the output file record the location and code back to the run instance.
   * @param code Program code to write
   *
   * @throws CodeGenException If code generation failure
   */
  @Override
  protected String writeProgramFile( String code ) throws CodeGenException {

    String filePath = super.writeProgramFile( code );

    // set the file path in the RunInstance so we can display it. 
    RunInstanceCodeGenSpec runInstance = getRunInstance();
    runInstance.setCodeFilePath( filePath );

    // stuff the code as well just in case someone wants to fetch it later.
    runInstance.setCode( code );
    try {
      // Failing to find the output directory does not stop the write. The file path and code have
      // already been recorded.
      runInstance.setOutputDirectoryPath( this.getOutputDirectories().getBaseDirPath() );
    } catch ( Exception e ) {
      // ignore
    }
    return filePath;
  }

  /**
   * Call parent & then add some information from this code generator.
   */
  @Override
  protected void recordConfigArguments() {
    super.recordConfigArguments();

    //Attempt to write to audit log
    try {

      //Create details arguments
      ConfigEntry[] config = { 
          new ConfigEntry( ConfigEntryKeys.RUN_INST_CUBE_DESCRIPTOR, getCubeDescriptor() )
          , new ConfigEntry( ConfigEntryKeys.RUN_INST_NUM_SIMULATION, getNumberSimulations() )
        };

      //Write config
      this.recordConfigDataSummary( CodeGenSteps.cgConfigInputData.getMessage(), config );

    } catch ( Exception e ) {
      log.error( "Config data failed to write.", e );
    }
  }

  /**
   * Returns the inputs needed by this specific HPRisk Generator.
   *
   * @return CodeGenHPRiskInput the inputs needed by this specific HPRisk Generator.
   */
  public CodeGenHPRiskInput getHpRiskInputOptions( List<CodeGenError> errors ) throws Exception {

    // Built once and reused. Errors reported on later calls are not added to the passed list.
    if ( this.hpRiskInputOptions == null ) {
    	List<String> crossClassNames = new CaseInsensitiveList( getCrossClassVarNamesFromRiskEnv() );
    	// Matching ignores case. InstID is added only when neither InstID nor id is present, so
    	// the cube always has an instrument identifier.
    	if ( !crossClassNames.contains( "InstID" ) && !crossClassNames.contains( "id" )  ) {
        crossClassNames.add( "InstID" );
      }
      
      //Get portfolio product key for cube name
      String portfolioKey = this.getPortfolioProductKey( errors );

      //Create input object
      this.hpRiskInputOptions = new CodeGenHPRiskInput( 
          /*runInstanceName*/                     spec.getName()
          , /*cubeDescriptor*/                    spec.getCubeDescriptor()
          , /*cubeOutputDirectoryPath*/           getWorkspaceCubeDirectoryPath()
          , /*sourceCubeDescriptor*/              spec.getSourceCubeDescriptor()
          , /*sourceCubeOutputDirectoryPath*/     getWorkspaceSourceCubeDirectoryPath()
          , /*envFullName*/                       this.getEnvFullName()
          , /*riskProjectName*/                   this.getRiskProjectName()
          , /*Librefs*/                           this.getLibrefs()
          , /*econDatasets*/                      this.getEconDatasets()
          , /*portfolioDatasetName*/              this.getPortfolioDatasetName()
          , /*requestDataStatusDatasetName*/      this.getLibrefs().getLogLibname() + '.' + "codeGenStatus"
          , /*crossClassVarNames*/                crossClassNames
          , /*outputRiskVarNames*/                getOutputVarNamesFromRiskEnv()
          , /*Parameter scenarioAsOfDate*/        getRunAsOfDate()
          , /*parameter numberOfSimulations*/     getNumberSimulations().intValue()
          , /*parameter modelsChanged*/           modelsChanged
          , /*parameter removeExistingCube*/      spec.isRemoveCubeEnabled()
          , /*portfolioProductKey*/               portfolioKey  // the product column name in the portfolio table
        );

    }
    return this.hpRiskInputOptions;
  }

  /**
   * Returns the cube directory path for a source cube. This will be empty unless this run instance was initialized with a source cube definition.
   *
   * @return path to a source cube data or an empty string if not initailized for use.
   * @throws Exception model imp specific exceptions
   */
  protected String getWorkspaceSourceCubeDirectoryPath( ) throws Exception {

    log.debug( "source cube is  " + ( this.sourceCubeSpec == null ? " null " : " not null" ) );
    if ( this.sourceCubeSpec == null ) {
      // An empty string, not null, means there is no source cube.
      return "";
    }
    log.debug( "source cube desciptor=>" + sourceCubeSpec.getCubeDescriptor() + "<  name=>" + sourceCubeSpec.getName() + "<" );
    String sourceCube = sourceCubeSpec.getCubeDescriptor();
    if ( isEmpty( sourceCube ) ) {
      return "";
    }
    if ( isEmpty( sourceCubeSpec.getName() ) ) {
      return "";
    }

    // Gets the directory path for san source cube.
    OutputLocation outputLocation = this.getDirectoryService().getOutputDirectories( sourceCubeSpec.getName(), false );
    log.debug( "Source cube instance name=>" + sourceCubeSpec.getName() + "<  cube=>" + sourceCubeSpec.getCubeDescriptor() + "< " + "  workspace path=>" + outputLocation.getOutputCubeDirPath() + "<" );
    return outputLocation.getOutputCubeDirPath();
  }

  /**
   * Return the path to the Cube data.
   *
   * @return the path to the cube
   * @throws Exception model imp specific exceptions
   */
  protected String getWorkspaceCubeDirectoryPath( ) throws Exception {

    OutputLocation outLocation = this.getOutputDirectories();
    String cubeWorkspacePath = outLocation.getOutputCubeDirPath();
    String macroOut = this.getMacroOutputDirVar();
    if ( !isEmpty( macroOut ) ) {
      String outpath = outLocation.getOutputDirPath();
      // If the output root is a prefix of the cube path, it is replaced with the macro reference.
      // For example, with root /r/out and cube /r/out/cube and macro MI_RUN_INSTANCE, the result
      // is &MI_RUN_INSTANCE/cube.
      macroOut = '&' + macroOut;
      if ( cubeWorkspacePath.startsWith( outpath ) ) {
        cubeWorkspacePath = macroOut + cubeWorkspacePath.substring( outpath.length() );
      }
    }
    return cubeWorkspacePath;
  }

  public void setHpRiskInputOptions( CodeGenHPRiskInput hpRiskInputOptions ) {

    this.hpRiskInputOptions = hpRiskInputOptions;
  }

}
