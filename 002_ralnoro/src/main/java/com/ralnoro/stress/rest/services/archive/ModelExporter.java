/*
 * Writes a model's definition out as SAS datasets in the server session's work directory, using
 * SQL sent through a JdbcTemplate. The static exportModel opens the connections and runs the
 * private steps in a fixed order: find the work directory, point the "export" libref at it, write
 * export.model, then export.vars and export.outest when the model has the data for them. The
 * returned output lists the dataset files written and the directory that holds them. Each table is
 * built as a CREATE TABLE statement followed by INSERT statements, with string values embedded as
 * quoted literals.
 */
package com.ralnoro.stress.rest.services.archive;

import com.ralnoro.risk.codegen.Utils;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.BinDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.modinv.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.TextDerivedVar;
import com.ralnoro.risk.codegen.modelimport.ExportException;
import com.ralnoro.risk.codegen.modelimport.ExporterInput;
import com.ralnoro.risk.codegen.modelimport.ExporterOutput;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.common.wip.MvaJdbcDataSource;
import com.ralnoro.risk.common.wip.SessionCachedJdbcConnectionFactory;
import com.ralnoro.risk.common.wip.SessionCachedMvaConnectionFactory;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

public class ModelExporter
{
	/**
	 * Holds the model being exported and the connection factories; it is set once by the static
	 * exportModel before any step runs.
	 */
	private ExporterInput input;
	
    /**
     * The session's work path; exportModel assigns the "export" libref to it and returns it as the
     * output directory.
     */
    private String serverTierDir;

	private JdbcTemplate jdbcTemplate;
	
    private Connection conn;
    private Statement stmt;

	private ModelExporter()  // prevent direct instantiation
	{
	}
	
	/**
	 * Each call builds its own exporter and data source, so no state is shared between exports.
	 * Any exception from connecting or exporting is wrapped in ExportException.
	 */
	public static ExporterOutput exportModel(ExporterInput input) throws ExportException {
		SessionCachedJdbcConnectionFactory sasJDBCFactory = input.jdbcFact;
    	SessionCachedMvaConnectionFactory factory = input.wsFact;
		
		ModelExporter exporter = new ModelExporter();
		exporter.input = input;
		MvaJdbcDataSource dataSource = new MvaJdbcDataSource(sasJDBCFactory, factory);
		exporter.jdbcTemplate = new JdbcTemplate(dataSource);  // you could implement other types of DataSourceBeans here
		
		try {
			// The workspace connection from the current session is needed to open the JDBC
			// connection on the next line.
			WorkspaceServiceInterface wsi = factory.connect(RiskSessionHolder.getSession());
			exporter.conn = sasJDBCFactory.connect(wsi, null);
			exporter.stmt = exporter.conn.createStatement();
			
			return exporter.exportModel();
		} catch (Exception e)
		{
			throw new ExportException(e);
		} finally {
			// An SQLException from closing the statement is swallowed so that it cannot replace an
			// exception already thrown from the try block.
			try {
				if(exporter.stmt != null)
					exporter.stmt.close();
			} catch(SQLException sqle) {
				// ignore to preserve original exception
			}
		}
    }
	

