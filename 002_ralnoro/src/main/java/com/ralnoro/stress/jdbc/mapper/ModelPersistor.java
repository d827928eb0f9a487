/*
 * Saves a risk model and its input variables into relational tables through Spring JDBC, and reads
 * a model back into model and variable objects. Writing runs in a fixed order. First the category
 * row is found or created. Then the model_definition row is inserted or updated, and the
 * model_input_variable rows are written, along with any missing variable_definition rows and the
 * line-item keys. Last, parent keys and the risk-factor-form key are filled in, because they point
 * at rows that only just got their keys. Reading fetches the visible model row, builds the model
 * subclass that matches its form code, loads its variables, links parents by key or by name, and
 * gathers linear coefficients. Each public static entry point builds a fresh instance, so per-call
 * state lives in fields that the private steps share.
 */
package com.ralnoro.stress.jdbc.mapper;

import static com.ralnoro.stress.util.Utils.VM.Parens;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.ExternalModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;
import com.ralnoro.risk.modinv.beans.variables.BinDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.ConstantNumericVar;
import com.ralnoro.risk.modinv.beans.variables.FuncDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear1dVar;
import com.ralnoro.risk.modinv.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.modinv.beans.variables.PredefinedRootVar;
import com.ralnoro.risk.modinv.beans.variables.TextDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.UdlDefinedVar;
import com.ralnoro.risk.modinv.rest.reps.types.CalcType;
import com.ralnoro.risk.modinv.rest.reps.types.DataType;
import com.ralnoro.risk.modinv.rest.reps.types.ExecutionType;
import com.ralnoro.risk.modinv.rest.reps.types.FuncType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modinv.rest.reps.types.VarType;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.stress.exception.StressObjectNotFoundException;
import com.ralnoro.stress.nls.I18NResolver;
import com.ralnoro.stress.process.bean.AccessPermission;
import com.ralnoro.stress.process.bean.ObjectType;
import com.ralnoro.stress.rest.services.AccessControlService;
import com.ralnoro.stress.rest.services.BaseService;
import com.ralnoro.stress.util.Utils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class ModelPersistor {

	/**
	 * Column names of model_definition that ModelMapper reads from the query in getQuerySql;
	 * MODCOL_KEY is also the generated-key column requested when a model is inserted.
	 */
	private static final String MODCOL_KEY = "model_definition_sk";
	private static final String MODCOL_ID = "model_id";
	private static final String MODCOL_NAME = "model_nm";
	private static final String MODCOL_FORM = "model_form_cd";
	private static final String MODCOL_DESC = "model_desc";
	private static final String MODCOL_DEVELOPER = "developer_nm";
	private static final String MODCOL_RESULT_VAR_FORM = "result_variable_form_cd";
	private static final String MODCOL_FIT_STATS = "fit_statistics_txt";
	private static final String MODCOL_DOC_URL = "documentation_link_txt";
	private static final String MODCOL_RESULT_VAR_NAME = "result_variable_nm";
	private static final String MODCOL_CREATED_DTTM = "created_dttm";
	private static final String MODCOL_CREATED_USER = "created_user_id";
	private static final String MODCOL_DATE_INTERVAL = "date_interval_cd";
	private static final String MODCOL_RISK_MODEL_FORM_VAR_KEY = "risk_factor_form_variable_sk";
	private static final String MODCOL_RISK_MODEL_FORM_VAR_NAME = "risk_factor_form_variable_nm";
	private static final String MODCOL_VERSION = "model_version_txt";
	private static final String MODCOL_BUSINESS_UNIT = "business_unit_txt";
	private static final String MODCOL_SOURCE_TYPE = "source_type_txt";
	private static final String MODCOL_DEPENDENCIES = "model_dependency_txt";
	private static final String MODCOL_MODEL_EXECUTION_TYPE = "execution_type_cd";
	private static final String MODCOL_LOAD_HISTORY_FLAG = "load_history_flg";
	private static final String MODCOL_CODE_LOCATION = "model_code_location_txt";
	private static final String MODCOL_CATEGORY_NAME = "category_definition_nm";
	
	/**
	 * Column names of model_input_variable and variable_definition; the insert in insertVars lists
	 * them in the same order in which its setter binds values, so the two must be kept aligned.
	 */
	private static final String VARCOL_MODEL_KEY = "model_definition_sk";
	private static final String VARCOL_VAR_DEF_KEY = "variable_definition_sk";
	private static final String VARCOL_VAR_KEY = "model_input_variable_sk";
	private static final String VARCOL_NAME = "variable_nm";
	private static final String VARCOL_COEF = "coefficient_val";
	private static final String VARCOL_TYPE_CD = "variable_type_cd";
	private static final String VARCOL_DATA_TYPE = "data_type_cd";
	private static final String VARCOL_CALC_TYPE = "calculation_type_cd";
	private static final String VARCOL_DESC = "variable_desc";
	private static final String VARCOL_FUNCTION_TYPE = "function_type_cd";
	private static final String VARCOL_LAG_COUNT = "lag_count_no";
	private static final String VARCOL_PARENT_VAR_KEY = "parent_variable_sk";
	private static final String VARCOL_PARENT_VAR_NAME = "parent_variable_nm";
	private static final String VARCOL_BIN_DEF = "bin_definition_txt";
	private static final String VARCOL_CONSTANT = "constant_val";
	private static final String VARCOL_PWL_GROUP_ID = "pwl_group_id";
	private static final String VARCOL_VAR_EXPR = "variable_expression_txt";
	private static final String VARCOL_VAR_EXPR2 = "variable_expression2_txt";
	private static final String VARCOL_KNOT1 = "knot1_val";
	private static final String VARCOL_PARENT_VAR_KEY2 = "parent_variable2_sk";
	private static final String VARCOL_PARENT_VAR_NAME2 = "parent_variable2_nm";
	private static final String VARCOL_KNOT2 = "knot2_val";
	
	/**
	 * Model being written; set only by the static writeToDB, while reading works on a local model
	 * instead.
	 */
	private AbstractModel model;
	
	private JdbcTemplate jdbcTemplate;
	private NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	/**
	 * Snapshot of the map's key set taken at construction; the variable-row batch uses index
	 * positions in this list, so its order decides the row order.
	 */
	private List<AbstractVar> vars;
	/**
	 * Maps each input variable to its hierarchy line-item keys; a variable with a null or empty
	 * list gets no rows in model_input_variable_x_li_key.
	 */
	private Map<AbstractVar, List<String>> invarToHierLiKeys;
	/**
	 * Key of the model to read; set only by the static readFullModel.
	 */
	private int modelKey;
	/**
	 * Null means a new model row is inserted; otherwise the row with this key is updated and its
	 * variable rows are replaced.
	 */
	private Integer updatingModelKey;
	
	public static final String MODEL_CODE_FILENAME = "model_code.sas";
	
	/**
	 * Instances are made only by the static entry points, which fill the fields each run needs.
	 */
	private ModelPersistor() {}
	
	/**
	 * Copies the arguments into a new instance and runs the write steps; it returns the model key,
	 * which is generated on insert and equals updatingModelKey on update. Only the variables that
	 * are keys of invarToHierLiKeys are written.
	 */
	public static int writeToDB(AbstractModel model, Integer updatingModelKey, Map<AbstractVar, List<String>> invarToHierLiKeys, JdbcTemplate jdbcTemplate) {
		ModelPersistor mp = new ModelPersistor();
		mp.model = model;
		mp.updatingModelKey = updatingModelKey;
		mp.invarToHierLiKeys = invarToHierLiKeys;
		mp.vars = new ArrayList<>(invarToHierLiKeys.keySet());
		mp.jdbcTemplate = jdbcTemplate;
		return mp.writeToDB();
	}
	
	private int writeToDB() {	
		// Built over the same DataSource; writeModelBasics and writeModelCategory use it, so it
		// must exist before they run.
		namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
		
		//write model stuff
		writeModelBasics();
		// writeModelBasics has just stored the key on the model, so it must come first.
		int modelKey = model.getDBKey();
		
		//insert vars into db
		Map<String, AbstractVar> varNameToInsertedVar = insertVars(modelKey);
		
		//set db keys of vars on parents, and parents on derived/child vars
		setVarReferences(modelKey, varNameToInsertedVar);
			
		return modelKey;
	}
	
	/**
	 * Resolves the category key, stamps the time and the current session user on the model, and
	 * then inserts or updates model_definition. The risk-factor-form key is written as null here
	 * and set later by setVarReferences.
	 */
	private void writeModelBasics() {
		//set category
		int catsk = writeModelCategory();

		
		// These values go into created_dttm and created_user_id only on insert; the update
		// statement does not list those columns, nor model_code_location_txt or load_history_flg,
		// so an update leaves them as stored.
		model.setLastUpdated(new Timestamp(System.currentTimeMillis()));
		// Needs a current session with a user; the user's name is recorded as the creator.
		RiskUser user = RiskSessionHolder.getSession().getUser();
		model.setLastUpdatedByUser(user.getName());
				
		// Only time series models carry a risk-factor-form variable name; every other model form
		// stores null.
		String varName = model instanceof TimeSeriesModel ? ((TimeSeriesModel)model).getRiskFactorFormVarName() : null;
		String varForm = (model.getResultVariableForm() == null ? null : model.getResultVariableForm().toString());
		
		String insertSql =
			"INSERT INTO model_definition " +
			"( model_id, model_nm, model_form_cd, model_desc, created_user_id, created_dttm, " +
			" date_interval_cd, model_version_txt, execution_type_cd, " +
			" model_code_location_txt, load_history_flg, developer_nm, " +
			" risk_factor_form_variable_sk, risk_factor_form_variable_nm, result_variable_form_cd, " +
			" result_variable_nm,  fit_statistics_txt, documentation_link_txt, category_definition_sk, " +
			" business_unit_txt, source_type_txt, model_dependency_txt, model_code_txt) " +
		"VALUES " +
			"( :modelId, :name, :modelForm, :desc, :lastUpdatedByUser, :lastUpdated, " +
			" :dateInterval, :modelVersion, :executionType, " +
			" :codeLocation, :loadHistory, " +
			" :developer, :rffsk, :varName, :varForm, " +
			" :resultVariableName, " +
			" :fitStats, :docUrl, :catsk, " +
			" :businessUnit,:sourceType,:modelDependencies, :storedCode)";
			
		String sql;
		// A null updatingModelKey selects the insert; any other value updates that row in place.
		if (updatingModelKey == null) {
			sql = insertSql;
		} else {
			// Construct the update:
			sql = "update model_definition set " +
					" model_id=:modelId, " +
					" model_nm=:name, " +
					" model_form_cd=:modelForm, " +
					" model_desc=:desc, " +
					" date_interval_cd=:dateInterval, " +
					" model_version_txt=:modelVersion, " +
					" execution_type_cd=:executionType, " +
					" developer_nm=:developer, " +
					" risk_factor_form_variable_sk=:rffsk, " +
					" risk_factor_form_variable_nm=:varName, " +
					" result_variable_form_cd=:varForm, " +
					" result_variable_nm=:resultVariableName, " +
					" fit_statistics_txt=:fitStats, " +
					" documentation_link_txt=:docUrl, " +
					" category_definition_sk=:catsk, " +
					" business_unit_txt=:businessUnit, " +
					" source_type_txt=:sourceType, " +
					" model_dependency_txt=:modelDependencies, " +
					" model_code_txt=:storedCode " +
					" where model_definition_sk=" + updatingModelKey;
		}
		
		// One parameter source serves both statements; names used by only one of them, such as
		// codeLocation and loadHistory in the update, are simply not referenced.
		MapSqlParameterSource p = new MapSqlParameterSource();
		KeyHolder keyHolder = new GeneratedKeyHolder();
				
		p.addValue("modelId", model.getModelId(), Types.VARCHAR);
		p.addValue("name", model.getName(), Types.VARCHAR);
		// getModelForm and getDateInterval are dereferenced without a null check, so both must be
		// set; the date interval is stored upper-cased.
		p.addValue("modelForm", model.getModelForm().toString(), Types.VARCHAR);
		p.addValue("desc", model.getDesc(), Types.VARCHAR);
		p.addValue("lastUpdatedByUser", model.getLastUpdatedByUser(), Types.VARCHAR);
		p.addValue("lastUpdated", model.getLastUpdated(), Types.TIMESTAMP);
		p.addValue("dateInterval", model.getDateInterval().toUpperCase(), Types.VARCHAR);
		// ModelMapper applies Utils.fromPersistedVersion to this column when reading, so the two
		// conversions form a pair.
		p.addValue("modelVersion", Utils.toPersistedVersion(model.getModelVersion()), Types.VARCHAR);
		p.addValue("executionType", model.getExecutionType() == null ? null : model.getExecutionType().toString(), Types.VARCHAR);
		p.addValue("codeLocation", model.getCodeLocation(), Types.VARCHAR);
		// Stored as the text "1" or "0"; on read, ResultSet.getBoolean turns "1" into true and "0"
		// into false.
		p.addValue("loadHistory", model.isLoadHistory() ? "1" : "0", Types.VARCHAR);
		p.addValue("developer", model.getDeveloper(), Types.VARCHAR);
		p.addValue("rffsk", null, Types.INTEGER);			//set to null, since we will update the key after the variables have been inserted
		p.addValue("varName", varName, Types.VARCHAR);
		p.addValue("varForm", varForm, Types.VARCHAR);
		p.addValue("resultVariableName", model.getResultVariableName(), Types.VARCHAR);
		p.addValue("fitStats", model.getFitStats(), Types.VARCHAR);
		p.addValue("docUrl", model.getDocUrl(), Types.VARCHAR);
		p.addValue("catsk", catsk, Types.INTEGER);
 		p.addValue("businessUnit", model.getBusinessUnit(), Types.VARCHAR);
		p.addValue("sourceType", model.getSourceType(), Types.VARCHAR);
		p.addValue("modelDependencies", model.getModelDependencies(), Types.VARCHAR);
		// Only external models carry code; every other model form stores an empty string in
		// model_code_txt.
		p.addValue("storedCode", model instanceof ExternalModel ? ((ExternalModel)model).getCode() : "", Types.VARCHAR);
		if (updatingModelKey == null) {
			// The driver is asked to return model_definition_sk. The key is read by column name
			// and converted through Number because the driver decides its numeric type; for
			// example, a returned value of 57L becomes the int 57.
			namedParameterJdbcTemplate.update(sql, p, keyHolder, new String[] {MODCOL_KEY});
			int modelKey = ((Number)keyHolder.getKeys().get(MODCOL_KEY)).intValue();
			model.setDBKey(modelKey);
		} else {
			// An update generates no key, so the model keeps the key it was saved under.
			namedParameterJdbcTemplate.update(sql, p);
			// keep the existing db key of the updated model:
			model.setDBKey(updatingModelKey);
		}
	}
	
	/**
	 * Returns the key of the model's category. A null or blank category falls back to the
	 * localized default text. The lookup ignores case and is limited to the model-category object
	 * type, so "credit" reuses an existing "Credit" row. When no row matches, one is inserted and
	 * its generated key is returned; when several match, the first is used.
	 */
	private int writeModelCategory() {
		//set category
		String cat = (model.getModelCategory() == null || model.getModelCategory().trim().length() == 0) 
				? I18NResolver.getText("services.category.default.txt") : model.getModelCategory(); 
		List<Integer> cats = jdbcTemplate.queryForList("SELECT category_definition_sk from category_definition where lower(category_definition_nm)=lower(?) and object_type_cd = ?", Integer.class, cat, ObjectType.ModelCategory.getCode());
		
		int catsk;
		if (cats.size() == 0) {
			KeyHolder keyHolder = new GeneratedKeyHolder();
			String sql = "INSERT INTO category_definition (category_definition_nm, object_type_cd) values (:categoryName, :objectType)";
			MapSqlParameterSource params = new MapSqlParameterSource();
			params.addValue("categoryName", cat);
			params.addValue("objectType", ObjectType.ModelCategory.getCode());
			// Uses namedParameterJdbcTemplate, which writeToDB creates before this step is
			// reached.
			namedParameterJdbcTemplate.update(sql, params, keyHolder, new String[] {"category_definition_sk"});			
			catsk = ((Number)keyHolder.getKeys().get("category_definition_sk")).intValue();
		} else {
			catsk = cats.get(0).intValue();
		}	
		return catsk;
	}
	
	/**
	 * Inserts model vars. Creates any variable definitions that are new and returns the var name to AbstractVar map.
	 */
	private Map<String, AbstractVar> insertVars(int modelKey) {
		
		// if updating model, delete existing ones:
		if (updatingModelKey != null) {
			// On update, every variable row of the model is removed and rewritten, so the
			// variables get new model_input_variable_sk keys.
			jdbcTemplate.update("delete from model_input_variable " +
					"         where model_definition_sk = ?", updatingModelKey);
		}
		
		// Case-insensitive keys match the upper() comparison in queryVarDefKeys, so a stored "GDP"
		// resolves to a model variable named "gdp". Two variables whose names differ only by case
		// share one entry, and the later one wins.
		Map<String, AbstractVar> nameToVar = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		// With no variables, nothing else is written and the empty map is returned; on update the
		// old rows have already been deleted.
		if (vars.isEmpty())
			return nameToVar;
		List<String> names = new ArrayList<>();
		for (AbstractVar var : vars) {
			String name = var.getName();
			names.add(name);
			nameToVar.put(name, var);
		}
		
		// Finds the variable_definition rows that already exist for these names, ignoring case.
		List<VarNameDefKey> nameKeys = queryVarDefKeys(names);
		String sql;
		
		Map<AbstractVar, Integer> varToVarDefKey = new HashMap<>();
		List<AbstractVar> varsToCreate = new ArrayList<>(vars);
		
		// Each variable that has a definition gets its key and is dropped from the create list. If
		// several definition rows match one name, each puts its key in turn, so the last one
		// returned wins.
		for (VarNameDefKey nameKey : nameKeys) {
			AbstractVar var = nameToVar.get(nameKey.name);
			varToVarDefKey.put(var, nameKey.defKey);
			varsToCreate.remove(var);
		}
		
		if (varsToCreate.size() > 0) {
			final List<AbstractVar> finalVarsToCreate = varsToCreate;
			
			sql = "INSERT INTO variable_definition (variable_nm, variable_desc) " +
					" VALUES " +
					" (?,?)";
			
			// Inserts the missing definitions in one batch, binding only name and description.
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
				
				@Override
				public void setValues(PreparedStatement ps, int index) throws SQLException {
					AbstractVar var = finalVarsToCreate.get(index);
					
					int i = 1;
					ps.setString(i++, var.getName());
					ps.setString(i++, var.getDesc());
					
				}
				
				@Override
				public int getBatchSize() {
					return finalVarsToCreate.size();
				}
			});
			
			List<String> namesToCreate = new ArrayList<>();
			for (AbstractVar var : varsToCreate) {
				namesToCreate.add(var.getName());
			}
			// The batch insert returns no keys, so the new definitions are queried again by name
			// to learn them.
			nameKeys = queryVarDefKeys(namesToCreate);
			
			for (VarNameDefKey nameKey : nameKeys) {
				AbstractVar var = nameToVar.get(nameKey.name);
				varToVarDefKey.put(var, nameKey.defKey);
			}
		}
		
		//write out model variables			
		sql = 
			"insert into model_input_variable" +
			" (" + VARCOL_MODEL_KEY + ", " + VARCOL_VAR_DEF_KEY + ", " + VARCOL_COEF + ", " + 
			" "+VARCOL_TYPE_CD + ", " + VARCOL_DATA_TYPE + ", " + VARCOL_CALC_TYPE + ", " + 
			" " + VARCOL_FUNCTION_TYPE + ", " + VARCOL_LAG_COUNT + ", " + 
			" " + VARCOL_PARENT_VAR_KEY + ", " + VARCOL_PARENT_VAR_NAME + ", " + VARCOL_BIN_DEF + ", " + VARCOL_CONSTANT + ", " + 
			" " + VARCOL_PWL_GROUP_ID + ", " + VARCOL_VAR_EXPR + ", " + VARCOL_KNOT1 + ", " + 
			" " + VARCOL_VAR_EXPR2 + ", " + VARCOL_KNOT2 + ", " + VARCOL_PARENT_VAR_KEY2 + ", " + VARCOL_PARENT_VAR_NAME2 + ") " + 
			" values " +
			" (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			
		// Effectively final copy so that the anonymous setter below can capture it.
		Map<AbstractVar, Integer> finalVarToVarDefKey = varToVarDefKey;
		// Writes one model_input_variable row per variable, in the order of the vars list. Each
		// branch below binds exactly the 19 placeholders, in column order, so every row fills all
		// columns.
		jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
	
			@Override
			public void setValues(PreparedStatement ps, int index) throws SQLException {
				AbstractVar var = vars.get(index);
				// Records the model key on each in-memory variable as its row is bound.
				var.setModelKey(modelKey);
				
				int i = 1;
				ps.setInt(i++, var.getModelKey());
				// Unboxes the definition key, so every variable must have received one in the
				// steps above.
				ps.setInt(i++, finalVarToVarDefKey.get(var));
				ps.setBigDecimal(i++, var.getCoefficient());
							
				ps.setString(i++, var.getVarType().name());
				ps.setString(i++, var.getDataType().name());
				ps.setString(i++, var.getCalcType().name());
				
				// Only function-derived variables have a function type and lag count; all other
				// types store null in both columns.
				if (var instanceof FuncDerivedVar) {
					FuncDerivedVar fvar = (FuncDerivedVar)var;
					ps.setString(i++, fvar.getFuncType().name());
					ps.setInt(i++, fvar.getLagCount());
				} else {
					ps.setString(i++, null);
					ps.setNull(i++, java.sql.Types.INTEGER);
				}
				
				// parent_variable_sk is always null at first, because a parent may be a row of
				// this same batch that has no key yet; setVarReferences fills it in afterwards.
				ps.setNull(i++, java.sql.Types.INTEGER);
				
				// Variables that are not derived store an empty string as the parent name.
				String parentName = var instanceof AbstractDerivedVar ? ((AbstractDerivedVar)var).getParentName() : "";
				ps.setString(i++, parentName) ;
				
				String bdef = var instanceof BinDerivedVar ? ((BinDerivedVar)var).getBinDefinition() : "";
				ps.setString(i++, bdef);
				
				BigDecimal constant = var instanceof ConstantNumericVar ? ((ConstantNumericVar) var).getValue() : null;
				ps.setBigDecimal(i++, constant);
				
				// The last seven columns are pwl group, expression, first knot, second expression,
				// second knot, second parent key and second parent name. A 1d piecewise variable
				// fills the first three; a 2d one fills all except the second parent key, which is
				// set later.
				if (var instanceof PiecewiseLinear1dVar) {
					PiecewiseLinear1dVar pvar = (PiecewiseLinear1dVar)var;
					ps.setInt(i++, pvar.getPwlGroupId());
					ps.setString(i++, pvar.getTextExpression());
					ps.setBigDecimal(i++, pvar.getKnot());
					ps.setString(i++, "");
					ps.setBigDecimal(i++, null);
					ps.setNull(i++, java.sql.Types.INTEGER);
					ps.setString(i++, "");
				} else if (var instanceof PiecewiseLinear2dVar) {
					PiecewiseLinear2dVar pvar = (PiecewiseLinear2dVar)var;
					ps.setInt(i++, pvar.getPwlGroupId() );
					ps.setString(i++, pvar.getTextExpression1());
					ps.setBigDecimal(i++, pvar.getKnot1());
					ps.setString(i++, pvar.getTextExpression2());
					ps.setBigDecimal(i++, pvar.getKnot2());
					ps.setNull(i++, java.sql.Types.INTEGER);
					ps.setString(i++, pvar.getParentName2());
				} else {
					ps.setNull(i++, java.sql.Types.INTEGER);
					String text = var instanceof TextDerivedVar ? ((TextDerivedVar)var).getTextExpr() : "";
					ps.setString(i++, text);
					ps.setBigDecimal(i++, null); 
					ps.setString(i++, ""); 
					ps.setBigDecimal(i++, null); 
					ps.setNull(i++, java.sql.Types.INTEGER);
					ps.setString(i++, "");
				}
			}
			
			@Override
			public int getBatchSize() {
				return vars.size();
			}
		});
		
		// Keeps only the variables that have at least one line-item key to write.
		Map<AbstractVar,List<String>> varsWithLiKeysToLiKeys = new HashMap<>();
		for (AbstractVar var : invarToHierLiKeys.keySet()) {
			List<String> liKeys = invarToHierLiKeys.get(var);
			if (liKeys != null && liKeys.size() != 0) {
				varsWithLiKeysToLiKeys.put(var, liKeys);
			}
		}
		
		// Reads back the rows just inserted so that each variable object carries its generated
		// model_input_variable_sk; line items are skipped because they have not been written yet.
		List<AbstractVar> updatedVars = fetchVariablesForModel(modelKey, false);
		
		// The returned map now holds the variables read back from the database, with their keys,
		// rather than the caller's objects, and it is again case-insensitive by name.
		nameToVar = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		
		Map<String, AbstractVar> map = Utils.getKeyToObjectMap(updatedVars, "Name");
		nameToVar.putAll(map);
		
		if (varsWithLiKeysToLiKeys.size() > 0) {
			for (AbstractVar var : varsWithLiKeysToLiKeys.keySet()) {
				List<String> liKeys = varsWithLiKeysToLiKeys.get(var);
							
				AbstractVar updatedVar = null;
				// Finds the read-back copy of the variable through AbstractVar.equals, because
				// only that copy holds the new row key.
				for (AbstractVar v : updatedVars) {
					if (v.equals(var)) {
						updatedVar = v;
						break;
					}
				}
				
				sql = "insert into model_input_variable_x_li_key" +
					" (" + VARCOL_VAR_KEY + ", li_key) values" +
					"(?,?)";
	
				final List<String> finalLiKeys = liKeys;
				final AbstractVar varWithDbKey = updatedVar;
				// One batch per variable, each row pairing the variable's new row key with one
				// line-item key.
				jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
					
					@Override
					public void setValues(PreparedStatement ps, int index) throws SQLException {
						String liKey = finalLiKeys.get(index);
						
						int i = 1;					
						ps.setInt(i++, varWithDbKey.getDbKey());
						ps.setString(i++, liKey);
	
					}
					
					@Override
					public int getBatchSize() {
						return finalLiKeys.size();
					}
				});
	
			}
		}
		
		return nameToVar;
	}
	
	/**
	 * Runs one query per name, comparing upper-cased values on both sides, so "rate" finds a row
	 * stored as "Rate". A null name is bound as SQL NULL, which no row equals. The names returned
	 * may differ in case from the names asked for.
	 */
	private List<VarNameDefKey> queryVarDefKeys(List<String> names) {
		String sql = "SELECT variable_definition_sk, variable_nm FROM variable_definition WHERE upper(variable_nm) = ?";
		List<VarNameDefKey> out = new ArrayList<>();
		for (String name : names) {
			out.addAll(jdbcTemplate.query(sql, new VarNameDefKeyMapper(), name == null ? null : name.toUpperCase()));
		}
		return out;
	}
	
	/**
	 * Resolves each read-back variable's parent names against the inserted variables, ignoring
	 * case, sets the parent keys in memory, and writes them in two batches. A parent name that
	 * matches no variable of this model leaves the key column null; getParentVar later builds a
	 * placeholder parent from the name.
	 */
	private void setVarReferences(int modelKey, Map<String, AbstractVar> varNameToInsertedVarMap) {
		List<AbstractDerivedVar> oneParentVarsToUpdate = new ArrayList<>();
		List<PiecewiseLinear2dVar> twoParentVarsToUpdate = new ArrayList<>();
		
		// The values are the read-back variables, so getDbKey on both the child and the parent
		// returns the newly generated row keys.
		for (AbstractVar insertedVar : varNameToInsertedVarMap.values()) {
			if (insertedVar instanceof PiecewiseLinear2dVar) {
				PiecewiseLinear2dVar p2Var = (PiecewiseLinear2dVar)insertedVar;
				String parent2Name = p2Var.getParentName2();
				if (StringUtils.isNotBlank(parent2Name)) {
					AbstractVar parent2Var = varNameToInsertedVarMap.get(parent2Name);
					if (parent2Var != null) {
						// A two-parent var whose second parent resolves is queued for the update
						// of both keys; if only the first parent resolves, the one-parent update
						// writes it.
						p2Var.setParentKey2(parent2Var.getDbKey());
						twoParentVarsToUpdate.add(p2Var);
					}
				} 
				
				//doesn't hurt to set both parents if they do exist
				String parentName = p2Var.getParentName();
				if (StringUtils.isNotBlank(parentName)) {
					AbstractVar parentVar = varNameToInsertedVarMap.get(parentName);
					if (parentVar != null) {
						p2Var.setParentKey(parentVar.getDbKey());
						// The read-back second parent key is 0 when the column is null, so a value
						// of 0 or less here means the second parent did not resolve and the
						// one-parent update is enough.
						if (p2Var.getParentKey2() <= 0)
							oneParentVarsToUpdate.add(p2Var);
					}
				}
				
			} else if (insertedVar instanceof AbstractDerivedVar) {
				AbstractDerivedVar dVar = (AbstractDerivedVar) insertedVar;
				String parentName = dVar.getParentName();
				if (StringUtils.isNotBlank(parentName)) {
					AbstractVar parentVar = varNameToInsertedVarMap.get(parentName);
					if (parentVar != null) {
						dVar.setParentKey(parentVar.getDbKey());
						oneParentVarsToUpdate.add(dVar);
					}
				}
			}
		}
		
		updateKeysForOneParentVars(oneParentVarsToUpdate);
		updateKeysForTwoParentVars(twoParentVarsToUpdate);
		
		// The risk-factor-form key can only be set once the variables have keys; if the stored
		// name matches no variable, the column stays null and readFullModel later builds a
		// placeholder for it.
		if (model instanceof TimeSeriesModel) {
			String rffVarName = ((TimeSeriesModel)model).getRiskFactorFormVarName();
			AbstractVar rffVar = varNameToInsertedVarMap.get(rffVarName);
			if (rffVar != null) {
				String sql = "update model_definition set risk_factor_form_variable_sk = ? " +
						" where model_definition_sk = ?";
				jdbcTemplate.update(sql, rffVar.getDbKey(), modelKey);
			}
		}
	}
	
	/**
	 * Pairs a variable_definition name, in its stored case, with its key.
	 */
	static private class VarNameDefKey {
		String name;
		int defKey;
	}
	
	static private class VarNameDefKeyMapper implements RowMapper<VarNameDefKey> {

		@Override
		public VarNameDefKey mapRow(ResultSet rs, int row) throws SQLException {

			VarNameDefKey out = new VarNameDefKey();
			out.name = rs.getString("variable_nm");
			out.defKey = rs.getInt("variable_definition_sk");
			return out;
		}
	};
	
	/**
	 * Sets parent_variable_sk for each queued variable; the row is matched by both the model key
	 * and its own variable key.
	 */
	private void updateKeysForOneParentVars(List<AbstractDerivedVar> oneParentVars) {
		if (!oneParentVars.isEmpty()) {
			String sql = "UPDATE model_input_variable " +
							" SET parent_variable_sk = ? " +
							" WHERE model_definition_sk = ? AND model_input_variable_sk = ?";
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
				
				@Override
				public void setValues(PreparedStatement ps, int index) throws SQLException {
					AbstractDerivedVar dvar = oneParentVars.get(index);
					
					int i = 1;
					ps.setInt(i++, dvar.getParentKey());
					ps.setInt(i++, model.getDBKey());
					ps.setInt(i++, dvar.getDbKey());
				}
				
				@Override
				public int getBatchSize() {
					return oneParentVars.size();
				}
			});
		}
	}
	
	/**
	 * Same as the one-parent update, but writes both parent key columns for each 2d piecewise
	 * variable.
	 */
	private void updateKeysForTwoParentVars(final List<PiecewiseLinear2dVar> twoParentVars) {
		if (!twoParentVars.isEmpty()) {
			String sql = "UPDATE model_input_variable " +
							" SET parent_variable_sk = ?, parent_variable2_sk = ? " + 
							" WHERE model_definition_sk = ? AND model_input_variable_sk = ?";
			
			jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
				
				@Override
				public void setValues(PreparedStatement ps, int index) throws SQLException {
					PiecewiseLinear2dVar p2var = twoParentVars.get(index);
					
					int i = 1;
					ps.setInt(i++, p2var.getParentKey());
					ps.setInt(i++, p2var.getParentKey2());
					ps.setInt(i++, model.getDBKey());
					ps.setInt(i++, p2var.getDbKey());
				}
				
				@Override
				public int getBatchSize() {
					return twoParentVars.size();
				}
			});
		}
	}
	
	/**
	 * Builds a fresh instance holding the key and loads the model with its variables; a model that
	 * is missing or not visible to the user raises StressObjectNotFoundException.
	 */
	public static AbstractModel readFullModel(int modelKey, JdbcTemplate jdbcTemplate) {
		ModelPersistor mp = new ModelPersistor();
		mp.jdbcTemplate= jdbcTemplate;
		mp.modelKey = modelKey;
		return mp.readFullModel();
	}
	
	/**
	 * Selects model rows with their category name and READ-permission workgroup. The category join
	 * is inner, so a model whose category row is missing is not returned. The workgroup join is
	 * outer, so a model in several READ workgroups yields one row per workgroup. With keys, the
	 * key restriction is combined with the parenthesized filter by AND; without keys, the filter
	 * alone forms the where clause; with neither, no where clause is added.
	 */
	public static String getQuerySql(List<Integer> keys, String filter) {
		String sql = "select md.*, \n " +
				 " mc.category_definition_nm, \n " +
				 " wrkgrp.workgroup_nm \n " +
				 " from model_definition md \n " +
				 " join category_definition mc on md.category_definition_sk=mc.category_definition_sk \n " +
				 " left join workgroup_membership wrkgrp on md.model_definition_sk=wrkgrp.object_sk and wrkgrp.object_type_cd='" + ObjectType.Model.getCode() + "' and wrkgrp.permission_cd='"+AccessPermission.READ.getCode()+"' \n";
		if (keys != null && keys.size() > 0) {
			sql += " where " + Utils.toLists("md.model_definition_sk", keys, Parens) +
					(filter == null ? "" : " AND (" + filter + ")"); 
		} else
			sql += (filter == null ? "" : "where " + filter);
		
		return sql;
	}
	
	private AbstractModel readFullModel() {
		// Limits the query to the current user's workgroups, so a model the user cannot see is
		// reported the same way as a missing one.
		String visFilter = AccessControlService.accessControlService.getUserWorkgroupMembershipSubClause(); 
		List<AbstractModel> models = jdbcTemplate.query(getQuerySql(Arrays.asList(modelKey), visFilter), new ModelMapper());
		if (models.size() == 0) {
			throw new StressObjectNotFoundException("services.model.model.with.key.does.not.exist.fmt.txt", new Object[] {modelKey, BaseService.getUserName()});
		}
		// When several rows come back for one key, for example one per workgroup, the first is
		// used.
		AbstractModel model = models.get(0);
		Map<Integer, AbstractVar> varKeyToVar = fetchModelInputVars();
		List<AbstractVar> inputVars = new ArrayList<>(varKeyToVar.values());		
		// Every input variable is set on the model, whether or not it has a coefficient.
		model.setupVarMap(inputVars);
		
		// Sorts the input variables by their natural ordering and keeps those with a non-null
		// coefficient. The variable and coefficient lists are parallel: for example, variables
		// [a(1.2), b(null), c(0.5)] give vars [a, c] and coefs [1.2, 0.5].
		if (model instanceof LinearModel) {
			List<AbstractVar> varsWithCoefs = new ArrayList<>();
			Collections.sort(inputVars);
			List<BigDecimal> coefs = new ArrayList<>();
			for (AbstractVar var : inputVars) {
				BigDecimal coef = var.getCoefficient();
				if (coef != null) {					
					varsWithCoefs.add(var);
					coefs.add(var.getCoefficient());
				}
			}
			LinearModel linearModel = (LinearModel)model;
			linearModel.setVars(varsWithCoefs);
			linearModel.setCoefs(coefs);
							
			if (model instanceof TimeSeriesModel) {
				TimeSeriesModel tsm = (TimeSeriesModel)model;
				Integer riskFactorFormVarKey = tsm.getRiskFactorFormVarKey();
				AbstractVar riskFactorFormVar = null;
				// A null column reads back as 0, so a key of 0 or less means the variable is
				// stored only by name; in that case a numeric, static root variable with that name
				// stands in for it.
				if (riskFactorFormVarKey == null || riskFactorFormVarKey <= 0) {
					PredefinedRootVar dummyParentVar = new PredefinedRootVar();
					dummyParentVar.setDataType(DataType.num);
					dummyParentVar.setCalcType(CalcType.staticCalc);
					dummyParentVar.setName(tsm.getRiskFactorFormVarName());
					riskFactorFormVar = dummyParentVar;										
				} else {
					// if time series, one input variable is the risk factors on:				
					riskFactorFormVar = varKeyToVar.get(riskFactorFormVarKey);
				}
				tsm.setRiskFactorFormVar(riskFactorFormVar);			
				// make sure the var name is set
				tsm.setRiskFactorFormVarName(riskFactorFormVar.getName());
			}
		}		
		return model;
	}
	
	/**
	 * Loads the model's variables with their line items, keys them by row key, and links each
	 * variable to its first and second parent through getParentVar. The key map is returned for
	 * the time series lookup in readFullModel.
	 */
	private Map<Integer, AbstractVar> fetchModelInputVars() {
		List<AbstractVar> modelInputVars = fetchVariablesForModel(this.modelKey, true);
	
		//build a map of varKeys to vars, which we need to be able to link parent vars
		Map<Integer, AbstractVar> varKeyToVar = new HashMap<>();	
		for (AbstractVar var : modelInputVars) {
			varKeyToVar.put(var.getDbKey(), var);
		}
	
		//for the vars we need (predef root, udl), we just have parent variable names and no keys, so we need to handle this outside the sql
		for (AbstractVar var : modelInputVars) {			
			var.setParentVar(getParentVar(var.getParentKey(), var.getParentName(), var, varKeyToVar));			
			var.setParentVar2(getParentVar(var.getParentKey2(), var.getParentName2(), var, varKeyToVar));
		}
		
		return varKeyToVar;
	}
	
	/**
	 * Joins each variable row of the model to its definition. When asked to, it also loads
	 * line-item keys with one extra query that covers all the variables and appends them to each
	 * variable's list. Line items are skipped when there are no variables.
	 */
	private List<AbstractVar> fetchVariablesForModel(int modelKey, boolean includeLineItems) {
		String sql =
			"select vd.*, miv.*  " +
			"from variable_definition vd  " +
			"join model_input_variable miv on vd.variable_definition_sk=miv.variable_definition_sk  " +
			"where miv.model_definition_sk = ?";
		List<AbstractVar> vars = 
			jdbcTemplate.query(sql, new ModelVariableMapper(), modelKey);
		if (includeLineItems && vars.size() > 0) {
			List<Integer> varSks = new ArrayList<>();
			for (AbstractVar var : vars) {
				varSks.add(var.getDbKey());
			}
		
			sql = "select miv.model_input_variable_sk, mivlk.li_key \n " +
					 "from model_input_variable miv \n " +
					 "join model_input_variable_x_li_key mivlk on mivlk.model_input_variable_sk = miv.model_input_variable_sk \n " +
					 "where " + Utils.toLists("miv.model_input_variable_sk", varSks) + " \n";
			
			// The mapper adds line items as a side effect and returns null for each row, so the
			// list this query returns is discarded.
			jdbcTemplate.query(sql, new LineItemAddingMapper(vars));
		}
		return vars;
	}
	
	/**
	 * Appends each fetched li_key to the variable that has the matching row key, using a map from
	 * row key to variable built once when the mapper is constructed.
	 */
	static private class LineItemAddingMapper implements RowMapper<Object> {
		Map<Integer, AbstractVar> varSkToVar;
		
		public LineItemAddingMapper(List<AbstractVar> vars) {
			varSkToVar = Utils.getKeyToObjectMap(vars, "DbKey");
		}
		
		@Override
		public Object mapRow(ResultSet rs, int row) throws SQLException {
			int varSk = rs.getInt("model_input_variable_sk");
			String likey = rs.getString("li_key");
			varSkToVar.get(varSk).getLiKeys().add(likey);				
			return null;
		}	
	};

	
	/**
	 * A positive key is looked up among the model's own variables. With no key but a non-blank
	 * name, a placeholder root variable is built; for a bin variable its type is character unless
	 * the bin definition parses as a numeric bin, in which case it is num. With neither a key nor
	 * a name, null is returned.
	 */
	private AbstractVar getParentVar(int parentKey, String parentName, AbstractVar var, Map<Integer,AbstractVar> varMap) {
		AbstractVar parentVar = null;
		if (parentKey > 0) {
			parentVar = varMap.get(parentKey);
		} else if (StringUtils.isNotBlank(parentName)) {
			parentVar = createDummyParentVar(var, parentName);
			if (var instanceof BinDerivedVar) {
				parentVar.setDataType(DataType.character);
				try {
					BinDerivedVar.NumericBin numericBin = BinDerivedVar.NumericBin.parseDefinition((BinDerivedVar)var);
					if (numericBin != null)
						parentVar.setDataType(DataType.num);
				}
				catch (MimCodeGenValidationException e) {
					// a definition that is not a numeric range keeps the character type
				}
			}
		}
		return parentVar;
	}

	/**
	 * The placeholder takes its data type and calc type from the child and its name from the
	 * child's stored parent name.
	 */
	private PredefinedRootVar createDummyParentVar(AbstractVar var, String parentName) {
		//parent variable type is simply the var type of its child
		PredefinedRootVar parentVar = new PredefinedRootVar();
		parentVar.setDataType(var.getDataType());
		parentVar.setCalcType(var.getCalcType());
		parentVar.setName(parentName);
		return parentVar;
	}
	
	/**
	 * Builds the model subclass that matches model_form_cd and copies the common columns into it.
	 * A null form code is logged and treated as linear, while an unknown code makes valueOf throw
	 * IllegalArgumentException.
	 */
	static private class ModelMapper implements RowMapper<AbstractModel> {
		private static final Log log = LogFactory.getLog(ModelMapper.class);
		@Override
		public AbstractModel mapRow(ResultSet rs, int row) throws SQLException {
			//set the model_form_cd; if not specified, force it to default "linear" and log it 
			String s = rs.getString("model_form_cd");
			if (s == null) {				
				log.error("model with id: " + rs.getString("model_id") + " doesn't specify a model_form_cd, assuming " + ModelFormType.linear);				
			}
			
			ModelFormType modelForm = (s == null ? ModelFormType.linear : ModelFormType.valueOf(s));
			
			AbstractModel model = null;
			// External models keep their stored code, and time series models keep the
			// risk-factor-form key and name; every other form, including linear, becomes a
			// LinearModel created with that form.
			switch(modelForm) {
			case external:
				ExternalModel emodel = new ExternalModel();
				emodel.setCode(rs.getString("model_code_txt"));
				model = emodel;
				break;
			case timeSeries:
				TimeSeriesModel tsm = new TimeSeriesModel();				 
				// getInt returns 0 for a null column, and readFullModel treats a key of 0 or less
				// as not set.
				tsm.setRiskFactorFormVarKey(rs.getInt(MODCOL_RISK_MODEL_FORM_VAR_KEY));
				tsm.setRiskFactorFormVarName(rs.getString(MODCOL_RISK_MODEL_FORM_VAR_NAME));	
				model = tsm;
				break;
			default: //linear
				model = new LinearModel(modelForm);
				break;
			}
			
			model.setModelForm(modelForm);
			model.setModelId(rs.getString(MODCOL_ID));
			model.setDBKey(rs.getInt(MODCOL_KEY));
			// The created time and creating user are read back as the model's last-updated values,
			// the reverse of how writeModelBasics stores them.
			model.setLastUpdated(rs.getTimestamp(MODCOL_CREATED_DTTM));
			model.setLastUpdatedByUser(rs.getString(MODCOL_CREATED_USER));
			model.setName(rs.getString(MODCOL_NAME));
			model.setDesc(rs.getString(MODCOL_DESC));
			model.setDeveloper(rs.getString(MODCOL_DEVELOPER));
			model.setResultVariableName(rs.getString(MODCOL_RESULT_VAR_NAME));			
			model.setFitStats(rs.getString(MODCOL_FIT_STATS));			
			model.setDocUrl(rs.getString(MODCOL_DOC_URL));
			s = rs.getString(MODCOL_RESULT_VAR_FORM);
			model.setResultVariableForm(s == null ? null : ModelResultVariableForm.valueOf(s));
			model.setDateInterval(rs.getString(MODCOL_DATE_INTERVAL));
			model.setModelVersion(Utils.fromPersistedVersion(rs.getString(MODCOL_VERSION)));
			model.setBusinessUnit(rs.getString(MODCOL_BUSINESS_UNIT));
			model.setSourceType(rs.getString(MODCOL_SOURCE_TYPE));
			model.setModelDependencies(rs.getString(MODCOL_DEPENDENCIES));
			s = rs.getString(MODCOL_MODEL_EXECUTION_TYPE);
			model.setExecutionType(s == null ? null : ExecutionType.valueOf(s));
			model.setLoadHistory(rs.getBoolean(MODCOL_LOAD_HISTORY_FLAG));
			model.setCodeLocation(rs.getString(MODCOL_CODE_LOCATION));			
			model.setModelCategory(rs.getString(MODCOL_CATEGORY_NAME));
			
			return model;
		}
	};
	
	/**
	 * Builds the variable subclass named by variable_type_cd and reads only the columns that type
	 * uses, then fills the fields common to all variables. An unrecognized code makes valueOf
	 * throw; a known type without a case here raises a RuntimeException.
	 */
	static private class ModelVariableMapper implements RowMapper<AbstractVar> {

		@Override
		public AbstractVar mapRow(ResultSet rs, int row) throws SQLException {
			AbstractVar var = null;
			
			VarType varType = VarType.valueOf(rs.getString(VARCOL_TYPE_CD));
			switch (varType) {
			case constant:
				ConstantNumericVar constVar = new ConstantNumericVar();
				constVar.setValue(rs.getBigDecimal(VARCOL_CONSTANT));
				var = constVar;
				break;
			case functionalDerived:
				FuncDerivedVar functionVar = new FuncDerivedVar();
				FuncType functionType = FuncType.valueOf(rs.getString(VARCOL_FUNCTION_TYPE));
				functionVar.setFuncType(functionType);
				// The lag count is read only for lag and dif functions; other function types keep
				// the default count.
				if (functionType == FuncType.lag || functionType == FuncType.dif) {
					functionVar.setLagCount(rs.getInt((VARCOL_LAG_COUNT)));
				}
				var = functionVar;
				break;
			case predefinedRoot:
				var = new PredefinedRootVar();
				break;
			case userDefined:
				var = new UdlDefinedVar();
				break;
			case variableExpression:
				TextDerivedVar textExpressionVar = new TextDerivedVar();
				textExpressionVar.setTextExpr(rs.getString((VARCOL_VAR_EXPR)));
				var = textExpressionVar;
				break;
			case bin:
				BinDerivedVar binVar = new BinDerivedVar();
				binVar.setBinDefinition(rs.getString((VARCOL_BIN_DEF)));
				var = binVar;
				break;
			case pwl1d:
				PiecewiseLinear1dVar pwl1dVar = new PiecewiseLinear1dVar();
				pwl1dVar.setKnot(rs.getBigDecimal((VARCOL_KNOT1)));	
				pwl1dVar.setPwlGroupId(rs.getInt((VARCOL_PWL_GROUP_ID)));
				pwl1dVar.setTextExpression(rs.getString((VARCOL_VAR_EXPR)));
				var = pwl1dVar;
				break;
			case pwl2d:
				PiecewiseLinear2dVar pwl2dVar = new PiecewiseLinear2dVar();
				pwl2dVar.setPwlGroupId(rs.getInt((VARCOL_PWL_GROUP_ID)));
				// A null second parent key reads as 0, which getParentVar and setVarReferences
				// treat as no key.
				pwl2dVar.setParentKey2(rs.getInt((VARCOL_PARENT_VAR_KEY2)));	
				pwl2dVar.setParentName2(rs.getString((VARCOL_PARENT_VAR_NAME2)));	
				pwl2dVar.setKnot1(rs.getBigDecimal((VARCOL_KNOT1)));	
				pwl2dVar.setKnot2(rs.getBigDecimal((VARCOL_KNOT2)));
				pwl2dVar.setTextExpression1(rs.getString((VARCOL_VAR_EXPR)));	
				pwl2dVar.setTextExpression2(rs.getString((VARCOL_VAR_EXPR2)));	
				var = pwl2dVar;
				break;
			default:
				throw new RuntimeException("Unsupported variable type");
			}
			
			// For derived variables a null parent key reads as 0, so getParentVar falls back to
			// the parent name.
			if (var instanceof AbstractDerivedVar) {
				AbstractDerivedVar dvar = (AbstractDerivedVar)var;
				dvar.setParentKey(rs.getInt(VARCOL_PARENT_VAR_KEY));
				dvar.setParentName(rs.getString(VARCOL_PARENT_VAR_NAME));
			}
			
			// The common fields are set after the type-specific ones; the calc type and data type
			// codes must name existing enum constants, or valueOf throws.
			var.setDbKey(rs.getInt(VARCOL_VAR_KEY));
			var.setModelKey(rs.getInt(VARCOL_MODEL_KEY));
			var.setName(rs.getString(VARCOL_NAME));
			var.setDesc(rs.getString(VARCOL_DESC));
			var.setCalcType(CalcType.valueOf(rs.getString(VARCOL_CALC_TYPE)));
			var.setDataType(DataType.valueOf(rs.getString(VARCOL_DATA_TYPE)));
			var.setCoefficient(rs.getBigDecimal(VARCOL_COEF));
			
			return var;
		}
		
	};
}
