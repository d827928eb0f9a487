/*
 * Converts one row of a model definition query into a ModelDefinition by reading each column by
 * name and copying it onto the matching property. Three codes go through the valueOf methods of
 * ModelFormType, ExecutionType and ModelResultVariableForm, and the version text goes through
 * Utils.fromPersistedVersion, so the query must select every column read here.
 */
package com.ralnoro.stress.jdbc.mapper;

import com.ralnoro.risk.modinv.rest.reps.types.ExecutionType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.stress.rest.reps.ModelDefinition;
import com.ralnoro.stress.util.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ModelDefinitionMapper implements RowMapper<ModelDefinition> {
	/**
	 * Holds no state, so one instance can map any number of rows.
	 */
	public ModelDefinitionMapper() {
	}

	@Override
	public ModelDefinition mapRow(ResultSet rs, int rowNum) throws SQLException {
		ModelDefinition mr = new ModelDefinition();
		
		mr.setId(rs.getInt("model_definition_sk"));
		mr.setModelId(rs.getString("model_id"));
		mr.setName(rs.getString("model_nm"));
		mr.setVersion(Utils.fromPersistedVersion(rs.getString("model_version_txt")));
		// The form code becomes a ModelFormType through valueOf, so the stored text must be a
		// value that method accepts, or mapping the row fails.
		mr.setFormType(ModelFormType.valueOf(rs.getString("model_form_cd")));
		mr.setDescription(rs.getString("model_desc"));
		mr.setCreatedBy(rs.getString("created_user_id"));
		mr.setCreatedTime(rs.getTimestamp("created_dttm"));
		mr.setDateInterval(rs.getString("date_interval_cd"));
		mr.setExecutionType(ExecutionType.valueOf(rs.getString("execution_type_cd")));
		mr.setCodeLocation(rs.getString("model_code_location_txt"));
		// Under JDBC rules a NULL load_history_flg reads as false.
		mr.setLoadHistoryFlag(rs.getBoolean("load_history_flg"));
		mr.setBusinessUnit(rs.getString("business_unit_txt"));
		mr.setCategory(rs.getString("category_definition_nm"));
		mr.setDependencies(rs.getString("model_dependency_txt"));
		mr.setSourceType(rs.getString("source_type_txt"));
		mr.setResultVariableForm(ModelResultVariableForm.valueOf(rs.getString("result_variable_form_cd")));
		mr.setResultVariableName(rs.getString("result_variable_nm"));
		mr.setDeveloper(rs.getString("developer_nm"));
		mr.setFitStats(rs.getString("fit_statistics_txt"));
		mr.setDocUrl(rs.getString("documentation_link_txt"));
		mr.setStoredCode(rs.getString("model_code_txt"));
		mr.setWorkgroupName(rs.getString("workgroup_nm"));
		return mr;

	}
}
