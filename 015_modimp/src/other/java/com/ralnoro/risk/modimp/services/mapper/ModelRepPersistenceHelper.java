/*
 * Writes imported model data through one shared NamedParameterJdbcTemplate: the model row, its
 * variables, the coefficients linking the two, the baseline hazard curves, and later updates that
 * resolve parent variable and risk factor form variable references. Insert statements are
 * assembled at run time from parallel column and parameter-name lists. The two key-generating
 * inserts store the new key back on the rep that was passed in. Calls need an order: a model's key
 * must exist before its variables, coefficients and curves are written, and parent variables must
 * already be stored before updateReferenecesToParentsInDB resolves them by name.
 */
package com.ralnoro.risk.modimp.services.mapper;

import com.ralnoro.risk.codegen.types.ModelFormType;
import com.ralnoro.risk.codegen.types.ModelResultVariableForm;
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
import java.util.ArrayList;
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
   * Each call inserts one link row between a model and a variable.
   */
  private static final String SAVE_COEFF_SQL =
      "INSERT INTO model_x_variable ( model_sk, variable_sk, coefficient ) VALUES (:modelKey, :variableKey, :coefficient)";

  /**
   * The subquery resolves the parent by name within the same model. When no variable matches, the
   * column becomes NULL, and more than one match makes the database reject the scalar subquery.
   */
  private static final String updateParentVariableIdSql = "UPDATE mim_variable set parent_variable_sk = (select variable_sk from mim_variable where variable_nm = :parentVarName and model_sk = :modelKey) where variable_sk = :variableKey";
  /**
   * Same lookup as above, but it writes the second parent column.
   */
  private static final String updateParentVariableId2Sql = "UPDATE mim_variable set parent_variable2_sk = (select variable_sk from mim_variable where variable_nm = :parentVarName and model_sk = :modelKey) where variable_sk = :variableKey";

  private final NamedParameterJdbcTemplate namedParameterJdbcTemplate;

  /**
   * No transaction is started here, so whether several calls succeed or fail together is left to
   * the caller.
   */
  public ModelRepPersistenceHelper(NamedParameterJdbcTemplate namedParameterJdbcTemplate) {
    this.namedParameterJdbcTemplate = namedParameterJdbcTemplate;
  }

  public void insertCoefficientsIntoDB(int modelSk, int variableSk, BigDecimal coefficient) {
    MapSqlParameterSource mgmSqlParameters = new MapSqlParameterSource();
    mgmSqlParameters.addValue("modelKey", modelSk);
    mgmSqlParameters.addValue("variableKey", variableSk);
    mgmSqlParameters.addValue("coefficient", coefficient);
    namedParameterJdbcTemplate.update(SAVE_COEFF_SQL, mgmSqlParameters);
  }

  /**
   * The rep is bound through BeanMapSqlParameterSource, so each named parameter is resolved from
   * the rep, except workGroupName. For example, a constant model that has a result variable form
   * and a blank result variable name adds model_form_cd, result_variable_form_cd, const_value and
   * work_group_nm, bound to formTypeCode, resultVariableFormTypeCode, constValue and
   * workGroupName.
   */
  public void insertModelBasicsIntoDB(ModelRep modelRep, String workingWorkGroup) {
    //Add basic columns
    String columns = " model_desc, model_id, model_nm, developer_nm, documentation_link, fit_statistics, from_state, to_state," + //
        " created_dttm, created_user_id, date_interval, category_nm, external_id, modeling_system_sk";

    String fields = " :description, :modelId, :name, :developer, :documentationLink, :fitStatistics, :fromState, :toState," + //
        " :createdTime, :createdBy, :interval, :category, :externalId, :modelingSystemId";

    // These two lists stay parallel: entry i of one pairs with entry i of the other, so any
    // addition must go to both in the same order.
    List<String> extraColumns = new ArrayList<String>();
    List<String> extraFields = new ArrayList<String>();

    //Add model type specific columns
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

    String resultVariableName = modelRep.getResultVariableName();
    if (StringUtils.isNotBlank(resultVariableName)) {
      extraColumns.add("result_variable_nm");
      extraFields.add("resultVariableName");
    }

    // A null form matches none of these branches, so only the form-independent extras are added.
    if (modelForm == ModelFormType.constant) {
      extraColumns.add("const_value");
      extraFields.add("constValue");
    }
    else if (modelForm == ModelFormType.proportionalHazard || modelForm == ModelFormType.pdCurves) {
      extraColumns.add("baseline_strata_variable_nm");
      extraFields.add("baselineStrataVariableName");

      extraColumns.add("age_variable_nm");
      extraFields.add("ageVariableName");
    }
    else if (modelForm == ModelFormType.emModel) {
      extraColumns.add("em_model_folder");
      extraFields.add("emModelFolder");

      extraColumns.add("model_code");
      extraFields.add("generatedCode");
    }
    else if (modelForm == ModelFormType.timeSeries) {
      // Both the name and the key of the risk factor form variable are written here.
      // updateModelRFVar can rewrite the key column later.
      extraColumns.add("risk_factor_form_variable_nm");
      extraColumns.add("risk_factor_form_variable_sk");

      extraFields.add("riskFactorFormVariableName");
      extraFields.add("riskFactorFormVariableId");
    }

    // Add work_group_nm column
    extraColumns.add("work_group_nm");
    extraFields.add("workGroupName");

    if (extraColumns.size() > 0) {
      columns = columns + ", " + StringUtils.join(extraColumns, ", ");
      fields = fields + ", " + SQLHelper.concatSqlParamNames(extraFields);
    }
    String sql = "insert into mim_model ( %s ) values ( %s )";
    sql = String.format(sql, columns, fields);

    BeanMapSqlParameterSource fileParameters = new BeanMapSqlParameterSource(modelRep);
    // The work group comes from the argument, not from the rep.
    fileParameters.addValue("workGroupName", workingWorkGroup);
    KeyHolder keyHolder = new GeneratedKeyHolder();
    fileParameters.registerSqlType("modelForm", java.sql.Types.VARCHAR);
    fileParameters.registerSqlType("resultVariableForm", java.sql.Types.VARCHAR);
    // The driver is asked to return the generated model_sk column. It is read back and set on the
    // rep so that later inserts can use it.
    namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { "model_sk" });
    int model_sk = SQLHelper.getKeyIntValue(keyHolder, "model_sk");
    modelRep.setId(model_sk);
  }

  /**
   * Writes one row per age and strata cell. Header 0 is skipped, and header i+1 names the strata
   * of value i. For example, headers [age, A, B] and a curve at age 5 with values [0.1, 0.2] give
   * the rows (model, A, 5, 0.1) and (model, B, 5, 0.2).
   */
  public void insertProportionalHazardCurves(int modelKey, HazardCurvesRep curves) {
    String columns = " model_sk";
    columns = columns + ", " + "strata_nm";
    columns = columns + ", " + "hazard_age";
    columns = columns + ", " + "hazard_value";

    final String keyParam = "modelKey";
    final String strataNameParam = "strataName";
    final String hazardAgeParam = "hazardAge";
    final String hazardValueParam = "hazardValue";
    String fields = SQLHelper.concatSqlParamNames(keyParam, strataNameParam, hazardAgeParam, hazardValueParam);

    String sql = "insert into hazards_model_baseline ( %s ) values ( %s )";
    sql = String.format(sql, columns, fields);
    List<String> headers = curves.getHeader();
    HazardAgeBasedValuesRep[] hazardValues = curves.getAllAgeBasedHazardValues();
    for (HazardAgeBasedValuesRep curve : hazardValues) {
      List<BigDecimal> ageValues = curve.getHazardValues();
      // A curve with more values than strata headers stops the import with MimDataImportException,
      // and rows already sent for earlier curves are not undone here. Fewer values than headers is
      // accepted; the extra headers are ignored.
      if (headers.size() < (ageValues.size() + 1)) {
        String message = Messages.getString("ModelRepPersistenceHelper.Error.StrataNameCountMismatch.txt");
        log.error(message);
        throw new MimDataImportException(message);
      }

      List<SqlParameterSource> hazardSqlParametersList = new ArrayList<SqlParameterSource>(ageValues.size());
      for (int i = 0; i < ageValues.size(); i++) {
        BigDecimal ageValue = ageValues.get(i);
        String strataName = headers.get(i + 1);
        // This keeps the stored strata name from ever being empty or NULL.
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
      // One batch is sent per curve, which means per age.
      namedParameterJdbcTemplate.batchUpdate(sql, hazardSqlParametersList.toArray(new SqlParameterSource[0]));
    }
  }

  /**
   * Needs the variable's id and owner model id already set. A null parent name matches no row in
   * the subquery, so that parent column is set to NULL.
   */
  public void updateReferenecesToParentsInDB(VariableRep variableRep) {
    MapSqlParameterSource paramMap = new MapSqlParameterSource();
    paramMap.addValue("parentVarName", variableRep.getParentVariableName());
    paramMap.addValue("variableKey", variableRep.getId());
    paramMap.addValue("modelKey", variableRep.getOwnerModelId());
    namedParameterJdbcTemplate.update(updateParentVariableIdSql, paramMap);

    paramMap = new MapSqlParameterSource();
    paramMap.addValue("parentVarName", variableRep.getParentVariableName2());
    paramMap.addValue("variableKey", variableRep.getId());
    paramMap.addValue("modelKey", variableRep.getOwnerModelId());
    namedParameterJdbcTemplate.update(updateParentVariableId2Sql, paramMap);
  }

  /**
   * Sets the risk factor form variable key on an existing model row. A null model index matches no
   * row, so nothing is updated.
   */
  public void updateModelRFVar(Integer modelIdx, Integer riskFactorFormVarIdx) {
    String sql = "update mim_model set risk_factor_form_variable_sk = :rfFormVarSk where model_sk = :modelSk";
    MapSqlParameterSource paramMap = new MapSqlParameterSource();
    paramMap.addValue("modelSk", modelIdx);
    paramMap.addValue("rfFormVarSk", riskFactorFormVarIdx);
    namedParameterJdbcTemplate.update(sql, paramMap);
  }

  /**
   * VariableRepInsertMapper fills the column list, the parameter names and their values. The
   * generated key column named by VARIABLE_KEY_FIELD is read back and set on the same var object,
   * which is then returned.
   */
  public VariableRep insertVarToDB(VariableRep var) {
    VariableRepInsertMapper mapper = new VariableRepInsertMapper();

    MapSqlParameterSource fileParameters = new MapSqlParameterSource();
    List<String> columns = new ArrayList<String>();
    List<String> keys = new ArrayList<String>();

    mapper.fillInsertSqlMaps(var, columns, keys, fileParameters);

    String sql = "INSERT INTO mim_variable (%s) values (%s)";
    String columnStr = getCommaSeparatedList(columns);
    String keyStr = getCommaSeparatedList(keys);
    sql = String.format(sql, columnStr, keyStr);

    KeyHolder keyHolder = new GeneratedKeyHolder();
    namedParameterJdbcTemplate.update(sql, fileParameters, keyHolder, new String[] { VariableMapper.VARIABLE_KEY_FIELD });

    Integer variableKey = SQLHelper.getKeyIntValue(keyHolder, VariableMapper.VARIABLE_KEY_FIELD);
    var.setId(variableKey);

    return var;
  }

  /**
   * An empty list yields an empty string.
   */
  private static String getCommaSeparatedList(List<?> s) {
    return StringUtils.join(s, ", ");
  }

}
