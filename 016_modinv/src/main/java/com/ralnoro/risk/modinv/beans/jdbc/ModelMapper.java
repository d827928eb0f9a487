/*
 * Turns one row of the model table into a model bean for Spring JDBC. mapRow reads the form code,
 * builds the matching model subtype through one of the private read helpers, then fills the
 * attributes every form shares, checking name-like values with ImportHelper.checkValidSasName. The
 * readFromDBFlag field is read by mapRow, the time-series and hazard readers and
 * loadCustomAttributes. When true, they read keys, audit columns, the risk-factor key and the
 * hazard age variable; when false, they read the custom attribute columns instead. Bad values
 * surface as a RuntimeException wrapping an ImportModelsException with an MimErrorType, so callers
 * must look at the cause.
 */
package com.ralnoro.risk.modinv.beans.jdbc;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.beans.models.ConstantModel;
import com.ralnoro.risk.modinv.beans.models.ExternalModel;
import com.ralnoro.risk.modinv.beans.models.HazardsModel;
import com.ralnoro.risk.modinv.beans.models.LinearModel;
import com.ralnoro.risk.modinv.beans.models.TimeSeriesModel;
import com.ralnoro.risk.modinv.common.CollectionUtils;
import com.ralnoro.risk.modinv.rest.reps.types.IntervalType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;
import com.ralnoro.risk.modinv.services.ImportModelsException;
import com.ralnoro.risk.modinv.services.MimErrorType;
import com.ralnoro.risk.modinv.util.Messages;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

/**
 * Map Mim_Model table columns to model bean. Some columns are required, some are optional.
 * 
 * This mapper also checks for valid SAS names (if defined). If SAS name is invalid, then it will
 * throw properly defined errors.
 * 
 * DB keys and audit fields are only read when readFromDBFlag is set.
 */
public class ModelMapper extends LoadBaseMapper implements RowMapper<AbstractModel> {

    /**
     * Passed as the table argument of every readSqlString and readSqlBigDecimal call and placed
     * into each error message built here.
     */
    public static final String MODEL_TABLE   = "mim_model";
    
    // attribute fields
    public static final String MODEL_KEY_FIELD                = "model_sk"; // mim_model
    public static final String MODEL_ID_FIELD                 = "model_id"; // mim_model
    public static final String MODEL_NAME_FIELD               = "model_nm"; // mim_model

    public static final String MODEL_FORM_FIELD               = "model_form_cd"; 
    public static final String MODEL_DESC_FIELD               = "model_desc";
    public static final String MODEL_DEVELOPER_FIELD          = "developer_nm";
    public static final String MODEL_FROM_STATE_FIELD         = "from_state";
    public static final String MODEL_TO_STATE_FIELD           = "to_state";
    public static final String MODEL_RESULT_VAR_FORM_FIELD    = "result_variable_form_cd";
    public static final String MODEL_FIT_STATES_FIELD         = "fit_statistics";  // mim_model
    public static final String MODEL_DOCUMENTATION_FIELD      = "documentation_link";
    public static final String MODEL_RESULT_VAR_NAME_FIELD    = "result_variable_nm";    

    // Audit fields, only read when readFromDBFlag is set.
    public static final String MODEL_CREATED_DTTM_FIELD       = "created_dttm";
    public static final String MODEL_CREATED_USER_FIELD       = "created_user_id";


