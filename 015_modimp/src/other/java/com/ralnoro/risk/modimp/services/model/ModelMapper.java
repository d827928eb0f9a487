/*
 * Builds a code generation model from one mim_model row. The form code selects the AbstractModel
 * subclass, a per-form reader fills only the columns that form uses, and the columns common to all
 * models are then set on whatever was built. The column name constants are shared with
 * ModelRepMapper and ModelResultSetExtractor, which read the same table into a ModelRep instead.
 * Codes are parsed strictly, so a NULL or unknown form code, a non-null unknown result variable
 * form, or an interval whose lookup raises IllegalEnumValueException makes mapRow throw rather
 * than return a model.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.codegen.beans.models.AbstractModel;
import com.ralnoro.risk.codegen.beans.models.ConstantModel;
import com.ralnoro.risk.codegen.beans.models.EnterpriseMinerModel;
import com.ralnoro.risk.codegen.beans.models.ExternalModel;
import com.ralnoro.risk.codegen.beans.models.HazardsModel;
import com.ralnoro.risk.codegen.beans.models.LinearModel;
import com.ralnoro.risk.codegen.beans.models.PdCurvesModel;
import com.ralnoro.risk.codegen.beans.models.TimeSeriesModel;
import com.ralnoro.risk.codegen.types.ModelFormType;
import com.ralnoro.risk.codegen.types.ModelResultVariableForm;
import com.ralnoro.risk.modimp.common.CollectionUtils;
import com.ralnoro.risk.modimp.domain.Interval;
import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.runinstance.reps.IntervalType;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * Constructs {@link AbstractModel} objects from a result set returned by a query against the {@code mim_model} table.
 */
public class ModelMapper implements RowMapper<AbstractModel>{
    
    /**
     * Column names used both here and by ModelRepMapper, which passes them through getFieldName.
     */
    public static final String MODEL_TABLE = "mim_model";
    public static final String MODEL_KEY_FIELD = "model_sk";
    public static final String MODEL_ID_FIELD = "model_id";
    public static final String MODEL_NAME_FIELD = "model_nm";
    public static final String MODEL_FORM_FIELD = "model_form_cd";
    public static final String MODEL_DESC_FIELD = "model_desc";
    public static final String MODEL_DEVELOPER_FIELD = "developer_nm";
    public static final String MODEL_CATEGORY_FIELD = "category_nm";
    public static final String MODEL_FROM_STATE_FIELD = "from_state";
    public static final String MODEL_TO_STATE_FIELD = "to_state";
    public static final String MODEL_RESULT_VAR_FORM_FIELD = "result_variable_form_cd";

    public static final String MODEL_FIT_STATES_FIELD = "fit_statistics";
    public static final String MODEL_DOCUMENTATION_FIELD = "documentation_link";
    public static final String MODEL_RESULT_VAR_NAME_FIELD = "result_variable_nm";
    public static final String MODEL_CREATED_DTTM_FIELD = "created_dttm";
    public static final String MODEL_CREATED_USER_FIELD = "created_user_id";
    public static final String MODEL_CODE_FIELD = "model_code";
    public static final String MODEL_DATE_INTERVAL_FIELD = "date_interval";
    /**
     * The risk factor form columns are read only for time series models.
     */
    public static final String MODEL_RISK_MODEL_FORM_SK_FIELD = "risk_factor_form_variable_sk";
    public static final String MODEL_RISK_MODEL_FORM_NAME_FIELD = "risk_factor_form_variable_nm";
    public static final String MODEL_BASELINE_STRATA_FIELD = "baseline_strata_variable_nm";
    public static final String MODEL_AGE_VAR_FIELD = "age_variable_nm";
    public static final String MODEL_CONST_VALUE_FIELD = "const_value";
    public static final String MODEL_EXTERNAL_ID_FIELD = "external_id";
    public static final String MODEL_MODELING_SYSTEM_SK_FIELD = "modeling_system_sk";
    public static final String MODEL_EM_FOLDER_FIELD = "em_model_folder";
    
