/*
 * Maps one row to a ModelRep and converts code columns into enums along the way. It is used both
 * directly and inside the extractors for models and model groups.
 */
package com.ralnoro.risk.modinv.jdbc.mapper;

import com.ralnoro.risk.modinv.rest.reps.ModelRep;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ModelRepMapper implements RowMapper<ModelRep> {
	
	@Override
	public ModelRep mapRow(ResultSet rs, int rowNum) throws SQLException {		
		ModelRep pm = new ModelRep();
		
		pm.setId(rs.getInt("model_sk"));
		pm.setModelId(rs.getString("model_id"));
		pm.setName(rs.getString("model_nm"));				
		pm.setDescription(rs.getString("model_desc"));			
		pm.setDeveloper(rs.getString("developer_nm"));		
		
		// valueOf needs model_form_cd to match an enum constant name exactly; a null or unknown
		// code makes it throw, so this column must always be filled.
		pm.setFormType(ModelFormType.valueOf(rs.getString("model_form_cd")));
		pm.setConstValue(rs.getBigDecimal("const_value"));

		// The strata and age variable columns are read only for proportional-hazard models; for
		// every other form those fields are left unset.
		if(pm.getFormType() == ModelFormType.proportionalHazard) {
			pm.setBaselineStrataVariableName(rs.getString("baseline_strata_variable_nm"));
			pm.setAgeVariableName(rs.getString("age_variable_nm"));
		}
		
		pm.setRiskFactorFormVariableId(rs.getInt("risk_factor_form_variable_sk"));
		pm.setRiskFactorFormVariableName(rs.getString("risk_factor_form_variable_nm"));
		pm.setInterval(rs.getString("date_interval"));
		pm.setFromState(rs.getString("from_state"));
		pm.setToState(rs.getString("to_state"));
		
		String resultVarFormCd = rs.getString("result_variable_form_cd");		
		// Unlike the form code, a null result-variable code is allowed and leaves the
		// result-variable type unset.
		if (resultVarFormCd != null) {
			pm.setResultVariableFormType(ModelResultVariableForm.valueOf(resultVarFormCd));
		}		
		pm.setResultVariableName(rs.getString("result_variable_nm"));
		pm.setFitStatistics(rs.getString("fit_statistics"));
		pm.setDocumentationLink(rs.getString("documentation_link"));
		
		pm.setCreatedBy(rs.getString("created_user_id"));
		pm.setCreatedTime(rs.getTimestamp("created_dttm"));
		
		return pm;
	}

}
