/*
 * Builds SAS SQL text and runs it over JDBC to fill a read-vars variable table and to read risk
 * variables back from SAS datasets. Static helpers supply the table layouts, the sashelp.vcolumn
 * lookups and the mapping of enum values to read-vars keywords. The instance methods execute that
 * SQL through JdbcHelper or prepared statements, and each closes its statements in a finally
 * block. Instrument variables are loaded by checking the target with doesDSExist, creating it if
 * it is missing, and then inserting the portfolio's character columns followed by its numeric
 * columns.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.services.DirectoryService;
import com.ralnoro.risk.modinv.jdbc.JdbcUtil;
import com.ralnoro.risk.modinv.rest.reps.OutputVariableRep;
import com.ralnoro.risk.modinv.rest.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.OutVarRollUpType;
import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

    public class VariableUtil {

    /**
     * Instance logger used by getNamesFromDS. The static doesDSExist gets its own logger because
     * it cannot reach this field.
     */
    private	 Logger 
		log
		 = Logger.getLogger(VariableUtil.class);
	protected static final String JDBC_STATEMENT_CLOSE_LOGMSG = "JDBC Statement failed to close. ";
	
	protected List<String> reservedRiskVarNames = new CaseInsensitiveList();
	/**
	 * Twenty-six-column layout that is appended straight after the table name, which is why it
	 * opens with a parenthesis. The inserts in this class fill only name, kind, type, role, label,
	 * length, format and rollup, so the other columns stay missing.
	 */
	protected static  final String
	LOAD_VARS_TABLE_DEFINITION = 
	"(  NAME char(32) ,  KIND char(18) ,  TYPE char(18) ,  ROLE char(32) ,  GROUP char(32) , \n"  	
	+" LENGTH num ,  MLEVEL char(18) ,  DROP num ,  SELECTED num ,  FORMAT char(18) ,  CURRENCY char(3) ,\n "	
	+" FROMCUR char(3) ,  MATURITY num ,  MUNIT char(18) ,  REFNAME1 char(32) ,  REFNAME2 char(32) ,\n " 	
	+" SCALE num ,  LABEL char(256) ,  LONGLABEL char(512) ,  LAGGRID char(32) ,  COMPTYPE char(18) , \n"	
	+" ROLLUP char(18) ,  FX char(18) ,  HOLDING char(18) ,  SHORTPOS char(18) ,  OUTVARTYPE char(18)   )\n";

	/**
	 * Format template whose single %s is the table name. It is a seven-column subset of the full
	 * layout, using varchar in place of char.
	 */
	protected static  final String
	LOAD_VARS_TABLE_SHORT_DEFINITION = 
			"\ncreate table %s ( name varchar(32) , kind varchar(18) , type varchar(18) , "+
			"\nrole varchar(32) , label varchar(256) , rollup varchar(18) , length num)";

	
	/**
	 * Each lookup takes two %s values, the quoted library and the quoted dataset name. libname is
	 * compared without upcase, so callers must pass it in upper case, as getInstrumentLookupSQL
	 * and getCrossClassLookupSQL do.
	 */
	protected static final String 
	FMT_ALL_INST_LOOKUP_SQL  = " select name from sashelp.vcolumn where "
		+ " libname=%s and upcase(memname)=%s and type in (\"char\", \"num\") "; 

	protected static final String 
		FMT_INST_LOOKUP_NO_CC_SQL  = " select name from sashelp.vcolumn where "
			+ " libname=%s and upcase(memname)=%s and type = \"num\" "; 

	protected static final String 
		FMT_INST_LOOKUP_ONLY_CC_SQL  = " select name from sashelp.vcolumn where "
			+ " libname=%s and upcase(memname)=%s and type = \"char\" "; 

	    public  VariableUtil(){
	    	
	     }


	    
    	/**
    	 * Plain concatenation with no space is enough because LOAD_VARS_TABLE_DEFINITION begins
    	 * with "(", so "T" gives "create table T(  NAME char(32) ...".
    	 */
    	public static  String getReadVarDSCreateString(String targetDSName){
    		return  "create table " +
    						targetDSName+
    						LOAD_VARS_TABLE_DEFINITION;
    	}
    	
    	public static  String getShortReadVarDSCreateString(String targetDSName){
    		return String.format(LOAD_VARS_TABLE_SHORT_DEFINITION,targetDSName);
    	}
    	

    /**
     * @param risktype
     * @param datatype
     * @return returns the READVAR role depending on the variable characteristics
     */
   public static String getDefaultRole(RiskVarType risktype, DataType datatype ){
			    		  		
			    		    // output variables are computed, all others are plain vars
			    		if (RiskVarType.output.equals(risktype)) {
			    		  return "COMPUTED";
			    		}
			    	   return "VAR";
    	
    }
