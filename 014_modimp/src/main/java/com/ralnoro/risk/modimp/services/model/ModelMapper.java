/*
 * Turns one row of the model table into the matching AbstractModel subtype for Spring JDBC. mapRow
 * parses the form code first. It then builds the subtype through a reader that fills only that
 * form's extra columns, and afterwards sets the columns every model shares. Enum codes are parsed
 * with valueOf, so an unknown code fails the row with a runtime exception instead of skipping it.
 * Nullable integer columns are checked with wasNull so that SQL NULL leaves the model's own
 * default in place rather than storing 0.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.CodeModel;
import com.ralnoro.risk.modinv.beans.models.ConstantModel;
import com.ralnoro.risk.codegen.beans.models.CustomModel;
import com.ralnoro.risk.codegen.beans.models.EnterpriseMinerModel;
import com.ralnoro.risk.modinv.beans.models.ExternalModel;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.codegen.beans.models.PdCurvesModel;
import com.ralnoro.risk.codegen.beans.models.TmxModel;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.runinstance.reps.Interval;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

public class ModelMapper implements RowMapper<AbstractModel> {
	
	/**
	 * Column labels that the mapper reads by name. If a column the chosen path reads is absent
	 * from the result set, JDBC throws SQLException.
	 */
	public static final String MODEL_TABLE 					 	= "mim_model";
	// model table fields
	public static final String MODEL_KEY_FIELD 				 	= "model_sk";
	public static final String MODEL_ID_FIELD  					= "model_id";
	public static final String MODEL_NAME_FIELD					= "model_nm";
	public static final String MODEL_FORM_FIELD					= "model_form_cd";
	public static final String MODEL_DESC_FIELD					= "model_desc";
	public static final String MODEL_DEVELOPER_FIELD 			= "developer_nm";
	public static final String MODEL_CATEGORY_FIELD   			= "category_nm";
	public static final String MODEL_FROM_STATE_FIELD 			= "from_state";
	public static final String MODEL_TO_STATE_FIELD 			= "to_state";
	public static final String MODEL_RESULT_VAR_FORM_FIELD 		= "result_variable_form_cd";
	public static final String MODEL_FIT_STATES_FIELD   		= "fit_statistics";
	public static final String MODEL_DOCUMENTATION_FIELD 		= "documentation_link";
	public static final String MODEL_RESULT_VAR_NAME_FIELD 		= "result_variable_nm";
	public static final String MODEL_CREATED_DTTM_FIELD 		= "created_dttm";
	public static final String MODEL_CREATED_USER_FIELD 		= "created_user_id";
	public static final String MODEL_CODE_FIELD 		        = "model_code";
	public static final String MODEL_DATE_INTERVAL_FIELD		= "date_interval";
	public static final String MODEL_BASELINE_STRATA_FIELD 		= "baseline_strata_variable_nm";
	public static final String MODEL_AGE_VAR_FIELD 		        = "age_variable_nm";
	public static final String MODEL_CONST_VALUE_FIELD 		    = "const_value";
	public static final String MODEL_EXTERNAL_ID_FIELD 		    = "external_id";
	public static final String MODEL_MODELING_SYSTEM_SK_FIELD   = "modeling_system_sk";
	public static final String MODEL_EM_FOLDER_FIELD 		    = "em_model_folder";
	public static final String MODEL_HIDDEN_FLAG_FIELD  		= "hidden_flg";
	public static final String MODEL_CONTENT_PACKAGE_SK_FIELD   = "content_package_sk";
	public static final String MODEL_TMX_NAME_FIELD			    = "transition_matrix_nm";
	public static final String MODEL_TMX_TYPE_FIELD 		    = "tmx_type_cd";
	public static final String MODEL_TMX_CDF_FIELD 	            = "tmx_cdf_nm";
	public static final String MODEL_TMX_INV_CDF_FIELD          = "tmx_invcdf_nm";
	public static final String MODEL_MODEL_FORM_EXPRESSION_FIELD = "model_form_expression";
	
	/**
	 * rowNum is not used, so each row is mapped on its own. The model id is read up front because
	 * every per-form reader except the constant one takes it as an argument.
	 */
	@Override
	public AbstractModel  mapRow(ResultSet rs, int rowNum) throws SQLException {
		String modelId = JdbcUtil.getString(rs, MODEL_ID_FIELD);
		
		AbstractModel model = null;

		// The form code decides the subtype. ModelFormType.valueOf is exact and case-sensitive, so
		// 'Constant' instead of 'constant' throws IllegalArgumentException, and a null code throws
		// NullPointerException before the switch is reached.
		String valueStr = JdbcUtil.getString(rs, MODEL_FORM_FIELD);
		ModelFormType modelForm = parseModelFormType(valueStr);
		switch (modelForm) {
		case external:
			model = new ExternalModel();
			break;
		case constant:
			model = readConstantModel(rs);
			break;
		case proportionalHazard:
			model = readHazardModel(rs, new HazardsModel(), modelId);
			break;
		// PdCurvesModel goes through the hazard reader, so it gets the baseline strata and age
		// variable columns just as a HazardsModel does.
		case pdCurves:
			model = readHazardModel(rs, new PdCurvesModel(), modelId);
			break;				
		case emModel:
			model = readEnterpriseMinerModel(rs, new EnterpriseMinerModel(), modelId);
			break;
		case transitionMatrix:
			model = readTmxModel(rs, new TmxModel(), modelId);
			break;
		case custom:
			model = readCustomModel(rs, new CustomModel(), modelId);
			break;
		case code:
			model = readCodeModel(rs, new CodeModel(), modelId);
			break;
		// Every form not listed above becomes a LinearModel that keeps its form type. No extra
		// column is read for it.
		default:
			model = readLinearModel(rs, new LinearModel(modelForm));
			break;
		}

		// Shared columns are applied after the switch, so they overwrite anything a reader set on
		// the same property. The created timestamp and user are stored as the last-updated values.
		model.setDBKey(rs.getInt(MODEL_KEY_FIELD));
		model.setLastUpdated(rs.getTimestamp(MODEL_CREATED_DTTM_FIELD));
		model.setLastUpdatedByUser(JdbcUtil.getString(rs, MODEL_CREATED_USER_FIELD));
		
		model.setModelId(modelId);
		String modelName = JdbcUtil.getString(rs, MODEL_NAME_FIELD);
		model.setName(modelName);
		
		model.setDesc(JdbcUtil.getString(rs, MODEL_DESC_FIELD));
		model.setDeveloper(JdbcUtil.getString(rs, MODEL_DEVELOPER_FIELD));
		model.setModelCategory(rs.getString(MODEL_CATEGORY_FIELD));

		String fromState = JdbcUtil.getString(rs, MODEL_FROM_STATE_FIELD);
		String toState = JdbcUtil.getString(rs, MODEL_TO_STATE_FIELD);
		model.setFromState(fromState);
		model.setToState(toState);
		
		model.setFitStats(JdbcUtil.getString(rs, MODEL_FIT_STATES_FIELD));
		model.setDocUrl(JdbcUtil.getString(rs, MODEL_DOCUMENTATION_FIELD));
		// Transition-matrix models skip both result variable columns. For other forms, an empty
		// form code or a blank name leaves the property unset instead of being parsed or stored.
		if (modelForm != ModelFormType.transitionMatrix) {
			String formType = JdbcUtil.getString(rs, MODEL_RESULT_VAR_FORM_FIELD);
			if (StringUtils.isNotEmpty(formType)) {
				model.setResultVariableForm(parseModelResultVariableForm(formType));
			}
			String resultVarName = JdbcUtil.getString(rs, MODEL_RESULT_VAR_NAME_FIELD);
			if (StringUtils.isNotBlank(resultVarName)) {
				model.setResultVariableName(resultVarName);
			}
		}

		// The interval text is normalized and matched as an Interval constant. The model stores
		// that enum's toString, not the raw column text.
		String intervalString = JdbcUtil.getString(rs, MODEL_DATE_INTERVAL_FIELD);
		if (StringUtils.isNotBlank(intervalString)) {
			Interval intervalType = parseIntervalType(intervalString);
			if (intervalType != null) {
				model.setDateInterval(intervalType.toString());
			}
		}
		// getInt returns 0 for SQL NULL, so wasNull is checked right after the read to keep NULL
		// distinct from a real key of 0. The content package key below uses the same pattern.
		int modelingSystemSk = rs.getInt(MODEL_MODELING_SYSTEM_SK_FIELD);
		if (!rs.wasNull()) {
			model.setModelingSystemSk(modelingSystemSk);
		}
		// getBoolean yields false for SQL NULL, so a row without a hidden flag is marked not
		// hidden.
		model.setHidden(rs.getBoolean(MODEL_HIDDEN_FLAG_FIELD));
		int contentPackageSk = rs.getInt(MODEL_CONTENT_PACKAGE_SK_FIELD);
		if (!rs.wasNull()) {
			model.setContentPackageSk(contentPackageSk);
		}
		// Generated code, external id and transition matrix name are set for every form, whatever
		// subtype was built.
		model.setGeneratedCode(JdbcUtil.getString(rs, MODEL_CODE_FIELD));
		model.setExternalId(JdbcUtil.getString(rs, MODEL_EXTERNAL_ID_FIELD));
		model.setTransitionMatrixName(JdbcUtil.getString(rs, MODEL_TMX_NAME_FIELD));
		return model;
	}

	private ConstantModel readConstantModel(ResultSet rs) throws SQLException {
		ConstantModel constantModel = new ConstantModel();
		
		BigDecimal value = JdbcUtil.readSqlBigDecimal(rs, MODEL_CONST_VALUE_FIELD);

		constantModel.setValue(value);
		return constantModel;		
	}

	/**
	 * Returns the LinearModel unchanged, because linear forms carry no columns beyond the shared
	 * ones.
	 */
	private LinearModel readLinearModel(ResultSet rs, LinearModel model) throws SQLException {
		return model;
	}

	private HazardsModel readHazardModel(ResultSet rs, HazardsModel model, String modelId) throws SQLException {
		String baselineStrata = JdbcUtil.getString(rs, MODEL_BASELINE_STRATA_FIELD);
		model.setBaselineStrataVarName(baselineStrata);
		
		model.setHazardAgeVarName(JdbcUtil.getString(rs, MODEL_AGE_VAR_FIELD));
		return model;
	}

	private EnterpriseMinerModel readEnterpriseMinerModel(ResultSet rs, EnterpriseMinerModel model, String modelId) throws SQLException {
		model.setEmModelFolder(JdbcUtil.getString(rs, MODEL_EM_FOLDER_FIELD));
		return model;
	}

	/**
	 * The matrix type code is parsed with TmxType.valueOf, so an unknown or null code fails the
	 * row. The CDF and inverse CDF names are copied as read.
	 */
	private TmxModel readTmxModel(ResultSet rs, TmxModel model, String modelId) throws SQLException {
		String tmxType = JdbcUtil.getString(rs, MODEL_TMX_TYPE_FIELD);
		model.setTmxType(parseTmxType(tmxType));
		model.setCdfName(JdbcUtil.getString(rs, MODEL_TMX_CDF_FIELD));
		model.setInvcdfName(JdbcUtil.getString(rs, MODEL_TMX_INV_CDF_FIELD));
		return model;
	}
	
	private CustomModel readCustomModel(ResultSet rs, CustomModel model, String modelId) throws SQLException {
		String customXbeta = JdbcUtil.getString(rs, MODEL_MODEL_FORM_EXPRESSION_FIELD);
		model.setModelFormExpression(customXbeta);
		return model;
	}

	/**
	 * For code models the code column is read here, and the shared step in mapRow reads it again.
	 */
	private CodeModel readCodeModel(ResultSet rs, CodeModel model,	String modelId) throws SQLException {
		model.setGeneratedCode(JdbcUtil.getString(rs, MODEL_CODE_FIELD));
		return model;
	}		
	
	private static ModelResultVariableForm parseModelResultVariableForm(String resultVariableFormString) {
		return ModelResultVariableForm.valueOf(resultVariableFormString);
	}
	private static ModelFormType parseModelFormType(String modelForm) {
		return ModelFormType.valueOf(modelForm);
	}
	/**
	 * Maps the raw text through Interval.mapIntervalString, then looks it up ignoring case. If no
	 * constant matches, an unchecked RuntimeException wrapping IllegalEnumValueException fails the
	 * whole row.
	 */
	private static Interval parseIntervalType(String intervalString) {
		try {
			intervalString = Interval.mapIntervalString(intervalString);
			return CollectionUtils.fromString(Interval.class, intervalString, CollectionUtils.CaseSensitivity.CASE_INSENSITIVE);
		} catch (CollectionUtils.IllegalEnumValueException e) {
			throw new RuntimeException(e);
		}
	}
	
	private TmxType parseTmxType(String tmxTypeString) {
		return TmxType.valueOf(tmxTypeString);
	}
}
