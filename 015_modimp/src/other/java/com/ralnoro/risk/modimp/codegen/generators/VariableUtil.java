/*
 * Builds SAS SQL and runs it over JDBC to fill "read vars" datasets, which describe variables. It
 * also reads variable names back out of those datasets and the environment and economic data as
 * RiskVarTypeEntityRep lists. Input-data columns are copied from sashelp.vcolumn:
 * populateReadVarsDSFromInputData first creates the target from LOAD_VARS_TABLE_DEFINITION if
 * doesDSExist says it is absent, then runs an insert-select built by
 * getReadVarInsertSQLFromInputData. Output variables are written either as generated SAS code text
 * or as prepared-statement inserts. The toReadVarsSyntax overloads translate the enum values into
 * the codes stored in these datasets. Reading goes through getNamesFromDS, which drops names
 * already collected, and getRiskVarsFromEconData, which derives reference and risk factor names.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.codegen.types.DataType;
import com.ralnoro.risk.codegen.types.RiskVarType;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.model.reps.CompType;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskVarTypeEntityRep;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VariableUtil {
    /**
     * Instance logger, used by getNamesFromDS; the static methods get their own logger instead.
     */
    private Logger log = Logger.getLogger(VariableUtil.class);

	/**
	 * Prefix for the error logged when closing a statement fails in getNamesFromDS.
	 */
	protected static final String JDBC_STATEMENT_CLOSE_LOGMSG = "JDBC Statement failed to close. ";

	/**
	 * Kept in the same list type that getNamesFromDS and doesDSExist use for name lookups.
	 */
	protected List<String>   reservedRiskVarNames = new CaseInsensitiveList();

	/**
	 * Values written into the ROLE column. getDefaultRole gives COMPUTED for outputs and VAR
	 * otherwise, and populateInstVarsDS uses CLASS for character columns.
	 */
	protected static enum RiskVarRole {
		COMPUTED,
		CLASS,
		VAR
	};

	/**
	 * Key columns of a mitigation dataset that are kept out of its variable list; the filters
	 * compare them against lowercased names, so the entries must stay lowercase.
	 */
	private static final List<String> MITIGATION_EXCLUDE_COLUMN_LIST = Arrays.asList(new String[]{ "exposureid", "mitigantid", "mitigationtype" });


	/**
	 * Full column layout of a read vars dataset. It begins at the opening parenthesis because
	 * getReadVarDSCreateString appends it straight after "create table <name>"; the inserts below
	 * fill only a subset of these columns.
	 */
	protected static final String LOAD_VARS_TABLE_DEFINITION =
			"(  NAME char(32) ,  KIND char(18) ,  TYPE char(18) ,  ROLE char(32) ,  GROUP char(32) , \n LENGTH num ,  MLEVEL char(18) ,  DROP num ,  SELECTED num ,  FORMAT char(18) ,  CURRENCY char(3) ,\n  FROMCUR char(3) ,  MATURITY num ,  MUNIT char(18) ,  REFNAME1 char(32) ,  REFNAME2 char(32) ,\n  SCALE num ,  LABEL char(256) ,  LONGLABEL char(512) ,  LAGGRID char(32) ,  COMPTYPE char(18) , \n ROLLUP char(18) ,  FX char(18) ,  HOLDING char(18) ,  SHORTPOS char(18) ,  OUTVARTYPE char(18)   )\n";

	/**
	 *
	 * shortened create table statement for read vars datasets
	 */
	protected static final String LOAD_VARS_TABLE_SHORT_DEFINITION =
            "\ncreate table %s ( name varchar(32) , kind varchar(18) , type varchar(18) , \nrole varchar(32) , label varchar(256) , rollup varchar(18) , outvartype varchar(18), comptype char(18), FX char(18), HOLDING char(18), SHORTPOS char(18), length num)";

	/**
	 * Seven %s slots, filled in order: target dataset, quoted kind, quoted role, quoted rollup,
	 * quoted library, quoted member name, extra where text. sashelp.vcolumn yields one row per
	 * column of the source dataset, so each source column becomes one row. Any extra where text
	 * must start with "and" because it follows the member-name test.
	 */
	protected static final String READ_VARS_INSERT_SQL_FOR_INPUT_DATA = " insert into %s " +
			" (name,kind,type,role,label,length,format,rollup) " +
			"   (select name,           %s as kind length=18,            type length=18 ,           %s as role length=32,           label length=256,           length,           format length=18,           %s as ROLLUP  length=18 " +
			"  from sashelp.vcolumn     where libname=%s and upcase(memname)=%s %s)";



	/**
	 * The name is concatenated as given, so it may carry a library prefix such as LIB.DS.
	 */
	public static String getReadVarDSCreateString(String targetDSName) {
		return "create table " + targetDSName + LOAD_VARS_TABLE_DEFINITION;
	}

	/**
	 *
	 * @param targetDSName
	 * @return
	 */
	public static String getShortReadVarDSCreateString(String targetDSName) {
		// The only format slot is the table name; the resulting statement starts with a newline.
		return String.format(LOAD_VARS_TABLE_SHORT_DEFINITION, targetDSName);
	}

	/**
	 * Only the risk type decides the role: output gives COMPUTED, and every other value, including
	 * null, gives VAR because RiskVarType.output.equals(null) is false.
	 */
	public static String getDefaultRole(RiskVarType risktype, DataType datatype) {
		if (RiskVarType.output.equals(risktype))
			return RiskVarRole.COMPUTED.name();
		return RiskVarRole.VAR.name();
	}

	/**
	 * A null or unmatched rollup yields an empty string, which leaves the ROLLUP column blank.
	 */
	public static String toReadVarsSyntax(OutVarRollUpType rollup) {
		if (rollup == null)
			return "";
		switch(rollup) {
			case regular: return "SIMPLE_ROLLUP";
			case value: return "VALUEW_ROLLUP";
			case exposure: return "EXPW_ROLLUP";
			case markToMarket: return "MTMW_ROLLUP";
			default : return "";
		}
	}

	/**
	 * A null or unmatched computation type yields an empty string for the COMPTYPE column.
	 */
	public static String toReadVarsSyntax(CompType compType) {
		if (compType == null)
			return "";
		switch(compType) {
			case profitAndLoss: return "PL_UNBOUNDED";
			case value: return "VAL_UNBOUNDED";
			case exposure: return "EXPOSURE";
			default : return "";
		}
	}

	/**
	 * Unlike the two overloads above, null is not checked here; a switch on a null enum throws
	 * NullPointerException.
	 */
	public static String toReadVarsSyntax(RiskVarType rtype) {
		switch(rtype) {
			case instrument : return "INSTRUMENT";
			case counterparty : return "COUNTERPARTY";
			case mitigation : return "MITIGATION";
			case output : return "OUTPUT";
			case project : return "PROJECT";
			case reference : return "REFERENCE";
			case riskFactor : return "FACTOR";
			case marketState : return "STATE";
			default: return "";
		}
	}
	
	/**
	 * Gives the TYPE column value; output variables with an array length map to ARRAY and all
	 * others to NUM. A null argument throws NullPointerException, as above.
	 */
	public static String toReadVarsSyntax(DataType dt) {
		switch(dt) {
			case character : return "CHAR";
			case date: return "DATE";
			case num: return "NUM";
			case array : return "ARRAY";
			default : return "";
		}
	}

	/**
	 * Returns "" for a blank dataset name so callers can skip the lookup. Both names are
	 * uppercased because the member name is compared through upcase(memname) and the library is
	 * compared as given. withCrossClass=true selects char and num columns, while false selects
	 * only num columns.
	 */
	public static String getInstrumentLookupSQL(String libname, String dsname, boolean withCrossClass) {
		if (isEmpty(dsname))
			return "";
		dsname = dsname.toUpperCase();
		libname = libname.toUpperCase();
		String fmt = withCrossClass ? FMT_ALL_INST_LOOKUP_SQL : FMT_INST_LOOKUP_NO_CC_SQL;
		return  String.format(fmt, quote(libname), quote(dsname));
	}

	/**
	 * Library and dataset become the two-level name lib.ds, and the query reads that dataset's own
	 * name column minus the counterparty id and type entries; the slots are filled unquoted.
	 */
	public static String getCptyLookupSQL(String libname, String dsname) {
		if (isEmpty(dsname))
			return "";
		dsname = dsname.toUpperCase();
		libname = libname.toUpperCase();
		return String.format(FMT_ALL_CPTY_LOOKUP_SQL, libname, dsname);
	}

	/**
	 * Appends a "not in" filter built from MITIGATION_EXCLUDE_COLUMN_LIST to the plain name
	 * select, so the three key columns are never returned.
	 */
	public static String getMitLookupSQL(String libname, String dsname) {
		if (isEmpty(dsname))
			return "";
		dsname = dsname.toUpperCase();
		libname = libname.toUpperCase();
		return String.format(FMT_ALL_MIT_LOOKUP_SQL + " where lowcase(name) not in (%s)",
                libname, dsname, SQLHelper.getStringListForSql(MITIGATION_EXCLUDE_COLUMN_LIST));
	}

	/**
	 * Selects only character columns, the complement of the no-cross-class instrument lookup.
	 */
	public static String getCrossClassLookupSQL(String libname, String dsname) {
		if (isEmpty(dsname))
			return "";
		dsname = dsname.toUpperCase();
		libname = libname.toUpperCase();
		return String.format(FMT_INST_LOOKUP_ONLY_CC_SQL, quote(libname), quote(dsname));
	}

	/**
	 * The two %s slots in these vcolumn queries receive values already passed through quote.
	 */
	protected static final String FMT_ALL_INST_LOOKUP_SQL      = " select name from sashelp.vcolumn where  libname=%s and upcase(memname)=%s and type in (\"char\", \"num\") ";
	protected static final String FMT_INST_LOOKUP_NO_CC_SQL    = " select name from sashelp.vcolumn where  libname=%s and upcase(memname)=%s and type = \"num\" ";
	protected static final String FMT_INST_LOOKUP_ONLY_CC_SQL  = " select name from sashelp.vcolumn where  libname=%s and upcase(memname)=%s and type = \"char\" ";
	/**
	 * These two templates read a name column from lib.ds directly rather than from
	 * sashelp.vcolumn.
	 */
	protected static final String FMT_ALL_CPTY_LOOKUP_SQL      = " select name from %s.%s where lowcase(name) not in (\"counterpartyid\", \"cptyid\", \"counterpartytype\", \"cptytype\") ";
	protected static final String FMT_ALL_MIT_LOOKUP_SQL       = " select name from %s.%s ";


	/**
	 * Two passes into the same target: character columns get the CLASS role, then numeric columns
	 * get VAR. The first pass creates the target if it is missing, so the second pass only
	 * appends.
	 */
	public void populateInstVarsDS(Connection sasJDBCConnection, String portfolioLibName, String portfolioDatasetName, String targetDSName) throws SQLException {
		String additionalWhere = "and type = \"char\"";
		populateReadVarsDSFromInputData(RiskVarType.instrument, RiskVarRole.CLASS.name(), sasJDBCConnection, portfolioLibName, portfolioDatasetName, targetDSName, additionalWhere);

		additionalWhere = "and type = \"num\"";
		populateReadVarsDSFromInputData(RiskVarType.instrument, RiskVarRole.VAR.name(), sasJDBCConnection, portfolioLibName, portfolioDatasetName, targetDSName, additionalWhere);
	}

	/**
	 * No extra filter, so every column of the counterparty dataset is recorded with the VAR role.
	 */
	public void populateCptyVarsDS(Connection sasJDBCConnection, String counterpartyLibName, String counterpartyDatasetName, String targetDSName) throws SQLException {
		populateReadVarsDSFromInputData(RiskVarType.counterparty, RiskVarRole.VAR.name(), sasJDBCConnection, counterpartyLibName, counterpartyDatasetName, targetDSName, null);
	}

	/**
	 * Builds an "and lower(name) not in (...)" clause so the mitigation key columns are not
	 * recorded.
	 */
	public void populateMitVarsDS(Connection sasJDBCConnection, String mitDataLibName, String mitDatasetName, String targetDSName) throws SQLException {
		String additionalWhere = String.format("and lower(name) not in (%s)", SQLHelper.getStringListForSql(MITIGATION_EXCLUDE_COLUMN_LIST));
		populateReadVarsDSFromInputData(RiskVarType.mitigation, RiskVarRole.VAR.name(), sasJDBCConnection, mitDataLibName, mitDatasetName, targetDSName, additionalWhere);
	}

	/**
	 * Does nothing for a blank target name. Otherwise it ensures the target exists, then runs one
	 * insert-select that copies the matching source columns. An SQLException is logged and
	 * rethrown to the caller.
	 */
	public void populateReadVarsDSFromInputData(RiskVarType riskVarType,
												String riskVarRole,
    											Connection sasJDBCConnection, 
    	                                        String inputDataLibName,             // portfolioLibName, counterpartyLibName
    	                                        String inputDatasetName,             // portfolioDatasetName, counterpartyDatasetName
    	                                        String targetDSName, 
    	                                        String additionalWhere) throws SQLException {
    	
    	if (isEmpty(targetDSName))
    		return;

    	Statement stmt = null;
    	try {
			stmt = sasJDBCConnection.createStatement();

			// doesDSExist returns false on any lookup error as well, so such an error leads to a
			// create attempt.
			if ( ! doesDSExist(sasJDBCConnection, targetDSName)) {
				createEmptyRiskVarsDS(sasJDBCConnection, targetDSName);
			}

			// get the sql
			String sql = getReadVarInsertSQLFromInputData( riskVarType, targetDSName, inputDataLibName, inputDatasetName, riskVarRole, additionalWhere);

			JdbcHelper.submitUpdate(stmt, sql);

		} catch (SQLException w) {
			Logger.getLogger(this.getClass()).error("Failed to get value. " + w.getMessage(), w);
			throw w;
		} finally {
			try { stmt.close(); } catch(Exception w) {}
		}
    }
    
    
	/**
	 * Does not execute anything: it appends one multi-row SAS SQL insert to code, with one values
	 * clause per distinct variable. Nothing at all is appended for a null or empty collection, so
	 * no stray ";" is written.
	 */
	public void populateOutVarSASCode(WorkspaceServiceInterface wsi, String datalib, Connection sasJDBConnection, 
			String targetDSName, Collection<OutputVariableRep> variables,  StringBuilder code) throws Exception {
		if (variables == null || variables.size() == 0)
			return;
		
		String riskTypeStr = quote(toReadVarsSyntax(RiskVarType.output));
		String roleTypeStr = quote(VariableUtil.getDefaultRole(RiskVarType.output, DataType.num));

		code.append(String.format("insert into %s (NAME,LABEL,ROLLUP, OUTVARTYPE, COMPTYPE, TYPE, FX, HOLDING, SHORTPOS, LENGTH, KIND, ROLE)", targetDSName));
		// KIND and ROLE are the same for every row, so they are quoted once into the template; the
		// ten %s slots take the per-variable values.
		String fmt = "\nvalues(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s," + riskTypeStr + ',' + roleTypeStr + ")";
		
		Iterator<OutputVariableRep> vars = variables.iterator();
		List<String> avoidDups= new CaseInsensitiveList();
		while(vars.hasNext()) {
			OutputVariableRep var = vars.next();
	    	String name = var.getName().trim();
            // With an array length, the type is ARRAY and LENGTH is that length; without one, the
            // type is NUM and LENGTH is 8.
            DataType dataType = var.getArrayLength() == null ? DataType.num : DataType.array;
	    	Integer length = var.getArrayLength() == null ? 8 : var.getArrayLength().intValue();

			String label = var.getLabel();
			if (label == null)
				label = "";

			String rollup =  toReadVarsSyntax(var.getRollupType());
			String outvarType = var.getOutvartype();
			if (outvarType == null)
				outvarType = "";
			String compType = toReadVarsSyntax(var.getCompType());
			String dataTypeStr = toReadVarsSyntax(dataType);
			// FX is YES only when the variable is both monetary and foreign exchange. HOLDING and
			// SHORTPOS share one value that depends on monetary alone. Example: a monetary, non-FX
			// scalar gives FX NO, HOLDING YES, SHORTPOS YES and LENGTH 8.
			String FX = var.isMonetary() && var.isForeignExchange() ? "YES" : "NO";
			String holdingShotpos =var.isMonetary() ? "YES" : "NO";
			/*
		name char(32) ,  kind char(18) , type char(18),
		role char(32) ,  group char(32) , length num ,
		mlevel char(18) ,  drop num ,
		selected num ,  format char(18) ,  currency char(3) ,
		fromcur char(3) , maturity num ,  munit char(18) ,
		refname1 char(32) ,  refname2 char(32) , scale num ,
		label char(256) ,  longlabel char(512) , laggrid char(32) ,  comptype char(18) ,
		rollup char(18) ,  FX char(18) , holding char(18) ,
		shortpos char(18) ,  outvartype char(18) */
		
			String sql = String.format(fmt, quote(name), quote(label), quote(rollup), quote(outvarType), 
					quote(compType), 
					quote(dataTypeStr), quote(FX), quote( holdingShotpos), 
					quote( holdingShotpos), 
					length.toString());

			// remove duplicates
			if (avoidDups.contains(sql))
				continue;
			// The check compares the whole values clause, so two variables with the same name but
			// a different label or rollup both stay.
			avoidDups.add(sql);
			
			code.append(sql);
		}
		// Only reached with at least one variable; the semicolon ends the single insert that all
		// the values clauses belong to.
		code.append(";\n");

	}

	/**
	 * Output variables go to the full-column insert and counterparty variables to the short one;
	 * any other risk type writes nothing.
	 */
	public void populateOutVarsDS(WorkspaceServiceInterface wsi, String datalib, Connection sasJDBCConnection, String targetDSName, RiskVarType riskType, Collection<OutputVariableRep> variables) throws SQLException {
		if (riskType == RiskVarType.output) {
			populateOutVarsDS(wsi, datalib, sasJDBCConnection, targetDSName, variables);
		} else if (riskType == RiskVarType.counterparty) {
			populateCptyOutVarsDS(wsi, datalib, sasJDBCConnection, targetDSName, variables);
		}
	}

	/**
	 * Executes one parameterized insert per variable, deriving values the same way as
	 * populateOutVarSASCode but without duplicate filtering. The target must already exist with
	 * these columns, because it is not created here.
	 */
	public void populateOutVarsDS(WorkspaceServiceInterface wsi, String datalib, Connection sasJDBCConnection, 
			String targetDSName, Collection<OutputVariableRep> variables) throws SQLException {
		if (variables == null || variables.size() == 0)
			return;

		String sql = String.format("insert into %s (NAME,KIND,TYPE,ROLE,LABEL,ROLLUP,COMPTYPE,OUTVARTYPE, FX, HOLDING, SHORTPOS, LENGTH) values (?,?,?,?,?,?,?,?,?,?,?,?)", targetDSName);

		PreparedStatement stmt = null;
		try {

			Iterator<OutputVariableRep> vars = variables.iterator();
			stmt = sasJDBCConnection.prepareStatement(sql);
			while(vars.hasNext()) {
				OutputVariableRep var = vars.next();
		    	String name = var.getName().trim();
		    	DataType dataType = var.getArrayLength() == null ? DataType.num : DataType.array;
		    	Integer length = var.getArrayLength() == null ? 8 : var.getArrayLength().intValue();
				RiskVarType riskType = RiskVarType.output;

				String label = var.getLabel();
				if (label == null)
					label = "";

				// Parameter indexes follow the column order in the insert text above.
				stmt.setString(1, name);
				stmt.setString(2, toReadVarsSyntax(riskType));
				stmt.setString(3, toReadVarsSyntax(dataType));
				stmt.setString(4, VariableUtil.getDefaultRole(riskType, dataType) );
				stmt.setString(5, label);
				String rollup =  toReadVarsSyntax(var.getRollupType());
				stmt.setString(6, rollup);
				String compType = toReadVarsSyntax(var.getCompType());
				stmt.setString(7, compType);
				String outvarType = var.getOutvartype();
				if (outvarType == null)
					outvarType = "";
				stmt.setString(8, outvarType);
				String FX = var.isMonetary() && var.isForeignExchange() ? "YES" : "NO";
				stmt.setString(9, FX);
				String holdingShotpos =var.isMonetary() ? "YES" : "NO";
				stmt.setString(10, holdingShotpos);
				stmt.setString(11, holdingShotpos);
				// setInt auto-unboxes the Integer, which the code above always sets, to 8 or to
				// the array length.
				stmt.setInt(12, length);
				
				stmt.executeUpdate();
			}
		} finally {
			try { if (stmt != null) stmt.close(); } catch(Exception w) {}
		}
	}

	/**
	 * Counterparty variant: only six columns, with KIND taken from the counterparty code and ROLE
	 * fixed to COMPUTED instead of coming from getDefaultRole.
	 */
	public void populateCptyOutVarsDS(WorkspaceServiceInterface wsi, String datalib, Connection sasJDBCConnection, 
			String targetDSName, Collection<OutputVariableRep> variables) throws SQLException {
		if (variables == null || variables.size() == 0)
			return;

		String sql = String.format("insert into %s (NAME,KIND,TYPE,ROLE,LABEL,LENGTH) values (?,?,?,?,?,?)", targetDSName);

		PreparedStatement stmt = null;
		try {

			Iterator<OutputVariableRep> vars = variables.iterator();
			stmt = sasJDBCConnection.prepareStatement(sql);
			while(vars.hasNext()) {
				OutputVariableRep var = vars.next();
		    	String name = var.getName().trim();
		    	DataType dataType = var.getArrayLength() == null ? DataType.num : DataType.array;
		    	Integer length = var.getArrayLength() == null ? 8 : var.getArrayLength().intValue();
				RiskVarType riskType = RiskVarType.counterparty;

				String label = var.getLabel();
				if (label == null)
					label = "";

				stmt.setString(1, name);
				stmt.setString(2, toReadVarsSyntax(riskType));
				stmt.setString(3, toReadVarsSyntax(dataType));
				stmt.setString(4, "COMPUTED");
				stmt.setString(5, label);
				stmt.setInt(6, length);
				
				stmt.executeUpdate();
			}
		} finally {
			try { if (stmt != null) stmt.close(); } catch(Exception w) {}
		}
	}


	/**
	 * Returns null, not an empty list, when the index dataset is missing. Rows flagged IS_SYSTEM=1
	 * are skipped, and each remaining row becomes one entry typed from its KIND_ENUM.
	 */
	public List<RiskVarTypeEntityRep> readInRiskVarsFromEnvironmentDefinition(Connection jdbcConnection, DirectoryService directoryService, String varIndexDS) throws Exception {
		if ( ! directoryService.doesDatasetExist(varIndexDS))
			return null;
		List<RiskVarTypeEntityRep> vars = new ArrayList<>();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = jdbcConnection.createStatement();
			// kind codes: 2 risk factor, 3 instrument, 6 reference, 7 output, 11 counterparty
			rs = stmt.executeQuery("select * from " + varIndexDS + " where IS_SYSTEM ne 1"
					+ " and KIND_ENUM in ( 2, 3, 6, 7, 11 ) ");

			int varKind;
			String name;
			while(rs.next()) {
				varKind = rs.getInt("KIND_ENUM");
				name = rs.getString("name").trim();
				
				RiskVarTypeEntityRep rep = new RiskVarTypeEntityRep();
				rep.setVariableName(name);
				switch( varKind) {
					case 2: rep.setRiskVarType( RiskVarType.riskFactor ); break;
					case 3: rep.setRiskVarType( RiskVarType.instrument ); break;
					case 6: rep.setRiskVarType( RiskVarType.reference ); break;
					case 7: rep.setRiskVarType( RiskVarType.output );break;
					case 11: rep.setRiskVarType( RiskVarType.counterparty );break;
					// The query already limits KIND_ENUM to these five codes, so this only guards
					// against rows outside them.
					default: continue;
				}
				// Stores the enum constant's name alongside the enum itself.
				rep.setRiskVarTypeName( rep.getRiskVarType().name());
				vars.add(rep);
			}

		} finally {
			if (rs != null)
				try { rs.close(); } catch (Exception w) {}
			if (stmt != null)
				try { stmt.close(); } catch (Exception w) {}
		}
		return vars;
	}

	/**
	 * Read in Risk vars from the read var tables and the ENV ECON TABLE and returns them
	 * @throws Exception 
	 */
	public List<RiskVarTypeEntityRep> readInRiskVarsFromInputDatasets(Connection jdbcConnection, DirectoryService directoryService, 
		String libname,
		String econDSName,
		String mdlGrpOutputReadVarDSName,
		String instReadVarDSName,
		String postprocessOutputReadVarDSName,
		String cptyReadVarDSName,
		String scrMdlGrpOutputReadVarDSName
		) throws Exception {

		// The result is ordered: instruments, then reference and risk factor names from the
		// economic data, then model-group outputs, post-process outputs, counterparty names and
		// scoring outputs. Each group reads into a fresh names list, so duplicates are dropped
		// only within one dataset, and the same name can appear under several groups. Blank or
		// missing datasets add nothing.
		ArrayList<RiskVarTypeEntityRep> riskVariables = new ArrayList<>();
		ArrayList<String> names = new ArrayList<>();

		getNamesFromDS(jdbcConnection, directoryService, names, libname, instReadVarDSName, "");
		RiskVarTypeEntityRep re;
		for(int i = 0; i < names.size(); i++) {
			re = new RiskVarTypeEntityRep();
			re.setRiskVarType(RiskVarType.instrument);
			re.setVariableName(names.get(i));
			riskVariables.add(re);
		}

		// Economic variables are appended straight onto riskVariables between the instruments and
		// the outputs.
		getRiskVarsFromEconData(directoryService, riskVariables, econDSName);

		// Now fill in the outputs
		names = new ArrayList<>();
		getNamesFromDS(jdbcConnection, directoryService, names, libname, mdlGrpOutputReadVarDSName, "");

		for(int i = 0; i < names.size(); i++) {
			re = new RiskVarTypeEntityRep();
			re.setRiskVarType(RiskVarType.output);
			re.setVariableName(names.get(i));
			riskVariables.add(re);
		}

		names = new ArrayList<>();
		getNamesFromDS(jdbcConnection, directoryService, names, libname, postprocessOutputReadVarDSName, "");
		for(int i = 0; i < names.size(); i++) {
			re = new RiskVarTypeEntityRep();
			re.setRiskVarType(RiskVarType.output);
			re.setVariableName(names.get(i));
			riskVariables.add(re);
		}

		// now do cpty
		names = new ArrayList<>();
		getNamesFromDS(jdbcConnection, directoryService, names, libname, cptyReadVarDSName, "");
		for(int i = 0; i < names.size(); i++) {
			re = new RiskVarTypeEntityRep();
			re.setRiskVarType(RiskVarType.counterparty);
			re.setVariableName(names.get(i));
			riskVariables.add(re);
		}
		
		// now do scoring outs
		names = new ArrayList<>();
		// Scoring outputs are tagged RiskVarType.counterparty, the same as the counterparty read
		// vars names.
		getNamesFromDS(jdbcConnection, directoryService, names, libname, scrMdlGrpOutputReadVarDSName, "");
		for(int i = 0; i < names.size(); i++) {
			re = new RiskVarTypeEntityRep();
			re.setRiskVarType(RiskVarType.counterparty);
			re.setVariableName(names.get(i));
			riskVariables.add(re);
		}

		return riskVariables;
	}

	/**
	 * Returns an empty list, never null, when the dataset name is blank or the dataset is missing.
	 */
	public List<String> getScoringOutVarsFromReadvarsDataset(Connection jdbcConnection, DirectoryService directoryService,
																 String libname, String scrMdlGrpOutputReadVarDSName) throws Exception {
		ArrayList<String> names = new ArrayList<>();
		names = new ArrayList<>();
		getNamesFromDS(jdbcConnection, directoryService, names, libname, scrMdlGrpOutputReadVarDSName, "");
		return names;
	}


	/**
	 * Creates the empty read vars dataset and returns its create table statement
	 * @param sasJDBCConnection
	 * @param targetDSName
	 * @return
	 * @throws SQLException
	 */
	public String createEmptyRiskVarsDS(Connection sasJDBCConnection, String targetDSName) throws SQLException {
		// Any error from closing the statement is ignored; the statement text is returned whether
		// or not the caller uses it.
		String sql = getReadVarDSCreateString(targetDSName);
		Statement statement = null;
		try {
			statement = sasJDBCConnection.createStatement();
			JdbcHelper.submitUpdate(statement, sql);
		} finally {
			if (statement != null) {
				try { statement.close(); } catch(Exception e) {};
			}
		}
		return sql;
	}

	/**
	 * 
	 * @param riskVarType  the type of instrument, counterparty or mitigantt
	 * @param targetDSName  the target dataset to store the variables in,  probably portfolio_readvars or mitigation_readvars
	 * @param sourceLib
	 * @param sourceDSName
	 * @return
	 * @throws SQLException 
	 */
	protected String getReadVarInsertSQLFromInputData(
			RiskVarType riskVarType, 
			String targetDSName, 
			String sourceLib, 
			String sourceDSName,
			String sasRole,  
			String additionalWhere) throws SQLException {

		// Input-data variables always get SIMPLE_ROLLUP, and a null extra filter becomes "" so the
		// last slot is not filled with the text "null".
		String sasType = toReadVarsSyntax(riskVarType);
		String sasRollUp = "SIMPLE_ROLLUP";
		if (additionalWhere == null)
			additionalWhere = "";

		StringBuilder sb = new StringBuilder(1000);
		sb.append(READ_VARS_INSERT_SQL_FOR_INPUT_DATA);

		// The library and dataset names are uppercased after quoting, so the whole quoted literal
		// is uppercased, matching the uppercased vcolumn comparison. Example: sourceLib "port"
		// becomes quote("port").toUpperCase().
		String sql = String.format(sb.toString(), 
				targetDSName, 
				quote(sasType), 
				quote(sasRole), 
				quote(sasRollUp), 
				quote(sourceLib).toUpperCase(),
				quote(sourceDSName).toUpperCase(),
				additionalWhere);

		return sql;

	}

	/**
	 * Returns {library, member}, both uppercased and trimmed, or null for null input. A name
	 * without a dot falls back to WORK. Examples: "mylib.port " gives {"MYLIB","PORT"}, and "tmp"
	 * gives {"WORK","TMP"}.
	 */
	private static String [] splitDSName(String datasetName) {
		if (datasetName == null)
			return null;
		datasetName = datasetName.toUpperCase().trim();
		String lib = "WORK";
		String ds= datasetName;
		int dotidx = ds.indexOf('.');
		if (dotidx != -1) {
			lib = ds.substring(0, dotidx);
			ds = ds.substring(dotidx + 1);
		}
		return new String[]{lib, ds};
	}

	/**
	 * Lists the tables in the library and checks whether the member is among them. Any exception
	 * during the lookup is logged and reported as false, so callers cannot tell "absent" from
	 * "unknown".
	 */
	public static boolean doesDSExist(Connection sasJDBCConnection, String datasetName) {
        Logger log = Logger.getLogger(VariableUtil.class);
        log.debug("Checking " + datasetName + " exists...");
		String lib, ds;
		String [] libds = splitDSName(datasetName);
		lib= libds[0];
		ds = libds[1];
		Statement stmt = null;
		try {
			stmt = sasJDBCConnection.createStatement();
			List<String> tables = new CaseInsensitiveList(JdbcHelper.getTablesInLib(stmt, lib));
            boolean e = tables.contains(ds.trim());
            log.debug("Does exist? " + datasetName + "  " + e);
            return e;
		}
		catch (Exception e) {
			log.error(String.format("\nERROR:Could not determine if table %s exists\n", datasetName), e);
			return false;
		} finally {
			try { stmt.close(); } catch(Exception w) {}
		}
	}


	/**
	 * Appends names in place to the caller's list, skipping those already there or seen earlier in
	 * this query. It does nothing when dsname is blank or directoryService reports the dataset
	 * missing. Query errors are logged with the SQL text and rethrown.
	 */
	protected void getNamesFromDS(Connection jdbcConnection, DirectoryService directoryService, List<String> names, String dslib, String dsname, String whereClause) throws Exception {
		if (isEmpty(dsname))
			return;
		// With a blank library, the dataset name is used alone.
		String readvards = (isEmpty(dslib) ? "" : dslib + ".") + dsname;
		if ( ! directoryService.doesDatasetExist(readvards))
			return;

		if (whereClause == null)
			whereClause = "";
		whereClause = whereClause.trim();
		// A bare condition gets a where prefix, so "kind='X'" becomes " where kind='X'", while a
		// clause already starting with where is left as is.
		if (whereClause.length() != 0 && (! whereClause.trim().toLowerCase().startsWith("where")))
			whereClause = " where " + whereClause;

		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select name from " + readvards + " " + whereClause;

		List<String> avoidDups = new CaseInsensitiveList();
		// Seeded with the caller's existing names, so a name collected by an earlier call on the
		// same list is not added twice.
		avoidDups.addAll(names);
		try {
			stmt = jdbcConnection.createStatement();
			rs = JdbcHelper.submitQuery(stmt, sql);
			while(rs.next()) {
				String varname = rs.getString(1).trim();
				if (avoidDups.contains(varname))
					continue;
				avoidDups.add(varname);
				names.add(varname);
			}
		} catch(Exception e) {
			String logMsg = "Failed to pull names from a readvars dataset. >" + readvards + "< sql=>" + sql + "< " + e.getMessage();
			log.error(logMsg, e);
			throw e;
		}finally {
			if (rs != null)
				try { rs.close(); } catch(Exception e) {}
			// Unlike the result-set close above, a failure to close the statement is logged.
			try { stmt.close(); } catch(Exception w) { log.error(JDBC_STATEMENT_CLOSE_LOGMSG + w.getMessage(), w); }
		}
	}

    /**
     * All quoting in this class goes through JdbcUtil.quote.
     */
    private static String quote(String s) {
        return JdbcUtil.quote(s);
    }

    /**
     * Blank means null, empty or only whitespace, as defined by StringUtils.isBlank.
     */
    private static boolean isEmpty(String s) {
        return StringUtils.isBlank(s);
    }

	/**
	 * Add new Risk variables from the Economic data
	 * @param riskVariables
	 * @param dsname
	 * @throws Exception 
	 */
	public void getRiskVarsFromEconData(DirectoryService directoryService, List<RiskVarTypeEntityRep> riskVariables, String dsname) throws Exception {
		if (isEmpty(dsname))
			return ;
		// Only numeric columns other than one named date are taken. Each becomes a reference entry
		// "_var_" plus one risk factor per key value, named var_value, or just var when the value
		// is blank. Example: GDP with keys ["US", ""] adds _GDP_, GDP_US and GDP.
		String andWhere = "and lowcase(type) eq \"num\" and lowcase(name) ne \"date\"";
		List<String> econVars = directoryService.getDatasetVariables(DirectoryType.INPUT_ECONOMIC_DATA, dsname, andWhere);
		if (econVars == null || econVars.size() == 0)
			return;

		// With no key values, each economic variable adds only its reference entry.
		List<String> keyValues = directoryService.getKeyValuesFromEconData(dsname);

		for(String var: econVars) {
			RiskVarTypeEntityRep re = new RiskVarTypeEntityRep();
			re.setRiskVarType(RiskVarType.reference);
			re.setVariableName("_" + var + "_");
			riskVariables.add(re);

			for (String value: keyValues) {
				RiskVarTypeEntityRep rf;
				rf = new RiskVarTypeEntityRep();
				rf.setRiskVarType(RiskVarType.riskFactor);
				rf.setVariableName( isEmpty(value) ? var : var + "_" + value);
				riskVariables.add(rf);
			}
		}
	}

 }