    public static final String MODEL_DATE_INTERVAL_FIELD      = "date_interval";   // mim_model
    public static final String MODEL_RISK_MODEL_FORM_SK_FIELD   = "risk_factor_form_variable_sk";
    public static final String MODEL_RISK_MODEL_FORM_NAME_FIELD = "risk_factor_form_variable_nm";
    public static final String MODEL_BASELINE_STRATA_FIELD    = "baseline_strata_variable_nm";
    public static final String MODEL_AGE_VAR_FIELD            = "age_variable_nm";
    public static final String MODEL_CONST_VALUE_FIELD        = "const_value";

    
    // Custom fields.
    public static final String MODEL_CUST_VERSION_FIELD           = "version";
    /**
     * Each custom column name is both the column that is read and the key under which
     * setReadCustomAttribute stores its value, so loadCustomAttributes looks the execution type up
     * by this same constant.
     */
    public static final String MODEL_CUST_BUSINESS_MODEL_ID_FIELD = "businessModelId";
    public static final String MODEL_CUST_BUSINESS_UNIT_FIELD     = "businessUnit";
    public static final String MODEL_CUST_MODEL_CATEGORY_FIELD    = "modelCategory";
    public static final String MODEL_CUST_SOURCE_TYPE_FIELD       = "sourceType";
    public static final String MODEL_CUST_PARENT_MODEL_ID_FIELD   = "modelDependencies";
    public static final String MODEL_CUST_MODEL_EXECUTION_TYPE_FIELD = "modelExecutionType";
    public static final String MODEL_CUST_CODE_LOCATION_FIELD     = "codeLocation";
    /**
     * A column value rather than a column name: an execution type equal to this text, ignoring
     * case, makes codeLocation a required column.
     */
    public static final String SAS_SCRIPT_EXECUTION_TYPE          = "sasScript";
    public static final String MODEL_CUST_LOAD_HISTORY_FLAG_FIELD = "loadHistoryFlag";

    
    /**
     * Package-private and true by default; it is read on every row, so set it before any rows are
     * mapped.
     */
    boolean readFromDBFlag = true;
    
    /**
     * Default = true to read DB keys and audit columns.
     * When false, those columns are skipped and custom attributes are read instead.
     * @param readFromDBEnabled whether to read DB keys and audit columns
     */
    @SuppressWarnings("nls")
    public void setReadFromDBFlag(boolean readFromDBEnabled) {
        readFromDBFlag = readFromDBEnabled;
    }
    
    @SuppressWarnings("nls")
    public boolean getReadFromDBFlag() {
        return readFromDBFlag;
    }
 