    /**
     * Maps each column that may appear in export.model to its SQL type. Every column name passed
     * to addCol must be a key here, because addCol looks up the type for the CREATE TABLE clause.
     */
    private static final Map<String, String> RFW_MODEL_COLUMNS = new HashMap<>();
    static {
    	RFW_MODEL_COLUMNS.put("model_id", "varchar(32)");
    	RFW_MODEL_COLUMNS.put("model_nm", "varchar(32)");
    	RFW_MODEL_COLUMNS.put("model_desc", "varchar(256)");
    	RFW_MODEL_COLUMNS.put("developer_nm", "varchar(256)");
    	RFW_MODEL_COLUMNS.put("model_form_cd", "varchar(32)");
    	RFW_MODEL_COLUMNS.put("date_interval", "varchar(256)");
    	RFW_MODEL_COLUMNS.put("result_variable_form_cd", "varchar(32)");
        RFW_MODEL_COLUMNS.put("result_variable_nm", "varchar(32)");
    	RFW_MODEL_COLUMNS.put("category_nm", "varchar(256)");
    	RFW_MODEL_COLUMNS.put("modelExecutionType", "varchar(32)");
    	RFW_MODEL_COLUMNS.put("codeLocation", "varchar(1024)");
    	RFW_MODEL_COLUMNS.put("sourceType", "varchar(1024)");
    	RFW_MODEL_COLUMNS.put("businessUnit", "varchar(1024)");
    	RFW_MODEL_COLUMNS.put("modelDependencies", "varchar(1024)");
    	RFW_MODEL_COLUMNS.put("documentation_link", "varchar(1024)");
    	RFW_MODEL_COLUMNS.put("version", "varchar(32)");
    	RFW_MODEL_COLUMNS.put("risk_factor_form_variable_nm", "varchar(32)");
    	RFW_MODEL_COLUMNS.put("fit_statistics", "varchar(256)");
    }

    /**
     * Order matters: the libname must run before any create table on "export", and model.sas7bdat
     * is always listed because createModelDataSet runs unconditionally. The other two datasets are
     * listed only when their creator returns a name.
     */
    private ExporterOutput exportModel(){
        serverTierDir = retrieveWorkDir();

        ExporterOutput output = new ExporterOutput();

        jdbcTemplate.update("libname export " + Utils.enquoteLibnamePath(serverTierDir));
    	createModelDataSet();
        output.exportedFilenames.add("model.sas7bdat");
    	
        String ds = createVarsDataSet(output);
        if (ds != null){
            output.exportedFilenames.add(ds);
        }

        ds = createOutestDataSet(output);
        if (ds != null){
            output.exportedFilenames.add(ds);
        }
        
        output.outputDirectory = serverTierDir;
        
        return output;
    }

    private String retrieveWorkDir(){
    	// The macro call inside the quoted string resolves to the work library path. DISTINCT over
    	// dictionary.dictionaries collapses the result to the single row that queryForObject
    	// requires.
    	return jdbcTemplate.queryForObject("select distinct \"%sysfunc(pathname(work))\" as mycol from dictionary.dictionaries "
    			, String.class);
    }

