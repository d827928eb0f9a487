package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modinv.jdbc.JdbcUtil;
import com.ralnoro.risk.modinv.rest.reps.OutputVariableRep;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.OutVarRollUpType;
import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Builds the riskvars (convar) table definition and fills it with instrument and output variables,
 * either as SQL sent over JDBC or as SAS code text.
 */
public class ProcRiskReadVarGenerator
{
	protected static final String JDBC_STATEMENT_CLOSE_LOGMSG = "JDBC Statement failed to close. "; //$NON-NLS-1$

	protected List<String> reservedRiskVarNames = new CaseInsensitiveList();

	/**
	 * Column list for the full riskvars table; the inserts in this class fill only a subset of
	 * these columns and leave the others missing.
	 */
	protected static final String LOAD_VARS_TABLE_DEFINITION = "(" //$NON-NLS-1$
			+ "  NAME char(32) ," //$NON-NLS-1$
			+ "  KIND char(18) ," //$NON-NLS-1$
			+ "  TYPE char(18) ," //$NON-NLS-1$
			+ "  ROLE char(32) ," //$NON-NLS-1$
			+ "  GROUP char(32) , \n" //$NON-NLS-1$
			+ " LENGTH num ," //$NON-NLS-1$
			+ "  MLEVEL char(18) ," //$NON-NLS-1$
			+ "  DROP num ," //$NON-NLS-1$
			+ "  SELECTED num ," //$NON-NLS-1$
			+ "  FORMAT char(18) ," //$NON-NLS-1$
			+ "  CURRENCY char(3) ," //$NON-NLS-1$
			+ "\n  FROMCUR char(3) ," //$NON-NLS-1$
			+ "  MATURITY num ," //$NON-NLS-1$
			+ "  MUNIT char(18) ," //$NON-NLS-1$
			+ "  REFNAME1 char(32) ," //$NON-NLS-1$
			+ "  REFNAME2 char(32) ," //$NON-NLS-1$
			+ "\n  SCALE num ," //$NON-NLS-1$
			+ "  LABEL char(256) ," //$NON-NLS-1$
			+ "  LONGLABEL char(512) ," //$NON-NLS-1$
			+ "  LAGGRID char(32) ," //$NON-NLS-1$
			+ "  COMPTYPE char(18) , \n" //$NON-NLS-1$
			+ " ROLLUP char(18) ," //$NON-NLS-1$
			+ "  FX char(18) ," //$NON-NLS-1$
			+ "  HOLDING char(18) ," //$NON-NLS-1$
			+ "  SHORTPOS char(18) ," //$NON-NLS-1$
			+ "  OUTVARTYPE char(18) " //$NON-NLS-1$
			+ "  )\n"; //$NON-NLS-1$




	protected static final String LOAD_VARS_TABLE_SHORT_DEFINITION = 
			"\ncreate table %s ( name varchar(32) , kind varchar(18) , type varchar(18) , \n" //$NON-NLS-1$
			+ "role varchar(32) , label varchar(256) , rollup varchar(18) , length num)"; //$NON-NLS-1$

	
	/**
	 * Each %s must receive a value that has already been quoted; libname is compared as it stands
	 * while memname is upper-cased, so callers upper-case the library themselves.
	 */
	protected static final String FMT_ALL_INST_LOOKUP_SQL = 
			" select name from sashelp.vcolumn where " //$NON-NLS-1$
			+ " libname=%s and upcase(memname)=%s and type in (\"char\", \"num\") "; //$NON-NLS-1$

	protected static final String FMT_INST_LOOKUP_NO_CC_SQL = 
			" select name from sashelp.vcolumn where " //$NON-NLS-1$
			+ " libname=%s and upcase(memname)=%s and type = \"num\" "; //$NON-NLS-1$

	protected static final String FMT_INST_LOOKUP_ONLY_CC_SQL = 
			" select name from sashelp.vcolumn where " //$NON-NLS-1$
			+ " libname=%s and upcase(memname)=%s and type = \"char\" "; //$NON-NLS-1$