// converting to sas syntax    
 public static String toReadVarsSyntax(OutVarRollUpType rollup){
	 
	 // A null rollup maps to an empty string. Any constant missing from the switch also falls
	 // through to the empty string below.
	 if (rollup==null) return "";
	 switch (rollup){
		 
		 case regular:
			 return "SIMPLE_ROLLUP";
		 case value:
			 return "VALUEW_ROLLUP";
		 case exposure:
			 return "EXPW_ROLLUP";
		 case marketToMarket:
			 return  "MTMW_ROLLUP";
	 }
		 return "";
	 
 }
 
	/**
	 * There is no null check, so switching on a null enum throws NullPointerException. Constants
	 * not listed return "". Note that riskFactor maps to FACTOR and marketState maps to STATE.
	 */
	public static  String toReadVarsSyntax(RiskVarType rtype){
		switch (rtype){
			case instrument: return "INSTRUMENT";
			case counterparty: return "COUNTERPARTY";
			case mitigation: return "MITIGATION";
			case output: return  "OUTPUT";
			case project: return "PROJECT";
			case reference: return "REFERENCE";
			case riskFactor: return "FACTOR";
			case marketState: return "STATE";
		}
		return "";
	}

	/**
	 * Same rules as the risk-type mapping: a null value throws, and any unlisted constant returns
	 * an empty string.
	 */
	public static  String toReadVarsSyntax(DataType dt){
		switch (dt){
			case character: return "CHAR";
			case date: return "DATE";
			case num: return "NUM";
		}
		return "";
	}
	
	public static String getInstrumentLookupSQL(String libname, String dsname, boolean withCrossClass){
		
		// An empty or blank dataset name yields an empty SQL string rather than a query, so
		// callers must check for "" before submitting.
		if (isEmpty(dsname)) return "";
		//  libname is a sas lib name
		dsname = dsname.toUpperCase();
		libname = libname.toUpperCase();
		
		// for instruments we use two sets of selection criteria
		// 1) with cross class: character and numeric columns
		// 2) without cross class: numeric columns only
		
		String fmt ;
		// Example: ("mylib", "port", false) selects with libname equal to the quoted "MYLIB",
		// upcase(memname) equal to the quoted "PORT", and type = "num".
		if (!withCrossClass){
			fmt =   FMT_INST_LOOKUP_NO_CC_SQL;  
		}
		else {			
			 fmt =   FMT_ALL_INST_LOOKUP_SQL;
		}
		return String.format(fmt,quote(libname),quote(dsname));
	}
	
	
	/**
	 * Returns character columns only, which is the complement of the numeric-only lookup used
	 * without cross class.
	 */
	public static String getCrossClassLookupSQL(String libname, String dsname){
		
		if (isEmpty(dsname)) return "";
		dsname = dsname.toUpperCase();
		libname = libname.toUpperCase();
		return String.format(FMT_INST_LOOKUP_ONLY_CC_SQL ,
				quote(libname),quote(dsname));
	}
	
   /**
    * Does nothing for an empty target name. An SQLException is logged and rethrown, while any
    * failure during close in the finally block is ignored so it cannot replace the original error.
    */
   public void populateInstVarsDS(Connection sasJDBCConnection, String portfolioLibName, String portfolioDatasetName ,String targetDSName) throws SQLException{    	

    	if (isEmpty(targetDSName)) return;
    	Statement
	    	instrumentsStmt ;
    	instrumentsStmt = null;
    	String sql = null;

		try {
			instrumentsStmt = sasJDBCConnection.createStatement();		
			
			// The existence check uses its own statement. If the check fails with an error it
			// reports false, and the method then attempts the create.
			if (!doesDSExist(sasJDBCConnection, targetDSName)){
				createEmptyRiskVarsDS(sasJDBCConnection,targetDSName);
			}
			// add character columns as class variables
			sql  = getInstrumentVarInsertSQL(targetDSName, portfolioLibName, portfolioDatasetName, true);
						
			   // instDS name is used in the where statement, the rest are independent	
			 JdbcHelper.submitUpdate(instrumentsStmt,sql);
			 
			// add numeric columns
		    sql  = getInstrumentVarInsertSQL(targetDSName, portfolioLibName, portfolioDatasetName, false);
			
			// The second pass copies numeric columns with role VAR. Both passes use kind
			// INSTRUMENT and SIMPLE_ROLLUP.
			JdbcHelper.submitUpdate(instrumentsStmt,sql);

        		
		} catch (SQLException  e) {
				Logger.getLogger(this.getClass()).error("Failed to get value. "+e.getMessage(), e);
        		throw e;
		} finally {
			try {
				instrumentsStmt.close();
			} catch (Exception e) {}
		} 
    }

	
	
    
    /**
     * Appends a single multi-row SAS insert to code and executes nothing. Every row gets length 8,
     * kind OUTPUT, type NUM and role COMPUTED, and only the name, label and rollup change between
     * rows.
     */
    public  void populateOutVarSASCode(WorkspaceServiceInterface wsi,String datalib, Connection sasJDBConnection, String targetDSName, Collection<OutputVariableRep> variables, StringBuilder code) throws Exception {
    	// generate insert statements
    	
    	if(variables==null || variables.size()==0) return;
    		
    	String
	    	riskTypeStr = quote(	toReadVarsSyntax(RiskVarType.output)),
	    	dataTypeStr = quote(toReadVarsSyntax(DataType.num)),
	    	roleTypeStr =  quote(getDefaultRole(RiskVarType.output, DataType.num));
    	    		
    		// The column order here (NAME, LABEL, ROLLUP, LENGTH, KIND, TYPE, ROLE) must match the
    		// order of the values clause built below.
    		code.append(String.format("insert into %s (NAME,LABEL,ROLLUP, LENGTH, KIND,TYPE,ROLE)",
    								targetDSName));
         		String 
    			fmt =
						   "\nvalues(%s,%s,%s,"+8 //length
    					   +","+riskTypeStr+","+dataTypeStr+","+roleTypeStr+")";
    		// Duplicates are detected on the whole formatted values clause. Two variables with the
    		// same name but different labels therefore both produce rows.
    		Iterator<OutputVariableRep> vars = variables.iterator();
    		List<String> avoidDups = new CaseInsensitiveList();
    		while (vars.hasNext()){
    			
    			OutputVariableRep var = vars.next();
    			
    			 String 
    			 	name = var.getName().trim(),
    			 	label = var.getLabel();
    			 if (label==null) label="";
    			  String rollup = toReadVarsSyntax(var.getRollupType());
    			
    			// Example: a variable named "pnl" with no label and a regular rollup gives the
    			// line values('pnl','','SIMPLE_ROLLUP',8,...), with the quote style set by
    			// JdbcUtil.quote.
    			String sql = String.format(fmt,quote(name),quote(label),quote(rollup)) ;
    			if (avoidDups.contains(sql)) continue;
    			avoidDups.add(sql);
    			
    			code.append(sql);			
    		}	
    		// The semicolon ends the one insert statement, and it is appended only after at least
    		// one values clause.
    		code.append(";\n");
    		

        		
       	
 
    }

    
    /**
     * Inserts the same fixed values as populateOutVarSASCode, but one executed row per variable.
     * Here duplicates are dropped by trimmed name compared case-insensitively, so the first
     * occurrence wins. Errors propagate to the caller and only errors during close are ignored.
     */
    public  void populateOutVarsDS(WorkspaceServiceInterface wsi,String datalib, Connection sasJDBCConnection, String targetDSName, Collection<OutputVariableRep> variables) throws SQLException {
    	if(variables==null || variables.size()==0) return; 
    	// The length is fixed at 8 in the SQL text, which leaves six bound parameters.
    	String sql  = String.format( "insert into %s (NAME,KIND,TYPE,ROLE,LABEL,ROLLUP, LENGTH) values (?,?,?,?,?,?,8)",targetDSName);    
    	PreparedStatement 
    		stmt  = null;
    	try {
    		Iterator<OutputVariableRep> vars = variables.iterator();
    		List<String> varNames = new CaseInsensitiveList();
    		stmt = sasJDBCConnection.prepareStatement(sql);
    		while (vars.hasNext()){
    			OutputVariableRep var = vars.next();
    			String name = var.getName().trim();
    			if (varNames.contains(name)) continue;
    			varNames.add(name);
    			DataType dataType = DataType.num;
    			RiskVarType riskType = RiskVarType.output;
    			String label = var.getLabel();
    			if (label==null) label="";

    			
    			stmt.setString(1, name);
    			stmt.setString(2,toReadVarsSyntax(riskType));
    			stmt.setString(3,toReadVarsSyntax(dataType));
    			stmt.setString(4,getDefaultRole(riskType, dataType));
    			stmt.setString(5,label);
        		String rollup = toReadVarsSyntax(var.getRollupType());
    			stmt.setString(6,rollup);
    			
    			stmt.executeUpdate();
    		}
    	} finally{
    		try {
    			if (stmt!=null) stmt.close();
    		} catch (Exception e) {}
    	}
    }
    
    
    /**
     * Returns null, not an empty list, when the index dataset does not exist, so callers have to
     * tell the two cases apart. Within the results, names are deduplicated case-insensitively.
     */
    public  List<RiskVarTypeEntityRep> readInRiskVarsFromEnvironmentDefinition(Connection jdbcConnection,DirectoryService directoryService, String varIndexDS ) throws Exception{
    	
    	if (!directoryService.doesDatasetExist(varIndexDS)) return null;
    	
    	List<RiskVarTypeEntityRep > vars = new ArrayList<RiskVarTypeEntityRep >();
    	
    	
    	List<String> 
    		varNames = new CaseInsensitiveList();
    	Statement
	    	stmt = null;
		ResultSet
	    	rs = null;
    	try {
    		stmt = jdbcConnection.createStatement();
    		
    		// select the non-system risk factor, instrument, reference and output variables
    		rs = stmt.executeQuery("select * from "+varIndexDS+
    				" where IS_SYSTEM ne 1 and"+
    				" KIND_ENUM in ( 2, 3, 6, 7 ) "
    			);    		
    		// The query excludes system variables and keeps only KIND_ENUM 2, 3, 6 and 7, which
    		// the switch maps to riskFactor, instrument, reference and output.
    		while (rs.next()){
    			
    			int varKind = rs.getInt("KIND_ENUM");
				rs.getInt("CAN_CROSS_CLASS");
    			String name = rs.getString("name").trim();
    			// The name is recorded before the kind is checked, so a later row with the same
    			// name is skipped even if this row falls into the default branch.
    			if (varNames.contains(name)) continue;
    			varNames.add(name);
    			
    			RiskVarTypeEntityRep rep = new RiskVarTypeEntityRep();
    			rep.setVariableName(name);
    			
        		
	    			switch (varKind){
	    				case 2:rep.setRiskVarType(RiskVarType.riskFactor);  break;
	    				case 3: rep.setRiskVarType (RiskVarType.instrument); break;
	    				case 6: rep.setRiskVarType (RiskVarType.reference); break;
	    				case 7: rep.setRiskVarType(RiskVarType.output ); break;
	    				default: continue;
	    			}

    			// The stored type name is the enum constant's name, for example "riskFactor"
    			// rather than the read-vars keyword "FACTOR".
    			rep.setRiskVarTypeName(rep.getRiskVarType().name() );
    			vars.add(rep);
    		}
    	} finally {
    		if (rs!=null) try {rs.close();} catch (Exception ex){};
    		if (stmt!=null) try {stmt.close();} catch (Exception ex){};
    	}
    	return vars;
    }

    
    /**
     * Collects names in a fixed order: instruments, then risk factors, then references, then
     * outputs. The economic dataset is queried twice, once filtered on each KIND. A missing or
     * empty dataset name contributes nothing. Unlike the environment reader, this method does not
     * set riskVarTypeName.
     */
    public  List<RiskVarTypeEntityRep> readInRiskVarsFromInputDatasets(Connection jdbcConnection,DirectoryService directoryService, String libname, String econReadVarDSName, String outputReadVarDSName,String instReadVarDSName   ) throws Exception{
		
    	ArrayList<RiskVarTypeEntityRep> 
    		riskVariables = 	new ArrayList<RiskVarTypeEntityRep>();
    	
    	ArrayList<String> 
    		names = new ArrayList<String>();
    	
    	

    	getNamesFromDS(jdbcConnection, directoryService,names,libname, instReadVarDSName, "");
    	int i=0;
    	for (; i<names.size();i++){
    		RiskVarTypeEntityRep
    			re = new  RiskVarTypeEntityRep ();
    		re.setRiskVarType( RiskVarType.instrument);
    		re.setVariableName(names.get(i));
    		riskVariables.add(re);
    	}
    	
    	// A fresh list is used for each dataset, so names are deduplicated only within each query.
    	// The same name can therefore appear under two types.
    	names = new ArrayList<String>();
    	getNamesFromDS(jdbcConnection, directoryService, names,libname, econReadVarDSName, " KIND = \"FACTOR\" ");
    	for (i=0; i<names.size();i++){
    		RiskVarTypeEntityRep
    			re = new  RiskVarTypeEntityRep ();
    		re.setRiskVarType( RiskVarType.riskFactor);
    		re.setVariableName(names.get(i));
    		riskVariables.add(re);
    	}
    	names = new ArrayList<String>();
    	getNamesFromDS(jdbcConnection, directoryService, names, libname, econReadVarDSName, " KIND = \"REFERENCE\" ");
    	for (i=0; i<names.size();i++){
    		RiskVarTypeEntityRep
    			re = new  RiskVarTypeEntityRep ();
    		re.setRiskVarType( RiskVarType.reference);
    		re.setVariableName(names.get(i));
    		riskVariables.add(re);
    	}
    	
		names = new ArrayList<String>();
		getNamesFromDS(jdbcConnection, directoryService, names, libname, outputReadVarDSName, "");
		for (i = 0; i < names.size(); i++) {
			RiskVarTypeEntityRep re = new RiskVarTypeEntityRep();
			re.setRiskVarType(RiskVarType.output);
			re.setVariableName(names.get(i));
			riskVariables.add(re);
		}
    	return riskVariables;
    }
    
    
    
    
    
    /**
     * Creates the table with the full layout and returns the SQL it submitted. Failures from the
     * update propagate to the caller.
     */
    public String createEmptyRiskVarsDS(Connection sasJDBCConnection, String targetDSName) throws SQLException{
		String
    		sql = getReadVarDSCreateString(targetDSName);
		Statement
    		statement = null;
		try {
			statement = sasJDBCConnection.createStatement();
			JdbcHelper.submitUpdate(statement, sql);
			
		} finally {
			if (statement!=null) {
				try { statement.close();} catch (Exception e){}
			}
			
		}
		return sql;
   }
    
    /**
     * Builds an insert-select that copies column metadata from sashelp.vcolumn. The six %s values
     * are, in order: the target table, the kind, the role, the rollup, the upper-cased quoted
     * library and the upper-cased quoted dataset name.
     */
    protected String getInstrumentVarInsertSQL(String targetDSName ,String sourceLib, String sourceDSName, boolean crossClass) throws SQLException {
    	
    	
		String 
		sasType = toReadVarsSyntax( RiskVarType.instrument),
		sasRole = crossClass?"CLASS":"VAR",
		sasRollUp = "SIMPLE_ROLLUP";
    	
    	// this takes the two free form text columns as arguments - kind and the role values

    	StringBuilder 
    		sb = new StringBuilder(1000);
 
    	sb.append(" insert into %s ");     	
    	sb.append(" (name,kind,type,role,label,length,format,rollup)   ");
    	sb.append(" (select name,   "); 
    	// kind, role and ROLLUP are constant literals for every row, while type, label, length and
    	// format are copied from vcolumn.
    	sb.append("        %s as kind length=18,    ");
    	sb.append("        type length=18 ,   ");
    	sb.append("        %s as role length=32,   "); 
    	sb.append("        label length=256,   ");
    	sb.append("        length,   "); 
    	sb.append("        format length=18,   ");
    	sb.append("        %s as ROLLUP  length=18  "); 
    	sb.append(" from sashelp.vcolumn    ");
    	sb.append(" where libname=%s and upcase(memname)=%s   ");
    	// crossClass chooses character columns for role CLASS, otherwise numeric columns for role
    	// VAR, so the two calls together cover both column types.
    	if(crossClass)
    		sb.append(" and type = \"char\" ");
    	else 
    		sb.append(" and type = \"num\" ");    	 
    	// Closes the parenthesised select that was opened before "name".
    	sb.append(')');
    	String sql = String.format(sb.toString(), targetDSName,
    			quote(sasType), quote(sasRole), quote(sasRollUp),
    			quote(sourceLib).toUpperCase(),quote(sourceDSName).toUpperCase() );
    	return sql;
    }

    /**
     * Splits at the first dot after upper-casing and trimming. For example, "mylib.port" gives
     * ["MYLIB", "PORT"], and "port" gives ["WORK", "PORT"]. A null name returns null.
     */
    private static String[] splitDSName(String datasetName){
    	if (datasetName == null) return null;
	    datasetName= datasetName.toUpperCase().trim();
	    
	    String
	    	lib = "WORK",
	    	ds = datasetName;
	    
	    int 
	    	dotidx = ds.indexOf('.');
	    if (dotidx!=-1){
	    	lib = ds.substring(0,dotidx);
	    	ds = ds.substring(dotidx+1);
	    }
	    return new String[]{lib, ds};
   
    }
    
	public static  boolean doesDSExist(Connection sasJDBCConnection, String datasetName){
		Logger
			log = Logger.getLogger(VariableUtil.class);
		log.debug("Checking "+datasetName+" exists...");
		// The split happens before the try block, so a null dataset name fails here instead of
		// being caught below.
		String
			libds[] = splitDSName(datasetName),
			lib  = libds[0],
			ds = libds[1];
       	Statement
	       	stmt =  null;
		try {
			stmt = sasJDBCConnection.createStatement();
			List<String>
			tables = new CaseInsensitiveList(JdbcHelper.getTablesInLib(stmt, lib));
			// The table list from JdbcHelper is wrapped in a CaseInsensitiveList before the
			// membership check.
			boolean exists = tables.contains(ds.trim()) ;
			log.debug("Does exist? "+datasetName+"  "+exists);
			return exists;
			}catch (Exception e){
				log.error(String.format("\nERROR:Could not determine if table %s exists\n",datasetName), e);
				return false;
			} finally {
				try {
					stmt.close();
				} catch (Exception e){
					
				}
			}
	}

    
	/**
	 * Adds names to the caller's list in place. It skips any name already in the list, compared
	 * case-insensitively, including names that were there before the call. A missing or empty
	 * dataset returns without querying.
	 */
	protected void getNamesFromDS(Connection jdbcConnection,DirectoryService directoryService, List<String> names,String dslib,String dsname, String whereClause) throws Exception{
		if (isEmpty(dsname)) return;

		// A blank library gives a bare dataset name, which is then checked through the directory
		// service before any query runs.
		String readvards = (isEmpty(dslib)? "": dslib+".")+dsname;
		if (!directoryService.doesDatasetExist(readvards)) return;
		
		if (whereClause==null) whereClause="";
		whereClause = whereClause.trim();
		
		// A "where" keyword is prefixed only when it is absent. For example, " KIND = \"FACTOR\" "
		// is trimmed and becomes "where KIND = \"FACTOR\"".
		if (whereClause.length() !=0){	
			if (!whereClause.trim().toLowerCase().startsWith("where")){
			    whereClause = " where "+whereClause;
			}
		}
		Statement
			stmt = null;
		ResultSet
			rs = null;
		
		String
			sql="select name from "+readvards+" "+whereClause;
		
		List<String> 
			 avoidDups = new CaseInsensitiveList ();
		avoidDups.addAll(names);
		
		  try {
			String varname;

			stmt  = jdbcConnection.createStatement();
			rs  = JdbcHelper.submitQuery(stmt, sql);

			while (rs.next()){
				// Only the first column is read, and it is trimmed. A missing value in that column
				// would throw here and be reported by the catch block.
				varname = rs.getString(1).trim();
				if (avoidDups.contains(varname)) continue;
				avoidDups.add(varname);
				names.add(varname);
			}

		}  catch (Exception e) {
			// The log entry includes the dataset and the full SQL before the exception is
			// rethrown.
			String
				logMsg = "Failed to pull names from a readvars dataset. >"+readvards+"< sql=>"+sql+"< "+e.getMessage();
			log.error(logMsg,e);
			throw e;
		} finally {
			if (rs!=null) 
				try {rs.close();} catch (Exception e){}
			try {
				stmt.close();
				} catch (Exception ex){
				log.error(JDBC_STATEMENT_CLOSE_LOGMSG+ex.getMessage(), ex);
			}
		}
	}
	
    /**
     * Every literal placed into the generated SQL goes through this helper, so the quoting style
     * is the one JdbcUtil.quote provides.
     */
    private static String quote(String s){
		return JdbcUtil.quote(s);
	}
    
    /**
     * A null value or a whitespace-only string counts as empty.
     */
    protected static boolean isEmpty(String s){
		if (s==null) return true;
		if (s.trim().length()==0) return true;
		return false;
	}
    
}