    /**
     * Maps the current row of the {@link ResultSet} to a model of the kind given by its form code.
     */
    @Override
    public AbstractModel mapRow(ResultSet rs, int row) throws SQLException {
        // Read before the switch because the per-form readers take it as an argument.
        String modelId = JdbcUtil.getString(rs, MODEL_ID_FIELD);
        
        AbstractModel  built = null;
        
        // Initialize the model based on its kind
        String valueStr = JdbcUtil.getString(rs, MODEL_FORM_FIELD);
        // valueOf needs an exact match, so a NULL form code throws NullPointerException and an
        // unknown one IllegalArgumentException, before any model is built.
        final ModelFormType modelForm = parseModelFormType(valueStr);
        
        switch(modelForm){
            case external:
                // External models get only the common fields set after the switch.
                built = new ExternalModel();// read nothing more for external models
                break;
            case constant:
                built = readConstantModel(rs);
                break;
            case proportionalHazard:
                built = readHazardModel(rs,new HazardsModel(), modelId);
                break;
            case pdCurves:
                // PD curve models reuse the hazard reader, which works because PdCurvesModel is
                // passed where a HazardsModel is expected.
                built = readHazardModel(rs,new PdCurvesModel(), modelId);
                break;
            case emModel:
                built = readEnterpriseMinerModel(rs,new EnterpriseMinerModel(), modelId);
                break;
            case timeSeries:
                built = readTimeSeriesModel(rs,new TimeSeriesModel(), modelId);
                break;
                
            default:
                // Any form without its own case becomes a LinearModel that keeps the form, and
                // readLinearModel reads no further columns.
                built = readLinearModel(rs, new LinearModel(modelForm));
        }
        
        // From here on every model, whatever its subclass, receives the same common columns; a
        // NULL key reads as 0.
        built.setDBKey(rs.getInt(MODEL_KEY_FIELD));
        // The creation timestamp and user columns serve as the model's last-updated values.
        built.setLastUpdated(rs.getTimestamp(MODEL_CREATED_DTTM_FIELD));
        built.setLastUpdatedByUser(JdbcUtil.getString(rs, MODEL_CREATED_USER_FIELD));
        built.setModelId(modelId);
        String modelName = JdbcUtil.getString(rs, MODEL_NAME_FIELD);
        built.setName(modelName);
        built.setDesc(JdbcUtil.getString(rs, MODEL_DESC_FIELD));
        built.setDeveloper(JdbcUtil.getString(rs, MODEL_DEVELOPER_FIELD));
        built.setModelCategory(rs.getString(MODEL_CATEGORY_FIELD));
        
        String fromState = JdbcUtil.getString(rs, MODEL_FROM_STATE_FIELD);
        String toState = JdbcUtil.getString(rs, MODEL_TO_STATE_FIELD);
        
        built.setFromState(fromState);
        built.setToState(toState);
        
        String resultVarName = JdbcUtil.getString(rs, MODEL_RESULT_VAR_NAME_FIELD);
        // A blank or NULL result variable name leaves the model's own value in place.
        if (StringUtils.isNotBlank(resultVarName)) {
            built.setResultVariableName(resultVarName);
        }
        
        built.setFitStats(JdbcUtil.getString(rs, MODEL_FIT_STATES_FIELD));
        built.setDocUrl(JdbcUtil.getString(rs, MODEL_DOCUMENTATION_FIELD));
        
        String formType = JdbcUtil.getString(rs, MODEL_RESULT_VAR_FORM_FIELD);
        // Parsed with valueOf, so an unknown code throws; a null code is skipped, as ModelRepMapper
        // does for the same column.
        if (formType != null) {
            built.setResultVariableForm(parseModelResultVariableForm(formType));
        }
        
        String intervalString = JdbcUtil.getString(rs, MODEL_DATE_INTERVAL_FIELD);
        // Blank intervals are skipped; otherwise the string is normalised and looked up, and only
        // a non-null IntervalType is stored, as its toString form.
        if (StringUtils.isNotBlank(intervalString)) {
            IntervalType intervalType = parseIntervalType(intervalString);
            if (intervalType != null){
                built.setDateInterval(intervalType.toString());
            }
        }
       
        // getInt reports 0 for SQL NULL, so wasNull decides whether a modeling system key is set
        // at all.
        int modelingSystemSk = rs.getInt(MODEL_MODELING_SYSTEM_SK_FIELD);
        if (!rs.wasNull()) {
            built.setModelingSystemSk(modelingSystemSk);
        }
        
        built.setGeneratedCode(JdbcUtil.getString(rs, MODEL_CODE_FIELD));
        built.setExternalId(JdbcUtil.getString(rs, MODEL_EXTERNAL_ID_FIELD));
        
        return built;
    }
    
