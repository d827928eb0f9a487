package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;
import com.ralnoro.risk.common.session.SessionUtils;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.codegen.generators.CashFlowAnalysisGenerator;
import com.ralnoro.risk.modimp.codegen.generators.EconSplitGenerator;
import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.codegen.generators.JobSummaryReportGenerator;
import com.ralnoro.risk.modimp.codegen.generators.LibrefsGenerator;
import com.ralnoro.risk.modimp.codegen.generators.LoanProductMappingGenerator;
import com.ralnoro.risk.modimp.codegen.generators.MSAScenarioGenerator;
import com.ralnoro.risk.modimp.codegen.generators.ModelGroupGenerator;
import com.ralnoro.risk.modimp.codegen.generators.RiskDataObjectGenerator;
import com.ralnoro.risk.modimp.codegen.generators.RiskMethodGenerator;
import com.ralnoro.risk.modimp.codegen.generators.VariableUtil;
import com.ralnoro.risk.modimp.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modimp.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modimp.codegen.util.CodeGenOutputDatasets;
import com.ralnoro.risk.modimp.codegen.util.CodeGenUtils;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntityWriter;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.codegen.util.UserLibnameCodeGenHelper;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.model.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Extends code generator for the run instance with specifics pertaining to the risk code section.
 */
public class RunInstanceRiskConfigCodeGenerator extends RunInstanceCodeGenBase
{

	protected static final Logger                   log                               = Logger.getLogger( RunInstanceRiskConfigCodeGenerator.class );
	protected static final int                      INITIAL_BUFFER_CAPACITY           = 1000;
	protected static final int                      INITIAL_BUFFER2_CAPACITY          = 2000;
	protected static final int                      INITIAL_BUFFER3_CAPACITY          = 4000;
	protected static final String                   JDBC_STATEMENT_CLOSE_LOGMSG       = "JDBC Statement failed to close. ";

	protected String                                portfolioProductKey               = null;
	protected List<String>                          instrumentVars                    = null;
	protected List<String>                          crossClassVars                    = null;
	protected String                                postProcessMethodNames            = "";
	protected String                                computedMethodNames               = "";
	protected List<String>                          cptyVars                          = null;
	protected List<String>                          mitVars                           = null;
	protected int                                   codeSeqCnt                        = 0;
	protected String                                librefCode                        = null;
	protected String                                macroVarCodeSection               = null;
	protected String                                initCode                          = null;
	protected String                                acutalCubeName                    = null;
	protected String                                gridSetupCode                     = null;

	protected String                                macroCodeSegmentOutputDirVar      = "MI_RUN_CODE";

	/**
	 * Responsible for writing the segments of the generated code to files on the server and keeps track of the generate segment file information.
	 */
	protected CodeSegmentFileHelper                 codeFileWriter                    = null;
	protected String                                readvarsDSList                    = "";
	protected String                                readrefsDSList                    = "";
	protected GridConfigurationService				gridConfigurationService;

	/**
	 * @param spec the specification of the run instance
	 * @param mapping the model group mapping
	 * @param scoringMapping the scoring model group mapping
	 * @param mitigationMapping the mitigation mapping
	 * @param functionSets the function sets used by the run
	 * @param cgContext the code generation context
	 * @param gridConfigurationService the grid configuration service
	 */
	public RunInstanceRiskConfigCodeGenerator(RunInstanceCodeGenSpec spec, ModelGroupMapRep mapping,
			ModelGroupMapRep scoringMapping, MitigationMapRep mitigationMapping, List<String> functionSets, CodeGenContext cgContext,
			GridConfigurationService gridConfigurationService)
	{
		super( spec, mapping, scoringMapping, mitigationMapping, functionSets, cgContext );
		this.gridConfigurationService = gridConfigurationService;
	}

	/**
	 * Generate the code for a job. Ensures programm progress and status informaton is writing to file system and a work space is establish in SAS.
	 * 
	 * @return String containing the contents of the final generated code spanning all sections as necessary for an MIP Batch Job.
	 * @throws Exception Any runtime exception that is encountered in the generation of the program code. fatal errors will generate sas comments inline
	 *             in the program code.
	 */
	public String generateCode() throws Exception
	{
		CodeGenContext ctx = getCodeGenContext();
		ctx.setConfigEntityWriter( new ConfigEntityWriter( ctx.getUserDisplayableLog(), ctx.getSASJDBCConnection(), getLibrefs()
				.getOutputLibname() + "." + getOutputDatasets().getExecConfigSummaryDS() ) );
		writeInfoMsgUserLog( CodeGenSteps.cgStarted.getMessage( getName() ), null );
		// holder for the program code of the run execution.
		StringBuilder code = new StringBuilder( INITIAL_BUFFER3_CAPACITY );
		// holder for the sas code that must be submitted directly to sas.
		StringBuilder codeGenSASJobs = new StringBuilder( INITIAL_BUFFER3_CAPACITY );
		// Set only after createCode returns, so it stays 0 when setup fails before the body is
		// built; the header errors then go at the very start of the code.
		int errorPlacementIndex = 0; // need to retain the original location to
										// insert error messages
		// regardless of root failures or not the locked the sas session is
		// stircly required to ensure not clobbering
		// work space or conurrent exectutions.
		synchronized( ctx.getWorkspaceServiceInterface() )
		{
			// Must come before anything is written, because the code segment writer and the
			// program file path both need the output directories.
			createOutputDirectories(); // need to know where to write header and
										// segments of code before executing code
			try
			{
				// need to have the macro vars and libnames ready before the
				// remaining code is generated.
				generateLibrefCodeAndSetup( codeGenSASJobs );
				codeGenSASJobs.append( generateStatusMacroCode( CodeExecutionStepType.codeGenDataStart ) );
				getPreExecutionProgramCode( codeGenSASJobs );
				// Runs after the libref setup because it records the libref config entries that
				// setup added to getCodeGenConfigs.
				recordConfigArguments();
				// Must come before registedComputedMethods so that the computed methods created
				// for backtesting metrics get registered along with the user-defined ones.
				generateBacktestingMetricComputedMethods();
				registedComputedMethods();
				// Generate the code for the sections with the specific
				// components for the type of the run.
				errorPlacementIndex = createCode( code, codeGenSASJobs );
				codeGenSASJobs.append( generateStatusMacroCode( CodeExecutionStepType.codeGenDataCompleted ) );
				// Submitted to SAS only after the full body has generated without an exception.
				submitSASCode( genreateCodeToCreateEmptyRunStatusTable( getRunStatusDataSetName() ) );
			} catch( Exception e )
			{
				StringBuilder msg = new StringBuilder();
				CodeGenError cge = new CodeGenError( CodeGenErrorType.fatalFailure, e );
				writeErrorMsgUserLog( cge, msg );
				int codeLengthBeforeBanner = code.length();
				handleCriticalError( code, e );
				// resyc the index for the error banner msg so both versions of
				// the code display
				// the fatal code generation message
				if( errorPlacementIndex != 0 )
				{
					// handleCriticalError inserts its banner at index 0, which moves the body
					// right; the saved index is shifted by the banner length. For example, a
					// 120-character banner moves an index of 300 to 420, so the header errors
					// still land after the program header.
					errorPlacementIndex += code.length() - codeLengthBeforeBanner;
				}
			} finally
			{
				try
				{
					if( !isGenerationSuccessful() ) // fatal condition warrents
													// prepending to the error
													// list
					{
						// Runs whether or not an exception was caught, because errors gathered by
						// the generators also mark generation as failed without any exception
						// being thrown.
						code.insert( errorPlacementIndex, generateHeaderErrors() );
					}
					getSpec().setCodeGenSASJobs( codeGenSASJobs.toString() );
					getSpec().setCodeGenRunExecCode( code.toString() );
					writeProgramFile( code.toString() );
					if( isGenerationSuccessful() )
					{
						// The run macro is written only for a successful generation, so a failed
						// program gets no run entry point.
						writeRunItMacroCode();
					}
				} catch( RunInstanceCodeGenException e )
				{
					delMacVars();
					clearLibnames();
					writeCodeGenFinishAndFlushLog();// flush the logs of their
													// contents.
					throw e;
				}
			}
			// The post-execution program is built only after the main program file is written, so
			// a failure here cannot lose the main program.
			if( hasPostExecutionProgram() )
			{
				StringBuilder postExecCode = new StringBuilder( INITIAL_BUFFER_CAPACITY );
				try
				{
					// a non-critical failure
					generatePostExecutionProgramCode( postExecCode );
				} catch( Exception e )
				{
					// merely insert error lines into final output if error
					// occurs
					// do not generate fatal errors, ensure previous results are
					// saved
					StringBuilder msg = new StringBuilder();
					CodeGenError cge = new CodeGenError( CodeGenErrorType.PostExecutionProgramFatalFailure, e );
					writeErrorMsgUserLog( cge, msg );
					// The error text goes at the front of the post-execution code so it is seen
					// before any partial code that was produced.
					postExecCode.insert( 0, msg );

				} finally
				{

					String codeGenpostExecCode = postExecCode.toString();
					getSpec().setCodeGenPostExecCode( codeGenpostExecCode );
					if( !isEmpty( codeGenpostExecCode ) )
					{
						try
						{
							writePostExecutionProgramFile( codeGenpostExecCode );
						} catch( RunInstanceCodeGenException e )
						{
							delMacVars();
							clearLibnames();
							writeCodeGenFinishAndFlushLog();// flush the logs of
															// their contents.
							throw e;
						}
					}
				}
			}
			// Reached only when nothing was rethrown; the macro variables and librefs created in
			// the shared SAS session are removed while the workspace lock is still held.
			delMacVars(); // remove code generation macros
			clearLibnames();
		}
		// Flushing and the completion message happen outside the lock because they do not touch
		// the SAS workspace.
		writeCodeGenFinishAndFlushLog(); // flush the logs of their contents.
		writeInfoMsgUserLog( CodeGenSteps.cgCompleted.getMessage( getName() ), null );
		return code.toString();
	}

	private String generateHeaderErrors()
	{
		StringBuilder er = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		List<CodeGenError> allCodeGenErrors = getCodeGenerationErrors();
		CodeGenError cge = new CodeGenError( CodeGenErrorType.rootFailure );
		cge.setCauses( allCodeGenErrors );
		er.append( getSASCommentFormatter().formatCodeError( formatCodeGenErrorsToString( Arrays.asList( cge ), "" ) ) );
		// The abort macro call is added only when errors were recorded; with an empty list only
		// the comment banner is returned.
		if( allCodeGenErrors.size() > 0 )
		{
			// Defaults to 0 and takes the abort code of the first error whose type is set; later
			// errors do not change it.
			int errorCode = 0;
			for( int i = 0; i < allCodeGenErrors.size(); i++ )
			{
				CodeGenErrorType ert = allCodeGenErrors.get( i ).getErrorType();
				if( ert != null )
				{
					errorCode = ert.getSASAbortCode();
					break;
				}
			}
			er.append( "\n" );
			// The abort macro is called right after this, so the autocall path has to be set here
			// too; the main program might not have reached its own path setup.
			er.append( generateSASAutosLUAPathCode( false ) );
			er.append( "\n" );
			er.append( "   " );
			er.append( "%rskmimpl_code_gen_fail_abort(rskmimpl_abort_code=" + errorCode + ");\n\n" );
		}
		return er.toString();
	}

	/**
	 * Controls ensuring that status and logs are written regardless of outcome of the code generation process and the type of unanticipated errors that
	 * occurred. Whether on not the code generation process was successful on not it is necessary to guarantee that the all generation program progress is
	 * become available upto the point of the failure.
	 * 
	 * @see #flushCGUserLog()
	 */
	private void writeCodeGenFinishAndFlushLog()
	{
		try
		{
			// something generated throwns and unanticipated exception not
			// caught from our
			// error tracking system
			if( !isGenerationSuccessful() )
			{
				writeErrorMsgUserLog( CodeGenSteps.codeGenFinishedFailed.getMessage( getName() ), null );
			}
			// The flush is repeated in the finally block; the first try can fail while writing the
			// failure message, and the second attempt still pushes out whatever was logged.
			flushCGUserLog(); // flush the logs of their contents.
		} catch( Exception e )
		{ /* Absorb, the log is flushed in the finally block. */
		}
		// in the case of critical errors this is guaranteed to be called after
		// the error msg writing.
		finally
		{
			try
			{
				flushCGUserLog(); // flush the logs of their contents.
			} catch( Exception w )
			{/* Absorb, finishing internal error msgs not user facing. */
			}
		}
	}

	/**
	 * Processes inteventions, code, comments and formatting rules necessary to allow the body of the code to display. Passing the individual responsible
	 * for the interleaving sections of code returns the entire block of code.
	 * 
	 * @param code The output argument where the constructed sections of code are combined and returned.
	 * @param sasJobs Stores the code that must be submitted directly to sas
	 * @return the index in the code where error messages are to be inserted.
	 * @throws Exception
	 */
	protected int createCode( StringBuilder code, StringBuilder sasJobs ) throws Exception
	{
		code.append( generateHeader() );
		code.append( '\n' );
		// The header-error insertion point is just after the program header and before
		// job_start_time, so failure banners appear ahead of any executable code.
		int errorPlacementIndex = code.length();
		startBody( code ); // set up
		code.append( '\n' );
		// generate the segments of code that are routinely generated
		initCode = generateInitCode();
		code.append( initCode );
		code.append( '\n' );
		code.append( generateStatusMacroCode( CodeExecutionStepType.runExecStart ) );
		String functionSetupCode = generateFunctionSetupCode();
		code.append( functionSetupCode );
		code.append( correctIndent( generateScenarioMarcroVarCode() ) );
		String gridOptionCode = getGridSetupCode();
		code.append( correctIndent( gridOptionCode ) );
		code.append( generateBody( sasJobs ) );
		code.append( '\n' );
		endBody( code );
		code.append( '\n' );
		code.append( generateSummaryMacroCode() );
		code.append( '\n' );
		code.append( generateCompleteStatusMacroCode() );
		// The MSA scenario data and the readvars cleanup go only to the SAS job code, not into the
		// program text.
		generateMSAScenarioCode( sasJobs );// generate the msa scenario data
		// set
		removeBaseVarsFromReadvars( sasJobs );
		return errorPlacementIndex;
	}

	@Override
	protected void startBody( StringBuilder code ) throws Exception
	{
		// def job_start_time macro var used by job summary logging
		code.append( "   " + "%let job_start_time = %sysfunc(datetime());" );
	}

	@Override
	protected void endBody( StringBuilder code ) throws Exception
	{
		// def job_end_time macro var used by job summary logging
		code.append( "   " + "%let job_end_time = %sysfunc(datetime());" );
	}

	/**
	 * Documents what kinds of fatal failures occured by inserting the failure message at the start of the code.
	 * 
	 * @param code The generated program code.
	 * @param e The unanticipated failure that resulted in process terminating.
	 */
	protected void handleCriticalError( StringBuilder code, Exception e )
	{
		String msg = getWarning( CodeGenErrorType.fatalFailure.getKey() );
		log.error( msg, e );
		StringBuilder failMsg = new StringBuilder();
		failMsg.append( msg );
		failMsg.append( '\n' );
		// Only these exception types carry a message meant for users; other exceptions get just
		// the generic warning, with the details left in the server log.
		if( e instanceof MimException || e instanceof MimCodeGenException || e instanceof MimCodeGenValidationException )
		{
			failMsg.append( formatCodeWarning( true, e.getMessage() ) );
		}
		// Put at index 0, before the program header; the caller relies on this to shift its saved
		// error index.
		code.insert( 0, failMsg.toString() );
	}

	/**
	 * Generate the segment of the code that is is common for all job type. Creates the library parts of the program.<br>
	 * Enures the user configuration files and user defined librefs are established.
	 * 
	 * @return String containing the portion of SAS code containing the libname statements.
	 * @throws Exception
	 */
	protected String generateInitCode() throws Exception
	{
		getCGUserLog().info( CodeGenSteps.cgInitB.getMessage() );
		StringBuilder code = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		try
		{
			// Debug mode adds mprint so macro-generated statements appear in the SAS log.
			if( isDebugOn() == true )
			{
				code.append( "\n" );
				String options = "options mprint;";
				code.append( "   " + options + '\n' );
			}
			String macroVars = getMacroVarCodeSection();
			code.append( "\n" );
			code.append( macroVars );
			code.append( "\n" );
			code.append( generateSASAutosLUAPathCode( true ) );
			code.append( "\n" );
			String uerLibrefs = UserLibnameCodeGenHelper.generateUserLibnamesCode( getDirectoryService(), getWorkGroupName(), isDebugOn() );
			// The user libref segment is written only when there are user librefs, so there is no
			// empty segment file.
			if( StringUtils.isNotBlank( uerLibrefs ) )
			{
				StringBuilder userLibrefDefinition = new StringBuilder();
				writeSegment( CodeSegmentType.user_libref_definitions, uerLibrefs, null, userLibrefDefinition, null, true, true, true );
				code.append( correctIndent(
						userLibrefDefinition.toString() ) );
			}
			String librefs = getLibrefCode();
			StringBuilder librefDefinition = new StringBuilder();
			writeSegment( CodeSegmentType.libref_definitions, librefs, null, librefDefinition, null, true, true, true );
			// The libref segment is always written, even when librefCode holds only an error
			// banner from the setup step.
			code.append( correctIndent( librefDefinition.toString() ) );
		} catch( Exception e )
		{
			getCGUserLog().error( CodeGenSteps.cgInitB.getFailureMessage() + '\n' + e.getMessage(), e );
			throw e;
		}
		return code.toString();
	}

	/**
	 * Generate the portion of code that is is common for all job type.
	 * 
	 * @return String containing the portion of SAS code containing the definitions for the models, model groups, loan products, and product group map,
	 *         etc..
	 * @throws Exception any program failuers the occur in while forming the sasJobs code parts.
	 */
	protected String generateBody( StringBuilder sasJobCode ) throws Exception
	{
		StringBuilder code = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		// The sections are appended in this order: environment, backtesting, risk data, model
		// groups, methods, mapping, project. Method names must be recorded before the project
		// code, which builds its postvarmethods and computedmethods options from them.
		String riskEnvSetup = generateRiskEnvSetup( sasJobCode );
		code.append( riskEnvSetup );
		String backTestingCode = generateBackTestingCode();
		code.append( backTestingCode );
		String riskDataObjectCode = generateRiskDataObjectsCode();
		code.append( riskDataObjectCode );
		String modelGroupCode = generateModelGroupCode();
		code.append( modelGroupCode );
		String mitigationMethodCode = generateMitigationMethodCode();
		code.append( mitigationMethodCode );
		String postProcessMethodCode = generatePostprocessMethodCode();
		code.append( postProcessMethodCode );
		// Sets computedMethodNames, which generatedProjectCode reads further down in this method.
		String computedMethodCode = generateComputedMethodCode();
		code.append( computedMethodCode );
		String modelMappingCode = generatedModelGroupMappingCode();
		code.append( modelMappingCode );
		String projectCode = generatedProjectCode();
		code.append( projectCode );
		return code.toString();
	}

