/*
 * Writes imported model data through one NamedParameterJdbcTemplate built from the given
 * DataSource: model rows go to mim_model, variables to mim_variable, coefficients to
 * model_x_variable and baseline hazard values to hazards_model_baseline. The two insert methods
 * that create models and variables ask the driver for the generated surrogate key and store it on
 * the bean they were given. The update and link methods take keys as plain integers, such as those
 * stored keys, so the model or variable row they refer to must already exist for their statements
 * to match it. Each method issues its statements directly; none of them begins or ends a
 * transaction.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.ConstantModel;
import com.ralnoro.risk.codegen.beans.models.EnterpriseMinerModel;
import com.ralnoro.risk.codegen.beans.models.HazardsCurve;
import com.ralnoro.risk.codegen.beans.models.HazardsModel;
import com.ralnoro.risk.codegen.beans.models.TimeSeriesModel;
import com.ralnoro.risk.codegen.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.codegen.beans.variables.AbstractVar;
import com.ralnoro.risk.codegen.beans.variables.PiecewiseLinear2dVar;
import com.ralnoro.risk.codegen.modelimport.ImportException;
import com.ralnoro.risk.codegen.types.ModelFormType;
import com.ralnoro.risk.codegen.types.ModelResultVariableForm;
import com.ralnoro.risk.common.RiskUser;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.model.VariableMapper;
import com.ralnoro.risk.modimp.util.Messages;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class ModelPersistanceHelper {

	/**
	 * Single template shared by every method; it is built once in the constructor and never
	 * replaced.
	 */
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	public ModelPersistanceHelper(DataSource ds) {
		this.namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(ds);
	}

	/**
	 * One row per model and variable pair; the named placeholders must match the keys added in
	 * insertCoefficientsIntoDB.
	 */
	private static final String SAVE_COEFF_SQL = "INSERT INTO model_x_variable "
			+ "( model_sk, variable_sk, coefficient ) "
			+ "VALUES (:modelKey, :variableKey, :coefficient)";

	/**
	 * Stores the coefficient of a variable within a model.
	 * 
	 * @param modelSk
	 * @param variableSk
	 * @param coefficient
	 */
	public void insertCoefficientsIntoDB(int modelSk, int variableSk,
			BigDecimal coefficient) {

		MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
		mgmSqlParameters.addValue("modelKey", modelSk);
		mgmSqlParameters.addValue("variableKey", variableSk);
		mgmSqlParameters.addValue("coefficient", coefficient);

		namedParameterJdbcTemplate
				.update(SAVE_COEFF_SQL, mgmSqlParameters);
		return;
	}

	public void insertModelBasicsIntoDB(AbstractModel model,
			String workingWorkGroup) throws ImportException {

		// The model bean itself is changed here, because the bean parameter source later reads
		// lastUpdated and lastUpdatedByUser to fill created_dttm and created_user_id.
		model.setLastUpdated(new Timestamp(System.currentTimeMillis()));

		// The insert depends on a current session that has a user.
		RiskUser user = RiskSessionHolder.getSession().getUser();
		model.setLastUpdatedByUser(user.getName());

		// Column list
		String columns = " model_desc, model_id, model_nm, developer_nm, "
				+ "documentation_link, fit_statistics, from_state, to_state, "
				+ "created_dttm, created_user_id, "
				+ "date_interval, category_nm, external_id";

		// Placeholders sit in the same order as the column list above; a column added to one
		// string needs its parameter at the same position in the other.
		String fields = " :desc, :modelId, :name, :developer, "
				+ ":docUrl, :fitStats, :fromState, :toState, "
				+ ":lastUpdated, :lastUpdatedByUser, "
				+ ":dateInterval, :modelCategory, :externalId";

		// Optional columns and their parameter names are kept in two parallel lists that are
		// appended in step, so index i of one always pairs with index i of the other.
		List<String> extraColumns = new ArrayList<String>();
		List<String> extraFields = new ArrayList<String>();

		ModelFormType modelForm = model.getModelForm();
		// When the form is null, the column is left out of the insert entirely rather than bound
		// as null.
		if (modelForm != null) {
			extraColumns.add("model_form_cd");
			extraFields.add("modelForm");
		}

		ModelResultVariableForm resultVariableForm = model
				.getResultVariableForm();
		if (resultVariableForm != null) {
			extraColumns.add("result_variable_form_cd");
			extraFields.add("resultVariableForm");
		}

		String resultVariableName = model.getResultVariableName();
		// A null, empty or whitespace-only name leaves result_variable_nm out of the statement.
		if (StringUtils.isNotBlank(resultVariableName)) {
			extraColumns.add("result_variable_nm");
			extraFields.add("resultVariableName");
		}

		// TODO: why don't we use the model */ForDb models with bean maps ???
		// That way we don't need to hack specifics like that for
		// the HazardsModel into the code.
		if ((Object) model instanceof ConstantModel) {
			// Only the first matching subtype branch adds columns, so a model matching more than
			// one type gets only the columns of the earliest branch.
			extraColumns.add("const_value");
			extraFields.add("value");
		} else if ((Object) model instanceof HazardsModel) {
			extraColumns.add("baseline_strata_variable_nm");
			extraFields.add("baselineStrataVarName");

			extraColumns.add("age_variable_nm");
			extraFields.add("hazardAgeVarName");
		} else if (model instanceof EnterpriseMinerModel) {
			extraColumns.add("em_model_folder");
			extraFields.add("emModelFolder");
		} else if (model instanceof TimeSeriesModel) {
			// Both columns are appended before both fields, in the same name-then-key order, which
			// keeps the two lists aligned.
			extraColumns.add("risk_factor_form_variable_nm");
			extraColumns.add("risk_factor_form_variable_sk");
			extraFields.add("riskFactorFormVarName");
			extraFields.add("riskFactorFormVarKey");
		}

		// The work group column is appended for every model; its value is not a model property and
		// is added to the parameters further down.
		extraColumns.add("work_group_nm");
		extraFields.add("workGroupName");

		if (extraColumns.size() > 0) {
			// Example: a ConstantModel with only a model form set ends its column list with ",
			// model_form_cd, const_value, work_group_nm", and fields gets the matching names
			// through SQLHelper.concatSqlParamNames.
			columns += ", " + StringUtils.join(extraColumns, ", ");
			fields += ", " + SQLHelper.concatSqlParamNames(extraFields);
		}

		String sql = "insert into mim_model ( %s ) "
				+ "values ( %s )";
		// The first %s receives the column list and the second the placeholder list.
		sql = String.format(sql, columns, fields);

		BeanMapSqlParameterSource fileParameters = new BeanMapSqlParameterSource(
				model);

		// The parameter source is rebuilt from a reference cast to the concrete model type,
		// following the same branch order that chose the extra columns.
		if ((Object) model instanceof ConstantModel) {
			fileParameters = new BeanMapSqlParameterSource(
					(ConstantModel) (Object) model);
		} else if ((Object) model instanceof HazardsModel) {
			fileParameters = new BeanMapSqlParameterSource(
					(HazardsModel) (Object) model);
		} else if (model instanceof EnterpriseMinerModel) {
			fileParameters = new BeanMapSqlParameterSource(
					(EnterpriseMinerModel) model);
		} else if (model instanceof TimeSeriesModel) {
			fileParameters = new BeanMapSqlParameterSource(
					(TimeSeriesModel) model);
		}

		// This supplies the workGroupName placeholder from the method argument.
		fileParameters.addValue("workGroupName", workingWorkGroup);

		int model_sk;
		try {
			KeyHolder keyHolder = new GeneratedKeyHolder();

			// The two form values are registered with VARCHAR as their SQL type; the registration
			// is made even when their columns were left out.
			fileParameters.registerSqlType("modelForm", Types.VARCHAR);
			fileParameters.registerSqlType("resultVariableForm", Types.VARCHAR);

			// Naming model_sk asks the driver to return that generated column in the key holder.
			namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder,
					new String[] { "model_sk" });

			// The key is read by column name and stored on the model, where later calls can pick
			// it up.
			model_sk = SQLHelper.getKeyIntValue(keyHolder, "model_sk");

			model.setDBKey(model_sk);

			return;
		} catch (DuplicateKeyException e) {
			// A duplicate key is reported as a duplicate model id: the localized message is
			// formatted with the model's id and wrapped in an ImportException.
			String message = MessageFormat
					.format(Messages
							.getString("InventoryServiceImpl.Error.DuplicateModel_Id.fmt"),
							model.getModelId());
			throw new ImportException(new Exception(message));
		}
	}

	public void insertProportionalHazardCurves(int modelKey,
			List<HazardsCurve> curves) {

		// The columns and placeholders are built once; every row of every curve reuses the same
		// SQL text.
		String columns = " model_sk";
		columns += ", strata_nm";
		columns += ", hazard_age";
		columns += ", hazard_value";

		String keyParam = "modelKey";
		String strataNameParam = "strataName";
		String hazardAgeParam = "hazardAge";
		String hazardValueParam = "hazardValue";

		String fields = SQLHelper.concatSqlParamNames(keyParam, strataNameParam,
				hazardAgeParam, hazardValueParam);

		String sql = "insert into hazards_model_baseline ( %s ) "
				+ "values ( %s )";

		sql = String.format(sql, columns, fields);

		// A null curve list throws NullPointerException here; an empty list inserts nothing.
		for (HazardsCurve curve : curves) {

			String strataName = curve.getStrataName();
			// TODO: find a better fix...
			if (strataName.isEmpty()) {
				// An empty strata name is stored as a single space. A null strata name throws at
				// isEmpty.
				strataName = " ";
			}

			List<HazardsCurve.HazardValuePair> ageValuePairs = curve
					.getHazardAgeValuePairs();

			// The list is sized to the pair count, giving one parameter source per age and value
			// pair.
			List<SqlParameterSource> hazardSqlParametersList = new ArrayList<>(
					ageValuePairs.size());

			for (HazardsCurve.HazardValuePair pair : ageValuePairs) {
				MapSqlParameterSource hazardSqlParameters = new MapSqlParameterSource();

				// The model key and strata name repeat on every row, so each curve's rows share
				// both values.
				hazardSqlParameters.addValue(keyParam, modelKey);
				hazardSqlParameters.addValue(strataNameParam, strataName);

				hazardSqlParameters.addValue(hazardAgeParam, pair.age);
				hazardSqlParameters.addValue(hazardValueParam, pair.value);

				hazardSqlParametersList.add(hazardSqlParameters);
			}

			// Each curve is sent as its own JDBC batch, so a curve with three pairs issues one
			// batch of three inserts.
			namedParameterJdbcTemplate.batchUpdate(
					sql,
					hazardSqlParametersList
							.toArray(new SqlParameterSource[] {}));
		}
	}

	/**
	 * Result: "UPDATE mim_variable  set <parent column> = :parentSk where <key column> =
	 * :variableSk", with both column names taken from VariableMapper.
	 */
	private static final String parentKeyUpdateSql = new StringBuilder().append(
			"UPDATE mim_variable ")
			.append(" set ").append(VariableMapper.VARIABLE_PARENT_KEY_FIELD).append(" = :parentSk")
			.append(" where ").append(VariableMapper.VARIABLE_KEY_FIELD).append(" = :variableSk").toString();

	/**
	 * Same as the single-parent statement, but it also sets the second parent column from
	 * :parent2Sk.
	 */
	private static final String twoParentKeysUpdateSql = new StringBuilder().append(
			"UPDATE mim_variable ")
			.append(" set ").append(VariableMapper.VARIABLE_PARENT_KEY_FIELD).append(" = :parentSk, ")
			.append(VariableMapper.VARIABLE_PARENT_KEY2_FIELD).append(" = :parent2Sk")
			.append(" where ").append(VariableMapper.VARIABLE_KEY_FIELD).append(" = :variableSk").toString();

	/**
	 * A null list is skipped. The returned count is the number of update statements issued, not
	 * the number of rows the database changed.
	 */
	public int updateReferencesToParentsInDB(List<AbstractDerivedVar> derivedVarsToUpdate, List<PiecewiseLinear2dVar> pwl2dVarsToUpdate) {

		int count = 0;

		if (null != derivedVarsToUpdate) {
			count += updateVariableParentKey(derivedVarsToUpdate);
		}

		if (null != pwl2dVarsToUpdate) {
			count += updateVariableParent2Keys(pwl2dVarsToUpdate);
		}

		return count;

	}

	/**
	 * One separate update per variable; a variable whose key matches no row is still counted.
	 */
	private int updateVariableParentKey(List<AbstractDerivedVar> derivedVarsToUpdate) {

		int count = 0;
		for (AbstractDerivedVar var : derivedVarsToUpdate) {

			MapSqlParameterSource paramMap = new MapSqlParameterSource();

			paramMap.addValue("parentSk", var.getParentKey());
			paramMap.addValue("variableSk", var.getDbKey());

			namedParameterJdbcTemplate.update(parentKeyUpdateSql, paramMap);

			count++;
		}

		return count;
	}


	private int updateVariableParent2Keys(List<PiecewiseLinear2dVar> pwl2dVarsToUpdate) {

		int count = 0;
		// Each variable's key and both parent keys come from the variable bean, so they must be
		// set before this call.
		for ( AbstractDerivedVar var : pwl2dVarsToUpdate ) {

			MapSqlParameterSource paramMap = new MapSqlParameterSource();

			paramMap.addValue("parentSk", var.getParentKey());
			paramMap.addValue("parent2Sk", var.getParentKey2());
			paramMap.addValue("variableSk", var.getDbKey());

			namedParameterJdbcTemplate.update(twoParentKeysUpdateSql, paramMap);

			count++;
		}

		return count;
	}


	/**
	 * Update the model with the key of its risk factor form variable
	 * 
	 * @param modelKey
	 * @param riskFactorFormVarIdx
	 */
	public void updateModelRFVar(Integer modelKey, Integer riskFactorFormVarIdx) {

		// The given value is bound to risk_factor_form_variable_sk without any change; a model key
		// with no row updates nothing.
		String sql = "update mim_model set "
				+ "risk_factor_form_variable_sk = :rfFormVarSk " 
				+ "where model_sk = :modelSk";

		MapSqlParameterSource paramMap = new MapSqlParameterSource();

		paramMap.addValue("modelSk", modelKey);
		paramMap.addValue("rfFormVarSk", riskFactorFormVarIdx);

		namedParameterJdbcTemplate.update(sql, paramMap);
	}


	public void updateModelCode(Integer modelKey, String modelCode) {

		// Overwrites model_code for the given model key; a null code is bound as null.
		String sql = "update mim_model set model_code = :modelCode "
				+ "where model_sk = :modelSk";

		MapSqlParameterSource paramMap = new MapSqlParameterSource();

		paramMap.addValue("modelSk", modelKey);
		paramMap.addValue("modelCode", modelCode);

		namedParameterJdbcTemplate.update(sql, paramMap);
	}


	public AbstractVar insertVarToDB(AbstractVar var) throws Exception {

		// VarInsertMapper fills the column names, the value placeholders and the parameter values
		// in one call, keeping the three in step.
		VarInsertMapper mapper = new VarInsertMapper();

		MapSqlParameterSource fileParameters = new MapSqlParameterSource();

		List<String> columns = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();

		mapper.fillInsertSqlMaps(var, columns, keys, fileParameters);

		// The two %s slots receive the joined column and placeholder lists, and those placeholder
		// strings go into the VALUES clause exactly as the mapper wrote them.
		String sql = "INSERT INTO mim_variable (%s) values (%s)";

		String columnStr = ModelPersistanceHelper.getCommanSeparatedList(columns);
		String keyStr = ModelPersistanceHelper.getCommanSeparatedList(keys);

		sql = String.format(sql, columnStr, keyStr);

		KeyHolder keyHolder = new GeneratedKeyHolder();

		// The generated variable key column is requested by the name defined in VariableMapper,
		// and the same name is used to read it back.
		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder,
				new String[] { VariableMapper.VARIABLE_KEY_FIELD });

		Integer variableKey = SQLHelper.getKeyIntValue(keyHolder,
				VariableMapper.VARIABLE_KEY_FIELD);

		// The key is stored on the bean that was passed in, and that same instance is returned.
		var.setDbKey(variableKey);

		return var;
	}


	private static String getCommanSeparatedList(List<?> s) {
		// Joins the string form of each element with a comma and a space, so ["a", "b"] gives "a,
		// b".
		return StringUtils.join(s, ", ");
	}



}
