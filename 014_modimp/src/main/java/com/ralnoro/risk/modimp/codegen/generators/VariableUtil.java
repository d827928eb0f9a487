/*
 * Builds and fills read vars tables, which record each model variable's name, kind, type, role,
 * rollup and flags, and reads variable name lists back from those tables and from related data.
 * Instrument, counterparty and mitigation variables are inferred from an input dataset's column
 * metadata. populateReadVarsDSFromInputData creates the target table through createEmptyRiskVarsDS
 * when doesDSExist reports it missing, then runs the insert-select built by
 * getReadVarInsertSQLFromInputData. Output variables are either inserted row by row with prepared
 * statements or rendered as insert text into a caller's StringBuilder; both paths turn enums into
 * column values through the toReadVarsSyntax overloads. Reading goes through getNamesFromDS, the
 * environment variable index and DirectoryService's economic data, and yields RiskVarTypeEntityRep
 * lists.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.model.reps.ComputationType;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modimp.util.DirectoryHelper;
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

/**
 * Utility class to populate and read the risk variable (read vars) datasets used by a model, along with their RISK
 * variable type.
 */
public class VariableUtil {
    /**
     * Instance logger used by getNamesFromDS; the static methods cannot reach it, so doesDSExist
     * obtains its own logger.
     */
    private Logger log = Logger.getLogger(VariableUtil.class);

    /**
     * Prefix for the error logged when getNamesFromDS fails to close its statement; the close
     * failure is logged but not rethrown.
     */
    protected static final String JDBC_STATEMENT_CLOSE_LOGMSG = "JDBC Statement failed to close. ";

    protected List<String> reservedRiskVarNames = new CaseInsensitiveList();
    
    /**
     * Same 26-column list that getReadVarDSCreateString builds inline after the table name, so a
     * change to one should be mirrored in the other.
     */
    protected static final String LOAD_VARS_TABLE_DEFINITION = ""
            + "(  NAME char(32) ,  KIND char(18) ,  TYPE char(18) ,  ROLE char(32) ,  GROUP char(32) , \n"
            + " LENGTH num ,  MLEVEL char(18) ,  DROP num ,  SELECTED num ,  FORMAT char(18) ,  CURRENCY char(3) ,\n"
            + "  FROMCUR char(3) ,  MATURITY num ,  MUNIT char(18) ,  REFNAME1 char(32) ,  REFNAME2 char(32) ,\n"
            + "  SCALE num ,  LABEL char(256) ,  LONGLABEL char(512) ,  LAGGRID char(32) ,  COMPTYPE char(18) , \n"
            + " ROLLUP char(18) ,  FX char(18) ,  HOLDING char(18) ,  SHORTPOS char(18) ,  OUTVARTYPE char(18)   )\n";
    
    /**
     * Format string whose single %s is the table name; its 12 columns are exactly the ones
     * populateOutVarsDS inserts, and the leading newline becomes part of the generated statement.
     */
    protected static final String LOAD_VARS_TABLE_SHORT_DEFINITION = "\n" +
            "create table %s ( name varchar(32) , kind varchar(18) , type varchar(18) , \n"
            + "role varchar(32) , label varchar(256) , rollup varchar(18) , outvartype varchar(18), comptype char(18), FX char(18), HOLDING char(18), SHORTPOS char(18), length num)";
    
    /**
     * Values written to the ROLE column through name(): COMPUTED for outputs (getDefaultRole, and
     * hard-coded for counterparty outputs), CLASS for character instrument columns, VAR for the
     * rest.
     */
    protected static enum RiskVarRole {
        COMPUTED, CLASS, VAR
    };

    /**
     * Full 26-column read vars layout that createEmptyRiskVarsDS executes; the name is
     * concatenated directly before the opening parenthesis, e.g. "create table WORK.RV(  NAME
     * char(32) , ...".
     */
    public static String getReadVarDSCreateString(String targetDSName) {
        return "create table "
                + targetDSName
                + "(  NAME char(32) ,  KIND char(18) ,  TYPE char(18) ,  ROLE char(32) ,  GROUP char(32) , \n"
                + " LENGTH num ,  MLEVEL char(18) ,  DROP num ,  SELECTED num ,  FORMAT char(18) ,  CURRENCY char(3) ,\n"
                + "  FROMCUR char(3) ,  MATURITY num ,  MUNIT char(18) ,  REFNAME1 char(32) ,  REFNAME2 char(32) ,\n"
                + "  SCALE num ,  LABEL char(256) ,  LONGLABEL char(512) ,  LAGGRID char(32) ,  COMPTYPE char(18) , \n"
                + " ROLLUP char(18) ,  FX char(18) ,  HOLDING char(18) ,  SHORTPOS char(18) ,  OUTVARTYPE char(18)   )\n";
    }
    
    /**
     * Fills the table name into the short layout, giving the 12-column form without the metadata
     * columns such as GROUP, MLEVEL or FORMAT.
     */
    public static String getShortReadVarDSCreateString(String targetDSName) {
        return String.format(LOAD_VARS_TABLE_SHORT_DEFINITION, targetDSName);
    }

    /**
     * The role depends only on the risk type: output gives COMPUTED, and every other value,
     * including null, gives VAR because output.equals(null) is false.
     */
    public static String getDefaultRole(RiskVarType risktype, DataType datatype) {
        if (RiskVarType.output.equals(risktype)) {
            return RiskVarRole.COMPUTED.name();
        }
        return RiskVarRole.VAR.name();
    }