	/**
	 * Create the SQL to describe a riskvars table.
	 * @param targetDSName
	 * @return
	 */
	public static String getReadVarDSCreateString(String targetDSName)
	{
		String tabledesc = "create table " //$NON-NLS-1$ 
							+ targetDSName + LOAD_VARS_TABLE_DEFINITION;

		return tabledesc;
	}

	
	public static String getShortReadVarDSCreateString(String targetDSName)
	{
		String tabledesc = String.format( LOAD_VARS_TABLE_SHORT_DEFINITION, targetDSName );
		return tabledesc;
	}
	
	
	/**
	 * Get the default role for a risk-var row.
	 * The default roles are:
	 * [output -> COMPUTED]; [everything else -> VAR]
	 * @param risktype
	 * @param datatype
	 * @return
	 */
	public static String getDefaultRole( RiskVarType risktype, DataType datatype )
	{
		
		// The data type is not consulted; only output variables get COMPUTED.
		if( RiskVarType.output.equals(risktype) ) return "COMPUTED"; //$NON-NLS-1$
		return "VAR"; //$NON-NLS-1$
	}
	
	
	/**
	 * Return proc risksvc-compatible roll-up type.
	 * @param rollup
	 * @return
	 */
	public static String toReadVarsSyntax( OutVarRollUpType rollup )
	{
		if( rollup == null ) return ""; //$NON-NLS-1$
		
		switch ( rollup )
		{
			case regular : return "SIMPLE_ROLLUP"; //$NON-NLS-1$
			// The mapped strings are written into the ROLLUP column exactly as returned here.
			case value : return "VALUEW_ROLLUP"; //$NON-NLS-1$
			case exposure : return "EXPW_ROLLUP"; //$NON-NLS-1$
			case marketToMarket : return "MTMW_ROLLUP"; //$NON-NLS-1$
			// A null rollup or an unmapped one yields an empty string rather than an error.
			default : return "";
		}
	}
	
	
	/**
	 * Return proc risksvc-compatible risk-var type.  These should be the
	 * values in the TYPE column of the convar datasets.
	 * @param rtype
	 * @return
	 */
	public static String toReadVarsSyntax( RiskVarType rtype )
	{
		// Unlike the rollup overload, a null here throws, because a switch on a null enum throws
		// NullPointerException.
		switch (rtype)
		{
			case instrument: return "INSTRUMENT";//$NON-NLS-1$
			case counterparty: return "COUNTERPARTY"; //$NON-NLS-1$
			case mitigation: return "MITIGATION"; //$NON-NLS-1$
			case output: return "OUTPUT"; //$NON-NLS-1$
			case project: return "PROJECT"; //$NON-NLS-1$
			case reference: return "REFERENCE"; //$NON-NLS-1$
			case riskFactor: return "FACTOR"; //$NON-NLS-1$
			case marketState: return "STATE"; //$NON-NLS-1$
			default : return "";
		}
	}
	
	
	public static String toReadVarsSyntax( DataType dt )
	{
		switch (dt)
		{
			case character: return "CHAR"; //$NON-NLS-1$
			case date: return "DATE"; //$NON-NLS-1$
			case num: return "NUM"; //$NON-NLS-1$
			default : return "";
		}
		
	}
	

