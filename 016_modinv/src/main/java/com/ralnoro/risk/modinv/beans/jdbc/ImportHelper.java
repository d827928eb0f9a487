/*
 * Reads a model definition from a SAS library over JDBC. validateTables checks that the vars,
 * model and outest tables exist, and importModelBasics maps the first model row. importVars maps
 * the vars table and attaches coefficients taken from outest, and importProportionalHazardsCurves
 * fills a hazards model from the hazards_baseline table. Outest column names and var names are
 * both passed through key, which upper-cases and trims them, so the two sides agree despite case
 * or surrounding blanks. The import methods open their own Statement on the caller's connection
 * and close it and its ResultSet in finally blocks, leaving the connection open for the caller.
 */
package com.ralnoro.risk.modinv.beans.jdbc;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.util.SasUtils;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataErrorType;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataException;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadVarTableException;
import com.ralnoro.risk.modinv.beans.exceptions.MimTableMissingException;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.HazardsCurve;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.jdbc.JdbcUtil;
import com.ralnoro.risk.modinv.services.ImportModelsException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.services.SQLHelper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ImportHelper {
	public static final String VAR_TABLE = "vars";
	public static final String OUTEST_TABLE = "outest";
	public static final String MODEL_TABLE = "model";
    public static final String HAZARD_BASELINE_TABLE = "hazards_baseline";

	
	/**
	 * Checks vars, then model, then outest, and throws MimTableMissingException for the first one
	 * absent, so it returns true or throws and never returns false; hazards_baseline is not
	 * checked here.
	 */
	public boolean validateTables(String libname, Connection sasJDBCConnection) throws Exception {
		
		Statement sasStatement = null;
		List<String> tablesInLib = null; 
		try {
			sasStatement = sasJDBCConnection.createStatement();
			tablesInLib = JdbcHelper.getTablesInLib(sasStatement, libname);
			// The library's table list is wrapped in CaseInsensitiveList before the contains
			// checks below, which pass the lower-case constant names.
			tablesInLib = new CaseInsensitiveList(tablesInLib);
		}
		finally {
			if (sasStatement != null) {
				try { sasStatement.close(); } catch(Exception e) { }
			}
		}
		
		if (!tablesInLib.contains(VAR_TABLE)) {
			throw new MimTableMissingException(
					MimLoadDataErrorType.tableVarMissing,
					VAR_TABLE, 
					null, null);
		}
		if (!tablesInLib.contains(MODEL_TABLE)) {
			throw new MimTableMissingException(
					MimLoadDataErrorType.tableModelMissing,
					MODEL_TABLE, 
					null, null);
		}
		
		if (!tablesInLib.contains(OUTEST_TABLE)) {
			throw new MimTableMissingException(
					MimLoadDataErrorType.tableOutestMissing,
					OUTEST_TABLE, 
					null, null);
		}
		
		return true;
	}
	

	public List<AbstractVar> importVars(String libname, Connection sasJDBCConnection) throws Exception {
		
	    List<AbstractVar> varList = new ArrayList<AbstractVar>();
		
		// Coefficients are loaded first, keyed by key(column name). Each variable then looks up
		// key(its name), so a var named " income" matches an outest column Income. A variable with
		// no non-null coefficient keeps whatever the extractor set.
		Map<String, BigDecimal> coefficients = importModelCoefficients(libname, sasJDBCConnection);

		String sql = String.format("select * from %s.%s ",  libname, VAR_TABLE);
		Statement sasVarStatement = null;
		try {
			sasVarStatement = sasJDBCConnection.createStatement();
			ResultSet rs = null;
			
			try {
					rs = JdbcHelper.submitQuery(sasVarStatement, sql);
					
					VariableExtractor baseVarExtractor = new VariableExtractor();
					baseVarExtractor.setReadFromDBFlag(false);
					varList = baseVarExtractor.extractData(rs);

					if (varList != null) {
						for (AbstractVar var : varList ) {
							String varName = var.getName();
							/* get coefficient for this variable */
							BigDecimal coefficient = coefficients.get(key(varName));
							if (coefficient != null) {
								var.setCoefficient(coefficient);
							}
						}
					}

			}
			catch(Exception e) {
				// Logged, then rethrown unchanged so the caller still sees the original exception.
				Logger.getLogger(getClass()).error(e.getMessage(), e);
				throw e;
			}
			finally {
				if (rs != null) {
					try { rs.close(); } catch(Exception e) { }
			    }
	        }
		}
	    finally {
	    	if (sasVarStatement != null) {
		        try { sasVarStatement.close(); } catch(Exception e) { }
	    	}
		}
		
		return varList;
	}

	/**
	 * Filled by String.format with library, table and key column; only the key value is bound as a
	 * parameter.
	 */
	static String SingleVarSelectSql = "select * from %s.%s where %s = ?";

	/**
	 * Looks up one vars row by its integer key through a PreparedStatement, with the mapper's
	 * read-from-DB flag on, unlike importVars.
	 */
	public AbstractVar loadVariableFromDb(int varKey, String libname, Connection sasJDBCConnection) throws SQLException, MimLoadDataException  {
	
		ResultSet rs = null;
		
		String sql = String.format(SingleVarSelectSql,
													   libname,
                                                       VAR_TABLE,
                                                       VariableMapper.VARIABLE_KEY_FIELD);
		
		PreparedStatement sasVarStatement = sasJDBCConnection.prepareStatement(sql);
		sasVarStatement.setInt(1, varKey);
		rs = sasVarStatement.executeQuery();
		VariableMapper baseVarMapper = new VariableMapper();
		baseVarMapper.setReadFromDBFlag(true);
		// The mapper reads the row of varKey; no such row gives null.
		AbstractVar baseVar = rs.next() ? baseVarMapper.mapRow(rs, 0) : null;
		return baseVar;
		
	}
	
	/**
	 * Matches names that start and end with an underscore, such as _TYPE_; numeric columns named
	 * like this are not taken as coefficients.
	 */
	protected static final String IGNORE_COEFF_PATTERN = "^_.*_$";

	/**
	 * Import model coefficients - they are the outest table values.
	 */
	public Map<String, BigDecimal> importModelCoefficients(String libname,  Connection sasJDBCConnection) throws Exception {
		Map<String, BigDecimal> coefficents = new HashMap<String, BigDecimal>();

		Statement sasStmt = null;
		try {
			sasStmt = sasJDBCConnection.createStatement();
			ResultSet coeffRS = null;
			try {

				coeffRS = JdbcHelper.submitQuery(sasStmt, String.format("select * from %s.%s", libname, OUTEST_TABLE));
				// Every outest row is processed, so a later row's value for the same column
				// replaces an earlier one in the map.
				while (coeffRS.next()) {
					
					// The column list is rebuilt from the metadata on each row; with no
					// coefficient columns the empty map is returned at once.
					List<String> varNames = getCoefficentVars(coeffRS.getMetaData());
					String varDepNm = "_DEPVAR_";

					if (varNames.size() == 0) return coefficents;
					boolean varDepExists = false;
					if (varNames.contains(varDepNm)) {
						varDepExists = true;
						// _DEPVAR_ holds a variable name rather than a number, so it is removed
						// before the numeric read loop and handled separately below.
						varNames.remove(varDepNm);
					}
	
					String varName= null;
					BigDecimal value = null;
					try {
						int columnCnt = varNames.size();
						for (int i = 0; i < columnCnt; i++) {
							varName = varNames.get(i);
							value = SQLHelper.roundBigDecimal(coeffRS.getBigDecimal(varName));
							// The wasNull check applies to the getBigDecimal call just made, so
							// SQL-null columns are skipped rather than stored.
							if (coeffRS.wasNull()) {
								continue;
							}
							coefficents.put(varName, value);
						}
					}
					catch(Exception e) {
						// varName and value still hold the column being read when the failure
						// happened, so the exception reports that column.
						MimLoadVarTableException md = new MimLoadVarTableException(MimLoadDataErrorType.importCoefficientValueRead, e);
						md.setColumnName(varName);
						md.setLibName(libname);
						md.setTableName(OUTEST_TABLE);
						md.setColumnValue(value);
						throw md;
					}
					/* Remove dependent variable */
					if (varDepExists) {
						varName = null;
						try {
						   String depVar = JdbcUtil.getString(coeffRS, varDepNm);
						   // A null _DEPVAR_ skips straight to the next outest row.
						   if (coeffRS.wasNull()) { continue; }
		
						   /* find and remove */
						   varName = key(depVar);
						   value = coefficents.get(varName);
						   // Example: _DEPVAR_ = 'y' gives key Y; if the map holds -1 under Y,
						   // that entry is dropped. intValue truncates, so -1.4 also matches, and
						   // a missing Y leaves the map unchanged.
						   if (value != null && value.intValue() == -1) {
								coefficents.remove(varName);
						   } 
					   }
						catch(Exception e) {
							e.printStackTrace(); 
							MimLoadVarTableException md = new MimLoadVarTableException(MimLoadDataErrorType.importDependentVar, e);
							md.setColumnName(varName);
							md.setLibName(libname);
							md.setTableName(OUTEST_TABLE);
							md.setColumnValue(value);
							throw md;
						}
					}
		    	}
			}
		    finally {
		    	if (coeffRS != null) {
			        try { coeffRS.close(); } catch(Exception e) { }
		    	}
			}
	    }
			finally {
				if (sasStmt != null) {
					try { sasStmt.close(); } catch(Exception e) { }
				}
			}
		
		return coefficents;
	}
	
	/**
	 * Get the list of coefficient variables from the outest table metadata.
	 */
	protected List<String> getCoefficentVars(ResultSetMetaData meta) throws SQLException, MimLoadDataException {
		String columnName = null;
		List<String> list = new CaseInsensitiveList();
	  try {
		int columnCount = meta.getColumnCount();
		// A result with no columns gives an empty list.
		if (columnCount == 0) return new ArrayList<String>();
		for (int i=1; i <= columnCount; i++) {
			columnName = key(meta.getColumnName(i));
			String varDataType = meta.getColumnClassName(i);
			
		    Class fieldclass = null;
			try {
				// Loads the class name reported by the driver; if it cannot be loaded, fieldclass
				// stays null and the column is skipped without error.
				fieldclass = Class.forName(varDataType);
			}
		    catch (Exception e) {
		    }
			if (fieldclass == null) continue;
		    	
		    // _DEPVAR_ is kept only when it is a text column. Any other column is kept only when
		    // numeric and not matching IGNORE_COEFF_PATTERN. Names are already key()'d, so
		    // Intercept becomes INTERCEPT and is kept, while _TYPE_ is dropped.
		    if (String.class.isAssignableFrom(fieldclass) && columnName.equalsIgnoreCase("_DEPVAR_")) {
				list.add(columnName);
			}
			else {
				   if (!Pattern.matches(IGNORE_COEFF_PATTERN, columnName) &&  Number.class.isAssignableFrom(fieldclass)) {
						list.add(columnName);
					}
			}

		}
		return list;
	  }
	  catch (Exception e) {
		// columnName holds the key of the column being examined when the failure happened.
		MimLoadVarTableException md = new MimLoadVarTableException(MimLoadDataErrorType.importCoefficientColumnRead, e);
		md.setColumnName(columnName);
		throw md;
	  }
	}
	

	/**
	 * Maps only the first row of the model table. An empty table returns null, and any further
	 * rows are ignored.
	 */
	public AbstractModel importModelBasics(String libname, Connection sasJDBCConnection) throws Exception {
		Statement sasStatement = null;
		ResultSet rs = null;
		
		AbstractModel model = null;
		try {
			sasStatement = sasJDBCConnection.createStatement();
			String sql = String.format("select * from %s.%s", libname, MODEL_TABLE);
			rs = JdbcHelper.submitQuery(sasStatement, sql);
			
			ModelMapper modelMapper = new ModelMapper();
			modelMapper.setReadFromDBFlag(false);
			if (rs.next()) {
				model = modelMapper.mapRow(rs, 1);
			}
			else {
				return null;
			}
		}
		catch(RuntimeException re) {
			/* if our mapper threw the exception, then it will be wrapped by Spring and rethrown */
			if (re.getCause() != null && (re.getCause() instanceof MimLoadDataException)) {
				MimLoadDataException mlde = (MimLoadDataException) re.getCause();
				mlde.setAttribute("mimTableName", MODEL_TABLE); 
				mlde.setAttribute("mimLibrefName", libname);
			}
			throw re;
		}
		finally {
			if (rs != null) {
				try { rs.close(); } catch(Exception e) { }
			}
			if (sasStatement != null) {
				try { sasStatement.close(); } catch(Exception w) { }
			}
		}
		return model;
	}
	
	
	public HazardsModel importProportionalHazardsCurves(HazardsModel model, String libname, Connection sasJDBCConnection) throws Exception {
		Statement sasStatement = null;
		ResultSet rs = null;
		
		try {
			sasStatement = sasJDBCConnection.createStatement();
			// Mutates and returns the given model. ORDER BY 1 sorts on the age column, which
			// readHazardsCurves needs to run 0, 1, 2 without gaps.
			String sql = String.format("select * from %s.%s ORDER BY 1", libname, HAZARD_BASELINE_TABLE);
			rs = JdbcHelper.submitQuery(sasStatement, sql);
			
			List<HazardsCurve> curves = readHazardsCurves(model, rs);
			model.setHazardsCurves(curves);
		}
		catch(RuntimeException re) {
			/* if our mapper threw the exception, then it will be wrapped by Spring and rethrown */
			if (re.getCause() != null && (re.getCause() instanceof MimLoadDataException)) {
				MimLoadDataException mlde = (MimLoadDataException) re.getCause();
				mlde.setAttribute("mimTableName", HAZARD_BASELINE_TABLE); 
				mlde.setAttribute("mimLibrefName", libname);
			}
			throw re;
		}
		finally {
			if (rs != null) {
				try { rs.close(); } catch(Exception e) { }
			}
			if (sasStatement != null) {
				try { sasStatement.close(); } catch(Exception w) { }
			}
		}
		return model;
	}
	
	  /**
	   * Column 1 is the age, and each further column is one curve. Without a strata variable name,
	   * exactly two columns are allowed and one curve takes that null or empty name. With a name,
	   * every column from 2 on becomes a curve. The ResultSet is closed here in finally.
	   */
	  public List<HazardsCurve> readHazardsCurves( HazardsModel model, ResultSet rs ) throws SQLException {
			String baselineStrataVariableName = model.getBaselineStrataVarName();
		  List<HazardsCurve> hazardsCurveList = new ArrayList<HazardsCurve>();
		  try {
		      ResultSetMetaData rsmd = rs.getMetaData();
		      int colCount = rsmd.getColumnCount();
		      if (colCount < 2) {
		    	  throw new RuntimeException("Invalid format of a Proportional Hazards Model - it must have at least 2 columns.");
		      }
		      if (baselineStrataVariableName == null || baselineStrataVariableName.length() == 0) {
		    	  if (colCount > 2) {
		    		  throw new RuntimeException(
		    		  		"The baseline data set has more than 2 columns and the baseline strata variable name was not provided to choose the strata column at runtime."+
					  		"  Either supply a data set of 2 columns or supply the baseline strata variable in the proportional hazards model.");
		    	  }
				  HazardsCurve curve = new HazardsCurve();
				  curve.setStrataName(baselineStrataVariableName); 
				  hazardsCurveList.add(curve);
		      }
		      else {
		    	  // Example: columns AGE, MALE, FEMALE give curves MALE and FEMALE. Curve i reads
		    	  // column i+2 in the row loop below.
		    	  for (int i = 2; i <= colCount; i++) {
				      HazardsCurve curve = new HazardsCurve();
				      curve.setStrataName(rsmd.getColumnName(i));
				      hazardsCurveList.add(curve);
		    	  }
		      }
			  String hazardAgeVarName = rsmd.getColumnName(1);
		      model.setHazardAgeVarName(hazardAgeVarName);
		      int age = 0;
		      
		      Integer firstAge = null;
		      while ( rs.next() ) {
		    	  // The first row must have age 0, and age then rises by one per row. So ages
		    	  // 0,1,2 pass, while 0,1,3 throws on the third row.
		    	  if (firstAge == null) {
		    		  firstAge = rs.getInt(1);
		    		  if (firstAge != 0)  {
		    			  throw new RuntimeException(
			    			  		"There is no 0 value in the " + hazardAgeVarName + " column in the baseline data set for the hazard model.");
		    		  }
		    	  }
		    	  if (rs.getInt(1) != age) {
		    		 throw new RuntimeException(
		    		  		"The values in the " + hazardAgeVarName + " column in the baseline data set for the hazard model are not continuous and must be.");
		    	  }
		    	  for (int i = 0; i < hazardsCurveList.size(); i++) {
				      HazardsCurve curve = hazardsCurveList.get(i);
		    		  int colIndex = i+2;
		    		  BigDecimal value = rs.getBigDecimal(colIndex);
				      value = SQLHelper.roundBigDecimal(value);
					  curve.addHazardCurveValue(age, value);
		    	  }
		    	  age++;
		      }
		  }
		  finally {
		    rs.close();
		  }
		  return hazardsCurveList;
	  }

		/**
		 * Null passes through unchanged; otherwise the name is upper-cased, then trimmed, so " x1
		 * " becomes X1.
		 */
		protected String key(String name) {
			if (name != null) {
		  	  return name.toUpperCase().trim();
			}
			return name;
		}
	

	/**
	 * Returns true or throws a RuntimeException wrapping ImportModelsException with BAD_SAS_NAME
	 * and the caller's message, so it never returns false.
	 */
	public static boolean checkValidSasName(String aName, String messageForInvalidNames) { 
		if(!SasUtils.isValidVariableName(aName)){
			throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_SAS_NAME, messageForInvalidNames));
		}
		return true;
	}

}