    /**
     * Given an OutVarRollUpType instance, convert it to SAS code.
     * 
     * @param rollup
     *            - valid instance of {@link OutVarRollUpType}
     * @return SAS code representation of the rollup type, or "" if it is null.
     */
    public static String toReadVarsSyntax(OutVarRollUpType rollup) {
        // Returning "" for null lets callers quote the result straight into an insert without
        // their own null check.
        if (rollup == null) {
            return "";
        }
        // Any other rollup constant also yields "", so the ROLLUP column is written empty rather
        // than failing.
        switch (rollup) {
        case regular:
            return "SIMPLE_ROLLUP";
        case value:
            return "VALUEW_ROLLUP";
        case exposure:
            return "EXPW_ROLLUP";
        default:
            return "";
        }
    }

    /**
     * Maps a computation type to the COMPTYPE column value; null and unmatched constants both
     * yield "", as with the rollup overload.
     */
    public static String toReadVarsSyntax(ComputationType compType) {
        if (compType == null) {
            return "";
        }
        switch (compType) {
        case profitAndLoss:
            return "PL_UNBOUNDED";
        case value:
            return "VAL_UNBOUNDED";
        case exposure:
            return "EXPOSURE";
        default:
            return "";
        }
    }

    /**
     * Convert a {@link RiskVarType} instance to its read vars KIND value.
     * 
     * @param rtype
     *            - risk variable type.
     * @return read vars KIND value, or "" if unknown.
     */
    public static String toReadVarsSyntax(RiskVarType rtype) {
        // There is no null guard here; switching on a null enum throws NullPointerException, so
        // callers must pass a value.
        switch (rtype) {
        case instrument:
            return "INSTRUMENT";
        case counterparty:
            return "COUNTERPARTY";
        case mitigation:
            return "MITIGATION";
        case output:
            return "OUTPUT";
        case project:
            return "PROJECT";
        case reference:
            return "REFERENCE";
        case riskFactor:
            return "FACTOR";
        case marketState:
            return "STATE";
        default:
            return "";
        }
    }
    
    /**
     * Convert a {@link DataType} instance to its read vars TYPE value.
     * 
     * @param dt
     *            - data type.
     * @return read vars TYPE value, or "" if unknown.
     */
    public static String toReadVarsSyntax(DataType dt) {
        // As with the risk type overload, a null dt throws NullPointerException from the switch;
        // the only caller passes num or array.
        switch (dt) {
        case character:
            return "CHAR";
        case date:
            return "DATE";
        case num:
            return "NUM";
        case array:
            return "ARRAY";
        default:
            return "";
        }
    }

    /**
     * Key and type columns left out of mitigation variable inference; shared by getMitLookupSQL
     * and populateMitVarsDS so both filter the same names.
     */
    private static final List<String> MITIGATION_EXCLUDE_COLUMN_LIST = Arrays.asList("exposureid", "mitigantid",
            "mitigationtype");

 // ##################################### lookup strings ################################################

     // Lists all character and numeric columns of the portfolio dataset.
    protected static final String FMT_ALL_INST_LOOKUP_SQL = " select name from sashelp.vcolumn where " +
     		 " libname=%s and upcase(memname)=%s and type in (\"char\", \"num\") ";
    
    /**
     * Numeric columns only, the variant getInstrumentLookupSQL picks when cross-class (character)
     * columns are not wanted.
     */
    protected static final String FMT_INST_LOOKUP_NO_CC_SQL = " select name from sashelp.vcolumn where " +
             " libname=%s and upcase(memname)=%s and type = \"num\" ";
            
    /**
     * Character columns only, used by getCrossClassLookupSQL to list the class columns on their
     * own.
     */
    protected static final String FMT_INST_LOOKUP_ONLY_CC_SQL = " select name from sashelp.vcolumn where " +
             " libname=%s and upcase(memname)=%s and type = \"char\" ";
            
    /**
     * Unlike the vcolumn lookups, lib and dataset fill a two-level from clause, so they are
     * inserted unquoted; counterparty id and type columns are filtered out by lowercase name.
     */
    protected static final String FMT_ALL_CPTY_LOOKUP_SQL = " select name from %s.%s " +
            "where lowcase(name) not in (\"counterpartyid\", \"cptyid\", \"counterpartytype\", \"cptytype\") ";
    
    /**
     * Base mitigation lookup; getMitLookupSQL appends its own where clause built from
     * MITIGATION_EXCLUDE_COLUMN_LIST.
     */
    protected static final String FMT_ALL_MIT_LOOKUP_SQL = " select name from %s.%s ";
        
    /**
     * Returns "" for a blank dataset name. Both parts are uppercased because memname is compared
     * through upcase() while libname is compared as is; e.g. ("work", "port", false) yields the
     * numeric-only query with quote("WORK") and quote("PORT").
     */
    public static String getInstrumentLookupSQL(final String libname, final String dsname,
                                                final boolean withCrossClass) {
        if (isEmpty(dsname)) {
            return "";
        }
        String dsn = dsname.toUpperCase();
        String lib = libname.toUpperCase();
        String fmt = withCrossClass ? FMT_ALL_INST_LOOKUP_SQL : FMT_INST_LOOKUP_NO_CC_SQL;
        return String.format(fmt, quote(lib), quote(dsn));
    }
    