    /**
     * Returned model may have more required columns than simple textual models.
     * 
     */
    @SuppressWarnings("nls")
    @Override
    public AbstractModel mapRow(ResultSet rs, int row) throws SQLException 
    {
        // The id is required and checked first, so a bad id fails before the form code is looked
        // at, and the id is formatted into the message.
        String modelId = readSqlString(rs, MODEL_ID_FIELD, true, MODEL_TABLE);
        ImportHelper.checkValidSasName(modelId, String.format(Messages.getString("MimLoadData.error.badModelId.fmt"), modelId));

        AbstractModel model = null;
        String valueStr = readSqlString(rs, MODEL_FORM_FIELD, true, MODEL_TABLE);

        // Matched case-insensitively by CollectionUtils.fromString; unknown text is rethrown as
        // BAD_IMPORT_COLUMN_VALUE listing every ModelFormType value.
        ModelFormType modelForm = parseModelFormType(valueStr);
        // external yields a bare ExternalModel, constant reads const_value, proportionalHazard and
        // timeSeries read their own extra columns, and any other form becomes a LinearModel that
        // carries the parsed form.
        switch (modelForm){
        case external:
            model = new ExternalModel();
            break;
        case constant:
            model = readConstantModel(rs);
            break;
        case proportionalHazard:
            model = readHazardModel(rs,  new HazardsModel(), modelId);
            break;
        case timeSeries:
            model = readTimeSeriesModel(rs, new TimeSeriesModel(), modelId);
            break;
        default:
            model = readLinearModel(rs, new LinearModel(modelForm));
            break;
        }
        
        // The last-updated fields are filled from the created timestamp and created user columns,
        // and the user column is read as required.
        if (getReadFromDBFlag()) {
            model.setDBKey(rs.getInt(MODEL_KEY_FIELD));
            model.setLastUpdated(rs.getTimestamp(MODEL_CREATED_DTTM_FIELD));
            model.setLastUpdatedByUser(readSqlString(rs, MODEL_CREATED_USER_FIELD, true, MODEL_TABLE));
        }
        
        // The id is set before the name so that a blank name can fall back to it below.
        model.setModelId(modelId);
        String modelName  = readSqlString(rs, MODEL_NAME_FIELD, false, MODEL_TABLE);
        
        // Null, empty or whitespace-only names take the id, which already passed the SAS name
        // check, so only a supplied name is checked again.
        if (StringUtils.isBlank(modelName)) {
            modelName = model.getModelId();
        }else{
            ImportHelper.checkValidSasName(modelName, String.format(Messages.getString("MimLoadData.error.badModelName.fmt"), modelName, modelId));
        }
        model.setName(modelName);
        model.setDesc(readSqlString(rs, MODEL_DESC_FIELD, false, MODEL_TABLE));
        model.setDeveloper(readSqlString(rs, MODEL_DEVELOPER_FIELD, false, MODEL_TABLE));
  
        // Each state is optional, but a supplied one must be a valid SAS name.
        String fromState = readSqlString(rs, MODEL_FROM_STATE_FIELD, false, MODEL_TABLE);
        if (StringUtils.isNotBlank(fromState)){
            ImportHelper.checkValidSasName(fromState, String.format(Messages.getString("MimLoadData.error.badModelStateName.fmt"), modelName, fromState));
        }
        String toState = readSqlString(rs, MODEL_TO_STATE_FIELD, false, MODEL_TABLE);
        if (StringUtils.isNotBlank(toState)){
            ImportHelper.checkValidSasName(toState, String.format(Messages.getString("MimLoadData.error.badModelStateName.fmt"), modelName, toState));
        }
        // The states must be given together: from "A" with a blank to gives true != false and
        // throws BAD_MODEL, while two blanks give false != false and pass, storing both as read.
        if (StringUtils.isNotBlank(fromState) != StringUtils.isNotBlank(toState)){
            String errMsg = String.format(Messages.getString("MimLoadData.error.invalidFromAndToStates.fmt"), modelName);
            throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_MODEL, errMsg));
        }
        model.setFromState(fromState);
        model.setToState(toState);

        String resultVarName  = readSqlString(rs, MODEL_RESULT_VAR_NAME_FIELD, false, MODEL_TABLE);  
        // Only a non-blank name is set, so otherwise the model keeps whatever result variable name
        // it already had.
        if (StringUtils.isNotBlank(resultVarName)) {
            ImportHelper.checkValidSasName(resultVarName, String.format(Messages.getString("MimLoadData.error.badResultVariableName.fmt"), resultVarName, modelId));
            model.setResultVariableName(resultVarName);
        }
        
        model.setFitStats(readSqlString(rs, MODEL_FIT_STATES_FIELD, false, MODEL_TABLE));
        model.setDocUrl(readSqlString(rs, MODEL_DOCUMENTATION_FIELD, false, MODEL_TABLE));

        // Required, and parsed case-insensitively the same way as the form code.
        String formType = readSqlString(rs, MODEL_RESULT_VAR_FORM_FIELD, true,  MODEL_TABLE);
        model.setResultVariableForm(parseModelResultVariableForm(formType));

        // time series models are required to have a date interval
        String intervalString = readSqlString(rs, MODEL_DATE_INTERVAL_FIELD, (model instanceof TimeSeriesModel), MODEL_TABLE);
        if (StringUtils.isNotBlank(intervalString)){
            IntervalType intervalType = parseIntervalType(intervalString);
            if (intervalType != null){
                // The parsed constant's toString is stored, not the raw column text.
                model.setDateInterval(intervalType.toString());
            }
        }
        // Runs last, after every shared field has been set on the finished model.
        loadCustomAttributes(rs, model);
        
        return model;
    }
 
    private ConstantModel readConstantModel(ResultSet rs) throws SQLException
    {
        ConstantModel constantModel = new ConstantModel();
        // The constant value is read as a required decimal column.
        BigDecimal value = readSqlBigDecimal(rs, MODEL_CONST_VALUE_FIELD, true, MODEL_TABLE);
        constantModel.setValue(value);
        return constantModel;
    }
    
    
    /**
     * Returns m unchanged; readTimeSeriesModel and readHazardModel pass their model through it
     * before reading their own columns.
     */
    private LinearModel readLinearModel(ResultSet rs, LinearModel m) throws SQLException
    {

        // placeholder.  No extra work required at this time
        
        return m;
    }
    
    
    /**
     * Declared to return LinearModel but returns the same TimeSeriesModel it was given; the
     * risk-factor key is read only with the flag set, while the name is always required and
     * checked.
     */
    private LinearModel readTimeSeriesModel(ResultSet rs, TimeSeriesModel m, String modelId)  throws SQLException
    {
        readLinearModel(rs, m);
        
        if (getReadFromDBFlag()) {
            m.setRiskFactorFormVarKey(rs.getInt(MODEL_RISK_MODEL_FORM_SK_FIELD));       
        }
        String riskFactorName = readSqlString(rs, MODEL_RISK_MODEL_FORM_NAME_FIELD, true, MODEL_TABLE);
        ImportHelper.checkValidSasName(riskFactorName, String.format(Messages.getString("MimLoadData.error.badRiskFactorFormName.fmt"), riskFactorName, modelId));
        m.setRiskFactorFormVarName(riskFactorName);
        
        return m;
    }
    
    
    private HazardsModel readHazardModel(ResultSet rs, HazardsModel m, String modelId)  throws SQLException
    {
        readLinearModel(rs, m);
       
        // The strata name is stored even when blank, but the SAS check runs only on a non-blank
        // value.
        String baselineStrata = readSqlString(rs, MODEL_BASELINE_STRATA_FIELD, false, MODEL_TABLE);
        m.setBaselineStrataVarName(baselineStrata);
        if (StringUtils.isNotBlank(baselineStrata)){
            ImportHelper.checkValidSasName(baselineStrata, String.format(Messages.getString("MimLoadData.error.badBaselineStrata.fmt"), baselineStrata, modelId));
        }
     
        // The age variable is required but read only with the flag set, so loads of custom
        // attributes leave it unset.
        if (readFromDBFlag) {
            m.setHazardAgeVarName(readSqlString(rs, MODEL_AGE_VAR_FIELD, true, MODEL_TABLE));
        }
        
        return m;
    }

    
    @SuppressWarnings("nls")
    private void loadCustomAttributes(ResultSet rs, AbstractModel model) throws SQLException
    {
        // custom attributes are only read when not reading from the DB
        if (!readFromDBFlag) {
            setReadCustomAttribute(MODEL_CUST_VERSION_FIELD, rs, model, false);
            setReadCustomAttribute(MODEL_CUST_BUSINESS_MODEL_ID_FIELD, rs, model, false);
            setReadCustomAttribute(MODEL_CUST_BUSINESS_UNIT_FIELD, rs, model, false);
            setReadCustomAttribute(MODEL_CUST_MODEL_CATEGORY_FIELD, rs, model, false);
            setReadCustomAttribute(MODEL_CUST_SOURCE_TYPE_FIELD, rs, model, false);
            setReadCustomAttribute(MODEL_CUST_PARENT_MODEL_ID_FIELD, rs, model, false);
            setReadCustomAttribute(MODEL_CUST_SOURCE_TYPE_FIELD, rs, model, false);
            setReadCustomAttribute(MODEL_CUST_LOAD_HISTORY_FLAG_FIELD, rs, model, false);
            setReadCustomAttribute(MODEL_CUST_MODEL_EXECUTION_TYPE_FIELD, rs, model, false);
            
            // The execution type must already be stored by the reads above so that its value can
            // decide whether codeLocation is required; "SASSCRIPT" also matches because case is
            // ignored.
            String exeType = model.getCustAttribute(MODEL_CUST_MODEL_EXECUTION_TYPE_FIELD);
            boolean isRequired = false;
            if (exeType != null && exeType.equalsIgnoreCase(SAS_SCRIPT_EXECUTION_TYPE)) {
                isRequired = true;
            }
            setReadCustomAttribute(MODEL_CUST_CODE_LOCATION_FIELD, rs, model, isRequired);
        }
    }
    
    
    /**
     * Forwards isRequired to readSqlString. A non-blank value is stored under the column name, a
     * blank one is dropped, and a blank one for a required column throws BAD_MODEL naming the
     * table and column.
     */
    private void setReadCustomAttribute(String columnName, ResultSet rs, AbstractModel model, boolean isRequired) throws SQLException
    {
        String columnValue = readSqlString(rs, columnName, isRequired, MODEL_TABLE);
        if (StringUtils.isNotBlank(columnValue)) {
            model.addCustAttribute(columnName, columnValue);
        }else if (isRequired) {
            String errMsg = String.format(Messages.getString("MimLoadData.error.missingColumnValue.fmt"), MODEL_TABLE, columnName);
            throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_MODEL, errMsg));
        }
    }
    
 
    /**
     * Turns the text into a ModelResultVariableForm constant, ignoring case.
     */
    private static ModelResultVariableForm parseModelResultVariableForm(String resultVariableFormString)
    {
        try {
            return CollectionUtils.fromString(ModelResultVariableForm.class,
                    resultVariableFormString,
                    CollectionUtils.CaseSensitivity.CASE_INSENSITIVE);
        } catch (CollectionUtils.IllegalEnumValueException e) {
            // The message carries the rejected text, the table, the column and the full list of
            // allowed values from Arrays.toString, so the user sees the valid domain.
            String errMsg = String.format(Messages.getString("MimLoadData.error.invalidColumnValueWithDomain.fmt"), resultVariableFormString, MODEL_TABLE, MODEL_RESULT_VAR_FORM_FIELD, Arrays.toString(ModelResultVariableForm.values()));
            throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_IMPORT_COLUMN_VALUE, errMsg));
        }
    }
    
    
    /**
     * Turns the model_form_cd text into a ModelFormType constant, ignoring case.
     */
    private static ModelFormType parseModelFormType(String modelForm) {
        try {
            return CollectionUtils.fromString(ModelFormType.class,
                    modelForm,
                    CollectionUtils.CaseSensitivity.CASE_INSENSITIVE);
        }
        catch (CollectionUtils.IllegalEnumValueException e) {
            String errMsg = String.format(Messages.getString("MimLoadData.error.invalidColumnValueWithDomain.fmt"), modelForm, MODEL_TABLE, MODEL_FORM_FIELD, Arrays.toString(ModelFormType.values()));
            throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_IMPORT_COLUMN_VALUE, errMsg));
        }
    }
    
    
    /**
     * Turns the date interval text into an IntervalType constant, ignoring case.
     */
    @SuppressWarnings("nls")
    private static IntervalType parseIntervalType(String intervalString)
    {
        try {
            return CollectionUtils.fromString(IntervalType.class, intervalString, CollectionUtils.CaseSensitivity.CASE_INSENSITIVE);
        }
        catch (CollectionUtils.IllegalEnumValueException e) {
            // Unknown interval text is reported as BAD_IMPORT_COLUMN_VALUE with every IntervalType
            // value listed; mapRow only calls this for non-blank text.
            String errMsg = String.format(Messages.getString("MimLoadData.error.invalidColumnValueWithDomain.fmt"), intervalString, MODEL_TABLE, MODEL_DATE_INTERVAL_FIELD, Arrays.toString(IntervalType.values()));
            throw new RuntimeException(new ImportModelsException(MimErrorType.BAD_IMPORT_COLUMN_VALUE, errMsg));
        }
    }
}