    /**
     * Builds the column list and the value map side by side, so column i of CREATE TABLE lines up
     * with value i of the INSERT. Optional text columns are added only when non-empty, which means
     * the table holds only the columns that have data.
     */
    private void createModelDataSet()
    {
    	AbstractModel model = input.model;
    	
		StringBuilder sb1 = new StringBuilder("create table export.model (");
	    
	    // A LinkedHashMap keeps insertion order, which the INSERT column list and VALUES list both
	    // depend on.
	    Map<String, String> values = new LinkedHashMap<>();
	    addCol(sb1, values, "model_id", doubleQuote(model.getModelId()));
	    addCol(sb1, values, "model_nm", doubleQuote(model.getName()));
	    if(org.apache.commons.lang.StringUtils.isNotEmpty(model.getDesc()))
	    	addCol(sb1, values, "model_desc", doubleQuote(model.getDesc()));
	    if(org.apache.commons.lang.StringUtils.isNotEmpty(model.getDeveloper()))
	    	addCol(sb1, values, "developer_nm", doubleQuote(model.getDeveloper()));
	    // Enum values are written with toString and bypass doubleQuote, unlike the text fields.
	    addCol(sb1, values, "model_form_cd", model.getModelForm().toString());
	    addCol(sb1, values, "date_interval", doubleQuote(model.getDateInterval()));
	    addCol(sb1, values, "result_variable_form_cd", model.getResultVariableForm().toString());
	    if(org.apache.commons.lang.StringUtils.isNotEmpty(model.getDocUrl()))
	    	addCol(sb1, values, "documentation_link", doubleQuote(model.getDocUrl()));
	    if(org.apache.commons.lang.StringUtils.isNotEmpty(model.getModelDependencies()))
	    	addCol(sb1, values, "modelDependencies", doubleQuote(model.getModelDependencies()));
	    if(org.apache.commons.lang.StringUtils.isNotEmpty(model.getModelCategory()))
	    	addCol(sb1, values, "category_nm", doubleQuote(model.getModelCategory()));
	    addCol(sb1, values, "modelExecutionType", model.getExecutionType().toString());
	    if(org.apache.commons.lang.StringUtils.isNotEmpty(model.getSourceType()))
	    	addCol(sb1, values, "sourceType", doubleQuote(model.getSourceType()));
	    if(org.apache.commons.lang.StringUtils.isNotEmpty(model.getBusinessUnit()))
	    	addCol(sb1, values, "businessUnit", doubleQuote(model.getBusinessUnit()));
    	addCol(sb1, values, "version", doubleQuote(model.getModelVersion()));
    	// For a time-series model, the name of the linked risk-factor variable object is
    	// preferred, and the stored name is used only when no object is set.
    	if(model instanceof TimeSeriesModel)
    	{
    		TimeSeriesModel tsm = (TimeSeriesModel)model;
    		if(tsm.getRiskFactorFormVar() != null)
    	    	addCol(sb1, values, "risk_factor_form_variable_nm", doubleQuote(tsm.getRiskFactorFormVar().getName()));
    		else if(org.apache.commons.lang.StringUtils.isNotEmpty(tsm.getRiskFactorFormVarName()))
    	    	addCol(sb1, values, "risk_factor_form_variable_nm", doubleQuote(tsm.getRiskFactorFormVarName()));
    	}
    	if(org.apache.commons.lang.StringUtils.isNotEmpty(model.getResultVariableName()))
    		addCol(sb1, values, "result_variable_nm", doubleQuote(model.getResultVariableName()));
    	if(org.apache.commons.lang.StringUtils.isNotEmpty(model.getFitStats()))
    		addCol(sb1, values, "fit_statistics", doubleQuote(model.getFitStats()));

	    sb1.append("  );");
	    jdbcTemplate.update(sb1.toString());
	    
	    // The key set prints as "[a, b]", and the substring strips the brackets. For example,
	    // [model_id, model_nm] becomes "model_id, model_nm".
	    String s = values.keySet().toString();
	    StringBuffer sb = new StringBuffer("insert into export.model (" + s.substring(1, s.length()-1) + ") VALUES (");
	    
	    boolean once=false;
	    for(String val: values.values())
	    {
		    // Every value is wrapped in single quotes, and a null value becomes ''. Text was
		    // already passed through doubleQuote, so a value like O'Brien is written as
		    // 'O''Brien'.
		    sb.append(once ? ", " : "")
			.append("'").append((val == null) ? "" : val).append("'");
	    	once = true;
	    }
	    jdbcTemplate.update(sb.toString() + ");");
    }
    
	/**
	 * Adds a comma only when a column already exists, using the map size as the count of columns
	 * written so far. Each colName should be passed once; a repeat adds a second column
	 * definition, while the map keeps a single entry.
	 */
	private void addCol(StringBuilder sb1, Map<String, String> values, String colName, String value)
	{
	    boolean addComma = values.size() > 0;
	    sb1.append(addComma ? ", " : "").append(colName).append(" ").append(RFW_MODEL_COLUMNS.get(colName));
	    
	    values.put(colName, value);
	}
	
	/**
	 * Returns "" for null and doubles each single quote so the text can sit inside a single-quoted
	 * SQL literal; for example, it's becomes it''s.
	 */
	private static String doubleQuote(String s)
	{
		if(s == null)
			return "";
		return s.replace("'", "''");
	}