	/**
	 * get the sql necessary to look up the instument variables.
	 * @param libname
	 * @param dsname
	 * @param withCrossClass if true, character (cross-class) columns are included
	 *  as well as the numeric ones
	 * @return
	 */
	public static String getInstrumentLookupSQL(String libname, String dsname, boolean withCrossClass)
	{
		// An empty or blank dataset name yields an empty string in place of SQL; libname must not
		// be null when dsname is set.
		if( isEmpty(dsname) ) return "";

		String fmt = FMT_ALL_INST_LOOKUP_SQL;
		dsname = dsname.toUpperCase();
		libname = libname.toUpperCase();
		

		// With cross-class columns off, only numeric columns are selected.
		if( !withCrossClass ) fmt = FMT_INST_LOOKUP_NO_CC_SQL;
		
		String sql = String.format(fmt, quote(libname), quote(dsname));
		
		return sql;
	}
	
	
	/**
	 * get the sql necessary to look up the instument variables used for cross-class
	 * variables.
	 * @param libname
	 * @param dsname
	 * @return
	 */
	public static String getCrossClassLookupSQL(String libname, String dsname)
	{
		if( isEmpty(dsname) ) return "";

		dsname = dsname.toUpperCase();
		libname = libname.toUpperCase();
		
		String sql = String.format(FMT_INST_LOOKUP_ONLY_CC_SQL, quote(libname), quote(dsname));
		
		return sql;
	}
	
	
	/**
	 * Populate the convar table with the instrument variables - used as the input
	 * libname  and the data set as the input dataset name.
	 * @param sasJDBCConnection
	 * @param portfolioLibName
	 * @param portfolioDatasetName
	 * @param targetDSName
	 * @throws Exception
	 */
	public void populateInstVarsDS( Connection sasJDBCConnection, String portfolioLibName, String portfolioDatasetName,
										String targetDSName	) throws Exception {
	
		
		// A missing or blank target name makes this a no-op; a null connection then goes unused.
		if( isEmpty(targetDSName) ) return; //nothing to do
		
		Statement instrumentsStmt = null;
		
		try
		{

			instrumentsStmt = sasJDBCConnection.createStatement();

			// 1 create the target table if it is missing
			 if( !doesDSExist(sasJDBCConnection, targetDSName ) )
			 {
				 createEmptyRiskVarsDS(sasJDBCConnection, targetDSName); 
			 }


			// 2 populate the table with the character instruments...just the cross-class
			String sql1 = getInstrumentVarInsertSQL(targetDSName, portfolioLibName, portfolioDatasetName, true);
			JdbcHelper.submitUpdate(instrumentsStmt, sql1);

			// 3 populate the table with all those numeric instruments
			String sql = getInstrumentVarInsertSQL(targetDSName, portfolioLibName, portfolioDatasetName, false);
			JdbcHelper.submitUpdate(instrumentsStmt, sql);
			
		}
		catch (Exception ex)
		{
			Logger.getLogger(this.getClass()).error("Failed to get value. " + ex.getMessage(), ex); //$NON-NLS-1$
			throw ex;
		}
		finally
		{
			// If createStatement threw, instrumentsStmt is null here; the resulting exception is
			// caught, so the original error still propagates.
			try { instrumentsStmt.close(); }
			catch(Exception e){}
		}

		
	}


	
	
	
	/**
	 * Populate the rsvars data set with the output variables.
	 * @param wsi -name of SAS session where the vars are found.
	 * May be null but only if no output variables are to be found
	 * @param datalib -data library in sas 
	 * @param sasJDBConnection -sas connection for JDBC
	 * @param targetDSName -target data set name
	 * @param variables -output variables
	 * @param code -add code to this.
	 * @throws Exception
	 */
	public void populateOutVarSASCode(WorkspaceServiceInterface wsi, String datalib, Connection sasJDBConnection,
								String targetDSName,
								Collection<OutputVariableRep> variables,
								StringBuilder code) throws Exception 
	{

		// Builds a single multi-row insert statement; an empty collection appends nothing at all,
		// so no bare insert clause is left behind.
		if( variables == null || variables.size()==0 ) return;
		
		String riskTypeStr = quote(toReadVarsSyntax(RiskVarType.output));
		String dataTypeStr = quote(toReadVarsSyntax(DataType.num));		
		String roleTypeStr = quote(getDefaultRole(RiskVarType.output, DataType.num));
		
		
		// the length of output variables is fixed at 8.
		code.append( String.format("insert into %s (NAME,LABEL,ROLLUP, LENGTH, KIND,TYPE,ROLE)", targetDSName) );
		// Only name, label and rollup vary per row; kind, type and role are quoted once and shared
		// by every row.
		String fmt = "\nvalues(%s,%s,%s,8,"+riskTypeStr+ ','+dataTypeStr+','+roleTypeStr+")";
		
		Iterator<OutputVariableRep> vars = variables.iterator();
		
		while ( vars.hasNext() )
		{
			OutputVariableRep var = vars.next();
			// A null variable name throws a NullPointerException here.
			String name = var.getName().trim();
			
			// data type and risk-var type are fixed - see above.
			
			String label = var.getLabel();
			if (label == null) label = "";
			
			String rollup = toReadVarsSyntax(var.getRollupType());
			
			code.append( String.format(fmt,quote(name),quote(label), quote(rollup)) );
		}

		code.append(";\n");
		
	}
	

	
	/**
	 * Populate the private table variable 'convar` with output variable information.  
	 * @param wsi -name of SAS session where the vars are found.
	 * May be null but only if no output variables are to be found
	 * @param datalib -data library in sas 
	 * @param sasJDBCConnection -sas connection for JDBC
	 * @param targetDSName -target data set name
	 * @param variables -output variables
	 * @throws Exception
	 */
	public void populateOutVarsDS(WorkspaceServiceInterface wsi, String datalib, Connection sasJDBCConnection,
								String targetDSName,
								Collection<OutputVariableRep> variables) throws Exception {


		if( variables == null || variables.size()==0 ) return;
		
		// Parameterised, so label text is bound and not embedded into the SQL; LENGTH is fixed at
		// 8.
		String sql = String.format( "insert into %s (NAME,KIND,TYPE,ROLE,LABEL,ROLLUP, LENGTH) values (?,?,?,?,?,?,8)", targetDSName);

		
		PreparedStatement stmt = null;
		try
		{

			Iterator<OutputVariableRep> vars = variables.iterator();

			stmt = sasJDBCConnection.prepareStatement(sql);
			while ( vars.hasNext() )
			{
				OutputVariableRep var = vars.next();
				String name = var.getName().trim();
				
				DataType dataType = DataType.num;
				RiskVarType riskType = RiskVarType.output;  // making an assumption that all these variables are of the same type.
				
				String label = var.getLabel();
				if (label == null) label = "";
				
				stmt.setString(1, name);
				stmt.setString(2, toReadVarsSyntax(riskType));
				stmt.setString(3, toReadVarsSyntax(dataType));
				stmt.setString(4, getDefaultRole(riskType, dataType));
				stmt.setString(5, label);

				String rollup = toReadVarsSyntax(var.getRollupType());
				stmt.setString(6, rollup);
				
				// Executes one statement per variable, and a failure part way through leaves the
				// earlier rows already inserted.
				stmt.executeUpdate();
			}
		} 
		finally
		{
			try
			{
				if ( stmt != null ) stmt.close();
			}
			catch ( Exception e )
			{}
		}
	}

	
	