	/**
	 * Creates the actual content of the segments of the code corresponding to the environment setup section.
	 * 
	 * @param sasJobs Stores the code that must be submitted directly to sas
	 * @return String containing the code block for the risk env setup section.
	 * @throws Exception
	 */
	protected String generateRiskEnvSetup( StringBuilder sasJobs ) throws Exception
	{
		Logger clog = getCGUserLog();
		clog.info( '\n' );
		clog.info( "\n\n" + CodeGenSteps.cgEnvConfig.getMessage() );
		StringBuilder varCode = new StringBuilder( INITIAL_BUFFER_CAPACITY );
		generateRiskReadVarDatasets( varCode, sasJobs );
		StringBuilder riskEnvSetup = new StringBuilder( INITIAL_BUFFER_CAPACITY );
		writeSegment( CodeSegmentType.risk_environment_setup, varCode.toString(), null, riskEnvSetup, null, true, false, false );
		return riskEnvSetup.toString();
	}

	/**
	 * Creates the actual content of the segments of the code corresponding to the risk data section.
	 * 
	 * @return String containing the code block for the risk data section.
	 */
	protected String generateRiskDataObjectsCode() throws Exception
	{
		// With no risk data maps, neither a log entry nor a segment is written.
		if( CollectionUtils.isEmpty( getRiskDataMaps() ) )
		{
			return "";
		}
		Logger clog = getCGUserLog();
		clog.info( "\n\n" + CodeGenSteps.cgEnvConfig.getMessage() );
		String riskDataCode = generateRiskDataObjectCodeInternal();
		StringBuilder riskDataDefinitions = new StringBuilder( INITIAL_BUFFER_CAPACITY );
		writeSegment( CodeSegmentType.risk_data_object_code, riskDataCode, null, riskDataDefinitions, null, true, false, false );
		return riskDataDefinitions.toString();
	}

	/**
	 * Creates the actual content of the segments of the code corresponding to the risk data, cashflow data, pmx data, and value data objects.
	 * 
	 * @return String containing the code block for the risk data section.
	 */
	protected String generateRiskDataObjectCodeInternal() throws Exception
	{
		StringBuilder errors = new StringBuilder();
		RiskDataObjectGenerator rg = new RiskDataObjectGenerator( getCodeGenContext(), isDebugOn(), hasPreExecutionProgram() );
		rg.setCodeGenerationErrors( getCodeGenerationErrors() );
		rg.setMethodNameMap( getMethodNameMap() );
		rg.setMultiNameContext( getMultiNameContext() );
		rg.setRiskObjectNameMap( getRiskObjectNameMap() );
		String riskDataObjectCode = rg.generateCodeForRiskDataObjects( getRiskDataMaps(), errors );
		// When the generator produces no code, its errors are also dropped from the returned text.
		if( isEmpty( riskDataObjectCode ) )
		{
			return "";
		}
		StringBuilder sb = new StringBuilder( INITIAL_BUFFER_CAPACITY );
		sb.append( errors.toString() ); // add errors
		generateEnvStatement( sb, riskDataObjectCode, false, null );
		return sb.toString();
	}

	/**
	 * Encapsualtion to allow subclasses to create their type of the librefs generator.
	 * 
	 * @return LibrefsGenerator variant suitable for the task of the subclasses.
	 */
	protected LibrefsGenerator createLibrefGenerator()
	{
		return new LibrefsGenerator( getCodeGenContext(), isDebugOn(), hasPreExecutionProgram() );
	}

	/**
	 * Creates all the libname statements that may be needed for the program and writes these to the member {@link #librefCode}.
	 * 
	 * @param sasJobs Stores the code that must be submitted directly to sas
	 */
	protected String generateLibrefCodeAndSetup( StringBuilder sasJobs ) throws Exception
	{
		getCGUserLog().info( '\n' ); // added line break in user log for
										// appearance
		if( librefCode != null )
		{
			return librefCode;
		}
		// errors reported by the generator are tagged onto the setup failure.
		List<CodeGenError> errors = new ArrayList<CodeGenError>();
		LibrefsGenerator cgl = createLibrefGenerator();
		cgl.setCodeGenerationErrors( errors );
		cgl.setCodeGenConfigs( getCodeGenConfigs() );
		// Exceptions are kept instead of thrown so that generator errors and the exception are
		// reported together as one setup failure.
		Exception w = null; // absorption/cache null so log keeps running and
							// errors are resolved
		try
		{
			OutputLocation outputLocation = getOutputDirectories();
			librefCode = cgl.generateLibrefCodeAndSetup( outputLocation, getLibrefs(), false, false, getEconDatasets().getEconomicDataName(),
					getModelingSystem(), hasFunctionSets() );
			// Registered so delMacVars can remove these macro variables from the session at the
			// end.
			addMacVar( cgl.getMacVars() );
			macroVarCodeSection = generateMacroVarCode( cgl, outputLocation ) + generateMaxHorizonMacroVarCode();
			// Assignments are aligned on the equals sign so the generated macro variable block is
			// easy to read.
			macroVarCodeSection = correctIndent( lineUpSpacing( macroVarCodeSection, '=' ) );
			writeInfoMsgUserLog( CodeGenSteps.cgSASEnvSetup.getMessage(), null );
			if( isDebugOn() == true )
			{
				// Submitted to the session directly because the SAS job code built here does not
				// include it.
				submitSASCode( "options mprint;" );
			}
			// assembly user lib refs with other proper code statements into SAS
			// Job submission unit
			String dataJobLibrefCode = UserLibnameCodeGenHelper.generateUserLibnamesCode( getDirectoryService(), getWorkGroupName(), isDebugOn() )
					+ "\n" + librefCode;
			sasJobs.append( macroVarCodeSection + generateSASAutosLUAPathCode( false ) + correctIndent( dataJobLibrefCode ) );
			// capture the set of output libraries generated
			addLibname( cgl.getOutputLibrefs() );
			// The session gets only the output librefs; the full libref code, user librefs
			// included, goes to the job text.
			submitSASCode( macroVarCodeSection + generateSASAutosLUAPathCode( false ) + cgl.getOutputLibrefCode() );
		} catch( Exception e )
		{
			w = e;
		}
		if( errors.size() > 0 || w != null )
		{
			CodeGenError cg = new CodeGenError( CodeGenErrorType.SASSetupFailure, w );
			cg.setCauses( errors );
			StringBuilder codeLine = new StringBuilder();
			writeErrorMsgUserLog( cg, codeLine );
			// The error banner is put before the libref code, so the init segment shows the
			// failure next to the code it affects. If the exception came before librefCode was
			// set, the text "null" follows the banner.
			librefCode = codeLine.toString() + "\n" + librefCode;
		}
		return librefCode;
	}

	/**
	 * Creates the various macro variables necessary for the program.
	 * 
	 * @param libGen the object that generates this macro code.
	 * @param outputLocation the object that contains the resolved locations that the run instance job is to produce output and progress to.
	 * @return Returns a string that container the complete set of macro variable used for setting up the code.
	 * @throws Exception any errors that occur deriving and resolving the macro variable code.
	 */
	protected String generateMacroVarCode( LibrefsGenerator libGen, OutputLocation outputLocation ) throws Exception
	{
		String codeSegmentMacroVarDefinition = getCodeFileWriter().createCodeSegmentMacroCode( getMacroOutputDirVar(),
				outputLocation.getOutputDirPath() ); // generate output for
		// macro var where all script files will be generated while in the main one.
		addMacVar( getCodeFileWriter().getMacVars() ); // requires maintaining
														// connection to
														// libGen for deleting
														// code macs
		String portMacroVarDefinition = createPortMacroCode(); // generate
																// portfolio
																// name
																// macro code
		return libGen.getMacroVarDefCode() + codeSegmentMacroVarDefinition + portMacroVarDefinition;
	}

	/**
	 * Code to initialize the macro variable MAXHORIZON to the max number of horizons to load.
	 * 
	 * @return the macro var definition, or an empty string if no horizon is set.
	 */
	protected String generateMaxHorizonMacroVarCode()
	{
		int numMaxHorizons = getSpec().getHorizon();
		String macroVarDefinition = "";
		String macroVar = "MAXHORIZON";
		// A horizon of zero or less means no limit, and MAXHORIZON is then left undefined.
		if( numMaxHorizons > 0 )
		{
			macroVarDefinition = generateCodeToDefineMacroVar( macroVar, Integer.toString( numMaxHorizons ) );
		}
		return macroVarDefinition;
	}

	/**
	 * Generate the port macro var to use for logging.
	 * 
	 * @return The macro var definition that represents the name of the port macro var.
	 */
	protected String createPortMacroCode()
	{
		return generateCodeToDefineMacroVar( getMacroVars().getMacroPortfolioNameVar(), getFullPortfolioDatasetName() );
	}

	/**
	 * Gets the libref code for the currently running job; <code>null</code> until generateLibrefCodeAndSetup has completed.
	 * 
	 * @return The libref code section
	 */
	protected String getLibrefCode() throws Exception
	{
		return librefCode;
	}

	/**
	 * Gets the macro var definitions for the currently running job; <code>null</code> until generateLibrefCodeAndSetup has completed.
	 * 
	 * @return The macro var code section
	 */
	protected String getMacroVarCodeSection() throws Exception
	{
		return macroVarCodeSection;
	}

	/**
	 * Gets the init code for the currently running job; <code>null</code> until the init code has been generated.
	 * 
	 * @return The init code section
	 */
	protected String getInitCode() throws Exception
	{
		return initCode;
	}

	/**
	 * Persist the entire code section to the server file system for a program job.
	 * 
	 * @param code
	 */
	protected String writeProgramFile( String code ) throws RunInstanceCodeGenException
	{
		getCGUserLog().info( CodeGenSteps.sasProgramBeginWrite.getMessage() );
		return writeCodeToServerFile( code, CodeType.executionProgram );
	}

	/**
	 * Persists the entire post-execution program code section to the server file system for a post-execution program if one exists.
	 * 
	 * @param code post-execution program code to be written to a file.
	 * @throws RunInstanceCodeGenException throws only if the type of failure in an of itself is considered fatal and user facing.
	 */
	protected String writePostExecutionProgramFile( String code ) throws RunInstanceCodeGenException
	{
		getCGUserLog().info( CodeGenSteps.sasPostExecutionProgramBeginWrite.getMessage() );
		return writeCodeToServerFile( code, CodeType.postExecutionProgram );
	}

	/**
	 * Persists program code to a file on the server. Delegates to DirectoryService to write the file.
	 * 
	 * @param code the code to be written to file
	 * @param codeType the type of code to be written
	 * @return the path to the file written on the server
	 * @throws RunInstanceCodeGenException throws only if the type of failure in an of itself is considered fatal and user facing.
	 */
	protected String writeCodeToServerFile( String code, CodeType codeType ) throws RunInstanceCodeGenException
	{
		String filePath = "";
		try
		{
			filePath = getProgramFilePath( codeType );
			getDirectoryService().writeToServerFile( code, filePath );
			getCGUserLog().info( MessageFormat.format( Messages.getString( "code_gen.logmsg.programWrite.success.fmt" ), filePath ) );
			return filePath;
		} catch( Exception e )
		{
			String fileForMsg = isEmpty( filePath ) ? "disk" : filePath;
			CodeGenError cge = new CodeGenError( CodeGenErrorType.sasProgramFailedToWrite, e, new Object[]
			{ fileForMsg } );
			writeErrorMsgUserLog( cge, null );
			if( e instanceof RunInstanceCodeGenException )
			{
				throw (RunInstanceCodeGenException) e;
			}
			RunInstanceCodeGenException re = new RunInstanceCodeGenException( MessageFormat.format( CodeGenErrorType.sasProgramFailedToWrite
					.getErrorMessage(), fileForMsg ), e );
			re.setCodeGenErrorType( CodeGenErrorType.sasProgramFailedToWrite );
			throw re;
		}
	}

	/**
	 * Calls job summary to generate
	 * 
	 * @return Populated Macro for generating Summary reports
	 * @throws RunInstanceCodeGenException
	 */
	protected String generateSummaryMacroCode() throws Exception
	{
		StringBuilder code = new StringBuilder();
		Logger clog = getCGUserLog();
		clog.info( '\n' + CodeGenSteps.cgSummaryB.getMessage() );
		List<CodeGenError> codeGenErrors = new ArrayList<CodeGenError>();
		JobSummaryReportGenerator generator = new JobSummaryReportGenerator( getCodeGenContext(), isDebugOn(), hasPreExecutionProgram() );
		generator.setCodeGenerationErrors( codeGenErrors );
		StringBuilder summary = new StringBuilder( INITIAL_BUFFER_CAPACITY );
		String portfolioKey = getPortfolioProductKey( codeGenErrors );
		CodeGenError codeGenError = null;
		boolean passed = true;
		try
		{
			OutputLocation outputLocation = getOutputDirectories();
			String summaryPDFFilePath = outputLocation.getCodeExecutionSummaryReportFilePath();
			String summaryPDFFilePathInCode = summaryPDFFilePath;
			String outputJobMacro = getMacroOutputDirVar();
			if( !isEmpty( outputJobMacro ) )
			{
				String outputJobPath = outputLocation.getOutputDirPath();
				// A report path under the output directory is rewritten to start with the
				// output-directory macro variable, so the generated code stays valid if that
				// directory moves. For example, with output dir /out/job1 and macro MI_RUN_CODE,
				// /out/job1/rpt/s.pdf becomes &MI_RUN_CODE/rpt/s.pdf.
				if( ( outputJobPath != null ) && summaryPDFFilePath.startsWith( outputJobPath ) )
				{
					int length = outputJobPath.length();
					summaryPDFFilePathInCode = '&' + outputJobMacro + summaryPDFFilePathInCode.substring( length );
				}
			}
			passed = generator.generateSummaryReport( getLibrefs(), getOutputDatasets(), summaryPDFFilePath, summaryPDFFilePathInCode,
					getFullPortfolioDatasetName(), portfolioKey, summary );
		} catch( Exception e )
		{
			codeGenError = new CodeGenError( CodeGenErrorType.summaryReportGenFailed, e );
		}
		// Any generator error, a false result or an exception marks the summary as failed; the
		// partial summary code is still written after the error text.
		if( ( codeGenErrors.size() > 0 ) || ( !passed ) || codeGenError != null )
		{
			if( codeGenError == null )
			{
				codeGenError = new CodeGenError( CodeGenErrorType.summaryReportGenFailed );
			}
			codeGenError.setCauses( codeGenErrors );
			writeErrorMsgUserLog( codeGenError, code );
		}
		// The summary is shifted three spaces to match the indent of the main program body.
		code.append( summary.toString().replace( "\n", "\n   " ) );
		StringBuilder summaryReport = new StringBuilder();
		writeSegment( CodeSegmentType.run_instance_summary, code.toString(), null, summaryReport, null, true, false, false );
		return summaryReport.toString();
	}

	/**
	 * Generate the corresponding PROC RISK commands for each model group and each of the members of each of the model groups.
	 * 
	 * @return String containing snippet of a program which creates the models of the model groups.
	 * @throws Exception any unexpected errors while constructing the model group code.
	 */
	protected String generateModelGroupCode() throws Exception
	{
		Logger clog = getCGUserLog();
		// prep and init cgpc
		ModelGroupGenerator cgpc = new ModelGroupGenerator( getCodeGenContext(), isDebugOn(), hasPreExecutionProgram() );
		List<CodeGenError> errors = new ArrayList<CodeGenError>();
		cgpc.setCodeGenerationErrors( errors );
		cgpc.setMethodNameMap( getMethodNameMap() );
		cgpc.setMultiNameContext( getMultiNameContext() );
		cgpc.setRiskObjectNameMap( getRiskObjectNameMap() );

		// generate the code section containing individual model group code
		List<ModelGroupRep> modelGroups = getHiddenModelGroups();
		modelGroups.addAll( getHiddenScoringModelGroups() );
		modelGroups.addAll( getUnhiddenModelGroups() );
		modelGroups.addAll( getUnhiddenScoringModelGroups() );
		String environmentFullName = getEnvFullName();
		StringBuilder code = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		Map<Integer, String> modelGroupCodeMap = new HashMap<Integer, String>();
		Map<Integer, String> modelGroupHeaderMap = new HashMap<Integer, String>();
		String sectionHeader = getCodeFileWriter().getSegmentHeader( CodeSegmentType.model_code );
		code.append( sectionHeader );
		// generate each model group with respect to all dependent objects and
		// capture
		boolean success = cgpc.generateModelGroupCode( modelGroups, environmentFullName, modelGroupCodeMap, modelGroupHeaderMap );
		Exception w = null;
		try
		{
			for( int i = 0; i < modelGroups.size(); i++ )
			{
				ModelGroupRep mg = modelGroups.get( i );
				int id = mg.getSk();
				StringBuilder mgCode = new StringBuilder( 1000 );
				// If a model group has no entry in the map, the text "null" is written as its
				// code.
				mgCode.append( modelGroupCodeMap.get( id ) );
				// ensure appropriately persisted model group section
				StringBuilder modelGroupDefinition = new StringBuilder( INITIAL_BUFFER_CAPACITY );
				writeSegment( CodeSegmentType.model_code, mgCode.toString(), mg.getName(), modelGroupDefinition, null, false, true, false );
				String header = modelGroupHeaderMap.get( id );
				code.append( correctIndent( header ) );// append the indented
														// header
				code.append( correctIndent( modelGroupDefinition.toString() ) );// append
																				// the
				// indented model group code
			}
		} catch( Exception e )
		{/*
			 * absorbed so all error messages can be returned to the user at the finish.
			 */
			w = e;
		}
		if( !success || ( w != null ) || ( errors.size() > 0 ) )
		{
			CodeGenError cge = new CodeGenError( CodeGenErrorType.codeGenerationFailed, w );
			cge.setCauses( errors );
			// Model group failures are added to the shared error list instead of being written
			// inline; this marks the whole generation as failed.
			getCodeGenerationErrors().add( cge );
		}
		if( cgpc.hasTMXModels( modelGroups ) )
		{
			clog.info( "\n\n" + CodeGenSteps.cgCreateTMXModelSummaryDataset.getMessage( "_tmx_models_summary" ) );
			try
			{
				cgpc.generateTMXModelSummaryTable( modelGroups, getLibrefs().getOutputLibname(),
						"_tmx_models_summary" );
			} catch( Exception e )
			{
				// A failure building the TMX summary table is only a warning and does not fail the
				// generation.
				writeWarningMsgLog( "code_gen.warning.writeTMXModelSumTable.fmt", e, "_tmx_models_summary" );
			}
		}
		return code.toString();
	}