	/**
	 * Writes one row per input variable into a 17-column table. The INSERT has no column list, so
	 * the values must follow exactly the column order of the CREATE TABLE below. Returns null
	 * without creating the table when the model has no input variables.
	 */
	private String createVarsDataSet(ExporterOutput output)  // returns dataset name created in the export library, or null if there are no input variables
	{
		AbstractModel m = input.model;
        List<AbstractVar> inputVars = m.getInputVars();
        if (inputVars == null || inputVars.size() == 0){
            return null;
        }
    	String sql = "create table export.vars ("+
    			"  variable_nm varchar(32), \n" + 
    			"  variable_desc varchar(1024), \n" + 
    			"  variable_type_cd varchar(32), \n" +
    			"  li_keys varchar(1024), \n" + 
    			"  calculation_type_cd varchar(32), \n" + 
    			"  data_type_cd varchar(8), \n" + 
    			"  lag_count numeric, \n" +
    			"  function_type_cd varchar(32), \n" + 
    			"  bin_definition varchar(256), \n" + 
    			"  constant_value numeric, \n" + 
    			"  derived_from_variable_nm varchar(32), \n" + 
    			"  derived_from_variable2_nm varchar(32), \n" + 
    			"  variable_expression varchar(256), \n" + 
    			"  variable_expression2 varchar(256), \n" + 
    			"  knot1_value numeric, \n" + 
    			"  knot2_value numeric, \n" + 
    			"  pwl_group_id numeric \n" +
    			");";
    	jdbcTemplate.update(sql);

        for (AbstractVar var : inputVars){
            StringBuffer sb = new StringBuffer("insert into export.vars  VALUES (");

            // The collection's toString gives "[K1, K2]", and the substring strips the brackets to
            // give "K1, K2". This requires getLiKeys to be non-null.
            String likeys = var.getLiKeys().toString();
            // Two enum names are renamed for the dataset: staticCalc is written as static and
            // character as char; other names are written unchanged.
            sb.append("\n")
            		.append("'").append(doubleQuote(var.getName())).append("', ")
                    .append("'").append(doubleQuote(var.getDesc())).append("', ")
                    .append("'").append(var.getVarType().name()).append("', ")
                    .append("'").append(doubleQuote(likeys.substring(1, likeys.length()-1))).append("', ")
                    .append("'").append((var.getCalcType() == CalcType.staticCalc) ? "static" : var.getCalcType().name()).append("', ")
                    .append("'").append((var.getDataType() == DataType.character) ? "char" : var.getDataType().name()).append("', ");

            // Columns that do not apply to a variable's type are filled with placeholders, 0 for
            // numeric and '' for text, so every row keeps all 17 values in position.
            if (var instanceof FuncDerivedVar){
                FuncDerivedVar fvar = (FuncDerivedVar)var;
                sb.append(fvar.getLagCount()).append(", ")
                        .append("'").append((fvar.getFuncType() == FuncType.lagReturn) ? "return" : fvar.getFuncType().name()).append("'");
            } else {
                sb.append("0, ''");
            }
            sb.append(", ");

            if (var instanceof BinDerivedVar){
                BinDerivedVar bdvar = (BinDerivedVar)var;
                sb.append("'").append(doubleQuote(bdvar.getBinDefinition())).append("'");
            } else {
                sb.append("''");
            }
            sb.append(", ");

            if (var instanceof ConstantNumericVar){
                ConstantNumericVar cvar = (ConstantNumericVar)var;
                sb.append(cvar.getValue());
            } else {
                sb.append("0");
            }
            sb.append(", ");

            if (var instanceof AbstractDerivedVar){
                AbstractDerivedVar dvar = (AbstractDerivedVar)var;
                String parentVarName = dvar.getParentName();
                sb.append("'").append(doubleQuote(parentVarName)).append("'");
            } else {
                sb.append("''");
            }
            sb.append(", ");

            // A two-dimensional piecewise variable fills the second-parent, second-expression and
            // second-knot columns. A one-dimensional one fills only the first of each.
            if (var instanceof PiecewiseLinear2dVar){
                PiecewiseLinear2dVar pvar = (PiecewiseLinear2dVar)var;
                String s = pvar.getParentName2();
                sb.append("'").append(doubleQuote(s)).append("'");
            } else {
                sb.append("''");
            }
            sb.append(", ");

            if (var instanceof TextDerivedVar){
                TextDerivedVar tvar = (TextDerivedVar)var;
                sb.append("'").append(doubleQuote(tvar.getTextExpr())).append("'");
            } else if (var instanceof PiecewiseLinear1dVar){
                PiecewiseLinear1dVar pvar = (PiecewiseLinear1dVar)var;
                sb.append("'").append(doubleQuote(pvar.getTextExpression())).append("'");
            } else if (var instanceof PiecewiseLinear2dVar){
                PiecewiseLinear2dVar pvar = (PiecewiseLinear2dVar)var;
                sb.append("'").append(doubleQuote(pvar.getTextExpression1())).append("'");
            } else {
                sb.append("''");
            }
            sb.append(", ");

            if (var instanceof PiecewiseLinear2dVar){
                PiecewiseLinear2dVar pvar = (PiecewiseLinear2dVar)var;
                sb.append("'").append(doubleQuote(pvar.getTextExpression2())).append("'");
            } else {
                sb.append("''");
            }
            sb.append(", ");

            if (var instanceof PiecewiseLinear1dVar){
                PiecewiseLinear1dVar pvar = (PiecewiseLinear1dVar)var;
                sb.append(writeKnot(pvar.getKnot()));
            } else if (var instanceof PiecewiseLinear2dVar){
                PiecewiseLinear2dVar pvar = (PiecewiseLinear2dVar)var;
                sb.append(writeKnot(pvar.getKnot1()));
            } else {
                sb.append("0");
            }
            sb.append(", ");

            if (var instanceof PiecewiseLinear2dVar){
                PiecewiseLinear2dVar pvar = (PiecewiseLinear2dVar)var;
                sb.append(writeKnot(pvar.getKnot2()));
            } else {
                sb.append("0");
            }
            sb.append(", ");

            if (var instanceof PiecewiseLinear1dVar){
                PiecewiseLinear1dVar pvar = (PiecewiseLinear1dVar)var;
                sb.append(pvar.getPwlGroupId());
            } else if (var instanceof PiecewiseLinear2dVar){
                PiecewiseLinear2dVar pvar = (PiecewiseLinear2dVar)var;
                sb.append(pvar.getPwlGroupId());
            } else {
                sb.append("0");
            }
            
            jdbcTemplate.update(sb.toString() + ");");
        }
        
        return "vars.sas7bdat";
	}