	/**
	 * Create empty risk vars dataset.
	 * @param sasJDBCConnection 
	 * @param targetDSName
	 * @return
	 * @throws Exception
	 */
	public String createEmptyRiskVarsDS( Connection sasJDBCConnection, String targetDSName ) throws Exception
	{
		// Returns the create statement that was submitted so the caller can log or reuse it.
		String sql = getReadVarDSCreateString(targetDSName);
		
		Statement statement = null;
		
		try {
			
			 statement = sasJDBCConnection.createStatement();
			 JdbcHelper.submitUpdate(statement, sql);
			 
		} finally {
			if (statement != null) {
				try {
					statement.close();
				} catch ( Exception e ) {}
			}
		}
		
		return sql;
	}
	

	
	
	/**
	 * Build the SQL that loads the risk vars table with instrument variables from the
	 * instrument dataset: the character columns as CLASS when crossClass is set,
	 * otherwise the numeric columns as VAR.
	 * 
	 * @param targetDSName
	 * @param sourceLib
	 * @param sourceDSName
	 * @param crossClass 
	 * @return
	 * @throws Exception
	 */
	protected String getInstrumentVarInsertSQL(String targetDSName,String sourceLib,String sourceDSName, boolean crossClass) throws Exception 
	{
		String sasType = toReadVarsSyntax(RiskVarType.instrument);
		String sasRole= crossClass?"CLASS":"VAR";
		String sasRollUp = "SIMPLE_ROLLUP";
		
		StringBuilder sb = new StringBuilder(1000);
		// The %s placeholders are filled in order by the format call below: target, kind, role,
		// rollup, library, member.
		sb.append(" insert into %s  (name,kind,type,role,label,length,format,rollup)   ");
		sb.append( " (select name,   ");
		sb.append("        %s as kind length=18,    ");
		sb.append("        type length=18 ,   ");
		sb.append("        %s as role length=32,   ");
		sb.append("        label length=256,   ");
		sb.append("        length,   ");
		sb.append("        format length=18,   ");
		sb.append("        %s as ROLLUP  length=18  ");
		sb.append(" from sashelp.vcolumn    ");
		sb.append(" where libname=%s and upcase(memname)=%s   ");
		
		if (crossClass) {
			sb.append(" and type = \"char\" ");
		} else {
			sb.append(" and type = \"num\" ");
		}
		
		sb.append(')');
		
		String sql =  String.format( sb.toString(), 
			targetDSName, 
			quote(sasType),
			quote(sasRole),
			quote(sasRollUp),
			quote(sourceLib).toUpperCase(),
			quote(sourceDSName).toUpperCase()
		);
		
		return sql;
	}

	
	