	@Override
	public List<RiskVarTypeEntityRep> getRiskVarTypeList() throws Exception
	{
		Logger clog = getCGUserLog();
		clog.info( CodeGenSteps.cgLookupRiskVarTypes.getMessage() );
		List<RiskVarTypeEntityRep> riskVariables = null;
		String outlib = getLibrefs().getGeneratedDataLibname();
		CodeGenOutputDatasets outputDatasets = getOutputDatasets();
		try
		{
			// The list is cached on the base class; it is registered before being filled, so later
			// calls see the same list object.
			riskVariables = super.getRiskVarTypeList();
			if( riskVariables != null )
			{
				return riskVariables;
			}
			riskVariables = new ArrayList<RiskVarTypeEntityRep>();
			super.setRiskVarTypeList( riskVariables );
			VariableUtil prrvg = new VariableUtil();
			List<RiskVarTypeEntityRep> varsFromInput = null;
			// read the variables from the environment definition if a variable
			// index exists
			String varIdx = getVarIndexDS();
			if( !isEmpty( varIdx ) )
			{
				varsFromInput = prrvg.readInRiskVarsFromEnvironmentDefinition( getSASJDBCConnection(), getDirectoryService(),
						outlib + "." + varIdx );
			}
			// Falls back to the individual input readvars data sets when the variable index is
			// missing or yields no variables.
			if( ( varsFromInput == null ) || ( varsFromInput.size() == 0 ) ) // use
																				// the
																				// input
																				// datasets
			{
				varsFromInput = prrvg.readInRiskVarsFromInputDatasets( getSASJDBCConnection(), getDirectoryService(), outlib,
						getEconDatasets().getEconomicDataName(), outputDatasets.getOutvarReadVarDS(), outputDatasets.getPortReadVarDS(),
						outputDatasets.getPostprocessOutvarReadVarDS(), outputDatasets.getCptyReadVarDS(), outputDatasets.getScoringOutvarReadVarDS() );
			}
			riskVariables.addAll( varsFromInput );
			return riskVariables;
		} catch( Exception e )
		{
			clog.error( CodeGenSteps.cgLookupRiskVarTypes.getFailureMessage(), e );
			throw e;
		}
	}

	/**
	 * Process the header segment containing a description of the job to be run and its context.
	 * 
	 * @return String containing the header segment for the program
	 * @throws Exception if generating the time stamp for the program header fails
	 */
	protected String generateHeader() throws Exception
	{
		Logger clog = getCGUserLog();
		clog.info( CodeGenSteps.cgHeaderB.getMessage() );
		try
		{
			StringBuilder heading = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
			heading.append( getHeaderText() );
			String header = formatAsMacroSectionComment( heading.toString() );
			return header;
		} catch( Exception e )
		{
			clog.error( CodeGenSteps.cgHeaderB.getFailureMessage(), e );
			throw e;
		}
	}

	/**
	 * Generate the text for the header with the job name, user and time stamp.
	 * 
	 * @return the header text
	 * @throws Exception failure to generate the header text.
	 */
	protected String getHeaderText() throws Exception
	{
		String jobName = getName();
		// User and time stamp come from the current session; using the session locale means the
		// header date is formatted for the requesting user.
		String user = RiskSessionHolder.getSession().getUser().getDisplayName();
		String dateTimeStr = SimpleDateFormat.getDateTimeInstance( SimpleDateFormat.LONG, SimpleDateFormat.LONG,
				RiskSessionHolder.getSession().getLocale() ).format( new Date() );
		String headerFormat = Messages.getString( "code_gen.program.header.fmt" );
		return Message.format( headerFormat, new Object[]
		{ jobName, user, dateTimeStr } );
	}

	/**
	 * Generates code to create data sets of read-in variables and adds the readvars and readrefs statements to the risk environment setup code.
	 * 
	 * @param code Stores the code to be written to the .sas file
	 * @param sasJobs Stores the code that must be submitted directly to sas
	 * @see #getRiskVarTypeList()
	 */
	protected void generateRiskReadVarDatasets( StringBuilder code, StringBuilder sasJobs )
	{
		Logger clog = getCGUserLog();
		clog.info( "Creating the data set for read-variables and read-references." );
		// built all the data sets which will be passed to calls the read-in
		// for the readvars statements.
		String outputDataLibname = getLibrefs().getGeneratedDataLibname();
		CodeGenOutputDatasets outputDatasets = getOutputDatasets();
		String baseVar = outputDatasets.getBaseEnvReadVarsDS();
		String baseVarFullDS = null;
		if( !isEmpty( baseVar ) )
		{
			baseVarFullDS = outputDataLibname + "." + baseVar;
		}
		String baseRef = outputDatasets.getBaseEnvReadRefsDS();
		String baseRefFullDS = null;
		if( !isEmpty( baseRef ) )
		{
			baseRefFullDS = outputDataLibname + "." + baseRef;
		}
		String baseArray = outputDatasets.getBaseEnvReadArraysDS();
		String baseArrayFullDS = "";
		if( !isEmpty( baseArray ) )
		{
			baseArrayFullDS = outputDataLibname + "." + baseArray;
		}
		// generates input instrument readvar
		String instVar = outputDatasets.getPortReadVarDS();
		String instVarFullDS = null;
		if( !isEmpty( instVar ) )
		{
			instVarFullDS = outputDataLibname + "." + instVar;
		}
		// generates readvar information for model group results and its
		// normal,
		// counterparty, and scoring outputs
		String outVar = outputDatasets.getOutvarReadVarDS();
		String outVarFullDS = null;
		if( !isEmpty( outVar ) )
		{
			outVarFullDS = outputDataLibname + "." + outVar;
		}
		String postprocessOutvar = outputDatasets.getPostprocessOutvarReadVarDS();
		String postprocessOutVarFullDS = null;
		if( !isEmpty( postprocessOutvar ) )
		{
			postprocessOutVarFullDS = outputDataLibname + "." + postprocessOutvar;
		}
		String cptyVar = outputDatasets.getCptyReadVarDS();
		String cptyVarFullDS = null;
		if( !isEmpty( cptyVar ) )
		{
			cptyVarFullDS = outputDataLibname + "." + cptyVar;
		}
		String scoringOutvar = outputDatasets.getScoringOutvarReadVarDS();
		String scoringOutvarFullDS = null;
		if( !isEmpty( scoringOutvar ) )
		{
			scoringOutvarFullDS = outputDataLibname + "." + scoringOutvar;
		}
		String mitVar = outputDatasets.getMitReadVarDS();
		String mitVarFullDS = null;
		if( !isEmpty( mitVar ) )
		{
			mitVarFullDS = outputDataLibname + "." + mitVar;
		}
		// named risk env directly builds on the base project; thus inherit,
		// provide declarations and states of the base project.
		String envName = getEnvFullName();
		// An environment name without a dot yields only one part, and reading envNameParts[1] then
		// throws.
		String[] envNameParts = envName != null ? envName.split( "\\." ) : new String[]
		{ "", "" };
		OutputLocation outputDirs = null;
		try
		{
			outputDirs = getOutputDirectories();
		} catch( Exception e )
		{
			/* no exception should be thrown as directory has been made */
		}
		recordConfigDataSummary(
				CodeGenSteps.cgConfigReadVars.getMessage(),
				new ConfigEntry[]
				{
						new ConfigEntry( ConfigEntryKeys.RISK_ENV, envName, null, envNameParts[0], envNameParts[1], outputDirs.getOutputEnvDirPath() ),
						new ConfigEntry( ConfigEntryKeys.RISK_READ_VAR_INST_DS, outputDataLibname, instVar ),
						new ConfigEntry( ConfigEntryKeys.RISK_READ_VAR_MDLGRP_OUTVAR_DS, outputDataLibname, outVar ),
						new ConfigEntry( ConfigEntryKeys.RISK_READ_VAR_POSTPROCESS_OUTVAR_DS, outputDataLibname, postprocessOutvar ),
						new ConfigEntry( ConfigEntryKeys.RISK_READ_VAR_CPTY_DS, outputDataLibname, cptyVar ),
						new ConfigEntry( ConfigEntryKeys.RISK_READ_VAR_SCR_MDLGRP_OUTVAR_DS, outputDataLibname, scoringOutvar ),
						new ConfigEntry( ConfigEntryKeys.RISK_READ_VAR_MIT_DS, outputDataLibname, mitVar ) } );
		// write economic data
		boolean econDataSuccess = writeEconomicData( code, sasJobs );
		// write out data out for input data products
		boolean mdgGrpOutvarsSuccess = writeRiskReadOutputVars( code, getModelGroupMapping(), outVarFullDS );
		boolean portfolioSuccess = writeRiskReadInstVars( code, instVarFullDS );// handling
																				// portfolio
																				// data
		boolean postProcessOutVarsSuccess = writeRiskReadOutputVarsForPostProcessMethods( code, postprocessOutVarFullDS );
		boolean cptySuccess = writeRiskReadCptyVars( code, cptyVarFullDS );// counterparty
																			// support
		boolean mitSuccess = writeRiskReadMitVars( code, mitVarFullDS );
		boolean scrMdgGrpOutvarsSuccess = writeRiskReadOutputVars( code, getScoringModelGroupMapping(), scoringOutvarFullDS );
		// establish the risk execution environment
		EconDatasets econDatasets = getEconDatasets();
		StringBuilder readvars = new StringBuilder();
		StringBuilder envSetup = new StringBuilder( INITIAL_BUFFER_CAPACITY );
		envSetup.append( "   " );
		envSetup.append( "proc risk;" );
		String ind = '\n' + "      ";
		envSetup.append( ind ); // use same level end of libname statements
		// The pre-execution program has already built the environment, so here it is only opened
		// instead of being created with inherited ids.
		if( hasPreExecutionProgram() ) // the pre-execution program has already
										// created the environment
		{
			envSetup.append( String.format( "env open=%s;", envName ) );
		} else
		{
			// id lengths are taken from the portfolio and counterparty data
			Integer portfolioIdLength = CodeGenUtils.getValidIdLength( getDirectoryService().getPortfolioIDLength( getFullPortfolioDatasetName() ) );
			String idLengthOption = "instid_length=" + portfolioIdLength.toString();
			if( StringUtils.isNotEmpty( getFullCounterpartyDatasetName() ) )
			{
				Integer counterpartyIdLength = CodeGenUtils
						.getValidIdLength( getDirectoryService().getCounterpartyIDLength( getFullCounterpartyDatasetName() ) );
				idLengthOption += " cptyid_length=" + counterpartyIdLength.toString();
			}
			envSetup.append( String.format( "env new=%s inherit=(%s.%s) %s;", envName, "mimp_env", "base_risk_env", idLengthOption ) );
			// disable backup saves of the environment
			envSetup.append( ind );
			envSetup.append( "setoptions NOBACKSAVE;\n" );
		}
		// readvars order: instrument, economic, counterparty, mitigation,
		// model group output, scoring model group output, post process output
		if( portfolioSuccess )
		{
			envSetup.append( ind );
			envSetup.append( String.format( "readvars data=%s;", instVarFullDS ) );
			readvars.append( " " );
			readvars.append( instVarFullDS );
		}
		if( econDataSuccess )
		{
			envSetup.append( ind );
			envSetup.append( String.format( "readvars data=%s.%s;", outputDataLibname, econDatasets.getReadVarDatasetName() ) );
			readvars.append( " " );
			readvars.append( String.format( "%s.%s", outputDataLibname, econDatasets.getReadVarDatasetName() ) );
		}
		if( cptySuccess )
		{
			envSetup.append( ind );
			envSetup.append( String.format( "readvars data=%s;", cptyVarFullDS ) );
			readvars.append( " " );
			readvars.append( cptyVarFullDS );
		}
		if( mitSuccess )
		{
			envSetup.append( ind );
			envSetup.append( String.format( "readvars data=%s;", mitVarFullDS ) );
			readvars.append( " " );
			readvars.append( mitVarFullDS );
		}
		if( mdgGrpOutvarsSuccess )
		{
			envSetup.append( ind );
			envSetup.append( String.format( "readvars data=%s;", outVarFullDS ) );
			readvars.append( " " );
			readvars.append( outVarFullDS );
		}
		if( scrMdgGrpOutvarsSuccess )
		{
			envSetup.append( ind );
			envSetup.append( String.format( "readvars data=%s;", scoringOutvarFullDS ) );
			readvars.append( " " );
			readvars.append( scoringOutvarFullDS );
		}
		if( postProcessOutVarsSuccess )
		{
			envSetup.append( ind );
			envSetup.append( String.format( "readvars data=%s;", postprocessOutVarFullDS ) );
			readvars.append( " " );
			readvars.append( postprocessOutVarFullDS );
		}
		// Readrefs are written only for economic data; readrefsDSList keeps its previous value
		// when economic data fails.
		if( econDataSuccess )
		{
			envSetup.append( ind );
			envSetup.append( String.format( "readrefs data=%s.%s;", outputDataLibname, econDatasets.getReadRefDatasetName() ) );
			readrefsDSList = String.format( "%s.%s", outputDataLibname, econDatasets.getReadRefDatasetName() );
		}
		envSetup.append( ind );
		envSetup.append( "env save;" );
		envSetup.append( '\n' + "   " );
		envSetup.append( "run;  \n" );
		// Saved for removeBaseVarsFromReadvars, which runs later and lists the same data sets for
		// base variable removal.
		readvarsDSList = readvars.toString();
		code.append( envSetup.toString() );
	}

	/**
	 * Generate code for to create data set a partial set (valid inputs) or all input rik variables based on resolved inputs to this risk session. Populates
	 * the additional optional fields if needed based.
	 * 
	 * @param code the string builder to hold the generated code snipped for writing instrument read vars to the data set
	 * @param ouputInstrumentReadVarsDS the full name of the data set to hold the input var data
	 * @return true only if the data set was created and success populated the data set with the input variable metadata.
	 */
	protected boolean writeRiskReadInstVars( StringBuilder code, String ouputInstrumentReadVarsDS )
	{
		Logger clog = getCGUserLog();
		clog.info( CodeGenSteps.cgWriteInstVars.getMessage( ouputInstrumentReadVarsDS ) );
		String plib = getPortfolioDataLibname();
		String ds = getPortfolioDatasetName();
		if( isEmpty( ds ) )
		{
			writeErrorMsgUserLog( CodeGenErrorType.portfolioDatasetNotSpecified, code );
			return false;
		}
		VariableUtil riskvarCG = new VariableUtil();
		// the absent of portfolio data set is a certifiable problem
		// for any MIP execution.
		boolean portfolioExists = true;
		String portfolioDS = plib + '.' + ds;
		try
		{
			// check the portfolio data set exists at code generation time.
			portfolioExists = getDirectoryService().doesDatasetExist( portfolioDS );
		} catch( Exception e )
		{// absorb errors and allow program to attempt as normal
			log.error( String.format( "Could not determine if portfolio dataset exists, preceeding as if it does.  %s ", portfolioDS )
					+ e.getMessage(), e );
		}
		if( !portfolioExists )
		{
			writeErrorMsgUserLog( CodeGenErrorType.portfolioDatasetDoesNotExist, code, null, portfolioDS );
			return false;
		}
		// create and populate the dataset.
		try
		{
			riskvarCG.populateInstVarsDS( getSASJDBCConnection(), plib, ds, ouputInstrumentReadVarsDS );
			return true;
		} catch( SQLException se )
		{
			writeErrorMsgUserLog( CodeGenErrorType.instVarDatasetWriteError, code, se, ouputInstrumentReadVarsDS );
			return false;
		}
	}

	/**
	 * Generate code for to create data set a partial set (valid inputs) or all output rik variables based on resolved inputs to this risk session.
	 * 
	 * @param code the string builder to hold the generated code snipped for writing output var read vars to the data set
	 * @param mgmr the model group mapping whose output variables are written
	 * @param outputVarsDataset the full name of the data set to hold the output var data
	 * @return true only if the data set was created and success populated the data set with the output variable metadata.
	 */
	protected boolean writeRiskReadOutputVars( StringBuilder code, ModelGroupMapRep mgmr, String outputVarsDataset )
	{
		VariableUtil riskvarCG = new VariableUtil();
		if( mgmr == null )
		{
			return false;
		}
		boolean doesItExist = false;
		try
		{
			doesItExist = getDirectoryService().doesDatasetExist( outputVarsDataset );
		} catch( Exception e )
		{
			log.error( "Could not determine if dataset " + outputVarsDataset + " exists. Overwritting." + e.getMessage(), e );
		}
		// A missing data set is created empty first, so the readvars statement has a data set even
		// when no outvars are added.
		if( !doesItExist )
		{
			try
			{
				riskvarCG.createEmptyRiskVarsDS( getSASJDBCConnection(), outputVarsDataset );
			} catch( SQLException se )
			{
				writeErrorMsgUserLog( CodeGenErrorType.ouputVarDatasetWriteError, code, se, outputVarsDataset );
				return false;
			}
		}
		Collection<ProductModelGroupRep> pmg = mgmr.getMapEntries();
		// With no map entries the empty data set stays and false is returned, so no readvars
		// statement is written for it.
		if( pmg == null || pmg.size() == 0 )
		{
			return false;
		}
		Logger clog = getCGUserLog();
		clog.info( CodeGenSteps.cgWriteOutputVars.getMessage( outputVarsDataset ) );
		// retrieve the list of list of output variables requires a finite
		// subset o risk variable types
		List<OutputVariableRep> outvars = getOutputVarListFromModelGroup( pmg );
		if( outvars.size() == 0 )
		{
			// True with no outvars: the data set exists and is empty, and reading it is still
			// valid.
			return true;
		}
		// create and populate the dataset.
		try
		{
			RiskVarType riskVarType = RiskVarType.output;
			if( mgmr.isScoring() )
			{
				riskVarType = RiskVarType.counterparty;
			}
			riskvarCG.populateOutVarsDS( getWorkspaceServiceInterface(), getLibrefs().getGeneratedDataLibname(), getSASJDBCConnection(),
					outputVarsDataset, riskVarType, outvars );
			return true;
		} catch( SQLException se )
		{
			writeErrorMsgUserLog( CodeGenErrorType.ouputVarDatasetWriteError, code, se, outputVarsDataset );
			return false;
		}
	}