    /**
     * Only the constant value column is read for constant models; the shared fields are filled by
     * mapRow.
     */
    private ConstantModel readConstantModel(ResultSet rs) throws SQLException{
        ConstantModel constantModel = new ConstantModel();
        BigDecimal value = JdbcUtil.readSqlBigDecimal(rs, MODEL_CONST_VALUE_FIELD);
        constantModel.setValue(value);
        return constantModel;
    }
    
    private LinearModel readLinearModel(ResultSet rs, LinearModel built) throws SQLException{
        return built;
    }
    
    /**
     * Time series models also carry the risk factor form variable key and name; getInt turns a
     * NULL key into 0.
     */
    private LinearModel readTimeSeriesModel(ResultSet rs, TimeSeriesModel built, String modelId) throws SQLException{
        built.setRiskFactorFormVarKey(rs.getInt(MODEL_RISK_MODEL_FORM_SK_FIELD));
        
        String riskFactorName = JdbcUtil.getString(rs, MODEL_RISK_MODEL_FORM_NAME_FIELD);
        built.setRiskFactorFormVarName(riskFactorName);
        return built;
    }
    
    /**
     * Shared by the proportional hazard and PD curve forms, which both read baseline strata and
     * age variable names.
     */
    private HazardsModel readHazardModel(ResultSet rs, HazardsModel built, String modelId) throws SQLException{
        String baselineStrata = JdbcUtil.getString(rs, MODEL_BASELINE_STRATA_FIELD);
        built.setBaselineStrataVarName(baselineStrata);
        
        built.setHazardAgeVarName(JdbcUtil.getString(rs, MODEL_AGE_VAR_FIELD));
        
        return built;
    }
    
    private EnterpriseMinerModel readEnterpriseMinerModel(ResultSet rs, EnterpriseMinerModel built, String modelId) throws SQLException{
        
        // EnterpriseMinerModel reads only the em_model_folder column here.
        built.setEmModelFolder(JdbcUtil.getString(rs, MODEL_EM_FOLDER_FIELD));
        
        return built;
    }
    
    /**
     * Both parsers use valueOf, so matching is exact and case-sensitive.
     */
    private static ModelResultVariableForm parseModelResultVariableForm(String resultVariableFormString){
        return ModelResultVariableForm.valueOf(resultVariableFormString);
    }
    
    private static ModelFormType parseModelFormType(String modelForm){
        return ModelFormType.valueOf(modelForm);
    }
    
    /**
     * The interval string is first normalised by Interval.mapIntervalString, then matched to an
     * IntervalType ignoring case; the checked IllegalEnumValueException is rethrown unchecked, so
     * mapRow fails rather than storing no interval.
     */
    private static IntervalType parseIntervalType(String intervalString){
        try {
            
            intervalString = Interval.mapIntervalString(intervalString);
            
            return CollectionUtils.fromString(IntervalType.class, intervalString, CollectionUtils.CaseSensitivity.CASE_INSENSITIVE);
        } catch (CollectionUtils.IllegalEnumValueException e) {
            throw new RuntimeException(e);
        }
    }
}