	/**
	 * A missing knot is written as the SQL keyword null instead of 0, so the knot column stays
	 * empty rather than getting a false value.
	 */
	private String writeKnot(BigDecimal bd) {
		return (bd == null) ? "null" : bd.toString();
	}

	// PRIVATE OUTEST DATA SET CREATION HELPER METHODS //////////

	private String createOutestDataSet(ExporterOutput output) {
		// Only linear models with at least one variable get an outest table; anything else returns
		// null and no file is listed.
		AbstractModel model = input.model;
		if (!(model instanceof LinearModel)){
			return null;
		}

		LinearModel lmod = (LinearModel)model;
		List<AbstractVar> xBetaVars = lmod.getVars();
		if (xBetaVars.size() == 0){
			return null;
		}

		StringBuffer sb = new StringBuffer("create table export.outest (\n");
		// One numeric column per variable, written as a quoted name literal ('name'n) so that
		// names outside the usual naming rules can be used as column names.
		for (int i=0; i<xBetaVars.size(); i++){
			if (i > 0){
				sb.append(", \n");
			}
			sb.append("'").append(doubleQuote(xBetaVars.get(i).getName())).append("'n numeric");
		}
		sb.append(");\n");
        
        jdbcTemplate.update(sb.toString());

        List<BigDecimal> xBetaCoefs = lmod.getCoefs();
        sb = new StringBuffer("insert into export.outest VALUES (\n");
        // A single row of coefficients whose positions match the variable columns. For example,
        // vars [x1, x2] with coefs [0.5, -1.2] give columns 'x1'n and 'x2'n and the row (0.5,
        // -1.2). This assumes both lists have the same length and order.
        for (int i=0; i<xBetaCoefs.size(); i++){
        	if (i > 0){
        		sb.append(", \n");
        	}
        	sb.append(xBetaCoefs.get(i).toString());
        }
        sb.append(");\n");
        
        jdbcTemplate.update(sb.toString());
        
        return "outest.sas7bdat";
	}
}