	/**
	 * Generate code for to create data set a partial set (valid inputs) or all output rik variables based on resolved inputs gathered from post process
	 * methods to this risk session.
	 * 
	 * @param code the string builder to hold the generated code snippet for writing output var read vars to the data set
	 * @param outputVarsDataset the full name of the data set to hold the output var data
	 * @return true only if the data set was created and success populated the data set with the output variable metadata.
	 */
	protected boolean writeRiskReadOutputVarsForPostProcessMethods( StringBuilder code, String outputVarsDataset )
	{
		VariableUtil riskvarCG = new VariableUtil();
		List<MipProgramRep> postProcessMethods = getPostprocessMethods();
		if( postProcessMethods == null || postProcessMethods.size() == 0 )
		{
			return false;
		}
		boolean doesItExist = false;
		try
		{
			doesItExist = getDirectoryService().doesDatasetExist( outputVarsDataset );
		} catch( Exception e )
		{
			log.error( "Could not determine if dataset " + outputVarsDataset + " exists. Overwritting." + e.getMessage(), e );
		}
		if( !doesItExist )
		{
			try
			{
				riskvarCG.createEmptyRiskVarsDS( getSASJDBCConnection(), outputVarsDataset );
			} catch( SQLException se )
			{
				writeErrorMsgUserLog( CodeGenErrorType.ouputVarDatasetWriteError, code, se, outputVarsDataset );
				return false;
			}
		}
		Logger clog = getCGUserLog();
		clog.info( CodeGenSteps.cgWriteOutputVars.getMessage( outputVarsDataset ) );
		// retrieve the list of list of output variables requires a finite
		// subset of risk variable types
		List<OutputVariableRep> outvars = getOutputVariablesFromPostProcess( postProcessMethods );
		// As for model groups, an empty but existing data set counts as success.
		if( outvars.size() == 0 )
		{
			return true;
		}
		// create and populate the dataset.
		try
		{
			riskvarCG.populateOutVarsDS( getWorkspaceServiceInterface(), getLibrefs().getGeneratedDataLibname(), getSASJDBCConnection(),
					outputVarsDataset, outvars );
			return true;
		} catch( SQLException se )
		{
			writeErrorMsgUserLog( CodeGenErrorType.ouputVarDatasetWriteError, code, se, outputVarsDataset );
			return false;
		}
	}

	/**
	 * Generate code for to create data set a partial set (valid inputs) or all counterparty rik variables based on resolved inputs to this risk session.
	 * 
	 * @param code the string builder to hold the generated code snipped for writing counterparty read vars to the data set
	 * @param ouputCounterpartyReadVarsDS the full name of the data set to hold the counterparty var data
	 * @return true only if the data set was created and success populated the data set with the counterparty variable metadata.
	 */
	protected boolean writeRiskReadCptyVars( StringBuilder code, String ouputCounterpartyReadVarsDS )
	{
		String cptyDS = getCounterpartyDatasetName();
		// Having no counterparty is not an error; the segment is just skipped.
		if( isEmpty( cptyDS ) )// counterparty not specified skip segment
		{
			return false;
		}
		Logger clog = getCGUserLog();
		clog.info( CodeGenSteps.cgWriteCptyVars.getMessage( ouputCounterpartyReadVarsDS ) );
		String cptypLib = getCounterpartyDataLibname();
		VariableUtil riskvarCG = new VariableUtil();
		boolean counterpartyExists = true;
		String counterpartyDS = cptypLib + '.' + cptyDS;
		try
		{
			// check the counterparty data set exists at code generation time.
			counterpartyExists = getDirectoryService().doesDatasetExist( counterpartyDS );
		} catch( Exception e )
		{// absorb errors and allow program to attempt as normal
			log.error( String.format( "Could not determine if counterparty dataset exists, preceeding as if it does.  %s ",
					counterpartyDS ) + e.getMessage(), e );
		}
		if( !counterpartyExists )
		{
			writeErrorMsgUserLog( CodeGenErrorType.counterpartyDatasetDoesNotExist, code, null, counterpartyDS );
			return false;
		}
		// create and populate the dataset.
		try
		{
			riskvarCG.populateCptyVarsDS( getSASJDBCConnection(), cptypLib, cptyDS, ouputCounterpartyReadVarsDS );
			return true;
		} catch( SQLException se )
		{
			writeErrorMsgUserLog( CodeGenErrorType.cptyVarDatasetWriteError, code, se, ouputCounterpartyReadVarsDS );
			return false;
		}
	}

	/**
	 * Generate code for to create data set a partial set (valid inputs) or all mitigation rik variables based on resolved inputs to this risk session.
	 * 
	 * @param code the string builder to hold the generated code snipped for writing mitigation read vars to the data set
	 * @param ouputMitigationReadVarsDS the full name of the data set to hold the mitigation var data
	 * @return true only if the data set was created and success populated the data set with the mitigation variable metadata.
	 */
	protected boolean writeRiskReadMitVars( StringBuilder code, String ouputMitigationReadVarsDS )
	{
		String mitDS = getMitigationDatasetName();
		// Having no mitigation data is not an error; the segment is just skipped.
		if( isEmpty( mitDS ) )// mitigation not specified skip segment
		{
			return false;
		}
		Logger clog = getCGUserLog();
		clog.info( CodeGenSteps.cgWriteMitVars.getMessage( ouputMitigationReadVarsDS ) );
		String mitLib = getMitigatinDataLibname();
		VariableUtil riskvarCG = new VariableUtil();
		boolean mitigationExists = true;
		String mitigationDS = mitLib + '.' + mitDS;
		try
		{
			// check the mitigation data set exists at code generation time.
			mitigationExists = getDirectoryService().doesDatasetExist( mitigationDS );
		} catch( Exception e )
		{// absorb errors and allow program to attempt as normal
			log.error( String.format( "Could not determine if mitigation dataset exists, preceeding as if it does.  %s ", mitigationDS )
					+ e.getMessage(), e );
		}
		if( !mitigationExists )
		{
			writeErrorMsgUserLog( CodeGenErrorType.mitigationDatasetDoesNotExist, code, null, mitigationDS );
			return false;
		}
		// create and populate the dataset.
		try
		{
			riskvarCG.populateMitVarsDS( getSASJDBCConnection(), mitLib, mitDS, ouputMitigationReadVarsDS );
			return true;
		} catch( SQLException se )
		{
			writeErrorMsgUserLog( CodeGenErrorType.mitVarDatasetWriteError, code, se, ouputMitigationReadVarsDS );
			return false;
		}
	}

	/**
	 * Retrieve the set of all output variables for every model group which is mapped to a product in the given product model group mappings.
	 * 
	 * @param pmg a collection of product model group mapping representations
	 * @return List of OutputVariableRep which are required by the current environment configuration.
	 */
	protected List<OutputVariableRep> getOutputVarListFromModelGroup( Collection<ProductModelGroupRep> pmg )
	{
		Logger log = Logger.getLogger( this.getClass() );
		log.debug( "\n\n\n" );
		List<OutputVariableRep> outvars = new ArrayList<OutputVariableRep>();
		if( pmg == null || pmg.size() == 0 )
		{
			log.debug( "PMG is empty. " );
			return outvars;
		}
		List<ModelGroupRep> modelGroups = getModelGroups( pmg );
		// retrieve the list of list of output variables requires a finite
		// subset o risk variable types
		return getOutputVariablesFromModelGroup( modelGroups );
	}

	/**
	 * Compile the list of distinct model groups provided by a product model group map applied to the products satisfied by a portfolio.
	 * 
	 * @return List of distinct model groups that are either transitively or directely associated with each product mapped to the products that satisfy the
	 *         portfolio.
	 */
	protected List<ModelGroupRep> getModelGroups()
	{
		ModelGroupMapRep mapping = getModelGroupMapping();
		return getModelGroups( mapping, ModelGroupSelection.all );
	}

	/**
	 * Compile the list of distinct hidden model groups provided by a product model group map applied to the products satisfied by a portfolio.
	 * 
	 * @return List of distinct model groups that are hidden either transitively through being the child model group of another or directely associated with
	 *         each product mapped to the products that satisfy the portfolio.
	 */
	protected List<ModelGroupRep> getHiddenModelGroups()
	{
		ModelGroupMapRep mapping = getModelGroupMapping();
		return getModelGroups( mapping, ModelGroupSelection.hiddenOnly );
	}

	/**
	 * Compile the list of distinct unhidden model groups provided by a product model group map applied to the products satisfied by a portfolio.
	 * 
	 * @return List of distinct model groups that are NOT hidden either transitively through being the child model group of another or directely associated
	 *         with each product mapped to the products that satisfy the portfolio.
	 */
	protected List<ModelGroupRep> getUnhiddenModelGroups()
	{
		ModelGroupMapRep mapping = getModelGroupMapping();
		return getModelGroups( mapping, ModelGroupSelection.unhiddenOnly );
	}

	/**
	 * Compile the list of distinct model groups provided by the scoring product model group map applied to the products satisfied by a portfolio.
	 * 
	 * @return List of distinct model groups that are either transitively or directely associated with each product mapped to the products that satisfy the
	 *         portfolio.
	 */
	protected List<ModelGroupRep> getScoringModelGroups()
	{
		ModelGroupMapRep mapping = getScoringModelGroupMapping();
		return getModelGroups( mapping, ModelGroupSelection.all );
	}

	/**
	 * Compile the list of distinct hidden model groups provided by the scoring product model group map applied to the products satisfied by a portfolio.
	 * 
	 * @return List of distinct model groups that are hidden either transitively through being the child model group of another or directely associated with
	 *         each product mapped to the products that satisfy the portfolio.
	 */
	protected List<ModelGroupRep> getHiddenScoringModelGroups()
	{
		ModelGroupMapRep mapping = getScoringModelGroupMapping();
		return getModelGroups( mapping, ModelGroupSelection.hiddenOnly );
	}

	/**
	 * Compile the list of distinct unhidden model groups provided by the scoring product model group map applied to the products satisfied by a portfolio.
	 * 
	 * @return List of distinct model groups that are NOT hidden either transitively through being the child model group of another or directely associated
	 *         with each product mapped to the products that satisfy the portfolio.
	 */
	protected List<ModelGroupRep> getUnhiddenScoringModelGroups()
	{
		ModelGroupMapRep mapping = getScoringModelGroupMapping();
		return getModelGroups( mapping, ModelGroupSelection.unhiddenOnly );
	}

	/**
	 * Compile the list of distinct model groups provided by a product model group map applied to the products satisfied by a portfolio.
	 * 
	 * @param mapping The map of products to available model groups that be used to abstract the requested model groups
	 * @param selection indicates whether all, only hidden or only unhidden model groups are to be returned.
	 * @return distinct list of model groups that satisfy the selection criteria.
	 */
	protected List<ModelGroupRep> getModelGroups( ModelGroupMapRep mapping, ModelGroupSelection selection )
	{
		if( mapping == null )
		{
			return new ArrayList<ModelGroupRep>();
		}
		Collection<ProductModelGroupRep> pmg = mapping.getMapEntries();
		if( pmg == null )
		{
			return new ArrayList<ModelGroupRep>();
		}
		List<ModelGroupRep> modelGroups = getModelGroups( pmg, selection );
		if( modelGroups == null )
		{
			return new ArrayList<ModelGroupRep>();
		}
		return modelGroups;
	}

	/**
	 * Compile the list of distinct model groups provided by a product model group map applied to the products satisfied by a portfolio.
	 * 
	 * @param pmg the array of models groups that have an association to a particular product
	 * @return distinct list of model groups that satisfy the selection criteria. contributed by the product model group map.
	 */
	protected List<ModelGroupRep> getModelGroups( Collection<ProductModelGroupRep> pmg )
	{
		return getModelGroups( pmg, ModelGroupSelection.all );
	}

	/**
	 * Compile the list of distinct model groups provided by a product model group map applied to the products satisfied by a portfolio.
	 * 
	 * @param pmg the array of models groups that have an association to a particular product
	 * @param selection indicates whether all, only hidden or only unhidden model groups are to be returned.
	 * @return distinct list of model groups that satisfy the selection criteria. contributed by the product model group map.
	 */
	protected List<ModelGroupRep> getModelGroups( Collection<ProductModelGroupRep> pmg, ModelGroupSelection selection )
	{
		List<ModelGroupRep> modelGroups = new ArrayList<ModelGroupRep>();
		if( pmg == null || pmg.size() == 0 )
		{
			return modelGroups;
		}
		List<Integer> modelGroupIds = new ArrayList<Integer>();
		Iterator<ProductModelGroupRep> pmgri = pmg.iterator();
		while( pmgri.hasNext() )
		{
			ProductModelGroupRep pmgr = pmgri.next();
			if( pmgr == null )
			{
				continue;
			}
			ModelGroupRep modelGroup = pmgr.getModelGroup();
			if( modelGroup == null )
			{
				continue;
			}
			int modelGroupId = modelGroup.getSk();
			// Duplicates are detected by surrogate key, so the same group mapped to several
			// products appears once, in first-seen order.
			if( modelGroupIds.contains( modelGroupId ) || ( selection == ModelGroupSelection.hiddenOnly && !modelGroup.isHidden() )
					|| ( selection == ModelGroupSelection.unhiddenOnly && modelGroup.isHidden() ) )
			{
				continue;
			}
			modelGroupIds.add( modelGroupId );
			modelGroups.add( modelGroup );
		}
		return modelGroups;
	}

	/**
	 * Retrieve the set of all output variables for every model group in the given list.
	 * 
	 * @param modelGroups the model groups from which the output variables are to be extracted.
	 * @return List of OutputVariableRep which are required by the current environment configuration.
	 */
	protected List<OutputVariableRep> getOutputVariablesFromModelGroup( List<ModelGroupRep> modelGroups )
	{
		List<OutputVariableRep> outvars = new ArrayList<OutputVariableRep>();
		if( modelGroups == null || modelGroups.size() == 0 )
		{
			return outvars;
		}
		List<Integer> modelGroupIds = new ArrayList<Integer>();
		for( int i = 0; i < modelGroups.size(); i++ )
		{
			ModelGroupRep modelGroup = modelGroups.get( i );
			if( modelGroup == null )
			{
				continue;
			}
			int modelGroupId = modelGroup.getSk();
			if( modelGroupIds.contains( modelGroupId ) )
			{
				continue;
			}
			modelGroupIds.add( modelGroupId );
			UdlRep udl = modelGroup.getUdl();
			if( udl == null )
			{
				continue;
			}
			Collection<OutputVariableRep> ovrList = udl.getOutputVariables();
			if( ovrList == null )
			{
				continue;
			}
			// add distinct output variables of the model group
			List<String> addedElements = new CaseInsensitiveList();
			Iterator<OutputVariableRep> ovrI = ovrList.iterator();
			while( ovrI.hasNext() )
			{
				OutputVariableRep ovr = ovrI.next();
				if( ovr == null || isEmpty( ovr.getName() ) )
				{
					continue;
				}
				// Example: name PD, rollup SUM, computation NONE, label "Prob" gives
				// "PD|SUM|NONE|Prob".
				String idStr = ovr.getName() + '|' + ovr.getRollupType() + '|' + ovr.getComputationType() + '|' + ovr.getLabel();
				if( addedElements.contains( idStr ) )
				{
					continue;
				}
				addedElements.add( idStr );
				outvars.add( ovr );
			}
		}
		return outvars;
	}

	/**
	 * Retrieve the set of all output variables for every post process method, contained in the spec for this environment.
	 * 
	 * @param postProcessMethods a collection of product post process method representations from which the output variables should be populated.
	 * @return List of OutputVariableRep which are required by the current environment configuration.
	 */
	protected List<OutputVariableRep> getOutputVariablesFromPostProcess( List<MipProgramRep> postProcessMethods )
	{
		Logger log = Logger.getLogger( this.getClass() );
		log.debug( "\n\n\n" );
		List<OutputVariableRep> outvars = new ArrayList<OutputVariableRep>();
		if( postProcessMethods == null || postProcessMethods.size() == 0 )
		{
			log.debug( "postProcessMethods is empty. " );
			return outvars;
		}
		List<Integer> postProcessMethodIds = new ArrayList<Integer>();
		for( int i = 0; i < postProcessMethods.size(); i++ )
		{
			MipProgramRep postProcessMethod = postProcessMethods.get( i );
			if( postProcessMethod == null )
			{
				continue;
			}
			int postProcessId = postProcessMethod.getSk();
			if( postProcessMethodIds.contains( postProcessId ) )
			{
				continue;
			}
			postProcessMethodIds.add( postProcessId );
			String postProcessCode = postProcessMethod.getCode();
			// Methods without code add no output variables, even if some are declared.
			if( isEmpty( postProcessCode ) )
			{
				continue;
			}
			Collection<OutputVariableRep> ovrList = postProcessMethod.getOutputVariables();
			if( ovrList == null )
			{
				continue;
			}
			// add distinct output variables of the post process method
			List<String> addedElements = new CaseInsensitiveList();
			Iterator<OutputVariableRep> ovrI = ovrList.iterator();
			while( ovrI.hasNext() )
			{
				OutputVariableRep ovr = ovrI.next();
				if( ovr == null || isEmpty( ovr.getName() ) )
				{
					continue;
				}
				String idStr = ovr.getName() + '|' + ovr.getRollupType() + '|' + ovr.getComputationType() + '|' + ovr.getLabel();
				if( addedElements.contains( idStr ) )
				{
					continue;
				}
				addedElements.add( idStr );
				// The shared representation object is changed in place so it is written as a
				// post-process variable.
				ovr.setOutvartype( "postvar" );
				outvars.add( ovr );
			}
		}
		return outvars;
	}