    /**
     * Produces "select name from LIB.DS where lowcase(name) not in (...)" with both names
     * uppercased; blank dsname gives "".
     */
    public static String getCptyLookupSQL(final String libname, final String dsname) {
        if (isEmpty(dsname)) {
            return "";
        }
        String dsn = dsname.toUpperCase();
        String lib = libname.toUpperCase();
        return String.format(FMT_ALL_CPTY_LOOKUP_SQL, lib, dsn);
    }
    
    /**
     * The not-in list is appended to the format string before formatting, so the third %s receives
     * the SQL list SQLHelper builds from the excluded mitigation columns.
     */
    public static String getMitLookupSQL(final String libname, final String dsname) {
        if (isEmpty(dsname)) {
            return "";
        }        
        String dsn = dsname.toUpperCase();
        String lib = libname.toUpperCase();
        
        return String.format(FMT_ALL_MIT_LOOKUP_SQL
                + " where lowcase(name) not in (%s)", lib, dsn, SQLHelper.getStringListForSql(MITIGATION_EXCLUDE_COLUMN_LIST));
    }
    
    /**
     * Lists only the character columns of the dataset, with the same quoting and uppercasing as
     * getInstrumentLookupSQL; blank dsname gives "".
     */
    public static String getCrossClassLookupSQL(final String libname, final String dsname) {
    	if (isEmpty(dsname)) {return "";}        
        String dsn = dsname.toUpperCase();
        String lib = libname.toUpperCase();
        return String.format(FMT_INST_LOOKUP_ONLY_CC_SQL, quote(lib), quote(dsn));
    }

 // ######################################################### INSTRUMENTS #########################################
    
    public void populateInstVarsDS(Connection sasJDBCConnection, final String portfolioLibName,
        final String portfolioDatasetName, final String targetDSName) throws SQLException {
        //class vars
        String additionalWhere = "and type = \"char\"";
    
        // Both passes insert into the same target; whichever runs against a missing table creates
        // it. Each extra condition starts with "and" because the insert template already ends in a
        // where clause.
        populateReadVarsDSFromInputData(RiskVarType.instrument, RiskVarRole.CLASS.name(),
                sasJDBCConnection, portfolioLibName, portfolioDatasetName, targetDSName, additionalWhere);
        //var vars
        additionalWhere = "and type = \"num\"";
        // Second pass records numeric portfolio columns with role VAR, so one portfolio yields
        // CLASS rows for character columns and VAR rows for numeric ones.
        populateReadVarsDSFromInputData(RiskVarType.instrument, RiskVarRole.VAR.name(),
            sasJDBCConnection, portfolioLibName, portfolioDatasetName, targetDSName, additionalWhere);
    }   

 // ################################################## COUNTERPARTY #############################################
     
    public void populateCptyVarsDS(Connection sasJDBCConnection, String counterpartyLibName,
        String counterpartyDatasetName, String targetDSName) throws SQLException {
        // A null extra condition becomes "" downstream, so every column of the counterparty
        // dataset, of any type, is recorded with role VAR.
        populateReadVarsDSFromInputData(RiskVarType.counterparty, RiskVarRole.VAR.name(),
            sasJDBCConnection, counterpartyLibName, counterpartyDatasetName, targetDSName, null);
    } 
    
 // ################################################## MITIGATIONS  #############################################
    
    public void populateMitVarsDS(Connection sasJDBCConnection, final String mitDataLibName,
            final String mitDatasetName, final String targetDSName) throws SQLException {
        // Filters out the mitigation key and type columns by lowercase name before inference; all
        // remaining columns get role VAR.
        String additionalWhere = String.format("and lower(name) not in (%s)",
                SQLHelper.getStringListForSql(MITIGATION_EXCLUDE_COLUMN_LIST));
        populateReadVarsDSFromInputData(RiskVarType.mitigation, RiskVarRole.VAR.name(), sasJDBCConnection,
                mitDataLibName, mitDatasetName, targetDSName, additionalWhere);
    }

 // ################################### support methods for risk var inference #############################################
    
