/*
 * Writes an imported model into the database through Spring's NamedParameterJdbcTemplate. The
 * model row goes to mim_model, variables to mim_variable, coefficients to model_x_variable and
 * baseline hazards to hazards_model_baseline. The two single-row inserts ask the database for the
 * generated key and write it back onto the passed rep with setSk, so the caller's object is
 * changed. The coefficient and hazard inserts take the model key as an int, which a caller can
 * read from the rep after insertModelBasicsIntoDB. Column and placeholder lists are built at run
 * time and must stay in the same order.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modimp.jdbc.BeanMapSqlParameterSource;
import com.ralnoro.risk.modimp.services.MimDataImportException;
import com.ralnoro.risk.modimp.services.SQLHelper;
import com.ralnoro.risk.modimp.services.model.VariableMapper;
import com.ralnoro.risk.modimp.services.model.reps.HazardAgeBasedValuesRep;
import com.ralnoro.risk.modimp.services.model.reps.HazardCurvesRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.util.Messages;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class ModelRepPersistenceHelper {

	private static final Log log = LogFactory.getLog(ModelRepPersistenceHelper.class);

	/**
	 * One row per variable: :sk and :coefficient are read from the VariableRep's properties by
	 * BeanMapSqlParameterSource, while :modelKey is added explicitly in insertCoefficientsIntoDB.
	 */
	private static final String SAVE_COEFF_SQL = "insert into model_x_variable ( model_sk, variable_sk, coefficient ) values (:modelKey, :sk, :coefficient)";

	/**
	 * The one template passed to the constructor is shared by every method of this helper.
	 */
	private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	public ModelRepPersistenceHelper(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
		this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
	}

	/**
	 * Batch-inserts a model_x_variable row for each variable with a non-null coefficient;
	 * variables [a=0.5, b=null, c=1.2] give two rows, for a and c. The :sk value comes from the
	 * rep, so it should already carry the variable's stored key, as insertVarToDB sets it.
	 */
	public void insertCoefficientsIntoDB(int modelSk, List<VariableRep> variables) {

		// Sized for the worst case; fewer entries are added when coefficients are missing.
		ArrayList<MapSqlParameterSource> mgmSqlParameters = new ArrayList<MapSqlParameterSource>(variables.size());

		for (Iterator<VariableRep> iterator = variables.iterator(); iterator.hasNext();) {
			VariableRep variableRep = iterator.next();
			if (variableRep.getCoefficient() == null) {
				continue;
			}

			BeanMapSqlParameterSource beanMap = new BeanMapSqlParameterSource(variableRep);
			beanMap.addValue("modelKey", modelSk);
			mgmSqlParameters.add(beanMap);
		}

		// No batch is sent when nothing qualifies, for example an empty list or all coefficients
		// null.
		if (mgmSqlParameters.size() > 0) {
			namedParameterJdbcTemplate.batchUpdate(SAVE_COEFF_SQL, mgmSqlParameters.toArray(new MapSqlParameterSource[0]));
		}
	}

	/**
	 * Base columns are always written, extra columns depend on the form type; after the insert the
	 * generated model_sk is written onto modelRep, and workingWorkGroup is stored in
	 * work_group_nm.
	 */
	public void insertModelBasicsIntoDB(ModelRep modelRep, String workingWorkGroup) {

		// base columns and properties
		String columns = " model_desc, model_id, model_nm, developer_nm, documentation_link, fit_statistics, from_state, to_state, created_dttm, created_user_id, date_interval, category_nm, external_id, modeling_system_sk, transition_matrix_nm, content_package_sk, hidden_flg";
		String fields = " :description, :modelId, :name, :developer, :documentationLink, :fitStatistics, :fromState, :toState, :createdTime, :createdBy, :interval, :category, :externalId, :modelingSystemId, :transitionMatrixName, :contentPackageId, :hidden";

		// The two lists are filled in pairs so the n-th column lines up with the n-th placeholder;
		// adding to one without the other shifts every later value into the wrong column.
		List<String> extraColumns = new ArrayList<String>();
		List<String> extraFields = new ArrayList<String>();

		// A null form type adds no model_form_cd and matches none of the detail branches below.
		ModelFormType modelForm = modelRep.getFormType();
		if (modelForm != null) {
			extraColumns.add("model_form_cd");
			extraFields.add("formTypeCode");
		}

		ModelResultVariableForm resultVariableForm = modelRep.getResultVariableFormType();
		if (resultVariableForm != null) {
			extraColumns.add("result_variable_form_cd");
			extraFields.add("resultVariableFormTypeCode");
		}

		extraColumns.add("result_variable_nm");
		extraFields.add("resultVariableName");

		// handle model details
		if (modelForm == ModelFormType.constant) {
			// With both form types set, a constant model appends model_form_cd,
			// result_variable_form_cd, result_variable_nm, const_value, work_group_nm to the base
			// columns.
			extraColumns.add("const_value");
			extraFields.add("constValue");
		} else if (modelForm == ModelFormType.proportionalHazard || modelForm == ModelFormType.pdCurves) {
			extraColumns.add("baseline_strata_variable_nm");
			extraFields.add("baselineStrataVariableName");
			extraColumns.add("age_variable_nm");
			extraFields.add("ageVariableName");
		} else if (modelForm == ModelFormType.emModel) {
			extraColumns.add("em_model_folder");
			extraFields.add("emModelFolder");
			// The emModel and code forms both store generatedCode in model_code.
			extraColumns.add("model_code");
			extraFields.add("generatedCode");
		} else if (modelForm == ModelFormType.transitionMatrix) {
			// Three columns are added before three fields, so the order within each group must
			// match: tmx_type_cd with tmxType, tmx_cdf_nm with cdfName, tmx_invcdf_nm with
			// invcdfName.
			extraColumns.add("tmx_type_cd");
			extraColumns.add("tmx_cdf_nm");
			extraColumns.add("tmx_invcdf_nm");
			extraFields.add("tmxType");
			extraFields.add("cdfName");
			extraFields.add("invcdfName");
		} else if (modelForm == ModelFormType.custom) {
			extraColumns.add("model_form_expression");
			extraFields.add("modelFormExpression");
		} else if (modelForm == ModelFormType.code) {
			extraColumns.add("model_code");
			extraFields.add("generatedCode");
		}

		// work group
		extraColumns.add("work_group_nm");
		extraFields.add("workGroupName");

		if (extraColumns.size() > 0) {
			columns = columns + ", " + StringUtils.join(extraColumns, ", ");
			// Unlike the base list, the extra field names carry no ':' and go through
			// SQLHelper.concatSqlParamNames; the leading ", " joins each part onto its base
			// string.
			fields = fields + ", " + SQLHelper.concatSqlParamNames(extraFields);
		}

		// put it all together
		String sql = "insert into mim_model ( %s ) values ( %s )";
		// The first %s takes the column list and the second the placeholder list.
		sql = String.format(sql, columns, fields);

		// now run the query
		BeanMapSqlParameterSource fileParameters = new BeanMapSqlParameterSource(modelRep);
		// add work group
		fileParameters.addValue("workGroupName", workingWorkGroup);
		KeyHolder keyHolder = new GeneratedKeyHolder();

		fileParameters.registerSqlType("modelForm", Types.VARCHAR);
		fileParameters.registerSqlType("resultVariableForm", Types.VARCHAR);

		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "model_sk" });
		// The key requested by name in the update is read back and stored on the caller's
		// modelRep.
		int model_sk = SQLHelper.getKeyIntValue(keyHolder, "model_sk");
		modelRep.setSk(model_sk);
	}

	/**
	 * The header names the strata and each curve is one age with one value per stratum, so each
	 * value becomes a (model, stratum, age, value) row; each curve is sent as its own batch.
	 */
	public void insertProportionalHazardCurves(int modelKey, HazardCurvesRep curves) {
		// base columns and properties
		String columns = " model_sk";
		columns = columns + ", strata_nm";
		columns = columns + ", hazard_age";
		columns = columns + ", hazard_value";

		String keyParam = "modelKey";
		String strataNameParam = "strataName";
		String hazardAgeParam = "hazardAge";
		String hazardValueParam = "hazardValue";

		// Placeholders must follow the column order model_sk, strata_nm, hazard_age, hazard_value.
		String fields = SQLHelper.concatSqlParamNames(keyParam, strataNameParam, hazardAgeParam, hazardValueParam);

		// put it all together
		String sql = "insert into hazards_model_baseline ( %s ) values ( %s )";
		sql = String.format(sql, columns, fields);

		// now run the query
		List<String> headers = curves.getHeader();
		HazardAgeBasedValuesRep[] hazardValues = curves.getAllAgeBasedHazardValues();

		for (HazardAgeBasedValuesRep curve : hazardValues) {

			List<BigDecimal> ageValues = curve.getHazardValues();

			// Header 0 is not a stratum, so a curve needs at least one more header than values:
			// with header [Age, Low, High], a curve of two values passes (3 ≥ 3) and one of three
			// fails (3 < 4). Batches for earlier curves have already been sent when this throws.
			if (headers.size() < ageValues.size() + 1) {
				String message = Messages.getString("ModelRepPersistenceHelper.Error.StrataNameCountMismatch.txt");
				log.error(message);
				throw new MimDataImportException(message);
			}

			List<SqlParameterSource> hazardSqlParametersList = new ArrayList<SqlParameterSource>(ageValues.size());

			for (int i = 0; i < ageValues.size(); i++) {

				BigDecimal ageValue = ageValues.get(i);
				// Value i pairs with header i+1, so in that example value 0 goes to stratum Low.
				String strataName = headers.get(i + 1); // header 0 is skipped
				// A null or empty stratum name is stored as a single space instead.
				if (StringUtils.isEmpty(strataName)) {
					strataName = " ";
				}
				MapSqlParameterSource hazardSqlParameters = new MapSqlParameterSource();
				hazardSqlParameters.addValue(keyParam, modelKey);
				hazardSqlParameters.addValue(strataNameParam, strataName);
				hazardSqlParameters.addValue(hazardAgeParam, curve.getAge());
				hazardSqlParameters.addValue(hazardValueParam, ageValue);
				hazardSqlParametersList.add(hazardSqlParameters);
			}
			namedParameterJdbcTemplate.batchUpdate(sql, hazardSqlParametersList.toArray(new SqlParameterSource[0]));
		}
	}

	/**
	 * Builds the mim_variable insert from the columns VariableRepInsertMapper reports for this
	 * variable, runs it and writes the generated key onto var, returning the same instance.
	 */
	public VariableRep insertVarToDB(final VariableRep var) {
		final VariableRepInsertMapper mapper = new VariableRepInsertMapper();

		MapSqlParameterSource fileParameters = new MapSqlParameterSource();
		List<String> columns = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		// The mapper fills column names, placeholders and values in step, so the joined lists line
		// up.
		mapper.fillInsertSqlMaps(var, columns, keys, fileParameters);

		String sql = "insert into mim_variable (%s) values (%s)";
		String columnStr = getCommaSeparatedList(columns);
		String keyStr = getCommaSeparatedList(keys);
		sql = String.format(sql, columnStr, keyStr);

		// now run the query
		KeyHolder keyHolder = new GeneratedKeyHolder();

		namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { VariableMapper.VARIABLE_KEY_FIELD });
		Integer variableKey = SQLHelper.getKeyIntValue(keyHolder, VariableMapper.VARIABLE_KEY_FIELD);
		var.setSk(variableKey);
		return var;
	}

	/**
	 * Joins with ", " for the SQL column and placeholder lists; an empty list gives an empty
	 * string.
	 */
	private static String getCommaSeparatedList(List<?> s) {
		return StringUtils.join(s, ", ");
	}
}