	/**
	 * Generates code to split the economic data by horizons and write the economic readvars and readrefs data. Errors are recorded and written to the
	 * code.
	 * 
	 * @param writeInto The string buffer that receives the generated code.
	 * @param sasJobs Stores the code that must be submitted directly to sas
	 * @return true only if the economic data was written without errors.
	 */
	protected boolean writeEconomicData( StringBuilder writeInto, StringBuilder sasJobs )
	{
		StringBuilder code = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		EconSplitGenerator cged = new EconSplitGenerator( getCodeGenContext(), isDebugOn(), hasPreExecutionProgram() );
		List<CodeGenError> errors = new ArrayList<CodeGenError>();
		List<ConfigEntry> configs = new ArrayList<ConfigEntry>();
		cged.setCodeGenerationErrors( errors );
		cged.setCodeGenConfigs( configs );
		boolean success = false;
		CodeGenError exceptionError = null;
		try
		{
			success = cged.writeEconomicData( code, sasJobs, getLibrefs().getGeneratedDataLibname(), getLibrefs().getEconomicDataLibname(),
					getEconDatasets(), getInterval(), getRunAsOfDate(), getMaxHorizons(), getScenarioVersion(),
					VariableUtil.getValidScenarioName( getEconDatasets().getEconomicDataName() ), isMsaConfigPresent() );
		} catch( Exception e )
		{
			exceptionError = new CodeGenError( CodeGenErrorType.economicGenericErrors, e, (String) null );
		}
		// ensure all config records are in the context.
		getCodeGenConfigs().addAll( configs );
		if( errors.size() > 0 )
		{
			CodeGenError error = new CodeGenError( CodeGenErrorType.economicGenericErrors, null, (String) null );
			error.setCauses( errors );
			// The individual causes go into the shared error list directly, which fails the whole
			// generation.
			getCodeGenerationErrors().addAll( errors );
			success = false;
		}
		if( exceptionError != null )
		{
			writeErrorMsgUserLog( exceptionError, code );
			success = false;
		}
		writeInto.append( code );
		return success;
	}

	/**
	 * Generate the PROC RISK calls for attached the portfolio products to the respective model groups.
	 * 
	 * @return String containing the fully formed segment the mapping loan products to their respective model groups.
	 */
	protected String generatedModelGroupMappingCode() throws Exception
	{
		List<CodeGenError> errors = new ArrayList<CodeGenError>();
		// Create new Generator
		LoanProductMappingGenerator cgm = new LoanProductMappingGenerator( getCodeGenContext(), isDebugOn(), hasPreExecutionProgram() );
		cgm.setCodeGenerationErrors( errors );
		cgm.setMethodNameMap( getMethodNameMap() );
		StringBuilder writeCodeInto = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		ModelGroupMapRep mgmc = getModelGroupMapping();
		ModelGroupMapRep scrMgmc = getScoringModelGroupMapping();
		MitigationMapRep mitigationMap = getMitigationMapping();
		CodeGenError cge = null;
		boolean success = false;
		try
		{
			success = cgm.generatedModelGroupMappingCode( getEnvFullName(), mgmc, scrMgmc, mitigationMap, getOutputDatasets().getProductGroupMapDS(),
					getOutputDatasets().getModelGroupToModelMappingDS(), getLibrefs().getGeneratedDataLibname(), getInstrumentVarNames(),
					getCptyVarNames(), getMitVarNames(), writeCodeInto );
		} catch( Exception e )
		{
			cge = new CodeGenError( CodeGenErrorType.loanAndMappingGeneric, e, (Object[]) null );
		}
		StringBuilder errorBuffer = new StringBuilder();
		// force failure if error count greater than 0, even if generation back
		// reported success.
		if( cge != null || errors.size() > 0 || !success )
		{
			if( cge == null )
			{
				cge = new CodeGenError( CodeGenErrorType.loanAndMappingGeneric, null, (Object[]) null );
			}
			cge.setCauses( errors );
			writeErrorMsgUserLog( cge, errorBuffer );
			errorBuffer.append( "\n" );
		}
		String modelMappingCode = errorBuffer.toString() + writeCodeInto.toString();
		StringBuilder modelGroupMapping = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		writeSegment( CodeSegmentType.product_modelgroup_mapping, modelMappingCode, null, modelGroupMapping, null, true, false, false );
		return modelGroupMapping.toString();
	}

	/**
	 * @return the character cross class variables of the portfolio followed by the variables defined by the models of the model groups.
	 * @throws Exception rethrows any failures in locating the variables of the portfolio which the user selected.
	 */
	public List<String> getCrossClassVarNamesFromRiskEnv() throws Exception
	{
		// Cached after the first call; the portfolio lookup runs once per generator.
		if( crossClassVars != null ) /** cached value */
		{
			return crossClassVars;
		}
		crossClassVars = getCharCrossClassVarsFromPortfolio( getFullPortfolioDatasetName() );
		List<String> userDefined = getModelDefinedCCVars();
		if( userDefined != null && userDefined.size() > 0 )
		{
			// Removing before adding moves model-defined variables to the end of the list without
			// duplicating them.
			crossClassVars.removeAll( userDefined );
			crossClassVars.addAll( userDefined ); // place model defined
													// variables at the end.
		}
		return crossClassVars;
	}

	/**
	 * @return list of the cross-class variable names collected from the models of the model groups of the environment for this run.
	 */
	private List<String> getModelDefinedCCVars()
	{
		List<String> names = new CaseInsensitiveList();
		// gather list of variables involved with a project declaration
		List<ModelGroupRep> modelGroups = getModelGroups();
		if( modelGroups.size() == 0 )
		{
			return names; // empty list do not populate any output or
							// diagnostics variables.
		}
		List<Integer> modelGroupIds = new ArrayList<Integer>();
		for( int i = 0; i < modelGroups.size(); i++ )
		{
			ModelGroupRep modelGroup = modelGroups.get( i );
			if( modelGroup == null )
			{
				continue;
			}
			int modelGroupId = modelGroup.getSk();
			if( modelGroupIds.contains( modelGroupId ) )
			{
				continue;
			}
			modelGroupIds.add( modelGroupId );
			List<ModelGroupModelRep> modelReps = modelGroup.getModelGroupModels();
			if( modelReps == null )
			{
				continue;
			}
			// collect all variable names for each model
			for( int j = 0; j < modelReps.size(); j++ )
			{
				ModelGroupModelRep mgmr = modelReps.get( j );
				if( mgmr == null )
				{
					continue;
				}
				ModelRep rep = mgmr.getModel();
				if( rep == null )
				{
					continue;
				}
				List<VariableRep> vars = rep.getVariables();
				if( vars == null )
				{
					continue;
				}
				for( int k = 0; k < vars.size(); k++ )
				{
					VariableRep vr = vars.get( k );
					if( vr == null )
					{
						continue;
					}
					String vrname = vr.getName();
					if( names.contains( vrname ) ) // skip vars already
													// collected.
					{
						continue;
					}
					if( vr.isCrossClass() )
					{
						names.add( vrname );
					}
				}
			}
		}
		return names;
	}

	/**
	 * Collects the output variable names of the risk environment, the exposure variable if generated and the scoring output variable names.
	 * 
	 * @return array of output variable names for the run.
	 * @throws Exception rethrows any failures reading the variables of the risk environment.
	 */
	public List<String> getOutputVarNamesFromRiskEnv() throws Exception
	{
		ArrayList<String> names = new CaseInsensitiveList();
		List<RiskVarTypeEntityRep> riskVars = getRiskVarTypeList();
		if( riskVars == null || riskVars.size() == 0 )
		{
			return names;
		}
		// collect the output variables.
		for( int i = 0; i < riskVars.size(); i++ )
		{
			RiskVarTypeEntityRep rep = riskVars.get( i );
			if( rep.getRiskVarType().equals( RiskVarType.output ) && !names.contains( rep.getVariableName() ) )
			{
				names.add( rep.getVariableName() );
			}
		}
		// include exposure if generated automatically.
		if( hasExposureRollupOutvars( getModelGroupMapping() ) && !names.contains( "EXPOSURE" ) )
		{
			names.add( "EXPOSURE" );
		}
		List<String> scoringOutvarNames = new ArrayList<String>();
		VariableUtil prrvg = new VariableUtil();
		scoringOutvarNames = prrvg.getScoringOutVarsFromReadvarsDataset( getSASJDBCConnection(), getDirectoryService(), getLibrefs()
				.getGeneratedDataLibname(), getOutputDatasets().getScoringOutvarReadVarDS() );
		for( String varName : scoringOutvarNames )
		{
			if( !names.contains( varName ) )
			{
				names.add( varName );
			}
		}
		return names;
	}

	/**
	 * Collects the evaluation output variable names, the post process output variable names, the exposure variable if generated and the scoring output
	 * variable names.
	 * 
	 * @return array of variable names that represent variables that are to be added to the result set.
	 * @throws Exception rethrows any failures with sql communication with data in the workspace.
	 */
	public List<String> getOutputVarNamesForCube() throws Exception
	{
		ArrayList<String> names = new CaseInsensitiveList();
		VariableUtil prrvg = new VariableUtil();
		String generateDataLibName = getLibrefs().getGeneratedDataLibname();
		names.addAll( getEvaluationOutputVarNames() );
		if( getPostprocessMethods() != null )
		{
			List<String> postProcessOutvarNames = new ArrayList<String>();
			prrvg.getNamesFromDS( getSASJDBCConnection(), getDirectoryService(), postProcessOutvarNames, generateDataLibName,
					getOutputDatasets().getPostprocessOutvarReadVarDS(), "" );
			for( String varName : postProcessOutvarNames )
			{
				if( !names.contains( varName ) )
				{
					names.add( varName );
				}
			}
		}
		// include exposure if generated automatically
		if( hasExposureRollupOutvars( getModelGroupMapping(), getSpec().getOutputVariables() ) && !names.contains( "EXPOSURE" ) )
		{
			names.add( "EXPOSURE" );
		}
		if( getScoringModelGroups() != null )
		{
			List<String> scoringOutvarNames = new ArrayList<String>();
			scoringOutvarNames = prrvg.getScoringOutVarsFromReadvarsDataset( getSASJDBCConnection(), getDirectoryService(), getLibrefs()
					.getGeneratedDataLibname(), getOutputDatasets().getScoringOutvarReadVarDS() );
			for( String varName : scoringOutvarNames )
			{
				if( !names.contains( varName ) )
				{
					names.add( varName );
				}
			}
		}
		return names;
	}

	/**
	 * Returns the output variables selected in the spec, or all model group output variable names if all are to be included or none are selected.
	 * 
	 * @return array of output variable names to be evaluated.
	 * @throws Exception rethrows any failures with sql communication with data in the workspace.
	 */
	public List<String> getEvaluationOutputVarNames() throws Exception
	{
		VariableUtil prrvg = new VariableUtil();
		String generateDataLibName = getLibrefs().getGeneratedDataLibname();
		List<String> evaluationOutVars = new ArrayList<String>();
		// All model group outvars are used when the spec asks for all, or when it selects none.
		if( Boolean.TRUE.equals( getSpec().getIncludeAllOutputVariables() ) || CollectionUtils.isEmpty( getSpec().getOutputVariables() ) )
		{
			prrvg.getNamesFromDS( getSASJDBCConnection(), getDirectoryService(), evaluationOutVars, generateDataLibName, getOutputDatasets()
					.getOutvarReadVarDS(), "" );
		} else
		{
			evaluationOutVars = getSpec().getOutputVariables();
		}
		return evaluationOutVars;
	}

	/**
	 * @return array of variable names that represent the instrument data for the run. These will be automatically related to every instrument.
	 * @throws Exception rethrows any failures in locating the instrument for the portfolio which the user selected
	 */
	public List<String> getInstrumentVarNames() throws Exception
	{
		if( instrumentVars != null )
		{
			return instrumentVars;
		}
		StringBuffer sql = new StringBuffer();
		// The variable index query and the portfolio query are combined with a SQL union; either
		// one alone is also valid.
		sql.append( getVarIdxLookup( "IS_INST_TYPE eq 1" ) );
		String portName = getPortfolioDatasetName();
		String portLib = getPortfolioDataLibname();
		if( !isEmpty( portName ) )
		{
			String portds = ( isEmpty( portLib ) ? "" : portLib + "." ) + portName;
			if( getDirectoryService().doesDatasetExist( portds ) )
			{
				if( sql.length() > 0 )
				{
					sql.append( "\n union " );
				}
				sql.append( VariableUtil.getInstrumentLookupSQL( portLib, portName, true ) );
			}
		}
		// The empty result is not cached, so a later call queries again.
		if( sql.length() == 0 )
		{
			return new CaseInsensitiveList();
		}
		instrumentVars = new CaseInsensitiveList( getStringsFromDS( sql.toString(), "name" ) );
		return instrumentVars;
	}

	/**
	 * @return array of variable names that represent the counterparty read vars available
	 * @throws Exception rethrows any failures with sql communication with data in the workspace.
	 */
	public List<String> getCptyVarNames() throws Exception
	{
		if( cptyVars != null )
		{
			return cptyVars;
		}
		StringBuffer sql = new StringBuffer();
		String midata = getLibrefs().getGeneratedDataLibname();
		String cptyReadVarsName = getOutputDatasets().getCptyReadVarDS();
		String scoringOutputReadVarsName = getOutputDatasets().getScoringOutvarReadVarDS();
		if( !isEmpty( cptyReadVarsName ) )
		{
			String cptyReadVarsDS = ( isEmpty( midata ) ? "" : midata + "." ) + cptyReadVarsName;
			if( getDirectoryService().doesDatasetExist( cptyReadVarsDS ) )
			{
				sql.append( VariableUtil.getCptyLookupSQL( midata, cptyReadVarsName ) );
			}
		}
		if( !isEmpty( scoringOutputReadVarsName ) )
		{
			String scoringOutputReadVarsDS = ( isEmpty( midata ) ? "" : midata + "." ) + scoringOutputReadVarsName;
			if( getDirectoryService().doesDatasetExist( scoringOutputReadVarsDS ) )
			{
				if( sql.length() > 0 )
				{
					sql.append( "\n union " );
				}
				sql.append( VariableUtil.getCptyLookupSQL( midata, scoringOutputReadVarsName ) );
			}
		}
		if( sql.length() == 0 )
		{
			return new CaseInsensitiveList();
		}
		cptyVars = new CaseInsensitiveList( getStringsFromDS( sql.toString(), "name" ) );
		return cptyVars;
	}

	/**
	 * @return array of variable names that represent the mitigation read vars available
	 * @throws Exception rethrows any failures with sql communication with data in the workspace.
	 */
	public List<String> getMitVarNames() throws Exception
	{
		if( mitVars != null )
		{
			return mitVars;
		}
		StringBuffer sql = new StringBuffer();
		String mipDataLib = getLibrefs().getGeneratedDataLibname();
		String mitReadVarsName = getOutputDatasets().getMitReadVarDS();
		if( !isEmpty( mitReadVarsName ) )
		{
			String mitReadVarsDS = ( isEmpty( mipDataLib ) ? "" : mipDataLib + "." ) + mitReadVarsName;
			if( getDirectoryService().doesDatasetExist( mitReadVarsDS ) )
			{
				sql.append( VariableUtil.getMitLookupSQL( mipDataLib, mitReadVarsName ) );
			}
		}
		if( sql.length() == 0 )
		{
			return new CaseInsensitiveList();
		}
		mitVars = new CaseInsensitiveList( getStringsFromDS( sql.toString(), "name" ) );
		return mitVars;
	}

	/**
	 * Creates the expected format for the underlying list of variable names which is a space delimited list of variable names.
	 * 
	 * @param names The no-duplicate list of names that will be turned into a list string
	 * @return expected formation for passing variables list in generated code. Will have a space delimited list of variables.
	 */
	@Override
	protected String listToString( List<String> names )
	{
		// Arrays.toString gives "[a, b]"; replacing brackets and commas with spaces and collapsing
		// pairs gives "a b". A name containing a comma is split.
		String s = Arrays.toString( names.toArray() );
		s = s.replace( ',', ' ' );
		s = s.replace( '[', ' ' );
		s = s.replace( ']', ' ' );
		s = s.replace( "  ", " " );
		return s.trim();
	}

	/**
	 * Generates the SQL query selecting the non-system variable names from the variable index table.
	 * 
	 * @param condition filters to get subset of data from the var index table
	 * @return the SQL query, or an empty string if the variable index table does not exist
	 * @throws Exception any error that occurs while checking for the variable index table.
	 */
	protected String getVarIdxLookup( String condition ) throws Exception
	{
		if( !isEmpty( condition ) )
		{
			// The condition is followed by "and" so it joins the IS_SYSTEM filter; an empty
			// condition leaves only that filter.
			condition += " and ";
		}
		String tableNm = getVarIndexDS();
		if( !isEmpty( tableNm ) )
		{

			tableNm = getLibrefs().getOutputLibname() + '.' + tableNm;
			if( getDirectoryService().doesDatasetExist( tableNm ) )
			{
				// Example: condition "IS_INST_TYPE eq 1" gives "select name from LIB.IDX where
				// IS_INST_TYPE eq 1 and  IS_SYSTEM ne 1".
				return String.format( "select name from %s where %s IS_SYSTEM ne 1 \n", tableNm, condition );
			}
		}
		return "";
	}

