/*
 * Builds one SAS macro call that runs risk models. It uses one macro when no source cube is given
 * and another when one is. generateHPRiskCode fills an argument list by calling the grid, results,
 * econ data, portfolio and risk project helpers in that order. Each helper records a config
 * summary, appends "NAME=value" strings and usually a "" entry that acts as a group separator.
 * buildMacroCall then turns the list into an indented, comma-separated call. Grid settings come
 * from the grid configuration service, and the econ history dataset is probed over the context's
 * SAS JDBC connection.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenHPRiskInput;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.services.GridConfigurationService;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

public class HPRiskGenerator extends CodeGenBaseHelper {
	protected Logger log = Logger.getLogger( HPRiskGenerator.class );

	/**
	 * Macro used when the input has no source cube name, i.e. a new cube is built from the
	 * portfolio.
	 */
	protected static final String NEW_CUBE_MACRO = "rskmimpl_distribute_portfolio";
	/**
	 * Macro used when a source cube name is present; several helpers below switch their arguments
	 * on the same empty-source-cube test.
	 */
	protected static final String DERIVED_CUBE_MACRO = "rskmimpl_runmodels";
	protected GridConfigurationService gridConfigurationService;

	public HPRiskGenerator( CodeGenContext cgContext, GridConfigurationService gridConfig, boolean isDebugOn ) {
		super( cgContext, isDebugOn );
		gridConfigurationService = gridConfig;
	}

	/**
	 * Appends the call to writeCodeInto after a leading newline. Arguments appear in helper call
	 * order: grid, results, econ, portfolio, risk project. The result is false if any code
	 * generation error was recorded, including the grid service failures written by
	 * addGridSpecificArguements.
	 */
	public boolean generateHPRiskCode( StringBuilder writeCodeInto, CodeGenHPRiskInput opt ) {
		writeInfoMsgUserLog( CodeGenSteps.cgHpRiskExec.getMessage(), null );

		StringBuilder errors = new StringBuilder( 1000 );

		String macroName = isEmpty( opt.getSourceCubeName() ) ? NEW_CUBE_MACRO : DERIVED_CUBE_MACRO;

		List<String> args = new ArrayList<String>();
		addGridSpecificArguements( args, opt );
		addResultsSpecificArguements( args, opt );
		addEconDataArguements( args, opt );
		addPortfolioSpecificArguements( args, opt );		
		addRiskProjectSpecificArguements( args, opt );

		StringBuilder sasCode = new StringBuilder( 1000 );
		sasCode.append( errors );
		sasCode.append( '\n' );
		sasCode.append( buildMacroCall( macroName, args ) );
		writeCodeInto.append( '\n' );
		writeCodeInto.append( sasCode );

		return ( getCodeGenerationErrors().size() == 0 );
	}

	/**
	 * Puts each non-blank entry on its own line with a nine-space indent, and turns blank entries
	 * into bare newlines that visually group arguments. Example: ["A=1", "", "B=2", ""] gives
	 * lastPopulatedLine 2, so the output is "%m(", "A=1,", an empty line, "B=2" with no comma,
	 * another empty line, then ");".
	 */
	protected String buildMacroCall( String macroName, List<String> args ) {
		StringBuilder sasCode = new StringBuilder( 80 + 80 * args.size() );
		sasCode.append( '%' );
		sasCode.append( macroName );
		sasCode.append( '(' );

		// Determine the line with the last populated value. After that point in the code, trailing commas are not needed. 
		int lastPopulatedLine = 0;
		// If every entry is empty, lastPopulatedLine stays 0 and no comma is printed at all.
		for( int i = 0; i < args.size(); i++ ) {
			String line = args.get( i );
			if( !isEmpty( line ) ) {
				lastPopulatedLine = i;
			}
		}

		String indent = "         ";
		for( int i = 0; i < args.size(); i++ ) {

			String line = args.get( i );
			sasCode.append( '\n' );

			// Skip empty lines and comments (comments are stand-alone comments, ending with "*/")
			if( line.trim().length() != 0 && !line.trim().endsWith( "*/" ) ) {
				sasCode.append( indent );
				sasCode.append( line );

				// Print a comma at end of each argument except the last one with a value.
				if( i < lastPopulatedLine )
					sasCode.append( "," );
			}
		}

		sasCode.append( ");\n" );
		return sasCode.toString();
	}

	/**
	 * Emits environment and project, then simulations. For new cubes it also emits the run date
	 * and cross-class variables. Output variables are emitted whenever they are set. A ""
	 * separator is added only after a group that actually added something, detected by comparing
	 * args.size() to the size saved in argLength.
	 */
	protected void addRiskProjectSpecificArguements( List<String> args, CodeGenHPRiskInput opt ) {
		// Get the values from input options
		int numOfSimulations = opt.getNumOfSimulations();

		Date runDate = opt.getRunAsOfDate();
		SimpleDateFormat dateFormat = new SimpleDateFormat( "ddMMMyyyy", Locale.ENGLISH );
		// The date is formatted as ddMMMyyyy with English month abbreviations and wrapped as
		// %nrstr('...'d). A null date gives "", so MIM_RUNDATE is left out.
		String dateStr = runDate != null ? "%nrstr('" + dateFormat.format( runDate ) + "'d)" : ""; 
		String riskEnv = opt.getRiskEnvironmentName();
		String riskProject = opt.getRiskProjectName();
		
		List<String> crossClassVarListNames = opt.getCrossClassVarNames();
		String crossClassVarNames = listToString( crossClassVarListNames );
		
		List<String> outVarListNames = opt.getOutputVarNames();
		String outVarNames = listToString( outVarListNames );
		
		// Config data and the debug logging...
		ConfigEntry[] config = { new ConfigEntry( ConfigEntryKeys.HP_RISKENV, riskEnv ),
				new ConfigEntry( ConfigEntryKeys.HP_RISKPROJECT, riskProject ), new ConfigEntry( ConfigEntryKeys.HP_OUTVARS, outVarNames ),
				new ConfigEntry( ConfigEntryKeys.HP_RUN_DATE, dateStr ), new ConfigEntry( ConfigEntryKeys.HP_CROSSCLASS, crossClassVarNames ),
				new ConfigEntry( ConfigEntryKeys.HP_NUM_SIMULATIONS, Integer.valueOf( numOfSimulations ) ) };
		recordConfigDataSummary( CodeGenSteps.cgConfigHPRisk.getMessage(), config );

		int argLength = args.size();
		if( !isEmpty( riskEnv ) )
			args.add( "MIM_ENV=" + riskEnv );
		if( !isEmpty( riskProject ) )
			args.add( "MIM_PROJECT=" + riskProject );
		if( argLength < args.size() )
			args.add( "" );

		argLength = args.size();
		// Zero or a negative count leaves MIM_NUM_SIMULATIONS out.
		if( numOfSimulations > 0 )
			args.add( "MIM_NUM_SIMULATIONS=" + Integer.toString( numOfSimulations ) );
		
		// For derived cubes only simulations and output variables are added, with no separator
		// between them.
		if( isEmpty( opt.getSourceCubeName() ) ) {
			// Add arguments for new cubes
			if( !isEmpty( dateStr ) )
				args.add( "MIM_RUNDATE=" + dateStr );
			if( argLength < args.size() )
				args.add( "" );

			// No separator follows the cross-class variables, so MIM_OUTVARS comes right after
			// them.
			argLength = args.size();
			if( !isEmpty( crossClassVarNames ) ) {
				args.add( "MIM_CCVARS=" + crossClassVarNames );
			}
		}
		
		if( !isEmpty( outVarNames ) ) {
			args.add( "MIM_OUTVARS=" + outVarNames );
		}
	}

	/**
	 * Adds the portfolio dataset and key as one group, followed by "" if either was added.
	 */
	protected void addPortfolioSpecificArguements( List<String> args, CodeGenHPRiskInput opt ) {
		// Get the values from input options
		String portfolioLibName = opt.getLibrefs().getPortfolioDataLibname();
		String portfolioShortName = opt.setPortfolioDatasetName();
		// addLib keeps a name that already contains a dot, and otherwise prefixes the portfolio
		// libname.
		String portfolioFullName = addLib( portfolioLibName, portfolioShortName );
		String portfolioKey = opt.getPortfolioKey();

		// Config data and the debug logging...
		ConfigEntry[] config = { new ConfigEntry( ConfigEntryKeys.HP_PORTFOLIO, portfolioFullName ),
				new ConfigEntry( ConfigEntryKeys.HP_PORTFOLIO_KEY, portfolioKey )};
		recordConfigDataSummary( CodeGenSteps.cgConfigHPRisk.getMessage(), config );

		int argLength = args.size();
		if( !isEmpty( portfolioFullName ) )
			args.add( "MIM_PORTDATA=" + portfolioFullName );
		if( !isEmpty( portfolioKey ) )
			args.add( "MIM_INSTTYPE_COL=" + portfolioKey );
		if( argLength < args.size() )
			args.add( "" );
	}
	
	/**
	 * Always adds the three quoted path arguments. New cubes also get node and thread counts, and
	 * derived cubes get the prior cube path. The group always ends with a "" separator.
	 */
	protected void addGridSpecificArguements( List<String> args, CodeGenHPRiskInput opt ) {
		String cubeName = opt.getCubeName();

		String gridNNodes = "";
		try {
			Integer iGridNodes = gridConfigurationService.getGridNNodes();
			if( iGridNodes != null ) {
				// -999 becomes "All". Zero or null leaves gridNNodes empty, so MIM_NNODES is
				// omitted; 8 becomes "8".
				if( iGridNodes.intValue() == -999 ) {
					gridNNodes = "All";
				} else if( iGridNodes.intValue() != 0 ) {
					gridNNodes = String.valueOf( iGridNodes );
				}
			}
		} catch( Exception e ) {
			log.error( "Failed to retrieve grid node number. " + e.getMessage(), e );
			writeErrorMsgUserLog( new CodeGenError( CodeGenErrorType.gridOptionNNodesFailed, e ), null );
		}
		
		Integer gridThreads = null;
		try {
			gridThreads = gridConfigurationService.getGridNThreads();
		} catch( Exception e ) {
			log.error( "Failed to retrieve grid thread number. " + e.getMessage(), e );
			writeErrorMsgUserLog( new CodeGenError( CodeGenErrorType.gridOptionsNThreadsFailed, e ), null );
		}

		String sourceCube = opt.getSourceCubeName();
		String sourceCubeWorkspaceDirectoryPath = opt.getSourceCubeWorkspaceDirectoryPath();
		String sourceCubeWorkspaceFilePath = "";
		if( !isEmpty( sourceCube ) ) {
			sourceCubeWorkspaceFilePath = getWorkspaceCubePath( sourceCubeWorkspaceDirectoryPath, sourceCube );
		}

		String gridDirPath = null;
		try {
			gridDirPath = gridConfigurationService.getGridPathPrefix();
		} catch( Exception e ) {
			log.error( "Failed to retrieve grid path . " + e.getMessage(), e );
			writeErrorMsgUserLog( new CodeGenError( CodeGenErrorType.gridOptionsPrefixPathFailed, e ), null );
		}

		// cubeGridFilePath feeds only the config summary, not the macro arguments.
		String cubeGridFilePath = gridDirPath + getFileSep( gridDirPath ) + cubeName;
		String workspaceCubeDirPath = opt.getCubeWorkspaceDirectoryPath();
		String cubeWorkspaceFilePath = getWorkspaceCubePath( workspaceCubeDirPath, cubeName );


		// Config data and the debug logging...
		ConfigEntry[] config = {
				new ConfigEntry( ConfigEntryKeys.HP_SOURCECUBENAME, sourceCube ),
				new ConfigEntry( ConfigEntryKeys.HP_CUBEWORKSPACEPATH, cubeGridFilePath ),
				new ConfigEntry( ConfigEntryKeys.HP_CUBEDESCGRIDPATH, cubeWorkspaceFilePath ),
				new ConfigEntry( ConfigEntryKeys.HP_CUBE_GRIDPATH, gridDirPath ),
				new ConfigEntry( ConfigEntryKeys.HP_SOURCECUBEFILEPREFIX, sourceCubeWorkspaceFilePath ),
				new ConfigEntry( ConfigEntryKeys.HP_NODES, gridNNodes ), new ConfigEntry( ConfigEntryKeys.HP_NTHREADS, gridThreads )
				};
		
		recordConfigDataSummary( CodeGenSteps.cgConfigHPRisk.getMessage(), config );

		// Nulls become "" before quoting, so the quoted path arguments are emitted in every case.
		if( gridDirPath == null )
			gridDirPath = "";
		if( workspaceCubeDirPath == null )
			workspaceCubeDirPath = "";
		if( sourceCubeWorkspaceFilePath == null )
			sourceCubeWorkspaceFilePath = "";

		// Add arguments for all cubes
		args.add( "MIM_GRID_PATH_QUOTED=" + quote( gridDirPath ) );
		args.add( "MIM_LOCAL_PATH_QUOTED=" + quote( workspaceCubeDirPath ) );
		args.add( "MIM_CUBE_DESC_QUOTED=" + quote( cubeWorkspaceFilePath ) );

		if( isEmpty( opt.getSourceCubeName() ) ) {
			// Add arguments for new cubes
			if( !isEmpty( gridNNodes ) )
				args.add( "MIM_NNODES=" + gridNNodes );
			// A null or zero thread count omits MIM_NTHREADS.
			if( gridThreads != null && gridThreads.intValue() != 0 )
				args.add( "MIM_NTHREADS=" + Integer.toString( gridThreads.intValue() ) );

		} else {
			// Add arguments for derived cubes
			args.add( "MIM_PRIOR_CUBE_DESC_QUOTED=" + quote( sourceCubeWorkspaceFilePath ) );
		}

		args.add( "" );
	}

	/**
	 * An empty directory returns the cube name unchanged, and an empty cube name returns "".
	 * Otherwise the two are joined with the separator from getFileSep, e.g. "/ws" and "c1" give
	 * "/ws/c1".
	 */
	protected String getWorkspaceCubePath( String workspaceDirPath, String cubeName ) {
		if( isEmpty( workspaceDirPath ) )
			return cubeName;
		if( isEmpty( cubeName ) )
			return "";

		char fileSep = getFileSep( workspaceDirPath );
		String cubeWorkspaceFilePath = workspaceDirPath + fileSep + cubeName;
		return cubeWorkspaceFilePath;
	}

	/**
	 * Emits three groups, each followed by "" if it added anything: cube prefix plus export lib,
	 * results lib plus scenario result name, and the debug, status, config and cleanup flags.
	 */
	protected void addResultsSpecificArguements( List<String> args, CodeGenHPRiskInput opt ) {
		// Get the values
		String resultsLib = opt.getLibrefs().getResultsLibname();
		String scenResname = opt.getScenResResultName();
		// Falls back to the cube name when no scenario result name is given.
		if( isEmpty( scenResname ) )
			scenResname = opt.getCubeName();
		String exportLib = opt.getLibrefs().getHpExportLibname();
		String cubeWorkspaceDirectoryPath = opt.getCubeWorkspaceDirectoryPath();
		String cubeWorkspaceFilePath = getWorkspaceCubePath( cubeWorkspaceDirectoryPath, opt.getCubeName() );

		boolean isDebugOn = isDebugOn();
		boolean removeCube = opt.isRemoveCubeEnabled();

		// Concatenating with a literal suffix never yields an empty string, so MIM_HPUICFGDS is
		// always added.
		String hpuiCfgDS = opt.getLibrefs().getOutputLibname() + "._hprui_cfg";
		String statusDS = opt.getStatusDatasetName();

		// Config data and the debug logging...
		ConfigEntry[] config = { new ConfigEntry( ConfigEntryKeys.HP_CUBEFILEPREFIX, cubeWorkspaceFilePath ),
				new ConfigEntry( ConfigEntryKeys.HP_RESULTS_LIB, resultsLib ), new ConfigEntry( ConfigEntryKeys.HP_EXPORT_LIB, exportLib ),
				new ConfigEntry( ConfigEntryKeys.HP_RESULTS_SCENRES_DS, scenResname ),
				new ConfigEntry( ConfigEntryKeys.HP_CLEAN_CUBE, String.valueOf( removeCube ) ),
				new ConfigEntry( ConfigEntryKeys.HP_DEBUG_ON, String.valueOf( isDebugOn ) ),
				new ConfigEntry( ConfigEntryKeys.HP_CUBENAME, opt.getCubeName() ) 
			};
		recordConfigDataSummary( CodeGenSteps.cgConfigHPRisk.getMessage(), config );

		// Add arguments
		int argLength = args.size();
		// This line always adds an argument, so the separator after this group is always written.
		args.add( "MIM_PREFIX_NAME_QUOTED=" + quote( opt.getCubeName() ) );
		// Trim the export libref, or use an empty one if it is missing
		exportLib = !isEmpty( exportLib ) ? exportLib.trim() : "";
		// Derived cubes pass the export lib as MIM_ENV_OVERRIDE_LIB, and new cubes pass it as
		// MIM_EXPORT_LIB.
		if( !isEmpty( opt.getSourceCubeName() ) ) {
			args.add( "MIM_ENV_OVERRIDE_LIB=" + exportLib );
		} else {
			args.add( "MIM_EXPORT_LIB=" + exportLib );
		}
		if( argLength < args.size() )
			args.add( "" );

		argLength = args.size();
		if( !isEmpty( resultsLib ) )
			args.add( "MIM_RESULTS_LIB=" + resultsLib );
		if( !isEmpty( scenResname ) )
			args.add( "MIM_SCEN_RESNAME=" + scenResname );
		if( argLength < args.size() )
			args.add( "" );

		argLength = args.size();
		if( isDebugOn )
			args.add( "MIM_DEBUG=YES" );
		if( !isEmpty( statusDS ) )
			args.add( "MIM_STATUSDS=" + statusDS );
		if( !isEmpty( hpuiCfgDS ) )
			args.add( "MIM_HPUICFGDS=" + hpuiCfgDS );
		if( removeCube )
			args.add( "MIM_CLEAN_CUBE=YES" );
		if( argLength < args.size() )
			args.add( "" );

		argLength = args.size();
	}

	protected void addEconDataArguements( List<String> args, CodeGenHPRiskInput opt ) {
		// Get the values
		CodeGenLibrefs librefs = opt.getLibrefs();
		String econDatasetsLibname = librefs.getGeneratedDataLibname();
		String econInputLibname = librefs.getEconomicDataLibname();

		// Determine the original econ input dataset (for this run of code generation)
		EconDatasets econDatasets = opt.getEconDatasets();
		// The original dataset is qualified with the econ input libname only when that libname is
		// non-empty. With no EconDatasets it is "", and the three generated names then stay empty,
		// so no econ data argument is added.
		String econDataOriginalDataset = econDatasets != null
				? isEmpty( econInputLibname ) ? econDatasets.getOriginalDatasetName()
						: econInputLibname + '.' + econDatasets.getOriginalDatasetName()
				: "";

		// Setup the generated econ dataset names
		String econScenarioName = "";
		String econCurrentName = "";
		String econHistoricName = "";
		if( !isEmpty( econDataOriginalDataset ) ) {
			econScenarioName = econDatasetsLibname + "." + econDatasets.getScenarioDatasetName();
			econCurrentName = econDatasetsLibname + "." + econDatasets.getCurrentDatasetName();
			econHistoricName = econDatasetsLibname + "." + econDatasets.getHistoryDatasetName();
		}

		// Config data and the debug logging...
		ConfigEntry[] config = { new ConfigEntry( ConfigEntryKeys.HP_ECON_CURRENT, econCurrentName ),
				new ConfigEntry( ConfigEntryKeys.HP_SCENARIO, econScenarioName ),
				new ConfigEntry( ConfigEntryKeys.HP_ECON_HISTORICAL, econHistoricName ),
				new ConfigEntry( ConfigEntryKeys.HP_ECON_DATA, econDataOriginalDataset ),
			};
		recordConfigDataSummary( CodeGenSteps.cgConfigHPRisk.getMessage(), config );

		// Add arguements
		if( !isEmpty( econCurrentName ) )
			args.add( "MIM_CURDATA=" + econCurrentName );
		// History data is passed only if the dataset exists and has at least one row. Current and
		// scenario data need only a non-empty name.
		if( isResultSetPopulated( econHistoricName ) )
			args.add( "MIM_HISTDATA=" + econHistoricName );
		if( !isEmpty( econScenarioName ) )
			args.add( "MIM_SCENARIOS=" + econScenarioName );
		args.add( "" );
	}
	
	/**
	 * Runs "select * from" the dataset on the context's SAS JDBC connection and reports whether
	 * the first next() finds a row. Any exception, for example a missing table, yields false. The
	 * result set and statement are each closed in their own try so that one failing close does not
	 * skip the other.
	 */
	public boolean isResultSetPopulated( String dataset ) {
		if( isEmpty( dataset ) ) {
			return false;
		}

		boolean hasRows = false;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = getCodeGenContext().getSASJDBCConnection().createStatement();
			stmt.setFetchSize( 2 );
			rs = stmt.executeQuery( "select * from " + dataset );
			hasRows = rs.next();
		} catch( Exception w ) {} finally {
			if( rs != null ) {
				try { // clean up even if rs.close() fails.
					rs.close();
				} catch( Exception e ) {}
			}
			if( stmt != null ) {
				try { // clean up even if stmt.close() fails.
					stmt.close();
				} catch( Exception e ) {}
			}
		}
		return hasRows;
	}

	/**
	 * ("LIB", "port") gives "LIB.port", ("LIB", "x.port") gives "x.port", and an empty ds gives
	 * "".
	 */
	private String addLib( String resultsLib, String ds ) {
		if( isEmpty( ds ) )
			return "";
		if( ds.indexOf( '.' ) != -1 )
			return ds;
		return resultsLib + '.' + ds;
	}

	/**
	 * Defaults to backslash, and a leading "/" selects '/'. For a path starting with "&",
	 * whichever separator appears first wins, and a path with no '/' keeps backslash. Example:
	 * "&root/a\b" gives '/'.
	 */
	private char getFileSep( String path ) {
		char sep = '\\';
		if( path == null ) {
			return sep;
		}
		if( path.startsWith( "/" ) ) {
			sep = '/';
		}

		if( path.startsWith( "&" ) ) {

			int win = path.indexOf( "\\" );
			int unix = path.indexOf( "/" );

			if( unix == -1 ) {
				sep = '\\';
			} else if( win == -1 ) {
				sep = '/';
			} else if( win < unix ) {
				sep = '\\';
			} else if( unix < win ) {
				sep = '/';
			}
		}

		return sep;
	}

}
