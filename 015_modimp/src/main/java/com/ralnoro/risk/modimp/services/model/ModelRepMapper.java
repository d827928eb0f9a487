/*
 * Turns one row of a model query into a ModelRep. Each column is read under the name returned by
 * the inherited getFieldName, and the optional column prefix is handed to that same base class.
 * Required codes are parsed with valueOf. The transition matrix type and result variable form are
 * skipped when NULL, and the strata and age columns are read only for the two hazard-style forms.
 * After the model's own columns, the inherited initModelingSystem fills the rest, and hasData lets
 * a caller skip rows where a join produced no model.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.codegen.types.TmxType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modimp.services.mapper.PackagableMipEntityRepMapperBase;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ModelRepMapper extends PackagableMipEntityRepMapperBase<ModelRep> implements RowMapper<ModelRep> {

    public ModelRepMapper() {
        super();
    }

    /**
     * The prefix is handed to the base class, which owns getFieldName, used for every column read
     * below.
     */
    public ModelRepMapper(String columnPrefix) {
        super(columnPrefix);
    }

    @Override
    public ModelRep mapRow(ResultSet rs, int rowNum) throws SQLException {
        ModelRep modelRep = new ModelRep();
        // getInt returns 0 for a NULL key, so callers reading joined rows should test hasData
        // first.
        modelRep.setId(rs.getInt(this.getFieldName(ModelMapper.MODEL_KEY_FIELD)));
        modelRep.setModelId(rs.getString(this.getFieldName(ModelMapper.MODEL_ID_FIELD)));
        modelRep.setName(rs.getString(this.getFieldName(ModelMapper.MODEL_NAME_FIELD)));
        modelRep.setDescription(rs.getString(this.getFieldName(ModelMapper.MODEL_DESC_FIELD)));
        modelRep.setDeveloper(rs.getString(this.getFieldName(ModelMapper.MODEL_DEVELOPER_FIELD)));
        modelRep.setCategory(rs.getString(this.getFieldName(ModelMapper.MODEL_CATEGORY_FIELD)));
        // The form code must be present and match an enum constant exactly: valueOf throws on a
        // NULL or unknown code, and the branch below depends on this value.
        modelRep.setFormType(ModelFormType.valueOf(rs.getString(this.getFieldName(ModelMapper.MODEL_FORM_FIELD))));
        modelRep.setConstValue(rs.getBigDecimal(this.getFieldName(ModelMapper.MODEL_CONST_VALUE_FIELD)));
        // Only proportional hazard and PD curve models carry baseline strata and age variables;
        // for other forms these columns are not read at all.
        if ((modelRep.getFormType() == ModelFormType.proportionalHazard) || (modelRep.getFormType() == ModelFormType.pdCurves)) {
            modelRep.setBaselineStrataVariableName(rs.getString(this.getFieldName(ModelMapper.MODEL_BASELINE_STRATA_FIELD)));
            modelRep.setAgeVariableName(rs.getString(this.getFieldName(ModelMapper.MODEL_AGE_VAR_FIELD)));
        }
        modelRep.setInterval(rs.getString(this.getFieldName(ModelMapper.MODEL_DATE_INTERVAL_FIELD)));
        modelRep.setFromState(rs.getString(this.getFieldName(ModelMapper.MODEL_FROM_STATE_FIELD)));
        modelRep.setToState(rs.getString(this.getFieldName(ModelMapper.MODEL_TO_STATE_FIELD)));
        modelRep.setTransitionMatrixName(rs.getString(this.getFieldName(ModelMapper.MODEL_TMX_NAME_FIELD)));
        String tmxTypeCd = rs.getString(this.getFieldName(ModelMapper.MODEL_TMX_TYPE_FIELD));
        // Guarded because valueOf throws on null; a non-null code that names no TmxType still
        // throws.
        if (tmxTypeCd != null) {
          modelRep.setTmxType(TmxType.valueOf(tmxTypeCd));
        }
        modelRep.setCdfName(rs.getString(this.getFieldName(ModelMapper.MODEL_TMX_CDF_FIELD)));
        modelRep.setInvcdfName(rs.getString(this.getFieldName(ModelMapper.MODEL_TMX_INV_CDF_FIELD)));
        String resultVarFormCd = rs.getString(this.getFieldName(ModelMapper.MODEL_RESULT_VAR_FORM_FIELD));
        if (resultVarFormCd != null) {
          modelRep.setResultVariableFormType(ModelResultVariableForm.valueOf(resultVarFormCd));
        }
        modelRep.setResultVariableName(rs.getString(this.getFieldName(ModelMapper.MODEL_RESULT_VAR_NAME_FIELD)));
        modelRep.setFitStatistics(rs.getString(this.getFieldName(ModelMapper.MODEL_FIT_STATES_FIELD)));
        modelRep.setDocumentationLink(rs.getString(this.getFieldName(ModelMapper.MODEL_DOCUMENTATION_FIELD)));
        modelRep.setCreatedBy(rs.getString(this.getFieldName(ModelMapper.MODEL_CREATED_USER_FIELD)));
        modelRep.setUpdatedTime(rs.getTimestamp(this.getFieldName(ModelMapper.MODEL_CREATED_DTTM_FIELD)));
        modelRep.setExternalId(rs.getString(this.getFieldName(ModelMapper.MODEL_EXTERNAL_ID_FIELD)));
        modelRep.setEmModelFolder(rs.getString(this.getFieldName(ModelMapper.MODEL_EM_FOLDER_FIELD)));
        modelRep.setGeneratedCode(rs.getString(this.getFieldName(ModelMapper.MODEL_CODE_FIELD)));

        // Runs after the model's own columns, with the same row and row number.
        initModelingSystem(modelRep, rs, rowNum);
        return modelRep;
    }

    /** Whether the row holds a model (a left join gives rows without one). */
    public boolean hasData(ResultSet rs) throws SQLException {
        // getObject is used instead of getInt because getInt reports 0 for SQL NULL, which could
        // not be told apart from a real key of 0.
        return rs.getObject(getFieldName(ModelMapper.MODEL_KEY_FIELD)) != null;
    }
}