    public void populateReadVarsDSFromInputData(RiskVarType riskVarType, String riskVarRole,
            Connection sasJDBCConnection, String inputDataLibName, String inputDatasetName, String targetDSName,
            String additionalWhere) throws SQLException {
        // A blank target name makes the call a no-op: no table is created and no insert runs.
        if (isEmpty(targetDSName)) {
            return;
        }
        Statement stmt = null;
        try {
            // The statement is opened before the existence check; the table creation inside uses
            // its own statement.
            stmt = sasJDBCConnection.createStatement();
            // Creating the full 26-column table first guarantees the insert-select has a target
            // whose columns cover the eight it fills.
            if (!doesDSExist(sasJDBCConnection, targetDSName)) {
                createEmptyRiskVarsDS(sasJDBCConnection, targetDSName);
            }
            String sql = getReadVarInsertSQLFromInputData(riskVarType, targetDSName, inputDataLibName,
                    inputDatasetName, riskVarRole, additionalWhere);
            // A single insert-select adds one row per matching column of the input dataset.
            JdbcHelper.submitUpdate(stmt, sql);
        } catch (SQLException e) {
            // Logs and rethrows, so callers still see the original SQLException.
            Logger.getLogger(getClass()).error("Failed to get value. " + e.getMessage(), e);
            throw e;
        } finally {
            try {
                // Any failure while closing is swallowed so it cannot replace an exception already
                // being thrown.
                stmt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Appends one multi-row insert statement to code instead of executing it. Nothing is appended
     * when the collection is null or empty; otherwise the header, one values tuple per distinct
     * variable and a closing ";\n" are written.
     */
    public void populateOutVarSASCode(WorkspaceServiceInterface wsi, final String datalib,
            Connection sasJDBConnection, final String targetDSName, Collection<OutputVariableRep> variables,
            StringBuilder code) throws Exception {

        if (variables == null || variables.size() == 0) {
            return;
        }
        // KIND and ROLE are the same for every row ('OUTPUT' quoted, and the COMPUTED role
        // quoted), so they are computed once and baked into the row format.
        String riskTypeStr = quote(VariableUtil.toReadVarsSyntax(RiskVarType.output));
        String roleTypeStr = quote(VariableUtil.getDefaultRole(RiskVarType.output, DataType.num));
        code.append(String.format(
                "insert into %s (NAME,LABEL,ROLLUP, OUTVARTYPE, COMPTYPE, TYPE, FX, HOLDING, SHORTPOS, LENGTH, KIND, ROLE)",
                targetDSName));
        // The ten placeholders follow the column order NAME through LENGTH; KIND and ROLE close
        // every tuple as constants.
        String fmt = "\nvalues(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,"+riskTypeStr+","+roleTypeStr+")"; 
        Iterator<OutputVariableRep> vars = variables.iterator();
        // Duplicates are detected on the whole rendered tuple, so two variables with the same name
        // but different labels both produce rows; only identical tuples are dropped.
        List<String> avoidDups = new CaseInsensitiveList();
        while (vars.hasNext()) {
            OutputVariableRep var = vars.next();
            // todo - revisit this, should let user select
            String name = var.getName().trim();
            // A non-null array length makes the variable an ARRAY of that length; otherwise it is
            // NUM with length 8. E.g. arrayLength 5 gives TYPE 'ARRAY' and LENGTH 5.
            DataType dataType = var.getArrayLength() == null ? DataType.num : DataType.array;
            Integer length = var.getArrayLength() == null ? 8 : var.getArrayLength();
            String label = var.getLabel();
            if (label == null) {
                label = "";
            }
            String rollup = toReadVarsSyntax(var.getRollupType());
            String outvarType = var.getOutvartype();
            if (outvarType == null) {
                outvarType = "";
            }
            String compType = toReadVarsSyntax(var.getComputationType());
            String dataTypeStr = toReadVarsSyntax(dataType);
            // FX is YES only for monetary foreign-exchange variables, while HOLDING and SHORTPOS
            // share one value, YES whenever the variable is monetary; e.g. monetary and not FX
            // gives NO, YES, YES.
            String FX = var.isMonetary() && var.isForeignExchange() ? "YES" : "NO";
            String holdingShotpos = var.isMonetary() ? "YES" : "NO";
            String sql = String.format(fmt, quote(name),quote(label),quote(rollup),quote(outvarType),
                    quote(compType),quote(dataTypeStr),quote(FX),quote(holdingShotpos),
                    quote(holdingShotpos), length.toString());
            // The first tuple is never a duplicate, so a non-empty collection always yields at
            // least one values line.
            if (avoidDups.contains(sql)) {
                continue;
            }
            avoidDups.add(sql);
            code.append(sql);
        }
        // Terminates the single insert statement after all tuples.
        code.append(";\n");
    }

    public void populateOutVarsDS(WorkspaceServiceInterface wsi, final String datalib,
            Connection sasJDBCConnection, final String targetDSName, RiskVarType riskType,
            Collection<OutputVariableRep> variables) throws SQLException{
        // Only output and counterparty are handled; any other risk type leaves the table
        // unchanged.
        if (riskType == RiskVarType.output) {
            populateOutVarsDS(wsi, datalib, sasJDBCConnection,targetDSName, variables);
        } else if (riskType == RiskVarType.counterparty) {
            populateCptyOutVarsDS(wsi, datalib, sasJDBCConnection, targetDSName, variables);
        }
    }

    
    public void populateOutVarsDS(WorkspaceServiceInterface wsi, final String datalib,
            Connection sasJDBCConnection, final String targetDSName, Collection<OutputVariableRep> variables) throws SQLException {

        // An empty or null collection returns before a statement is prepared.
        if (variables == null || variables.size() == 0) {
            return;
        }
        String sql = String
                .format("insert into %s (NAME,KIND,TYPE,ROLE,LABEL,ROLLUP,COMPTYPE,OUTVARTYPE, FX, HOLDING, SHORTPOS, LENGTH) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                        targetDSName);
        PreparedStatement stmt = null;
        try {
            Iterator<OutputVariableRep> vars = variables.iterator();

            // One prepared statement is reused for every variable, with all twelve parameters
            // reset on each pass.
            stmt = sasJDBCConnection.prepareStatement(sql);

            // Unlike populateOutVarSASCode there is no duplicate check here, so repeated variables
            // produce repeated rows.
            while (vars.hasNext()) {
                OutputVariableRep var = vars.next();
                // todo - revisit this, should let user select
                String name = var.getName().trim();
                // Same array rule as the code-text path: an array length gives ARRAY with that
                // length, otherwise NUM with length 8.
                DataType dataType = var.getArrayLength() == null ? DataType.num : DataType.array;
                Integer length = var.getArrayLength() == null ? 8 : var.getArrayLength();
                RiskVarType riskType = RiskVarType.output;
                String label = var.getLabel();
                if (label == null) {
                    label = "";
                }

                stmt.setString(1, name);
                stmt.setString(2, VariableUtil.toReadVarsSyntax(riskType));
                stmt.setString(3, VariableUtil.toReadVarsSyntax(dataType));
                // For the output kind this always resolves to COMPUTED.
                stmt.setString(4, VariableUtil.getDefaultRole(riskType, dataType));
                stmt.setString(5, label);

                String rollup = toReadVarsSyntax(var.getRollupType());
                stmt.setString(6, rollup);
                String compType = toReadVarsSyntax(var.getComputationType());
                stmt.setString(7, compType);
                String outvarType = var.getOutvartype();
                if (outvarType == null) {
                    outvarType = "";
                }
                stmt.setString(8, outvarType);
                // FX requires both monetary and foreign exchange; HOLDING and SHORTPOS both follow
                // the monetary flag alone.
                String FX = var.isMonetary() && var.isForeignExchange() ? "YES" : "NO";
                stmt.setString(9, FX);
                String holdingShotpos = var.isMonetary() ? "YES" : "NO";
                stmt.setString(10, holdingShotpos);
                stmt.setString(11, holdingShotpos);
                stmt.setInt(12, length);
                // Each row is executed as it is bound; rows already executed are not undone here
                // if a later one fails.
                stmt.executeUpdate();
            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }

    }

    public void populateCptyOutVarsDS(WorkspaceServiceInterface wsi, final String datalib,
            Connection sasJDBCConnection, final String targetDSName, Collection<OutputVariableRep> variables) throws SQLException {

        if (variables == null || variables.size() == 0) {
            return;
        }
        // Counterparty outputs fill only six columns, leaving ROLLUP, COMPTYPE, OUTVARTYPE and the
        // flag columns unset.
        String sql = String.format("insert into %s (NAME,KIND,TYPE,ROLE,LABEL,LENGTH) values (?,?,?,?,?,?)", targetDSName);
        PreparedStatement stmt = null;
        try {
            Iterator<OutputVariableRep> vars = variables.iterator();

            stmt = sasJDBCConnection.prepareStatement(sql);

            while (vars.hasNext()) {
                OutputVariableRep var = vars.next();
                // todo - revisit this, should let user select
                String name = var.getName().trim();
                DataType dataType = var.getArrayLength() == null ? DataType.num : DataType.array;
                Integer length = var.getArrayLength() == null ? 8 : var.getArrayLength();
                // Rows are recorded with the COUNTERPARTY kind, not OUTPUT.
                RiskVarType riskType = RiskVarType.counterparty;
                String label = var.getLabel();
                if (label == null) {
                    label = "";
                }

                stmt.setString(1, name);
                stmt.setString(2, VariableUtil.toReadVarsSyntax(riskType));
                stmt.setString(3, VariableUtil.toReadVarsSyntax(dataType));
                // ROLE is fixed to COMPUTED here; getDefaultRole would return VAR for the
                // counterparty kind.
                stmt.setString(4, "COMPUTED");
                stmt.setString(5, label);
                stmt.setInt(6, length);
                stmt.executeUpdate();
            }
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
            }
        }

    }   
    
    public List<RiskVarTypeEntityRep> readInRiskVarsFromEnvironmentDefinition(Connection jdbcConnection,
            DirectoryService directoryService, String varIndexDS) throws Exception {
        
        // Returns null, not an empty list, when the index dataset is absent; an existing index
        // with no matching rows yields an empty list.
        if (!directoryService.doesDatasetExist(varIndexDS)) {
            return null;
        }
        List<RiskVarTypeEntityRep> vars = new ArrayList<RiskVarTypeEntityRep>();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = jdbcConnection.createStatement();
            // Ignore read vars marked as system; keep only the kinds handled below
            rs = stmt.executeQuery("select * from " + varIndexDS
                    + " where IS_SYSTEM ne 1 and"
                    + " KIND_ENUM in ( 2, 3, 6, 7, 11 ) ");
            // The name and group_nm values are trimmed, so a null in either column throws
            // NullPointerException.
            while (rs.next()) {
                int varKind = rs.getInt("KIND_ENUM");
                String name = rs.getString("name").trim();
                String groupName = rs.getString("group_nm").trim();
                RiskVarTypeEntityRep rep = new RiskVarTypeEntityRep();
                rep.setVariableName(name);
                rep.setRiskVarGroup(groupName);
                
                // Codes map as the case comments show: 2 risk factor, 3 instrument, 6 reference, 7
                // output, 11 counterparty.
                switch (varKind) {
                // Risk factor
                case 2: rep.setRiskVarType(RiskVarType.riskFactor);
                    break;
                // Instrument
                case 3: rep.setRiskVarType(RiskVarType.instrument);
                    break;
                //Reference
                case 6: rep.setRiskVarType(RiskVarType.reference);
                    break;
                //Output
                case 7: rep.setRiskVarType(RiskVarType.output);
                    break;
                //Counterparty
                case 11: rep.setRiskVarType(RiskVarType.counterparty);
                    break;
                // Skips a row without adding it, so every returned entry has a risk type set.
                default:
                    // Ignore all other variables
                    continue;
                }
                // The type name is the enum constant's name, e.g. "riskFactor" for code 2.
                rep.setRiskVarTypeName(rep.getRiskVarType().name());
                vars.add(rep);
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (Exception e2) {
                    
                }
            }
        }
        return vars;
    }    
    
    
    //TODO: Able to pass order of dataset that will be assembled- to allow for precedence - caller specifies order
    public List<RiskVarTypeEntityRep> readInRiskVarsFromInputDatasets( Connection jdbcConnection, 
            DirectoryService directoryService, String libname, String econSubDirName,
            String mdlGrpOutputReadVarDSName, String instReadVarDSName,
            String postprocessOutputReadVarDSName,
            String cptyReadVarDSName, String scrMdlGrpOutputReadVarDSName) throws Exception {
        // Sources are appended in a fixed order: instruments, economic data, model group outputs,
        // postprocess outputs, counterparties, then scoring model group outputs.
        ArrayList<RiskVarTypeEntityRep> riskVariables = new ArrayList<RiskVarTypeEntityRep>();
        ArrayList<String> names = new ArrayList<String>();
        // read vars for instrument variables
        getNamesFromDS(jdbcConnection, directoryService, names, libname, instReadVarDSName, "");
        // Names already lie in read order with duplicates within this dataset removed by
        // getNamesFromDS.
        for (int i =0;i <names.size();i++) {
            RiskVarTypeEntityRep re = new RiskVarTypeEntityRep();
            re.setRiskVarType(RiskVarType.instrument);
            re.setVariableName(names.get(i));
            riskVariables.add(re);
        }
        // read vars for economic data
        getRiskVarsFromEconData(directoryService, riskVariables, econSubDirName);
        
        // read vars for model group output
        names = new ArrayList<String>();        
        // A fresh list per dataset means duplicates are removed only within each dataset, so a
        // name in two sources gives two entries with different kinds.
        getNamesFromDS(jdbcConnection, directoryService, names, libname, mdlGrpOutputReadVarDSName, "");
        for (int i =0;i <names.size();i++) {
            RiskVarTypeEntityRep re = new RiskVarTypeEntityRep();
            re.setRiskVarType(RiskVarType.output);
            re.setVariableName(names.get(i));
            riskVariables.add(re);
        }   
        
        // read vars for postprocess outputs
        names = new ArrayList<String>();        
        // Postprocess outputs get the same output kind as model group outputs.
        getNamesFromDS(jdbcConnection, directoryService, names, libname, postprocessOutputReadVarDSName, "");
        for (int i =0;i <names.size();i++) {
            RiskVarTypeEntityRep re = new RiskVarTypeEntityRep();
            re.setRiskVarType(RiskVarType.output);
            re.setVariableName(names.get(i));
            riskVariables.add(re);
        }
          
        // read vars for cpty
        names = new ArrayList<String>();        
        // A blank or missing dataset name leaves names empty, so that source adds nothing.
        getNamesFromDS(jdbcConnection, directoryService, names, libname, cptyReadVarDSName, "");
        for (int i =0;i <names.size();i++) {
            RiskVarTypeEntityRep re = new RiskVarTypeEntityRep();
            re.setRiskVarType(RiskVarType.counterparty);
            re.setVariableName(names.get(i));
            riskVariables.add(re);
        }
            
        // read vars for score model group output model read vars
        names = new ArrayList<String>();        
        getNamesFromDS(jdbcConnection, directoryService, names, libname, scrMdlGrpOutputReadVarDSName, "");
        for (int i =0;i <names.size();i++) {
            RiskVarTypeEntityRep re = new RiskVarTypeEntityRep();
            // Scoring model group output names are typed as counterparty, not output.
            re.setRiskVarType(RiskVarType.counterparty);
            re.setVariableName(names.get(i));
            riskVariables.add(re);
        }
        
        return riskVariables;
    }   
    
    public List<String> getScoringOutVarsFromReadvarsDataset( Connection jdbcConnection, 
            DirectoryService directoryService, String libname, String scrMdlGrpOutputReadVarDSName) throws Exception {
        ArrayList<String> names = new ArrayList<String>();        
        names = new ArrayList<String>();        
        // Returns the dataset's names in read order with duplicates removed, or an empty list when
        // the name is blank or the dataset is absent.
        getNamesFromDS(jdbcConnection, directoryService, names, libname, scrMdlGrpOutputReadVarDSName, "");
        return names;
    }
    
    public String createEmptyRiskVarsDS(Connection sasJDBCConnection, String targetDSName)
            throws SQLException {
        // Uses the full 26-column layout and returns the exact statement it ran.
        String sql = getReadVarDSCreateString(targetDSName);
        Statement statement = null;
        try {
            statement = sasJDBCConnection.createStatement();
            JdbcHelper.submitUpdate(statement, sql);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                }
            }
        }
        return sql;
    }

    /**
     * Get the SQL used to insert records into the input read var dataset.
     *
     * @param riskVarType
     *            - {@link RiskVarType} instance
     * @param targetDSName
     *            - name of the target input read var dataset.
     * @param sourceLib
     *            - source SAS lib name.
     * @param sourceDSName
     *            - source dataset name.
     * @param sasRole
     *            - role written for the variables.
     * @param additionalWhere
     *            - (optional) additional where clause. Example: "and lowcase(name) = 'x'"
     * @return insert SQL code.
     * @throws SQLException
     *             - if a DB exception occured.
     */
    protected String getReadVarInsertSQLFromInputData(RiskVarType riskVarType, String targetDSName, String sourceLib,
            String sourceDSName, String sasRole, String additionalWhere) throws SQLException {
        // KIND comes from the risk type, and every inferred variable gets SIMPLE_ROLLUP.
        String sasType = VariableUtil.toReadVarsSyntax(riskVarType);
        String sasRollUp = "SIMPLE_ROLLUP";

        if (additionalWhere == null) {
            additionalWhere = "";
        }

        StringBuilder sb = new StringBuilder(1000);
        // Reads column metadata from sashelp.vcolumn; placeholders in order are target, kind,
        // role, rollup, libname, memname and the trailing extra condition. The length= settings
        // fix the widths of the selected values.
        sb.append(" insert into %s  (name,kind,type,role,label,length,format,rollup)    (select name,           %s as kind length=18,            type length=18 ,           %s as role length=32,           label length=256,           length,           format length=18,           %s as ROLLUP  length=18   from sashelp.vcolumn     where libname=%s and upcase(memname)=%s %s)");

        String sql = String.format(sb.toString(), targetDSName,// insert into
                quote(sasType),// %s kind
                quote(sasRole),// %s role
                quote(sasRollUp),// %s rollup
                quote(sourceLib).toUpperCase(),// %s libname
                quote(sourceDSName).toUpperCase(),// %s memname
                additionalWhere // where clause (optional).
        );
        return sql;
    }

    /**
     * Splits at the first dot after uppercasing and trimming: "mylib.tab" gives [MYLIB, TAB],
     * "tab" gives [WORK, TAB], and "a.b.c" gives [A, B.C]. A null name returns null.
     */
    private static String[] splitDSName(String datasetName) {
        if (datasetName == null) {
            return null;
        }
        datasetName = datasetName.toUpperCase().trim();
        String lib = "WORK";

        String ds = datasetName;

        int dotidx = ds.indexOf('.');
        if (dotidx != -1) {
            lib = ds.substring(0, dotidx);
            ds = ds.substring(dotidx + 1);
        }
        return new String[] { lib, ds };
    }

    /**
     * Does the data set exist?
     * 
     * @param sasJDBCConnection - database connection used query SAS.
     * @param datasetName - name of the data set to check for.
     * @return true if the data set exists
     */
    public static boolean doesDSExist(Connection sasJDBCConnection, String datasetName) {
        // A static method cannot use the instance logger, so it obtains one here.
        Logger log = Logger.getLogger(VariableUtil.class);
        log.debug("Checking " + datasetName + " exists...");

        String[] libds = splitDSName(datasetName);
        String lib = libds[0];
        String ds = libds[1];

        Statement stmt = null;
        try {
            stmt = sasJDBCConnection.createStatement();

            // Wrapping the library's table list in a CaseInsensitiveList is how the contains check
            // below is made, rather than comparing names directly.
            List<String> tables = new CaseInsensitiveList(JdbcHelper.getTablesInLib(stmt, lib));
            boolean e = tables.contains(ds.trim());
            log.debug("Does exist? " + datasetName + "  " + e);
            return e;
        } catch (Exception e) {
            log.error(String.format("\nERROR:Could not determine if table %s exists\n", datasetName), e);
            return false;
        } finally {
            try {
                stmt.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Appends to the caller's list, skipping names already present, so one list can gather names
     * across several calls.
     */
    public void getNamesFromDS(Connection jdbcConnection, DirectoryService directoryService, List<String> names,
            String dslib, String dsname, String whereClause) throws Exception {
        if (isEmpty(dsname)) {
            return;
        }
        // Without a library the bare dataset name is used, e.g. ("WORK", "RV") gives "WORK.RV" and
        // ("", "RV") gives "RV".
        String readvards = (isEmpty(dslib) ? "" : dslib + ".") + dsname;
        if (!directoryService.doesDatasetExist(readvards)) {
            return;
        }
        if (whereClause == null) {
            whereClause = "";
        }
        whereClause = whereClause.trim();
        // A bare condition gets a where prefix, e.g. "name ne 'A'" becomes " where name ne 'A'";
        // text already starting with "where" is kept as is.
        if (whereClause.length() != 0 && !whereClause.trim().toLowerCase().startsWith("where")) {
            whereClause = " where " + whereClause;
        }
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "select name from " + readvards + " " + whereClause;

        List<String> avoidDups = new CaseInsensitiveList();
        // Seeding with the existing names stops repeats of entries the caller already holds as
        // well as repeats within this dataset.
        avoidDups.addAll(names);
        try {
            stmt = jdbcConnection.createStatement();
            rs = JdbcHelper.submitQuery(stmt, sql);
            while (rs.next()) {
                // The first column is trimmed before comparison, so padded character values match
                // their unpadded form.
                String varname = rs.getString(1).trim();
                if (avoidDups.contains(varname)) {
                    continue;
                }
                avoidDups.add(varname);
                names.add(varname);
            }
        } catch (Exception e) {
            // The log message includes the dataset and full SQL; the exception is rethrown
            // unchanged.
            String logMsg = "Failed to pull names from a readvars dataset. >" + readvards + "< sql=>" + sql
                    + "< " + e.getMessage();
            log.error(logMsg, e);
            throw e;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {

                }
            }
            try {
                stmt.close();
            } catch (Exception e) {
                log.error(JDBC_STATEMENT_CLOSE_LOGMSG + e.getMessage(), e);
            }
        }
    }

    /**
     * Every literal in this class is quoted through JdbcUtil so the quoting stays the same
     * everywhere.
     */
    private static String quote(String s) {
        return JdbcUtil.quote(s);
    }

    /**
     * Null, empty and whitespace-only strings all count as empty, per StringUtils.isBlank.
     */
    private static boolean isEmpty(String s) {
        return StringUtils.isBlank(s);
    }

    public void getRiskVarsFromEconData(DirectoryService directoryService,
            List<RiskVarTypeEntityRep> riskVariables, String econSubDirName) {
        // A blank subdirectory adds nothing; otherwise each economic dataset there is scanned in
        // turn into the same list.
        if (isEmpty(econSubDirName)) {
            return;
        }
        List<String> datasets = directoryService.getEconDataSetNames(econSubDirName);
        for (String dataset : datasets) {            
            getRiskVarsFromEconData(directoryService, riskVariables, econSubDirName, dataset);
        }
    }
    
    public void getRiskVarsFromEconData(DirectoryService directoryService,
            List<RiskVarTypeEntityRep> riskVariables, String econSubDirName, String dsname) {
        if (isEmpty(dsname)) {
            return;
        }
        if (isEmpty(econSubDirName)) {
            return;
        }
        // Only numeric columns other than a column named date become variables.
        String andWhere = "and lowcase(type) eq \"num\" and lowcase(name) ne \"date\"";
        String econDataDir = directoryService.getEconDataDirPath(econSubDirName);
        // When DirectoryHelper reports the libref form, the first dot-separated segment prefixes
        // the dataset, e.g. "ECON.sub" with "RATES" gives "ECON.RATES".
        if (DirectoryHelper.isEconDataWithLibref(econSubDirName)) {
            String[] parts = econSubDirName.split("\\.");
            String econLibref = parts[0];
            dsname = econLibref + "." + dsname;            
        }
        List<String> econVars = directoryService.getDatasetVariables(econDataDir, dsname, andWhere); 
        // A dataset with no qualifying columns adds nothing, and the key value lookup is not made.
        if ( econVars == null || econVars.size()==0 ){
            return;
        }
        List<String>keyValues = directoryService.getKeyValuesFromEconData(econSubDirName, dsname);
        // With key values, each column yields a reference variable "_VAR_" plus one risk factor
        // per key value grouped under the column; e.g. RATE with keys US and blank gives "_RATE_",
        // "RATE_US" and "RATE".
        if (keyValues.size()>0) {
            for (String var : econVars) {
                RiskVarTypeEntityRep re = new RiskVarTypeEntityRep();
                re.setRiskVarType(RiskVarType.reference);
                re.setVariableName("_" + var + "_");
                riskVariables.add(re);
                for (String value : keyValues) {
                    RiskVarTypeEntityRep rf = new RiskVarTypeEntityRep();
                    rf.setRiskVarType(RiskVarType.riskFactor);
                    rf.setVariableName(isEmpty(value)?var:var + "_" + value);
                    rf.setRiskVarGroup(var);
                    riskVariables.add(rf);
                }  
            }
        }
        else {
            // Without key values, each column becomes one ungrouped risk factor under its own
            // name.
            for (String var : econVars) {
                RiskVarTypeEntityRep re = new RiskVarTypeEntityRep();
                re.setRiskVarType(RiskVarType.riskFactor);
                re.setVariableName(var);
                riskVariables.add(re);
            }
        }
    }
    
    public List<String> getVarsFromEconData(DirectoryService directoryService, String econSubDirName) {
        
        // Distinct numeric non-date column names across all economic datasets, in first-seen
        // order; a blank subdirectory returns the empty list.
        List<String> econVars = new CaseInsensitiveList();
        if (isEmpty(econSubDirName)) {
            return econVars;
        }
        String andWhere = "and lowcase(type) eq \"num\" and lowcase(name) ne \"date\"";
        String econDataDir = directoryService.getEconDataDirPath(econSubDirName);
        List<String> datasets = directoryService.getEconDataSetNames(econSubDirName);
        for (String dataset : datasets) {                  
            // Dataset names are passed as returned, without the libref prefix that
            // getRiskVarsFromEconData adds.
            List<String> vars = directoryService.getDatasetVariables(econDataDir, dataset, andWhere);
            for (String var:vars) {
                if (!econVars.contains(var)) {
                    econVars.add(var);
                }
            }
        }
        return econVars;
    }

    public static String getValidScenarioName(String name) {
        // Drops a trailing ".*" first, then cuts to 32 characters, then replaces each character
        // that is not a letter, digit, dot, underscore or space with a space; e.g. "Base-Case.*"
        // becomes "Base Case".
        if (name.endsWith(".*")) {
            name = name.substring(0, name.length() - 2);
        }
        if (name.length() > 32) {
            name = name.substring(0, 32);
        }
        // Replacement keeps the length, so the result never exceeds 32 characters.
        name = name.replaceAll("[^\\p{L}\\p{N}\\._ ]", " ");
        return name;
    }

    /**
     * Runs one update statement and closes it; SQL failures propagate, while close failures are
     * swallowed.
     */
    public static void executeSql(Connection sasJDBCConnection, String sql) throws SQLException {
        Statement statement = null;
        try {
            statement = sasJDBCConnection.createStatement();
            JdbcHelper.submitUpdate(statement, sql);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