	/**
	 * Split the libref.memname form into a length 2 array
	 * where array[0]=libref and array[1] = memname.
	 * Lower-case values are converted to upper case.
	 * 
	 * If no libref is detected, then assume WORK.
	 * @param datasetName
	 * @return
	 */
	private static String[] splitDSName( String datasetName )
	{
		// A name with no dot is placed in WORK; for example, "mylib.Vars " becomes
		// {"MYLIB","VARS"} and "vars" becomes {"WORK","VARS"}.
		if( datasetName==null ) return null;
		datasetName = datasetName.toUpperCase().trim();
		
		String lib = "WORK"; //$NON-NLS-1$
		String ds = datasetName;
		
		// extract library
		int dotidx = ds.indexOf('.');
		if( dotidx != -1  ){
			lib = ds.substring(0, dotidx);
			ds = ds.substring(dotidx+1);
		}
		
		return new String[] {lib, ds};
		
	}
	
	
	/**
	 * Returns false both when the table is absent and when the lookup fails, so callers cannot
	 * tell these two cases apart.
	 */
	public static boolean doesDSExist(Connection sasJDBCConnection, String datasetName) {

		Logger log = Logger.getLogger(ProcRiskReadVarGenerator.class);
		log.debug("Checking " + datasetName + " exists...");
		
		// A null datasetName throws here, before the try block, because splitDSName returns null
		// for it.
		String[] libds = splitDSName(datasetName);
		String lib=libds[0];
		String ds = libds[1];

		Statement stmt = null;

		try {

			stmt = sasJDBCConnection.createStatement();
			// The table names are compared case-insensitively against the member name.
			List<String> tables = new CaseInsensitiveList(JdbcHelper.getTablesInLib(stmt, lib));
			boolean exists = tables.contains(ds.trim());
			log.debug("Does exist? " + datasetName + "  " + exists);
			return exists;
			
		} catch (Exception e) {
			log.error(String.format("\nERROR:Could not determine if table %s exists\n", datasetName), e);
			return false;
		} finally {
			try {
				stmt.close();
			} catch (Exception e) {}
		}
	}
	
	
	
	private static String quote(String s){
		return JdbcUtil.quote(s);
	}
	
	/**
	 * Treats a null value, or one made only of whitespace, as empty.
	 */
	protected static boolean isEmpty( String s )
	{
		if( s== null ) return true;
		if( s.trim().length() == 0 ) return true;
		return false;
	}
	

}