	/**
	 * Records the configuration arguments of the run to the configuration summary. If an error occurs it is logged and processing is abandoned.
	 */
	protected void recordConfigArguments()
	{
		try
		{
			// record the librefs and input data
			recordConfigDataSummary( CodeGenSteps.cgConfigLibrefs.getMessage(), getCodeGenConfigs() );// report
																										// the
																										// librefs
			ConfigEntry[] config =
					{
							new ConfigEntry( ConfigEntryKeys.RUN_INST_NAME, getName(), getSpec().getModelingSystemName(), getSpec()
									.getModelingSystemVersion() ),
							new ConfigEntry( ConfigEntryKeys.RUN_INST_PORTFOLIO_NM, getPortfolioDataLibname(), getPortfolioDatasetName() ),
							new ConfigEntry( ConfigEntryKeys.RUN_INST_ECON_NAME, getEconDatasets().getEconomicDataName(), null,
									getLibrefs().getEconomicDataLibname(), null, null ),
							new ConfigEntry( ConfigEntryKeys.RUN_INST_INTERVAL, getInterval() ),
							new ConfigEntry( ConfigEntryKeys.RUN_INST_RUN_AS_DATE, String.valueOf( getRunAsOfDate() ) ),
							new ConfigEntry( ConfigEntryKeys.RUN_INST_ECON_SIM_NM, getEconSimulationDataLibname(), getEconSimulationDatasetName() ),
							new ConfigEntry( ConfigEntryKeys.RUN_INST_COUNTERPARTY_NM, getCounterpartyDataLibname(), getCounterpartyDatasetName() ),
							new ConfigEntry( ConfigEntryKeys.RUN_INST_MITIGATION_DATA_NM, getMitigatinDataLibname(), getMitigationDatasetName() ),
							new ConfigEntry( ConfigEntryKeys.RUN_INST_USER_LOCALE, SessionUtils.getSessionLocale().toString() ),
							new ConfigEntry( ConfigEntryKeys.REGISTER_SCENARIOS, getSpec().isRegisterScenarios().toString() ) };
			List<ConfigEntry> entries = new ArrayList<ConfigEntry>();// will
																		// just
																		// dump
																		// them
																		// all
			entries.addAll( Arrays.asList( config ) );
			// the remainder entries require a colleciont to layout the records
			if( getMaxHorizons() > 0 )
			{
				entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_HORIZON, Integer.valueOf( getMaxHorizons() ) ) );
			}
			if( hasPreExecutionProgram() )
			{
				MipProgramRep preExecPrgm = getSpec().getPreExecutionProgram();
				if( preExecPrgm != null )
				{
					entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_PRE_EXEC_PGRM, preExecPrgm.getName(), preExecPrgm.getModelingSystemName(),
							preExecPrgm.getModelingSystemVersion() ) );
				}
			}
			if( !isEmpty( getModelGroupMappingName() ) )
			{
				entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_MODEL_GROUP_MAPPING_NM, getModelGroupMappingName(), getModelGroupMapping()
						.getModelingSystemName(), getModelGroupMapping().getModelingSystemVersion() ) );

			}
			if( !isEmpty( getScoringModelGroupMappingName() ) )
			{
				entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_SCORING_MODEL_GROUP_MAPPING_NM, getScoringModelGroupMappingName(),
						getScoringModelGroupMapping().getModelingSystemName(), getScoringModelGroupMapping().getModelingSystemVersion() ) );
			}
			if( !isEmpty( getMitigationMapName() ) )
			{
				entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_MITIGATION_MAP_NM, getMitigationMapName(), getMitigationMapping()
						.getModelingSystemName(), getMitigationMapping().getModelingSystemVersion() ) );
			}
			if( CollectionUtils.isNotEmpty( getPostprocessMethods() ) )
			{
				for( MipProgramRep postProcessMethod : getPostprocessMethods() )
				{
					if( postProcessMethod == null )
					{
						continue;
					}
					entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_POSTPROCESS, postProcessMethod.getName(), postProcessMethod
							.getModelingSystemName(), postProcessMethod.getModelingSystemVersion() ) );
				}
			}
			if( CollectionUtils.isNotEmpty( getComputedMethods() ) )
			{
				for( MipProgramRep computedMethod : getSpec().getComputedMethods() )
				{
					// Rollup computed methods are left out for economic simulations, matching
					// generateComputedMethodCode.
					if( computedMethod == null || ( isEconSimulation() && computedMethod.isRollup() ) )
					{
						continue;
					}
					entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_COMPUTED, computedMethod.getName(), computedMethod
							.getModelingSystemName(), computedMethod.getModelingSystemVersion() ) );
				}
			}
			if( hasPostExecutionProgram() )
			{
				MipProgramRep postExecPrgm = getSpec().getPostExecutionProgram();
				if( postExecPrgm != null )
				{
					entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_POST_EXEC_PGRM, postExecPrgm.getName(), postExecPrgm
							.getModelingSystemName(), postExecPrgm.getModelingSystemVersion() ) );
				}
			}
			if( CollectionUtils.isNotEmpty( getSpec().getRiskDataMaps() ) )
			{
				List<RiskDataMapRep> riskDataMaps = getSpec().getRiskDataMaps();
				for( RiskDataMapRep riskDataMap : riskDataMaps )
				{
					RiskDataObjectRep riskData = riskDataMap.getRiskDataObject();
					if( riskData == null )
					{
						continue;
					}
					String dataLib = "";
					if( DirectoryHelper.isDataWithLibref( riskDataMap.getDataName() ) )
					{
						dataLib = riskDataMap.getDataName().split( "\\." )[0];
					}
					if( riskData.getType() == RiskDataObjectType.cashFlow )
					{
						entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_CASHFLOW_NM, riskData.getName(), null, isEmpty( dataLib ) ? getLibrefs()
								.getCashflowDataLibname() : dataLib, riskDataMap.getDataName(), null ) );
					} else if( riskData.getType() == RiskDataObjectType.pmxData )
					{
						entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_PMX_NM, riskData.getName(), null, isEmpty( dataLib ) ? getLibrefs()
								.getPmxDataLibname() : dataLib, riskDataMap.getDataName(), null ) );
					} else if( riskData.getType() == RiskDataObjectType.valueData )
					{
						entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_VALUEDATA_NM, riskData.getName(), null, isEmpty( dataLib ) ? getLibrefs()
								.getValueDataLibname() : dataLib, riskDataMap.getDataName(), null ) );
					}
				}
			}
			if( CollectionUtils.isNotEmpty( getFunctionSets() ) )
			{
				String funcsLib = getModelingSystem() == null ? getLibrefs().getFunctionsSetLibname() : getLibrefs()
						.getModelingSystemFuncsLibname();
				for( String funcSet : getFunctionSets() )
				{
					entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_FUNC_SET, funcsLib, funcSet ) );
				}
			}
			// Actual dataset is captured into the datastore so that status
			// module can retriever actuals
			if( isBackTesting() )
			{
				String acutualDataSetName = getActualDataName();
				String acutualDataSetLib = "";
				// A libref-qualified name is split into libref and member; an unqualified name is
				// recorded with an empty libref.
				if( acutualDataSetName.contains( "." ) )
				{
					String[] names = acutualDataSetName.split( "\\." );
					acutualDataSetLib = names[0];
					acutualDataSetName = names[1];
				}
				entries.add( new ConfigEntry( ConfigEntryKeys.RUN_INST_ACTUAL_NM, acutualDataSetLib, acutualDataSetName ) );
			}
			config = new ConfigEntry[entries.size()];
			config = entries.toArray( config );
			recordConfigDataSummary( CodeGenSteps.cgConfigInputData.getMessage(), config );// record
																							// standard
																							// inargument
																							// for
																							// input
																							// data
		} catch( Exception e )
		{
			// Config recording failures are only logged, so they never stop code generation.
			log.error( "Config data failed to write. " + e.getMessage(), e );
		}
	}

	/**
	 * Gets a ConfigEntityWriter that provide access the meta data maintaned for a run instance. If it is desired to bundled several writes together user the
	 * returned object to that purpose.
	 * 
	 * @return ConfigEntityWriter that will writer records for the program to the Output table during code generation time.
	 */
	@Override
	public ConfigEntityWriter getConfigEntityWriter()
	{
		return new ConfigEntityWriter( getCGUserLog(), getSASJDBCConnection(), getLibrefs().getOutputLibname() + "."
				+ getOutputDatasets().getExecConfigSummaryDS() );
	}

	/**
	 * Fetches all distinct String values from a particular column. Each distinct value found in the result set is loaded into the array with.
	 * 
	 * @param sql Executable SQL from values from a data column.
	 * @param column The name of the column from which the distinct values should be extracted.
	 * @return all distinct SAS variable names based on the contents of a particular column
	 * @throws Exception any SQL expections that occur while processing the RSet and executing the statment
	 */
	private List<String> getStringsFromDS( String sql, String column ) throws Exception
	{
		if( isEmpty( sql ) )
		{
			return new ArrayList<String>();
		}
		Statement stmt = null;
		ResultSet rs = null;
		List<String> values = new CaseInsensitiveList();
		try
		{
			stmt = getSASJDBCConnection().createStatement();
			rs = JdbcHelper.submitQuery( stmt, sql );
			while( rs.next() )
			{
				// Values are trimmed because SAS character columns are padded with blanks;
				// duplicates are dropped case-insensitively.
				String varname = rs.getString( column ).trim(); // hopefully
																// ensures the
																// list
																// completely
																// lacks
																// whitespace
				if( !values.contains( varname ) )
				{
					values.add( varname );
				}
			}
		} finally
		{
			if( rs != null )
			{
				try
				{
					rs.close();
				} catch( Exception w )
				{
				}
			}
			try
			{
				stmt.close();
			} catch( Exception w )
			{ /* no callbacks required here */
				log.error( JDBC_STATEMENT_CLOSE_LOGMSG + w.getMessage(), w );
			}
		}
		return values;
	}

	/**
	 * Collects the various model groups list for the environment, and generates the corresponding transition maps procedures for needed by the collective set
	 * of models groups for the risk environment.
	 * 
	 * @param sasCode the segment of the code where transition maps are to be generated
	 * @param errors holds a description of an problems reading the transition map definitions.
	 */
	protected void generateTransmatProcRiskCode( StringBuilder sasCode, StringBuilder errors )
	{
		List<String> generatedTransmatStmts = new CaseInsensitiveList();
		Map<String, List<ModelTransitionMatrixRep>> transmatMap = new HashMap<String, List<ModelTransitionMatrixRep>>();
		// Scoring groups go first, so a matrix defined by both scoring and plain groups is emitted
		// in its scoring form.
		generateTransmatProcRiskCode( sasCode, getScoringModelGroups(), generatedTransmatStmts, transmatMap );
		generateTransmatProcRiskCode( sasCode, getModelGroups(), generatedTransmatStmts, transmatMap );
		hasTransmatDefinitionCollision( transmatMap, errors );
	}

	/**
	 * Collects the various model groups list for the environment, and generates the corresponding transition maps procedures for needed by the collective set
	 * of models groups for the risk environment.
	 * 
	 * @param sasCode the sas code to hold the results of this portion of the program.
	 * @param modelGroups the list of model groups that is to be used for the code generation framework
	 */
	protected void generateTransmatProcRiskCode( StringBuilder sasCode, List<ModelGroupRep> modelGroups, List<String> generatedTransmatStmts,
			Map<String, List<ModelTransitionMatrixRep>> transmatMap )
	{
		Logger clog = getCGUserLog();
		clog.info( CodeGenSteps.cgEnvTransmat.getMessage() );
		if( modelGroups == null || modelGroups.size() == 0 )
		{
			return;
		}
		int numModelGroups = modelGroups.size();
		StringBuilder mycode = new StringBuilder( 140 * numModelGroups );
		Set<Integer> modelGroupIds = new HashSet<Integer>();
		for( ModelGroupRep modelGroup : modelGroups )
		{
			if( modelGroup == null )
			{
				continue;
			}
			int modelGroupId = modelGroup.getSk();
			if( !modelGroupIds.add( modelGroupId ) )
			{
				continue;
			}
			List<ModelTransitionMatrixRep> matricies = modelGroup.getTransitionMatrices();
			if( matricies == null || matricies.size() == 0 )
			{
				continue; // no transmat for that model group.
			}
			// generate the code formatting the state list.
			String transmatIndent = "      ";
			String wrapStatesIndent = transmatIndent + "   ";
			mycode.ensureCapacity( matricies.size() * 80 );
			for( int i = 0; i < matricies.size(); i++ )
			{
				ModelTransitionMatrixRep tmr = matricies.get( i );
				String name = tmr.getName();
				List<String> states = tmr.getToStates();
				if( states == null || states.size() == 0 )
				{
					continue; // invalid transition map definition; no states
				}
				String statesStr = formatString( states ).replace( "\n", "\n" + wrapStatesIndent );
				if( isEmpty( statesStr ) ) // no formatted states
				{
					continue; // invalid transition map definition; no states
				}
				// Generate the code for the transition maps
				String codeline = transmatIndent + String.format( "transmat %s type=model states=(%s) %s;\n", name, statesStr,
						"CDF=mip_cdf_normal INVCDF=mip_inv_normal" );
				// The check is on the full statement text, so identical definitions are emitted
				// once while differing definitions under one name are all kept and later reported
				// as a conflict.
				if( !generatedTransmatStmts.contains( codeline ) )
				{
					mycode.append( codeline );
					generatedTransmatStmts.add( codeline );
					// record the matrix under its name to detect conflicting
					// definitions
					List<ModelTransitionMatrixRep> matricesUnderThisName = transmatMap.get( name );
					if( matricesUnderThisName == null )
					{
						matricesUnderThisName = new ArrayList<ModelTransitionMatrixRep>();
						transmatMap.put( name, matricesUnderThisName );
					}
					matricesUnderThisName.add( tmr );
				}
			}
		}
		if( mycode.length() > 0 )
		{
			sasCode.append( mycode.toString() ); // writing transmat statements
		}
	}

	/**
	 * Compare the definition of all transition matricies having the same name to each other and detect whether any of the definitions differ.
	 * 
	 * @param transmatMap the transition matricies grouped by name.
	 * @param errors a buffer to contain the description of what is going wrong when conflicting definitions occur
	 * @return true only if there are two or more differing definitions of a transition matrix with the same name.
	 */
	protected Boolean hasTransmatDefinitionCollision( Map<String, List<ModelTransitionMatrixRep>> transmatMap, StringBuilder errors )
	{
		for( List<ModelTransitionMatrixRep> matricies : transmatMap.values() )
		{
			if( matricies.size() > 1 )
			{
				ModelTransitionMatrixRep matrix0 = matricies.get( 0 );
				for( int i = 1; i < matricies.size(); i++ )
				{
					ModelTransitionMatrixRep matrixI = matricies.get( i );
					// Only the first differing pair is reported; the method returns at the first
					// conflict.
					if( !( matrix0.toString().equalsIgnoreCase( matrixI.toString() ) ) )
					{
						writeErrorMsgUserLog( CodeGenErrorType.transmatDefinitionConflict, errors, null, matrix0.getName() );
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Extract the product key variable from the portfolio data set as <code>String</code> object.
	 * 
	 * @param errorList the list to hold the accumulation of the error messages that may occur fetching the portfolio product key. If <code>null</code> is
	 *            given the error message is written to the user log.
	 * @return String that represents the product variable of the portfolio, or <code>null</code> if it could not be retrieved.
	 */
	public String getPortfolioProductKey( List<CodeGenError> errorList )
	{
		// Cached once found; a failed lookup leaves it empty, so the next call tries again.
		if( !isEmpty( portfolioProductKey ) )
		{
			return portfolioProductKey;
		}
		String portfolioDatasetName = getFullPortfolioDatasetName();
		String tag = CodeGenSteps.cgPortfolioKeyRetrieve.getMessage();
		writeInfoMsgUserLog( tag, null );
		try
		{
			portfolioProductKey = getPortfolioProductVar( portfolioDatasetName );
			String msg = CodeGenSteps.cgPortfolioKeyRetrieveSuccess.getMessage( portfolioProductKey, portfolioDatasetName );
			writeInfoMsgUserLog( msg, null );
		} catch( Exception e )
		{
			CodeGenError cge = new CodeGenError( CodeGenErrorType.productKeyRetrieveError, e, new Object[]
			{ portfolioDatasetName } );
			cge.setSecondaryMessage( e.getMessage() );
			if( errorList != null )
			{
				errorList.add( cge );
			} else
			{
				writeErrorMsgUserLog( cge, null );
			}
			return null;
		}
		return portfolioProductKey;
	}

	/**
	 * Populate the portfolio product key data member with the input param values.
	 * 
	 * @param portfolioProductKey <code>String</code> representation of the product variable of the portfolio.
	 */
	public void setPortfolioProductKey( String portfolioProductKey )
	{
		this.portfolioProductKey = portfolioProductKey;
	}

	/**
	 * Determines whether the generated code should also be written to a file.
	 * 
	 * @return <code>true</code> only if the system property "code_gen.print.to.file" is set to "TRUE".
	 */
	public boolean generateMFile()
	{
		String v = System.getProperty( "code_gen.print.to.file", "FALSE" );
		if( v != null && v.trim().length() != 0 )
		{
			// Only the exact uppercase value TRUE turns this on.
			return v.equals( "TRUE" );
		}
		return false;
	}

	/**
	 * Provides the access to the code segment writing capability of the code generation session. The object is implicitly created on first demand.
	 * 
	 * @return CodeSegmentFileHelper Wraps the code generators to code segment the writing process.
	 * @throws Exception directory locater thrown an exception.
	 */
	protected CodeSegmentFileHelper getCodeFileWriter() throws Exception
	{
		if( codeFileWriter == null )
		{
			OutputLocation outLocation = getOutputDirectories();
			codeFileWriter =
					new CodeSegmentFileHelper( getCodeGenContext(), isDebugOn(), hasPreExecutionProgram(), getOutputDirectories()
							.getOutputCodeSectionDirPath(), getMacroCodeSegmentOutputDirVar(), outLocation.getOutputCodeSectionDirPath() );
		}
		return codeFileWriter;
	}

	/**
	 * Wraps a segment of the program with its headers, writes it to the file system and appends it to the program code.
	 * 
	 * @param segmentType identifies the segment type and kinds of headers and comments will be used to wrap the content based on this program definition
	 * @param segmentCode the corresponding program code segment fragment, lacking an comments or headers
	 * @param appendToFileName the extension to append directly to the file name else null if no object name is to be appended as a sequential code number
	 * @param fullTextProgramCode the object which wrapped text will be appended to if this segment is to appear the full-text version of a program
	 * @param includesOnlyProgramCode the object which wrapped text will be appended to if the call to the segment is contained in the full text version of
	 *            the code. This must be explicitly not null else the segment is augmenting to full text version only.
	 * @param headersEnabled enables the segment headers
	 * @param includeInMain whether the segment is included in the main program
	 * @param headerInInclude enables appending additional segment specific headers else skip
	 * @return CodeSegmentFile the descriptor object that contains the actual filename as well, and modeled from the segment type, sequence and name of the
	 *         code generation call
	 */
	protected CodeSegmentFile writeSegment( CodeSegmentType segmentType, String segmentCode, String appendToFileName,
			StringBuilder fullTextProgramCode, StringBuilder includesOnlyProgramCode, boolean headersEnabled, boolean includeInMain,
			boolean headerInInclude )
			throws Exception
	{
		// determine if any code generation errors where realized.
		List<CodeGenError> errors = getCodeGenerationErrors();
		// The error state at write time is passed on, so segments written after a failure are
		// marked.
		boolean containsErrors = ( errors != null && errors.size() > 0 );
		return getCodeFileWriter().writeSegment( segmentType, segmentCode, appendToFileName, fullTextProgramCode, includesOnlyProgramCode, headersEnabled,
				includeInMain, headerInInclude, containsErrors, getRunInstanceType() );
	}

	/**
	 * Variant of {@link #writeSegment(CodeSegmentType, String, String, StringBuilder, StringBuilder, boolean, boolean, boolean)} with headers enabled,
	 * not included in main and no header in the include.
	 * 
	 * @param segmentType identifies the segment type and kinds of headers and comments will be used to wrap the content based on this program definition
	 * @param segmentCode the corresponding program code segment fragment, lacking an comments or headers
	 * @param fullTextProgramCode the object which wrapped text will be appended to if this segment is to appear the full-text version of a program
	 * @param includesOnlyProgramCode the object which wrapped text will be appended to if the call to the segment is contained in the full text version of
	 *            the code. This must be explicitly not null else the segment is augmenting to full text version only.
	 * @return CodeSegmentFile the descriptor object that contains the actual filename as well, and modeled from the segment type, sequence and name of the
	 *         code generation call
	 */
	protected CodeSegmentFile writeSegment( CodeSegmentType segmentType, String segmentCode, StringBuilder fullTextProgramCode,
			StringBuilder includesOnlyProgramCode )
			throws Exception
	{
		return writeSegment( segmentType, segmentCode, null, fullTextProgramCode, includesOnlyProgramCode, true, false, false );
	}

	/**
	 * Generates the code that sets the status of the given execution step.
	 * 
	 * @param step The step which is being entered as the token indicating that the program is progressing.
	 * @param hasErrors <code>true</code> if code generation errors occurred.
	 * @param runInstanceType the run instance type.
	 * @return <code>String</code> code to set the status of the corresponding step.
	 */
	protected String generateStatusMacroCode( CodeExecutionStepType step, boolean hasErrors, String runInstanceType )
	{
		CodeGenStatusMacroHelper statusHelper = new CodeGenStatusMacroHelper();
		return statusHelper.generateStatusMacroCode( step, hasErrors, runInstanceType );
	}

	/**
	 * Inserting the tags to mark the transition of program to this stage.
	 * 
	 * @param step the marker for keeping track of the program progress.
	 * @return String containing the code definition for the type of state such a module of the program has entered.
	 */
	protected String generateStatusMacroCode( CodeExecutionStepType step )
	{
		List<CodeGenError> errors = getCodeGenerationErrors();
		boolean hasErrors = errors != null && errors.size() > 0;
		String runInstanceType = getRunInstanceType();
		return generateStatusMacroCode( step, hasErrors, runInstanceType );
	}

	/**
	 * Conveninces function which provides the access to specify the macro var name the will hold the output based for this job of storing directory-based data
	 * output for writing code segments.
	 * 
	 * @return name of the macro var to use as the base directory to write out code segments.
	 */
	public String getMacroCodeSegmentOutputDirVar()
	{
		return macroCodeSegmentOutputDirVar;
	}

	/**
	 * Sets the name of the macro var to use as the base directory to write out code segments.
	 * 
	 * @param macroCodeSegmentOutputDirVar The macro variable name
	 */
	public void setMacroCodeSegmentOutputDirVar( String macroCodeSegmentOutputDirVar )
	{
		this.macroCodeSegmentOutputDirVar = macroCodeSegmentOutputDirVar;
	}

	/**
	 * Status call for the completion of the run execution.
	 * 
	 * @return String containing the code definition for the type of state such a module of the program has entered.
	 */
	protected String generateCompleteStatusMacroCode()
	{
		return generateStatusMacroCode( CodeExecutionStepType.runExecCompleted );
	}

	/**
	 * Generates the code section for the mitigation methods.
	 * 
	 * @return String containing the code block for the mitigation code section.
	 */
	protected String generateMitigationMethodCode() throws Exception
	{
		List<MipProgramRep> mitigationMethods = getMitigationMethods();
		if( CollectionUtils.isEmpty( mitigationMethods ) )
		{
			return "";
		}
		StringBuilder mitigationMethodsCode = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		generateRiskMethodCode( mitigationMethodsCode, mitigationMethods, RiskMethodGenerator.RiskMethodKind.mitigate,
				CodeGenErrorType.mitigationMethodGeneric, CodeSegmentType.mitigation_code );
		return correctIndent( mitigationMethodsCode.toString() );
	}

	/**
	 * Generates the code section for the post process methods and records their names.
	 * 
	 * @return String containing the code block for the post Process code section.
	 */
	protected String generatePostprocessMethodCode() throws Exception
	{
		List<MipProgramRep> postProcessMethods = getPostprocessMethods();
		if( CollectionUtils.isEmpty( postProcessMethods ) )
		{
			return "";
		}
		StringBuilder postProcessMethodsCode = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		postProcessMethodNames = generateRiskMethodCode( postProcessMethodsCode, postProcessMethods, RiskMethodGenerator.RiskMethodKind.postvar,
				CodeGenErrorType.postprocessMethodGeneric, CodeSegmentType.postprocess_code );
		return correctIndent( postProcessMethodsCode.toString() );
	}

	/**
	 * Generates the code section for the computed methods and records their names. Rollup computed methods are left out for economic simulations.
	 * 
	 * @return String containing the code block for the computed method code section.
	 */
	protected String generateComputedMethodCode() throws Exception
	{
		List<MipProgramRep> computedMethods = getComputedMethods();
		if( isEconSimulation() )
		{
			computedMethods = removeRollUpComputedMethods( computedMethods );
		}
		if( CollectionUtils.isEmpty( computedMethods ) )
		{
			return "";
		}
		StringBuilder computedMethodsCode = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		computedMethodNames = generateRiskMethodCode( computedMethodsCode, computedMethods, RiskMethodGenerator.RiskMethodKind.computed,
				CodeGenErrorType.computedMethodGeneric, CodeSegmentType.computed_code );
		return correctIndent( computedMethodsCode.toString() );
	}

	/**
	 * Removes rollup computed methods, writing a warning for each removed method.
	 * 
	 * @param computedMethods all computed methods
	 * @return non-rollup computed method only.
	 * @throws Exception any failure writing the warning.
	 */
	protected List<MipProgramRep> removeRollUpComputedMethods( List<MipProgramRep> computedMethods ) throws Exception
	{
		List<MipProgramRep> nonRollUpComputedMethods = new ArrayList<MipProgramRep>();
		if( CollectionUtils.isEmpty( computedMethods ) )
		{
			return nonRollUpComputedMethods;
		}
		for( MipProgramRep computedMethod : computedMethods )
		{
			if( computedMethod == null )
			{
				continue;
			}
			if( computedMethod.isRollup() )
			{
				writeWarningMsgLog( "code_gen.warning.computedMethod.RollUp.EconSim.fmt", null, computedMethod.getName() );
				continue;
			}
			nonRollUpComputedMethods.add( computedMethod );
		}
		return nonRollUpComputedMethods;
	}

	/**
	 * Generates the code for a list of risk methods and writes it as a code segment.
	 * 
	 * @param code The buffer to hold the generated code created from the list of methods
	 * @param methods The code to be generated from the methods
	 * @param riskMethodKind The kind of methods for the list being generated
	 * @param codeGenErrorType The type of error to be recorded if the generation of the method failed
	 * @param codeSegmentType The segment type to write the methods to
	 * @return method names or to empty string if there are no methods to get generated.
	 * @throws Exception any failure writing the code segment.
	 */
	protected String generateRiskMethodCode( StringBuilder code, List<MipProgramRep> methods, RiskMethodGenerator.RiskMethodKind riskMethodKind,
			CodeGenErrorType codeGenErrorType, CodeSegmentType codeSegmentType ) throws Exception
	{
		if( CollectionUtils.isEmpty( methods ) )
		{
			return "";
		}
		// generate the code section containing the method code
		List<CodeGenError> errors = new ArrayList<CodeGenError>();
		RiskMethodGenerator rmg = new RiskMethodGenerator( getCodeGenContext(), isDebugOn(), hasPreExecutionProgram(), riskMethodKind );
		rmg.setCodeGenerationErrors( errors );
		rmg.setMethodNameMap( getMethodNameMap() );
		StringBuilder writeCodeInto = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		CodeGenError cge = null;
		boolean success = false;
		try
		{
			success = rmg.generatedRiskMethodCode( getEnvFullName(), methods, writeCodeInto );
		} catch( Exception e )
		{
			cge = new CodeGenError( codeGenErrorType, e, (Object[]) null );
		}
		StringBuilder errorBuffer = new StringBuilder();
		if( !success || cge != null || errors.size() > 0 )
		{
			if( cge == null )
			{
				cge = new CodeGenError( codeGenErrorType, null, (Object[]) null );
			}
			cge.setCauses( errors );
			writeErrorMsgUserLog( cge, errorBuffer );
			errorBuffer.append( "\n" );
		}
		String methodCode = errorBuffer.toString() + writeCodeInto.toString();
		// Indents every line after the first by three spaces for the program body.
		methodCode = methodCode.replace( "\n", "\n   " );
		writeSegment( codeSegmentType, methodCode, null, code, null, true, true, false );
		// list contained all the method names
		String methodNames = StringUtils.join( rmg.getRiskMethodNames(), " " );
		return methodNames;
	}

	/**
	 * Generates the project definition segment of the program.
	 * 
	 * @return String containing the code block for the PROC RISK PROJECT Statements.
	 */
	protected String generatedProjectCode() throws Exception
	{
		Logger clog = getCGUserLog();
		clog.info( '\n' );
		clog.info( "\n\n" + CodeGenSteps.cgEnvProject.getMessage() );
		String project_risk_code = generatedProjectDefineCode();
		if( isEmpty( project_risk_code ) )
		{
			return "";
		}
		StringBuilder riskProjectSetup = new StringBuilder( INITIAL_BUFFER_CAPACITY );
		writeSegment( CodeSegmentType.project_define_code, project_risk_code, null, riskProjectSetup, null, true, false, false );
		return correctIndent( riskProjectSetup.toString() );
	}

	/**
	 * Creates the simulation section of the project. This implementation provides no simulation and returns an empty String.
	 * 
	 * @return String containing the code block generated for the proc risk simulate statement
	 */
	protected String generateSimulationProcRiskCode()
	{
		return "";
	}

	/**
	 * Generates the postvarmethods option of the project statement from the post process method names.
	 * 
	 * @return String containing the option, or an empty string if there are no post process methods.
	 */
	protected String generatePostProcessMethodProjectCode()
	{
		if( isEmpty( postProcessMethodNames ) )
		{
			return "";
		}
		return Message.format( "postvarmethods = ( {0} )", postProcessMethodNames );
	}

	/**
	 * Generates the computedmethods option of the project statement from the computed method names.
	 * 
	 * @return String containing the option, or an empty string if there are no computed methods.
	 */
	protected String generateComputedMethodProjectCode()
	{
		if( isEmpty( computedMethodNames ) )
		{
			return "";
		}
		return Message.format( "computedmethods = ( {0} )", computedMethodNames );
	}

	/**
	 * Generates the project declaration and fills its Body.
	 * 
	 * @return String containing the proc statement for the individual project code.
	 * @throws Exception any unexpected results from the prior results generations which serve as inputs to this program's defintion.
	 */
	protected String generatedProjectDefineCode() throws Exception
	{
		// generate the the simulation statement (if there where possible values
		// warranting it)
		// and then the project statement with any methods defined by the user
		String simulationProcRiskCode = generateSimulationProcRiskCode();
		String simulationProcRiskCodeTrim = simulationProcRiskCode.trim();
		String postProcessProcRiskCode = generatePostProcessMethodProjectCode();
		String postProcessProcRiskCodeTrim = postProcessProcRiskCode.trim();
		String computedProcRiskCode = generateComputedMethodProjectCode();
		String computedProcRiskCodeTrim = computedProcRiskCode.trim();
		// No project is defined when there is no simulation, no method option and no cash flow
		// analysis.
		if( isEmpty( simulationProcRiskCodeTrim ) && isEmpty( postProcessProcRiskCodeTrim ) && isEmpty( computedProcRiskCodeTrim )
				&& !hasCashFlowAnalysis() )
		{
			return "";
		}
		CashFlowAnalysisGenerator cg = new CashFlowAnalysisGenerator( getCodeGenContext() );
		CashFlowAnalysisRep cashFlowAnalysis = getSpec().getCashFlowAnalysis();
		// With all legs requested, the legs are taken from both plain and scoring model groups.
		if( cashFlowAnalysis != null && getSpec().getIncludeAllCashFlowLegs() )
		{
			List<ModelGroupRep> modelGroups = getModelGroups();
			modelGroups.addAll( getScoringModelGroups() );
			cashFlowAnalysis.setCashFlowLegs( getCashFlowLegs( modelGroups ) );
		}
		cg.generateCode( cashFlowAnalysis, getSpec().getRunInstanceType() );
		String timeGridCode = cg.getDefineTimeGridCode();
		String cashFlowAnalysisCode = cg.getDefineCashFlowAnalysisCode();
		String cashFlowProjectArgsCode = cg.getDefineProjectArgumentsCode();
		if( !isEmpty( simulationProcRiskCodeTrim ) )
		{
			simulationProcRiskCode += '\n';
		}
		if( !isEmpty( timeGridCode ) )
		{
			timeGridCode = "\n" + timeGridCode + "\n";
		}
		if( !isEmpty( cashFlowAnalysisCode ) )
		{
			cashFlowAnalysisCode = "\n" + cashFlowAnalysisCode + "\n";
		}
		StringBuilder projectDefineCode = new StringBuilder( INITIAL_BUFFER_CAPACITY );
		String projectStmtIndent = '\n' + "         ";
		projectDefineCode.append( '\n' + "      " + Message.format( "project {0}", "mipProject" ) );
		projectDefineCode.append( projectStmtIndent + Message.format( "projectmethods = {0}", "base_project" ) );
		if( !isEmpty( postProcessProcRiskCodeTrim ) )
		{
			projectDefineCode.append( projectStmtIndent + postProcessProcRiskCode );
		}
		if( !isEmpty( computedProcRiskCodeTrim ) )
		{
			projectDefineCode.append( projectStmtIndent + computedProcRiskCode );
		}
		if( hasCashFlowAnalysis() )
		{
			projectDefineCode.append( projectStmtIndent + Message.format( "analysis = {0}", "mimp_cf" ) );
			projectDefineCode.append( '\n' );
			projectDefineCode.append( cashFlowProjectArgsCode );
		} else if( !isEmpty( simulationProcRiskCodeTrim ) )
		{
			projectDefineCode.append( projectStmtIndent + Message.format( "analysis = {0}", "mimp_sim" ) );
		}
		projectDefineCode.append( projectStmtIndent + ";\n" );
		StringBuilder projectRiskCode = new StringBuilder( INITIAL_BUFFER_CAPACITY );
		generateEnvStatement( projectRiskCode, simulationProcRiskCode + timeGridCode + cashFlowAnalysisCode + projectDefineCode.toString(), false, null );
		return projectRiskCode.toString();
	}

	/**
	 * Generates the post execution program code which includes the header, the init code, the grid setup, the program itself and the status code.
	 * Errors generating the header or the program code are written as comments into the code.
	 * 
	 * @param code receives the code for the post-execution program section.
	 * @return String containing the post-execution program code.
	 * @throws Exception only in the case where it is considered a module killing failure.
	 */
	protected String generatePostExecutionProgramCode( StringBuilder code ) throws Exception
	{
		Logger clog = getCGUserLog();
		clog.info( '\n' );
		clog.info( "\n\n" + CodeGenSteps.cgPostExecutionProgram.getMessage() );
		CodeGenError codeGenError = null;
		String header = null;
		String postExecCode = null;
		try
		{
			header = generatePostExecutionCodeHeaderHeader();
			postExecCode = formatCode( getpPostExecutionProgramCode() );
		} catch( Exception e )
		{
			codeGenError = new CodeGenError( CodeGenErrorType.PostExecutionProgramFatalFailure, e, (String) null ); // must
																													// be
																													// wrapped
																													// in
																													// comment
																													// to
																													// prevent
																													// bad
																													// code
																													// formation
		}
		StringBuilder errorBuffer = new StringBuilder();
		if( codeGenError != null )
		{
			writeErrorMsgUserLog( codeGenError, errorBuffer );
			errorBuffer.append( "\n" );
		}
		String gridInit = getGridSetupCode();
		StringBuilder segmentHeaderTxt = new StringBuilder();
		segmentHeaderTxt.append( MessageFormat.format( Messages.getString( "code_gen.piece.label.postExecutionProgram.fmt" ),
				getPostExecutionProgramName() ) );
		if( !isEmpty( getPostExecutionProgram().getModelingSystemName() ) )
		{
			segmentHeaderTxt.append( '\n' );
			segmentHeaderTxt.append( MessageFormat.format( Messages.getString( "ModelingSystem.header.sas.fmt" ),
					getPostExecutionProgram().getModelingSystemName(), getPostExecutionProgram().getModelingSystemVersion() ) );
		}
		String desc = getPostExecutionProgram().getDescription();
		if( !isEmpty( desc ) )
		{
			// Comment markers in the description are replaced so the text cannot end the
			// surrounding SAS comment early.
			desc = desc.replaceAll( "(/\\*|\\*/)", "\\*" ); // no comments
			segmentHeaderTxt.append( '\n' );
			segmentHeaderTxt.append( MessageFormat.format( Messages.getString( "Description.header.sas.fmt" ), desc ) );
		}
		String postExecProgramSegmentHeader = formatAsMacroSectionComment( segmentHeaderTxt.toString() );
		code.append( header );
		code.append( errorBuffer.toString() );
		// Reuses the init code from the main program, so the post-execution program needs
		// createCode to have run first.
		code.append( initCode );
		code.append( generateStatusMacroCode( CodeExecutionStepType.postExecStart ) );
		code.append( correctIndent( gridInit ) );
		code.append( postExecProgramSegmentHeader );
		code.append( postExecCode );
		code.append( generateStatusMacroCode( CodeExecutionStepType.postExecCompleted ) );
		return code.toString();
	}

	/**
	 * Generates the header comment block at the start of the Post Execution program code section.
	 * 
	 * @return String containing the header comment to the start of the Post Executable program code segmented.
	 * @throws Exception failures generating the header text.
	 */
	protected String generatePostExecutionCodeHeaderHeader() throws Exception
	{
		Logger clog = getCGUserLog();
		clog.info( CodeGenSteps.cgPostExecutionProgramHeader.getMessage() );
		try
		{
			StringBuilder heading = new StringBuilder( INITIAL_BUFFER_CAPACITY );
			heading.append( getPostExecutionCodeHeaderText() );
			String header = formatAsMacroSectionComment( heading.toString() );
			return header;
		} catch( Exception e )
		{
			clog.error( CodeGenSteps.cgPostExecutionProgramHeader.getFailureMessage(), e );
			throw e;
		}
	}

	/**
	 * Builds the text that introduces and describes the Post Execution program.
	 * 
	 * @return String header text of the Post Execution program.
	 * @throws Exception failures generating the header text.
	 */
	protected String getPostExecutionCodeHeaderText() throws Exception
	{
		StringBuilder header = new StringBuilder();
		String format = Messages.getString( "code_gen.postExecutionProgram.header.fmt" );
		String jobName = getName();
		String user = RiskSessionHolder.getSession().getUser().getDisplayName();
		String dateTimeStr = SimpleDateFormat.getDateTimeInstance( SimpleDateFormat.LONG, SimpleDateFormat.LONG,
				RiskSessionHolder.getSession().getLocale() ).format( new Date() );
		header.append( Message.format( format, new Object[]
		{ jobName, user, dateTimeStr } ) );
		if( !isEmpty( getSpec().getModelingSystemName() ) )
		{
			format = Messages.getString( "code_gen.program.modelingSystem.header.fmt" );
			header.append( '\n' );
			header.append( Message.format( format, new Object[]
			{ getSpec().getModelingSystemName(), getSpec().getModelingSystemVersion() } ) );
		}
		format = Messages.getString( "code_gen.postExecutionProgram.header.details.fmt" );
		String postExecutionProgramName = getPostExecutionProgramName();
		header.append( '\n' );
		header.append( Message.format( format, new Object[]
		{ postExecutionProgramName } ) );
		return header.toString();
	}

	/**
	 * Generate code to remove the base env variables from readvars/readrefs datasets base on the baseenv. Doing this because that some of the input datasets
	 * could have been changed after the run has been submitted.
	 * 
	 * @param sasJobs Stores the code that must be submitted directly to sas
	 * @return true.
	 */
	protected boolean removeBaseVarsFromReadvars( StringBuilder sasJobs )
	{
		Logger clog = getCGUserLog();
		clog.info( CodeGenSteps.cgRemoveBaseVarsFromReadvars.getMessage() );
		String outputDataLibname = getLibrefs().getGeneratedDataLibname();
		String baseVar = getOutputDatasets().getBaseEnvReadVarsDS();
		String baseVarFullDS = "";
		if( !isEmpty( baseVar ) )
		{
			baseVarFullDS = outputDataLibname + "." + baseVar;
		}
		String baseRef = getOutputDatasets().getBaseEnvReadRefsDS();
		String baseRefFullDS = "";
		if( !isEmpty( baseRef ) )
		{
			baseRefFullDS = outputDataLibname + "." + baseRef;
		}
		String baseArray = getOutputDatasets().getBaseEnvReadArraysDS();
		String baseArrayFullDS = "";
		if( !isEmpty( baseArray ) )
		{
			baseArrayFullDS = outputDataLibname + "." + baseArray;
		}
		String envName = getEnvFullNameForVarsCheck();
		String sascode =
				"   %rskmimpl_readvar_rm_baseenv_vars(\n" + "       rskmimpl_base_env=" + envName + ",\n" + "       rskmimpl_readvars_ds_list="
						+ readvarsDSList + ",\n" + "       rskmimpl_readrefs_ds_list=" + readrefsDSList + ",\n" + "       rskmimpl_readvars_base="
						+ baseVarFullDS + ",\n" + "       rskmimpl_readrefs_base=" + baseRefFullDS + ",\n" + "       rskmimpl_readarrays_base="
						+ baseArrayFullDS + ");\n";
		sasJobs.append( '\n' + sascode );
		return true;
	}

	/**
	 * @param mgmr the model group map to consider
	 * @return true only when the output variables of the mapped model groups contain an <code>EXPOSURE</code> rollup type variable.
	 */
	protected boolean hasExposureRollupOutvars( ModelGroupMapRep mgmr )
	{
		return hasExposureRollupOutvars( mgmr, null );
	}

	/**
	 * @param mgmr the model group map to consider
	 * @param selectedOutVars the selected output variable by user.
	 * @return true only when the output variables of the mapped model groups contain an <code>EXPOSURE</code> rollup type variable that is selected, or
	 *         any such variable if none are selected.
	 */
	protected boolean hasExposureRollupOutvars( ModelGroupMapRep mgmr, List<String> selectedOutVars )
	{
		if( mgmr == null )
		{
			return false;
		}
		Collection<ProductModelGroupRep> pmg = mgmr.getMapEntries();
		if( pmg == null || pmg.size() == 0 )
		{
			return false;
		}
		List<OutputVariableRep> outvars = getOutputVarListFromModelGroup( pmg );
		if( outvars.size() == 0 )
		{
			return false;
		}
		ArrayList<String> selectedOutVarNames = new CaseInsensitiveList( selectedOutVars );
		for( OutputVariableRep outvar : outvars )
		{
			if( OutVarRollUpType.exposure == outvar.getRollupType() )
			{
				if( selectedOutVarNames.size() == 0 )
				{
					return true;
				}
				if( selectedOutVarNames.contains( outvar.getName() ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return The snippet of the code used to set up the HPRisk grid options.
	 */
	public String generateHPRiskGridInit()
	{
		List<CodeGenError> errors = new ArrayList<CodeGenError>();
		StringBuilder code = new StringBuilder( INITIAL_BUFFER_CAPACITY );
		String header = formatAsMacroSectionComment( Messages.getString( "code_gen.program.initHPRiskGridOptions.txt" ) );
		Exception w = null;
		boolean success = false;
		try
		{
			HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua( getCodeGenContext(), null, isDebugOn(), hasPreExecutionProgram() );
			cg.setCodeGenerationErrors( errors );
			success = cg.generateHPRiskGridInit( code, null );
		} catch( Exception e )
		{
			log.error( e.getMessage(), e );
			w = e;
		}
		StringBuilder errorBuffer = new StringBuilder();
		if( !success || errors.size() > 0 || w != null )
		{
			log.error( "A failure occured while invoking LUA module to generate the code to set up HPRisk grid options." );
			CodeGenError error = new CodeGenError( CodeGenErrorType.hpRiskGridInitCodeGenFailed, w, (String) null );
			error.setCauses( errors );
			writeErrorMsgUserLog( error, errorBuffer );// to user facing
			// The error goes under the section header, but the grid init code produced so far is
			// still returned.
			header += errorBuffer.toString() + "\n";
		}
		code.append( generateSetTkmpiInfoCode() );
		return header + code.toString();
	}

	/**
	 * Hook for subclasses to write the run macro code; does nothing here.
	 * 
	 * @throws RunInstanceCodeGenException
	 */
	protected void writeRunItMacroCode() throws RunInstanceCodeGenException
	{}

	/**
	 * Writes the segment containing the code of the pre-execution program and appends it to the code that must be submitted directly to sas.
	 * 
	 * @param sasJobs Stores the code that must be submitted directly to sas
	 */
	protected void getPreExecutionProgramCode( StringBuilder sasJobs ) throws Exception
	{
		if( !hasPreExecutionProgram() )
		{
			return;
		}
		getCGUserLog().info( '\n' );
		getCGUserLog().info( CodeGenSteps.cgPreExecPrgm.getMessage() );
		StringBuilder preExecCode = new StringBuilder( INITIAL_BUFFER2_CAPACITY );
		writeSegment( CodeSegmentType.pre_execution_program, getPreExecutionProgramCode(), getSpec().getPreExecutionProgramName(), preExecCode, null,
				true, false, false );
		// The pre-execution program is sent to SAS directly, ahead of the body code.
		sasJobs.append( formatCode( preExecCode.toString() ) );
		sasJobs.append( '\n' );
	}

	/**
	 * @return the actual cube name
	 */
	protected String getAcutalCubeNameWithMacroVarReplace()
	{
		if( isEmpty( acutalCubeName ) )
		{
			// Cached after the first call; the name depends on the cube name with macro variables
			// replaced.
			acutalCubeName = getCubeNameWithMacroVarReplace() + "._actual";
		}
		return acutalCubeName;
	}

	public GridConfigurationService getGridConfigurationService()
	{
		return gridConfigurationService;
	}

	public void setGridConfigurationService( GridConfigurationService gridConfigurationService )
	{
		this.gridConfigurationService = gridConfigurationService;
	}

	/**
	 * @return the back testing code if there is actual data defined in the spec.
	 * @throws Exception any failures generating the backtesting code
	 */
	protected String generateBackTestingCode() throws Exception
	{
		String actualDataName = getActualDataName();
		if( isEmpty( actualDataName ) )
		{
			return "";
		}
		Logger clog = getCGUserLog();
		clog.info( '\n' );
		clog.info( CodeGenSteps.cgBackTesting.getMessage() );
		String codeFmt =
				"   %rskmimpl_codegen_backtesting(ds = {0},\n"
						+ "                                 source_cube = {1},\n"
						+ "                                 result_cube_name = {2},\n"
						+ "                                 result_cube_directory = {3},\n"
						+ "                                 grid_file_prefix  = {4},\n"
						+ "                                 result_set_name  = {5},\n"
						+ "                                 currency = {6},\n"
						+ "                                 evaluation_output_vars = {7});\n\n   %let {8} = {9};";
		String resultCubeName = getAcutalCubeNameWithMacroVarReplace();
		String resultCubeDirectoryPath = getWorkspaceCubeDirectoryPathWithMacroVarReplace();
		String gridFilePrefix = getDirectoryService().getGridFilePath();
		String resultSetName = "actual";
		List<String> evlOutVars = getEvaluationOutputVarNames();
		char fileSep = getFileSep( resultCubeDirectoryPath );
		String resultCubeFilePath = resultCubeDirectoryPath + fileSep + resultCubeName;
		String backTestingCode =
				Message.format( codeFmt, new Object[]
				{ actualDataName, getSourceCubeFullPathWithMacroVarReplace(), resultCubeName,
						bquote( resultCubeDirectoryPath ), bquote( gridFilePrefix ), resultSetName, getCurrencyCode(), formatString( evlOutVars ),
						getMacroVars().getMacroSourceCubeVar(), bquote( resultCubeFilePath ) } );
		StringBuilder backTesting = new StringBuilder( INITIAL_BUFFER_CAPACITY );
		writeSegment( CodeSegmentType.back_testing_code, backTestingCode, null, backTesting, null, true, false, false );
		return correctIndent( backTesting.toString() );
	}

	/**
	 * Generate scenario data for MSA code.
	 * 
	 * @param sasJobs Stores the code that must be submitted directly to sas
	 * @throws Exception failures that occur writing the scenario data.
	 */
	protected void generateMSAScenarioCode( StringBuilder sasJobs ) throws Exception
	{
		if( !isMsaConfigPresent() )
		{
			return;
		}
		Logger clog = getCGUserLog();
		clog.info( '\n' );
		clog.info( CodeGenSteps.cgMSAScenarioCodeGen.getMessage() );
		List<CodeGenError> errors = new ArrayList<CodeGenError>();
		Exception w = null;
		boolean success = false;
		try
		{
			MSAScenarioGenerator msacg = new MSAScenarioGenerator( getCodeGenContext(), isDebugOn(), hasPreExecutionProgram() );
			msacg.setCodeGenerationErrors( errors );
			String scenarioDS = getEconDatasets().getScenarioDatasetName();
			String sensitivityDS = getLibrefs().getGeneratedDataLibname() + "." + getEconDatasets().getScenarioDatasetName();
			success = msacg.writeScenarioData( sasJobs, scenarioDS, sensitivityDS, getSpec().getMsaConfiguration() );
		} catch( Exception e )
		{
			log.error( e.getMessage(), e );
			w = e;
		}
		StringBuilder errorBuffer = new StringBuilder();
		if( !success || errors.size() > 0 || w != null )
		{
			log.error( "A failure occured while creating the scenario data for model sensitivity analysis." );
			CodeGenError error = new CodeGenError( CodeGenErrorType.msaScenarioDataFailedCreate, w, (String) null );
			error.setCauses( errors );
			writeErrorMsgUserLog( error, errorBuffer );// to user facing
		}
	}

	/**
	 * @return the gridSetupCode
	 */
	public String getGridSetupCode()
	{
		// An empty result is not cached, so the grid setup is built again on each call until it
		// returns text.
		if( isEmpty( gridSetupCode ) )
		{
			gridSetupCode = generateHPRiskGridInit();
		}
		return gridSetupCode;
	}

	/**
	 * @param gridSetupCode the gridSetupCode to set
	 */
	public void setGridSetupCode( String gridSetupCode )
	{
		this.gridSetupCode = gridSetupCode;
	}

	protected void registedComputedMethods()
	{
		List<MipProgramRep> computedMethods = getComputedMethods();
		if( CollectionUtils.isEmpty( computedMethods ) )
		{
			return;
		}
		for( MipProgramRep computedMethod : computedMethods )
		{
			if( computedMethod == null )
			{
				continue;
			}
			getMethodNameMap().registerMethod( computedMethod );
		}
	}

	/**
	 * @return the code setting up the function sets, or an empty string if there are no function sets.
	 */
	protected String generateFunctionSetupCode()
	{
		if( CollectionUtils.isEmpty( getFunctionSets() ) )
		{
			return "";
		}
		getCGUserLog().info( CodeGenSteps.cgFunctionSetsSetup.getMessage() );
		String header = formatAsMacroSectionComment( Messages.getString( "code_gen.program.functionSetup.txt" ) );
		String libname = getModelingSystem() == null ? getLibrefs().getFunctionsSetLibname() : getLibrefs().getModelingSystemFuncsLibname();
		return header + indentCode( generateSetupCMPLIBCode( getFunctionSets(), libname ), "   " );
	}

	/**
	 * Generates the call of the macro that sets the user, source, entity and job name information.
	 * 
	 * @return <code>String</code> containing the macro call.
	 */
	private String generateSetTkmpiInfoCode()
	{
		String codeFmt = "   %hpr_set_tkmpi_info(HPR_USER = {0},\n                       HPR_SOURCE = {1},\n                       HPR_ENTITY = {2},\n                       HPR_JOB_NAME = {3});";
		String user = RiskSessionHolder.getSession().getUser().getName();
		String entity = getWorkGroupService().getWorkingWorkGroupOnGrid();
		String job = getName();
		String code = Message.format( codeFmt, new Object[]
		{ bquote( user ), "MIP", bquote( entity ), job } );
		return code;
	}

	/**
	 * <p>
	 * Creates computed methods for each metric-variable combination. The computed method is created by adding wrapper code around metric code. The wrapper
	 * code sets up macro variables for the metric/variable combination.
	 * </p>
	 * <p>
	 * A name mapping dataset is also created for later use during backtesting. It contains metric, variable and computed method names.
	 * </p>
	 */
	private void generateBacktestingMetricComputedMethods()
	{
		if( hasBacktestingMetrics() )
		{
			List<MipProgramRep> computedMethods = getComputedMethods();
			if( computedMethods == null )
			{
				computedMethods = new ArrayList<MipProgramRep>();
				getSpec().setComputedMethods( computedMethods );
			}
			String genericBacktestingCode = "";
			try
			{
				genericBacktestingCode = getGenericBackTestingMetricCode();
			} catch( Exception e )
			{
				log.error( String.format( "A failure occured while reading the generic backtesting metric code from the file %s.",
						"rskmimpl_backtesting_metric_code.sas" ) );
				CodeGenError error = new CodeGenError( CodeGenErrorType.backTestingMetricComputedMethodFailed, e, new Object[]
				{ "rskmimpl_backtesting_metric_code.sas" } );
				writeErrorMsgUserLog( error, null );
			}
			BacktestingMetricsConfigRep backtestingMetricsConfig = getSpec().getBacktestingMetrics();
			// Generated methods get negative keys, -1, -2 and so on, so they cannot clash with
			// stored methods.
			int fakeId = 0;
			for( MipProgramRep metric : backtestingMetricsConfig.getMetrics() )
			{
				if( metric == null )
				{
					continue;
				}
				String metricName = metric.getName();
				// One computed method is made for each metric and output variable pair; two
				// metrics and three variables give six methods.
				for( String outvar : backtestingMetricsConfig.getOutputVariables() )
				{
					if( isEmpty( outvar ) )
					{
						continue;
					}
					String computedMethodName = generateComputedMethodName( metricName, outvar );
					String defineMacroVarForOutVar = generateCodeToDefineMacroVar( getMacroVars().getMacroBacktestingOutVar(), outvar, false );
					String defineMacroVarForMetric = generateCodeToDefineMacroVar( getMacroVars().getMacroBacktestingMetricVar(), computedMethodName,
							false );
					String assignComputedVar = String.format( "%s = %s;\n", computedMethodName, metric.getName() );
					MipProgramRep computedMethod = new MipProgramRep();
					computedMethod.setSk( --fakeId );
					computedMethod.setType( metric.getType() );
					computedMethod.setRollup( metric.isRollup() );
					computedMethod.setBacktestingMetric( metric.getBacktestingMetric() );
					computedMethod.setName( computedMethodName );
					computedMethod.setDescription( metricName + '(' + outvar + ')' );
					computedMethod.setCode( defineMacroVarForOutVar + defineMacroVarForMetric + genericBacktestingCode + '\n' + metric.getCode() + '\n'
							+ assignComputedVar );
					// Added to the spec's list, so later readers of computed methods see the
					// generated ones.
					computedMethods.add( computedMethod );
				}
			}
			try
			{
				String nameMappingDataSet = getLibrefs().getOutputLibname() + "." + "_metric_variable_method_names";
				BacktestingMetricHelper.createNameMappingDataSet( nameMappingDataSet, computedMethods, getWorkspaceServiceInterface() );
			} catch( Exception e )
			{
				log.error( "A failure occured while creating the data set for metric/variable/method name mapping" );
				CodeGenError error = new CodeGenError( CodeGenErrorType.backTestingNameMappingDataSetCreateFailed, e );
				writeErrorMsgUserLog( error, null );
			}
		}
	}

	private String generateComputedMethodName( String metric, String outVar )
	{
		String methodName = metric + '_' + outVar;
		// Cut to 32 characters, the SAS name limit. For example, a 20-character metric plus "_"
		// plus a 15-character variable, 36 in all, is cut to 32; two pairs can then end up with
		// the same name.
		if( methodName.length() > 32 )
		{
			methodName = methodName.substring( 0, 32 );
		}
		return methodName;
	}

	/**
	 * Builds SAS code which creates a list of macro variables, one for each distinct scenario name, and a macro variable holding the number of scenarios.
	 * The macro variable names contain a sequence number.
	 * 
	 * @return SAS code, or an empty string if this is not a scenario run
	 */
	public String generateScenarioMarcroVarCode()
	{
		if( !isScenarioRun() )
		{
			return "";
		}
		String header = formatAsMacroSectionComment( Messages.getString( "code_gen.program.scenarioMacroVar.txt" ) );
		String codeFmt =
				"%%global %s;\n" + "proc sql noprint;\n"
						+ "   select distinct(scenario_name) into :%s - \n   from %s.%s\n   order by scenario_name;\nquit;\n%%let %s = &SQLOBS;\n";
		String code =
				String.format( codeFmt, getMacroVars().getMacroNumScenarios(), getMacroVars().getMacroScenarioVar1(), getLibrefs()
						.getGeneratedDataLibname(), getEconDatasets().getScenarioDatasetName(), getMacroVars().getMacroNumScenarios() );
		return header + indentCode( code, "   " );
	}

}
