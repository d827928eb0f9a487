/*
 * Writes a model and its input variables into relational tables, and reads a stored model back
 * into its bean form. The write path starts at the static writeToDB. It finds or creates the
 * category row, inserts the model row, and reuses or creates variable_definition rows by name. It
 * then inserts one model_input_variable row per variable plus its line item links, and finally
 * turns parent names into parent keys with batch updates. The read path starts at readFullModel:
 * it loads the visible model row into the subclass that matches its form code, loads the variables
 * with their line item keys, and links each variable to its parents. Each public call builds a
 * fresh instance, so the fields only carry state through that one call.
 */
package com.ralnoro.stress.jdbc.mapper;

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
import com.ralnoro.stress.rest.services.BaseService;
import com.ralnoro.stress.rest.services.IAccessControlService;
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

/**
 * Utility class responsible for persisting models to the database.
 */
public class ModelPersistor {

    /**
     * Column names are kept lower case because the same string names the SQL column, the
     * generated-key column requested on insert, and the key used to read that value back from the
     * key holder map.
     */
    private static final String MODCOL_KEY = "model_definition_sk".toLowerCase();

    private static final String MODCOL_ID = "model_id".toLowerCase();

    private static final String MODCOL_NAME = "model_nm".toLowerCase();

    private static final String MODCOL_FORM = "model_form_cd".toLowerCase();

    private static final String MODCOL_DESC = "model_desc".toLowerCase();

    private static final String MODCOL_DEVELOPER = "developer_nm".toLowerCase();

    private static final String MODCOL_RESULT_VAR_FORM = "result_variable_form_cd".toLowerCase();

    private static final String MODCOL_FIT_STATS = "fit_statistics_txt".toLowerCase();

    private static final String MODCOL_DOC_URL = "documentation_link_txt".toLowerCase();

    private static final String MODCOL_RESULT_VAR_NAME = "result_variable_nm".toLowerCase();

    private static final String MODCOL_CREATED_DTTM = "created_dttm".toLowerCase();

    private static final String MODCOL_CREATED_USER = "created_user_id".toLowerCase();

    private static final String MODCOL_DATE_INTERVAL = "date_interval_cd".toLowerCase();

    private static final String MODCOL_RISK_MODEL_FORM_VAR_KEY = "risk_factor_form_variable_sk".toLowerCase();

    private static final String MODCOL_RISK_MODEL_FORM_VAR_NAME = "risk_factor_form_variable_nm".toLowerCase();

    private static final String MODCOL_VERSION = "model_version_txt".toLowerCase();
    
    private static final String MODCOL_BUSINESS_UNIT = "business_unit_txt".toLowerCase();
    
    private static final String MODCOL_SOURCE_TYPE = "source_type_txt".toLowerCase();
    
    private static final String MODCOL_DEPENDENCIES = "model_dependency_txt".toLowerCase();

    private static final String MODCOL_MODEL_EXECUTION_TYPE = "execution_type_cd".toLowerCase();

    private static final String MODCOL_LOAD_HISTORY_FLAG = "load_history_flg".toLowerCase();

    private static final String MODCOL_CODE_LOCATION = "model_code_location_txt".toLowerCase();

    /**
     * This column comes from the category_definition table joined in getQuerySql, not from
     * model_definition, and only ModelMapper reads it.
     */
    private static final String MODCOL_CATEGORY_NAME = "category_definition_nm";

    /**
     * This is the same column name as MODCOL_KEY. Here it is the model_input_variable column that
     * ties each variable row to its model row.
     */
    private static final String VARCOL_MODEL_KEY = "model_definition_sk".toLowerCase();

    /**
     * Links a per-model variable row to the shared variable_definition row that holds the name and
     * description. Several models may point at one definition.
     */
    private static final String VARCOL_VAR_DEF_KEY = "variable_definition_sk".toLowerCase();

    /**
     * Generated key of the per-model variable row. On read it becomes the variable's DbKey, which
     * the parent-key updates and the line item link table use.
     */
    private static final String VARCOL_VAR_KEY = "model_input_variable_sk".toLowerCase();

    private static final String VARCOL_NAME = "variable_nm".toLowerCase();

    /**
     * When read back for a linear model, a null coefficient keeps the variable out of the model's
     * coefficient list.
     */
    private static final String VARCOL_COEF = "coefficient_val".toLowerCase();

    private static final String VARCOL_TYPE_CD = "variable_type_cd".toLowerCase();

    private static final String VARCOL_DATA_TYPE = "data_type_cd".toLowerCase();

    private static final String VARCOL_CALC_TYPE = "calculation_type_cd".toLowerCase();

    private static final String VARCOL_DESC = "variable_desc".toLowerCase();

    private static final String VARCOL_FUNCTION_TYPE = "function_type_cd".toLowerCase();

    private static final String VARCOL_LAG_COUNT = "lag_count_no".toLowerCase();

    /**
     * Written as NULL on insert, then filled by updateKeysForOneParentVars or
     * updateKeysForTwoParentVars once every row of the model has a key.
     */
    private static final String VARCOL_PARENT_VAR_KEY = "parent_variable_sk".toLowerCase();

    private static final String VARCOL_PARENT_VAR_NAME = "parent_variable_nm".toLowerCase();

    private static final String VARCOL_BIN_DEF = "bin_definition_txt".toLowerCase();

    private static final String VARCOL_CONSTANT = "constant_val".toLowerCase();

    /**
     * Written only for piecewise linear variables; other rows get NULL.
     */
    private static final String VARCOL_PWL_GROUP_ID = "pwl_group_id".toLowerCase();

    private static final String VARCOL_VAR_EXPR = "variable_expression_txt".toLowerCase();

    private static final String VARCOL_VAR_EXPR2 = "variable_expression2_txt".toLowerCase();

    private static final String VARCOL_KNOT1 = "knot1_val".toLowerCase();

    /**
     * Only piecewise 2d rows get a value here, through updateKeysForTwoParentVars.
     */
    private static final String VARCOL_PARENT_VAR_KEY2 = "parent_variable2_sk".toLowerCase();

    private static final String VARCOL_PARENT_VAR_NAME2 = "parent_variable2_nm".toLowerCase();

    private static final String VARCOL_KNOT2 = "knot2_val".toLowerCase();

    /**
     * Stored as the text "1" or "0" and read back with getBoolean.
     */
    private static final String VARCOL_CROSS_CLASS_FLAG = "cross_class_variable_flg".toLowerCase();

    /**
     * Model being written. writeModelBasics stores its generated key on it, and the parent-key
     * update setters read that key.
     */
    private AbstractModel model;

    private JdbcTemplate jdbcTemplate;

    /**
     * Set only by the read entry point. It supplies the workgroup visibility clause for the model
     * query.
     */
    private IAccessControlService accessControlService;

    /**
     * Built from jdbcTemplate's data source at the start of the instance writeToDB.
     * writeModelCategory, writeModelBasics and fetchVarNameDefKeys need it, so they work only
     * after that step.
     */
    private NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    /**
     * Copy of the key set of invarToHierLiKeys. Its order fixes which variable each batch index of
     * the model_input_variable insert binds.
     */
    private List<AbstractVar> vars;

    /**
     * Maps each input variable to its line item keys. A null or empty list means no link rows are
     * written for that variable.
     */
    private Map<AbstractVar, List<String>> invarToHierLiKeys;

    /** Work variable */
    private int modelKey;
    
    /** Code to store in raw format */
    private String storedCode;

    /**
     * Instances come only from the static entry points, so each write or read gets its own field
     * state.
     */
    private ModelPersistor() {
        // force use via static method.
    }

    /**
     * Every key of invarToHierLiKeys becomes one model variable row, so the map must be non-null
     * and hold all variables. Returns the generated model_definition key.
     */
    public static int writeToDB(AbstractModel model, Map<AbstractVar, List<String>> invarToHierLiKeys,
        JdbcTemplate jdbcTemplate, String storedCode)
            throws SQLException {
        ModelPersistor mp = new ModelPersistor();
        mp.model = model;
        mp.invarToHierLiKeys = invarToHierLiKeys;
        mp.vars = new ArrayList<AbstractVar>(invarToHierLiKeys.keySet());
        mp.jdbcTemplate = jdbcTemplate;
        mp.storedCode = storedCode;
        return mp.writeToDB();
    }

    /**
     * The order of steps matters. The model row must exist first so its key can go into the
     * variable rows. insertVars returns re-read variables that carry row keys, and
     * setVarReferences needs those keys to resolve parent names.
     */
    private int writeToDB() throws SQLException {
        namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
        writeModelBasics();

        int modelKey = model.getDBKey();
        Map<String, AbstractVar> varNameToInsertedVar = insertVars(modelKey);
        setVarReferences(modelKey, varNameToInsertedVar);

        return modelKey;
    }

    /**
     * Updates the created date by/on attributes of the model, then persists
     * the model to the database.
     */
    private void writeModelBasics() {
        // The category is resolved first because its key is one of the model row's columns.
        int catsk = writeModelCategory();
        // The timestamp and user are set on the bean before the insert, so the stored created
        // values match the bean. This needs a current session that has a user.
        model.setLastUpdated(new Timestamp(System.currentTimeMillis()));
        RiskUser user = RiskSessionHolder.getSession().getUser();
        model.setLastUpdatedByUser(user.getName());

        // Only time-series models store a risk factor form variable name; all other forms insert
        // NULL.
        String varName = (model instanceof TimeSeriesModel)
            ? ((TimeSeriesModel) model).getRiskFactorFormVarName() : null;
        String varForm = model.getResultVariableForm() == null ? null
            : model.getResultVariableForm().toString();

        String sql = "INSERT INTO model_definition"
            + " ( " + MODCOL_ID + ", " + MODCOL_NAME + ", " + MODCOL_FORM
            + ", " + MODCOL_DESC + ", " + MODCOL_CREATED_USER + ", "
            + MODCOL_CREATED_DTTM + ", " + MODCOL_DATE_INTERVAL
            + ", " + MODCOL_VERSION + ", " + MODCOL_MODEL_EXECUTION_TYPE
            + ", " + MODCOL_CODE_LOCATION + ", " + MODCOL_LOAD_HISTORY_FLAG + ", "
            + MODCOL_DEVELOPER + ", "
            + MODCOL_RISK_MODEL_FORM_VAR_KEY + ", "
            + MODCOL_RISK_MODEL_FORM_VAR_NAME + ", "
            + MODCOL_RESULT_VAR_FORM + ", " + MODCOL_RESULT_VAR_NAME + ", "
            + MODCOL_FIT_STATS + ", " + MODCOL_DOC_URL + ", " + "category_definition_sk"
            + ", " + MODCOL_BUSINESS_UNIT + ","
            + MODCOL_SOURCE_TYPE + "," + MODCOL_DEPENDENCIES
            + ", model_code_txt"
            + ") VALUES ( :modelId, :name, :modelForm, :desc, :lastUpdatedByUser, :lastUpdated, "
            + " :dateInterval, :modelVersion, :executionType, :codeLocation, :loadHistory, "
            + " :developer, :rffsk, :varName, :varForm, :resultVariableName, "
            + " :fitStats, :docUrl, :catsk, :businessUnit,:sourceType,:modelDependencies, :storedCode)";

        MapSqlParameterSource params = new MapSqlParameterSource();
        KeyHolder keyHolder = new GeneratedKeyHolder();

        params.addValue("modelId", model.getModelId(), Types.VARCHAR);
        params.addValue("name", model.getName(), Types.VARCHAR);
        params.addValue("modelForm", model.getModelForm().toString(), Types.VARCHAR);
        params.addValue("desc", model.getDesc(), Types.VARCHAR);
        params.addValue("lastUpdatedByUser", model.getLastUpdatedByUser(), Types.VARCHAR);
        params.addValue("lastUpdated", model.getLastUpdated(), Types.TIMESTAMP);
        params.addValue("dateInterval", model.getDateInterval(), Types.VARCHAR);
        // Utils.toPersistedVersion converts the version for storage, and ModelMapper applies
        // Utils.fromPersistedVersion when reading it back.
        params.addValue("modelVersion", Utils.toPersistedVersion(model.getModelVersion()), Types.VARCHAR);
        params.addValue("executionType", model.getExecutionType() == null ? null
            : model.getExecutionType().toString(), Types.VARCHAR);
        params.addValue("codeLocation", model.getCodeLocation(), Types.VARCHAR);
        // The boolean is stored as "1" or "0", which ModelMapper reads back with getBoolean.
        params.addValue("loadHistory", model.isLoadHistory() ? "1" : "0", Types.VARCHAR);
        params.addValue("developer", model.getDeveloper(), Types.VARCHAR);
        // Always NULL on insert. setVarReferences writes the key later, once the named variable
        // has its own row.
        params.addValue("rffsk", null, Types.INTEGER);
        params.addValue("varName", varName, Types.VARCHAR);
        params.addValue("varForm", varForm, Types.VARCHAR);
        params.addValue("resultVariableName", model.getResultVariableName(), Types.VARCHAR);
        params.addValue("fitStats", model.getFitStats(), Types.VARCHAR);
        params.addValue("docUrl", model.getDocUrl(), Types.VARCHAR);
        params.addValue("catsk", catsk, Types.INTEGER);
        params.addValue("businessUnit", model.getBusinessUnit(), Types.VARCHAR);
        params.addValue("sourceType", model.getSourceType(), Types.VARCHAR);
        params.addValue("modelDependencies", model.getModelDependencies(), Types.VARCHAR);
        params.addValue("storedCode", storedCode, Types.VARCHAR);

        // Asks the driver to return the generated model key column, then reads it by that same
        // lower-case name. Casting to Number accepts whatever numeric type the driver returns.
        namedParameterJdbcTemplate.update(sql, params, keyHolder, new String[] { MODCOL_KEY });
        int modelKey = ((Number) keyHolder.getKeys().get(MODCOL_KEY)).intValue();
        // The key is stored on the bean because the instance writeToDB reads it back with
        // getDBKey, and the parent-key updates bind it in their WHERE clauses.
        model.setDBKey(modelKey);
    }

    /**
     * Resolves the model's category to a category_definition key, inserting a row when no match
     * exists. A null or blank category uses the localized default text as is. Any other value is
     * lower-cased but not trimmed: "Retail" becomes "retail", and the lookup also matches an
     * existing "RETAIL" row because both sides go through lower().
     */
    private int writeModelCategory() {
        String cat = model.getModelCategory() == null || model.getModelCategory().trim().length() == 0
            ? I18NResolver.getText("services.category.default.txt")
            : model.getModelCategory().toLowerCase();
        List<Integer> cats = jdbcTemplate.queryForList(
            "SELECT category_definition_sk from category_definition where lower(category_definition_nm)=lower(?) and object_cd = ?",
            Integer.class, cat, ObjectType.ModelCategory.getCode());
        int catsk;
        // If no category row of the model-category object code matches, one is inserted and its
        // generated key is used.
        if (cats.size() == 0) {
            KeyHolder keyHolder = new GeneratedKeyHolder();
            String sql = "INSERT INTO category_definition (category_definition_nm, object_cd) values (:catName, :objectCode)";
            MapSqlParameterSource params = new MapSqlParameterSource();
            params.addValue("catName", cat);
            params.addValue("objectCode", ObjectType.ModelCategory.getCode());
            namedParameterJdbcTemplate.update(sql, params, keyHolder, new String[] { "category_definition_sk" });
            catsk = ((Number) keyHolder.getKeys().get("category_definition_sk")).intValue();
        } else {
            // When several rows match, the first key returned is used.
            catsk = cats.get(0);
        }
        return catsk;
    }

    /**
     * Inserts the model's input variables, creating variable definitions for
     * names that do not exist yet, and persists their line item keys.
     *
     * @param modelKey key of the model the variables belong to.
     *
     * @return map of variable name to the inserted variable.
     */
    private Map<String, AbstractVar> insertVars(int modelKey) {
        // The case-insensitive ordering means names such as "GDP" and "gdp" share one entry. It
        // also lets names returned by the database in another case still find their variable.
        Map<String, AbstractVar> nameToVar = new TreeMap<String, AbstractVar>(String.CASE_INSENSITIVE_ORDER);

        // With no variables nothing is inserted and an empty map is returned, so setVarReferences
        // has nothing to link.
        if (vars.isEmpty()) {
            return nameToVar;
        }

        List<String> names = new ArrayList<String>();
        for (AbstractVar var : vars) {
            String name = var.getName();
            names.add(name);
            nameToVar.put(name, var);
        }

        // Finds the definition rows that already exist for these names, matched without regard to
        // case.
        List<VarNameDefKey> nameKeys = fetchVarNameDefKeys(names);
        String sql;

        Map<AbstractVar, Integer> varToVarDefKey = new HashMap<AbstractVar, Integer>();
        List<AbstractVar> varsToCreate = new ArrayList<AbstractVar>(vars);
        // Each name found reuses its definition key, and its variable is dropped from the list
        // still to be created. If two stored definitions differ only in case, the key read last
        // wins.
        for (VarNameDefKey nameKey : nameKeys) {
            AbstractVar var = nameToVar.get(nameKey.name);
            varToVarDefKey.put(var, nameKey.defKey);
            varsToCreate.remove(var);
        }

        // Definitions are inserted only for names that were not found. The batch insert returns no
        // keys, so the new keys are fetched again by name right after it.
        if (varsToCreate.size() > 0) {
            final List<AbstractVar> finalVarsToCreate = varsToCreate;
            sql = "INSERT INTO variable_definition"
                + " (" + VARCOL_NAME + ", " + VARCOL_DESC + ") "
                + " VALUES "
                + " (?,?)";
            jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int index) throws SQLException {
                    AbstractVar var = finalVarsToCreate.get(index);
                    int i=1;
                    ps.setString(i++, var.getName());
                    ps.setString(i++, var.getDesc());
                }

                @Override
                public int getBatchSize() {
                    return finalVarsToCreate.size();
                }
            });

            List<String> createdNames = new ArrayList<String>();
            for (AbstractVar var : varsToCreate) {
                createdNames.add(var.getName());
            }
            nameKeys = fetchVarNameDefKeys(createdNames);
            for (VarNameDefKey nameKey : nameKeys) {
                AbstractVar var = nameToVar.get(nameKey.name);
                varToVarDefKey.put(var, nameKey.defKey);
            }
        }

        // One row per variable. The twenty placeholders must follow this column order exactly,
        // because the setter below binds by position through the running index i.
        sql = "insert into model_input_variable"
            + " (" + VARCOL_MODEL_KEY + ", " + VARCOL_VAR_DEF_KEY
            + ", " + VARCOL_COEF + ", "
            + " " + VARCOL_TYPE_CD + ", " + VARCOL_DATA_TYPE + ", " + VARCOL_CALC_TYPE + ", "
            + " " + VARCOL_FUNCTION_TYPE + ", " + VARCOL_LAG_COUNT + ", "
            + " " + VARCOL_PARENT_VAR_KEY + ", " + VARCOL_PARENT_VAR_NAME + ", " + VARCOL_BIN_DEF + ", " + VARCOL_CONSTANT + ", "
            + " " + VARCOL_PWL_GROUP_ID + ", " + VARCOL_VAR_EXPR + ", " + VARCOL_KNOT1 + ", " + VARCOL_VAR_EXPR2 + ", " + VARCOL_KNOT2 + ", " + VARCOL_PARENT_VAR_KEY2 + ", " + VARCOL_PARENT_VAR_NAME2 + ", "
            + " " + VARCOL_CROSS_CLASS_FLAG + ")"
            + " values "
            + " (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        final Map<AbstractVar, Integer> finalVarToVarDefKey = varToVarDefKey;
        jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
            @Override
            public void setValues(PreparedStatement ps, int index) throws SQLException {
                // Batch index n binds vars.get(n), and the batch size is vars.size(), so every
                // variable gets exactly one row. The call also stamps the model key onto each
                // bean.
                AbstractVar var = vars.get(index);
                var.setModelKey(modelKey);
                int i=1;
                ps.setInt(i++, var.getModelKey());
                // Every variable must have received a definition key from one of the two lookups
                // above, since a missing map entry cannot be unboxed into setInt.
                ps.setInt(i++, finalVarToVarDefKey.get(var));
                ps.setBigDecimal(i++, var.getCoefficient());

                ps.setString(i++, var.getVarType().name());
                ps.setString(i++, var.getDataType().name());
                ps.setString(i++, var.getCalcType().name());

                // Function type and lag count are stored only for function-derived variables;
                // other rows get NULL in both columns.
                if (var instanceof FuncDerivedVar) {
                    FuncDerivedVar fvar = (FuncDerivedVar) var;
                    ps.setString(i++, fvar.getFuncType().name());
                    ps.setInt(i++, fvar.getLagCount());
                } else {
                    ps.setString(i++, null);
                    ps.setNull(i++, Types.INTEGER);
                }

                // The parent key is left NULL here, because a parent's row key exists only after
                // this batch runs. The later update pass fills it in.
                ps.setNull(i++, Types.INTEGER); // parent key

                // Non-derived variables store empty strings rather than NULL for the parent name
                // and bin definition.
                String parentName = (var instanceof AbstractDerivedVar) ? ((AbstractDerivedVar) var).getParentName() : "";
                ps.setString(i++, parentName);

                String bdef = (var instanceof BinDerivedVar) ? ((BinDerivedVar) var).getBinDefinition() : "";
                ps.setString(i++, bdef);

                BigDecimal constant = (var instanceof ConstantNumericVar) ? ((ConstantNumericVar) var).getValue() : null;
                ps.setBigDecimal(i++, constant);

                // Each branch fills the same seven columns in this order: group id, expression,
                // knot1, expression2, knot2, parent key2, parent name2. A 1d piecewise variable
                // leaves the second expression, knot and parent blank.
                if (var instanceof PiecewiseLinear1dVar) {
                    PiecewiseLinear1dVar pvar = (PiecewiseLinear1dVar) var;
                    ps.setInt(i++, pvar.getPwlGroupId());
                    ps.setString(i++, pvar.getTextExpression());
                    ps.setBigDecimal(i++, pvar.getKnot());

                    ps.setString(i++, "");
                    ps.setBigDecimal(i++, null);
                    ps.setNull(i++, Types.INTEGER);
                    ps.setString(i++, "");
                } else if (var instanceof PiecewiseLinear2dVar) {
                    // The second parent key is also NULL here. updateKeysForTwoParentVars sets it
                    // once the parent named in parent name2 has a row.
                    PiecewiseLinear2dVar pvar = (PiecewiseLinear2dVar) var;
                    ps.setInt(i++, pvar.getPwlGroupId());
                    ps.setString(i++, pvar.getTextExpression1());
                    ps.setBigDecimal(i++, pvar.getKnot1());

                    ps.setString(i++, pvar.getTextExpression2());
                    ps.setBigDecimal(i++, pvar.getKnot2());
                    ps.setNull(i++, Types.INTEGER);
                    ps.setString(i++, pvar.getParentName2());
                } else {
                    // Variables that are not piecewise have no group id. Only a text-derived
                    // variable puts its expression in the shared expression column; all others
                    // store an empty string.
                    ps.setNull(i++, Types.INTEGER);
                    String text = (var instanceof TextDerivedVar) ? ((TextDerivedVar) var).getTextExpr() : "";
                    ps.setString(i++, text);
                    ps.setBigDecimal(i++, null);
                    ps.setString(i++, "");
                    ps.setBigDecimal(i++, null);
                    ps.setNull(i++, Types.INTEGER);
                    ps.setString(i++, "");
                }

                // Only predefined root variables carry a cross-class flag; every other type stores
                // "0".
                boolean cc = (var instanceof PredefinedRootVar) ? ((PredefinedRootVar) var).isCrossClass() : false;
                ps.setString(i++, cc ? "1" : "0");
            }

            @Override
            public int getBatchSize() {
                return vars.size();
            }
        });

        // find all the vars with line item keys and persist their keys.
        Map<AbstractVar, List<String>> varsWithLiKeysToLiKeys = new HashMap<AbstractVar, List<String>>();
        // Keeps only the variables that have at least one line item key, so no empty link batches
        // are run.
        for (AbstractVar var : invarToHierLiKeys.keySet()) {
            List<String> liKeys = invarToHierLiKeys.get(var);
            if (liKeys != null && liKeys.size() != 0) {
                varsWithLiKeysToLiKeys.put(var, liKeys);
            }
        }

        // Re-reads this model's variable rows to get the generated model_input_variable keys that
        // the batch insert did not return. Line items are skipped because no link rows exist yet.
        final List<AbstractVar> updatedVars = fetchVariablesForModel(modelKey, false);

        // The returned map is rebuilt from the re-read beans, keyed by name without regard to
        // case. Callers therefore receive variables that carry their row keys.
        nameToVar = new TreeMap<String, AbstractVar>(String.CASE_INSENSITIVE_ORDER);
        Map<String, AbstractVar> map = Utils.getKeyToObjectMap(updatedVars, "Name");
        nameToVar.putAll(map);

        if (varsWithLiKeysToLiKeys.size() > 0) {
            for (AbstractVar var : varsWithLiKeysToLiKeys.keySet()) {
                final List<String> liKeys = varsWithLiKeysToLiKeys.get(var);

                AbstractVar updatedVar = null;
                // The re-read copy that equals the in-memory variable supplies the row key for the
                // link rows.
                for (AbstractVar v : updatedVars) {
                    if (v.equals(var)) {
                        updatedVar = v;
                        break;
                    }
                }

                // One batch per variable, with one link row for each of its line item keys.
                sql = "insert into model_input_variable_x_li_key (model_input_variable_sk, li_key) values(?,?)";
                final AbstractVar varWithDbKey = updatedVar;
                jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                    @Override
                    public void setValues(PreparedStatement ps, int index) throws SQLException {
                        String liKey = liKeys.get(index);
                        int i=1;
                        ps.setInt(i++, varWithDbKey.getDbKey());
                        ps.setString(i++, liKey);
                    }

                    @Override
                    public int getBatchSize() {
                        return liKeys.size();
                    }
                });
            }
        }

        return nameToVar;
    }

    /**
     * Upper-cases each name and compares it with upper(variable_nm), so the match ignores case.
     * The named-parameter template expands the list into the IN clause. The rows hold names as
     * stored, whose case may differ from the input.
     */
    private List<VarNameDefKey> fetchVarNameDefKeys(List<String> names) {
        List<String> upperNames = new ArrayList<String>();
        for (String name : names) {
            upperNames.add(name == null ? null : name.toUpperCase());
        }
        String sql = "SELECT " + VARCOL_VAR_DEF_KEY + ", " + VARCOL_NAME + " FROM variable_definition"
            + " WHERE upper(" + VARCOL_NAME + ") IN (:names)";
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("names", upperNames);
        return namedParameterJdbcTemplate.query(sql, params, new VarNameDefKeyMapper());
    }

    /**
     * Receives the re-read variables, which carry row keys, and resolves each parent name to the
     * parent's row key through the case-insensitive map. A parent name not among the model's
     * variables is left unresolved, and its key column stays NULL.
     */
    private void setVarReferences(int modelKey, Map<String, AbstractVar> varNameToInsertedVarMap) {
        List<AbstractDerivedVar> oneParentVarsToUpdate = new ArrayList<AbstractDerivedVar>();
        List<PiecewiseLinear2dVar> twoParentVarsToUpdate = new ArrayList<PiecewiseLinear2dVar>();
        for (AbstractVar insertedVar : varNameToInsertedVarMap.values()) {
            // The piecewise 2d test comes first. A 2d variable whose second parent resolves is
            // queued for the update that writes both parent keys; otherwise a resolved first
            // parent is written by the one-parent update.
            if (insertedVar instanceof PiecewiseLinear2dVar) {
                PiecewiseLinear2dVar p2Var = (PiecewiseLinear2dVar) insertedVar;

                String parent2Name = p2Var.getParentName2();
                if (StringUtils.isNotBlank(parent2Name)) {
                    AbstractVar parent2Var = varNameToInsertedVarMap.get(parent2Name);
                    if (parent2Var != null) {
                        p2Var.setParentKey2(parent2Var.getDbKey());
                        twoParentVarsToUpdate.add(p2Var);
                    }
                }

                String parentName = p2Var.getParentName();
                if (StringUtils.isNotBlank(parentName)) {
                    AbstractVar parentVar = varNameToInsertedVarMap.get(parentName);
                    if (parentVar != null) {
                        p2Var.setParentKey(parentVar.getDbKey());
                        // A 2d variable whose second parent was not resolved keeps the second key
                        // read from its row, which getInt returns as 0 for NULL. Only such
                        // variables fall back to the one-parent update.
                        if (p2Var.getParentKey2() <= 0) {
                            oneParentVarsToUpdate.add(p2Var);
                        }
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

        // For time-series models the risk factor form variable key is written only now, because
        // that variable had no row key when the model row was inserted. An unmatched name leaves
        // the column NULL.
        if (model instanceof TimeSeriesModel) {
            String rffVarName = ((TimeSeriesModel) model).getRiskFactorFormVarName();
            AbstractVar rffVar = varNameToInsertedVarMap.get(rffVarName);

            if (rffVar != null) {
                String sql = "update model_definition"
                    + " set risk_factor_form_variable_sk = ? "
                    + " where model_definition_sk = ?";
                jdbcTemplate.update(sql, new Object[] { rffVar.getDbKey(), modelKey });
            }
        }
    }

    /**
     * Pairs a stored variable name with its variable_definition key, one instance per row returned
     * by fetchVarNameDefKeys.
     */
    private static class VarNameDefKey {

        String name;

        int defKey;
    }

    /**
     * Reads the two columns by the lower-case names used in the select of fetchVarNameDefKeys.
     */
    private static class VarNameDefKeyMapper implements RowMapper<VarNameDefKey> {
        public VarNameDefKey mapRow(ResultSet rs, int row) throws SQLException {
            VarNameDefKey out = new VarNameDefKey();
            out.name = rs.getString(VARCOL_NAME);
            out.defKey = rs.getInt(VARCOL_VAR_DEF_KEY);
            return out;
        }
    }

    /**
     * Sets the parent key of each listed variable row, matched by model key and row key. An empty
     * list runs no statement.
     */
    private void updateKeysForOneParentVars(final List<AbstractDerivedVar> oneParentVars) {
        if (!oneParentVars.isEmpty()) {
            String sql = "UPDATE model_input_variable"
                + " SET " + VARCOL_PARENT_VAR_KEY + " = ? "
                + " WHERE " + VARCOL_MODEL_KEY + " = ? AND " + VARCOL_VAR_KEY + " = ?";
            jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int index) throws SQLException {
                    AbstractDerivedVar dvar = oneParentVars.get(index);

                    int i=1;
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
     * Writes both parent keys in one statement for piecewise 2d variables whose second parent was
     * resolved, so the first key is written too.
     */
    private void updateKeysForTwoParentVars(final List<PiecewiseLinear2dVar> twoParentVars) {
        if (!twoParentVars.isEmpty()) {
            String sql = "UPDATE model_input_variable"
                + " SET " + VARCOL_PARENT_VAR_KEY + " = ?, " + VARCOL_PARENT_VAR_KEY2 + " = ? "
                + " WHERE " + VARCOL_MODEL_KEY + " = ? AND " + VARCOL_VAR_KEY + " = ?";
            jdbcTemplate.batchUpdate(sql, new BatchPreparedStatementSetter() {
                @Override
                public void setValues(PreparedStatement ps, int index) throws SQLException {
                    PiecewiseLinear2dVar p2var = twoParentVars.get(index);

                    int i=1;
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
     * Builds an instance for the read path. That path uses only jdbcTemplate, not the
     * named-parameter template.
     */
    public static AbstractModel readFullModel(int modelKey, JdbcTemplate jdbcTemplate, IAccessControlService accessControlService) throws SQLException {
        ModelPersistor mp = new ModelPersistor();
        mp.jdbcTemplate = jdbcTemplate;
        mp.modelKey = modelKey;
        mp.accessControlService = accessControlService;
        return mp.readFullModel();
    }

    /**
     * Builds the model select. The inner join to category_definition supplies the category name
     * and drops models with no matching category row. The left join adds workgroup rows with READ
     * permission on models, so a model in several workgroups yields one row per membership.
     * Non-empty keys become a condition from Utils.toLists, with the filter text ANDed in
     * parentheses. With no keys, the filter alone forms the WHERE clause, or there is none.
     */
    public static String getQuerySql(List<Integer> keys, String filter){
	    String sql = "select md.*, \n mc.category_definition_nm, \n wrkgrp.workgroup_nm \n from model_definition md \n join category_definition mc on md.category_definition_sk=mc.category_definition_sk "+  
                 "\n left join workgroup_membership wrkgrp on md.model_definition_sk=wrkgrp.object_sk and wrkgrp.object_type='"+ObjectType.Model.getCode()+"' and wrkgrp.permission_cd='"+AccessPermission.READ.getCode()+"' \n";

         if (keys!=null && keys.size()>0){
             sql += " where "+Utils.toLists("md.model_definition_sk", keys, Utils.VM.Parens) + (filter==null ? "" : " AND ("+filter+")");
         } else {
             sql += (filter==null ? "" : "where " + filter);
         }
         return sql;
    }
    
    private AbstractModel readFullModel() {
    	// The filter text comes from the access control service and restricts the rows to models
    	// the current user may see.
    	String visFilter = accessControlService.getUserWorkgroupMembershipSubClause();
    	
    	// Only the first row is used, even when a model matches several workgroup rows.
    	List<AbstractModel> models = jdbcTemplate.query(getQuerySql(Arrays.asList(modelKey), visFilter), new ModelMapper());        

        // A model that does not exist and one hidden by the visibility filter both produce this
        // same not-found error.
        if (models.size() == 0) {
            throw new StressObjectNotFoundException("services.model.model.with.key.does.not.exist.fmt.txt",
                new Object[] {modelKey, BaseService.getUserName()});
        }
        AbstractModel model = models.get(0);

        // The returned map is keyed by row key, and its variables already have their parent links
        // set.
        Map<Integer, AbstractVar> varKeyToVar = fetchModelInputVars();
        List<AbstractVar> inputVars = new ArrayList<AbstractVar>(varKeyToVar.values());
        model.setupVarMap(inputVars);
        // For linear models the variables are sorted by their natural order, and only those with a
        // coefficient are kept, in two index-aligned lists. For example, a(1.5), b(null), c(-2)
        // give the variables [a, c] and the coefficients [1.5, -2].
        if (model instanceof LinearModel) {
            List<AbstractVar> varsWithCoefs = new ArrayList<AbstractVar>();
            Collections.sort(inputVars);
            List<BigDecimal> coefs = new ArrayList<BigDecimal>();
            for (AbstractVar var : inputVars) {
                BigDecimal coef = var.getCoefficient();
                if (coef != null) {
                    varsWithCoefs.add(var);
                    coefs.add(var.getCoefficient());
                }
            }

            LinearModel linearModel = (LinearModel) model;
            linearModel.setVars(varsWithCoefs);
            linearModel.setCoefs(coefs);

            if (model instanceof TimeSeriesModel) {
                TimeSeriesModel tsm = (TimeSeriesModel) model;

                // ModelMapper reads this key with getInt, so a NULL column arrives as 0 and falls
                // to the name-only placeholder below.
                Integer riskFactorFormVarKey = tsm.getRiskFactorFormVarKey();
                AbstractVar riskFactorFormVar = null;
                if (riskFactorFormVarKey != null && riskFactorFormVarKey > 0) {
                    riskFactorFormVar = varKeyToVar.get(riskFactorFormVarKey);
                } else {
                    // no stored key: use a numeric root variable carrying the stored name
                    PredefinedRootVar dummyParentVar = new PredefinedRootVar();
                    dummyParentVar.setDataType(DataType.num);
                    dummyParentVar.setCalcType(CalcType.staticCalc);
                    dummyParentVar.setName(tsm.getRiskFactorFormVarName());
                    riskFactorFormVar = dummyParentVar;
                }

                tsm.setRiskFactorFormVar(riskFactorFormVar);
                // The name is copied back from the resolved variable, so the model's name matches
                // the variable it now points at.
                tsm.setRiskFactorFormVarName(riskFactorFormVar.getName());
            }
        }

        return model;
    }

    /**
     * Two passes are needed. The first indexes every variable by row key, so the second can link
     * any parent or second parent whatever the row order.
     */
    private Map<Integer, AbstractVar> fetchModelInputVars() {
        List<AbstractVar> modelInputVars = fetchVariablesForModel(modelKey, true);
        Map<Integer, AbstractVar> varKeyToVar = new HashMap<Integer, AbstractVar>();

        for (AbstractVar var : modelInputVars) {
            varKeyToVar.put(var.getDbKey(), var);
        }

        for (AbstractVar var : modelInputVars) {
            var.setParentVar(getParentVar(var.getParentKey(), var.getParentName(), var, varKeyToVar));
            var.setParentVar2(getParentVar(var.getParentKey2(), var.getParentName2(), var, varKeyToVar));
        }

        return varKeyToVar;
    }

    /**
     * Joins each variable row to its definition to pick up name and description. When
     * includeLineItems is true, a second query appends each variable's line item keys to its bean.
     */
    private List<AbstractVar> fetchVariablesForModel(int modelKey, boolean includeLineItems) {
        String sql = "select vd.*, miv.* "
            + " from variable_definition vd "
            + " join model_input_variable miv on vd.variable_definition_sk=miv.variable_definition_sk "
            + " where miv.model_definition_sk = ?";

        List<AbstractVar> vars = jdbcTemplate.query(sql, new ModelVariableMapper(), new Object[] { modelKey });
        if (includeLineItems && vars.size() > 0) {
            List<Integer> varSks = new ArrayList<Integer>();
            for (AbstractVar var : vars) {
                varSks.add(var.getDbKey());
            }

            sql = "select miv.model_input_variable_sk, mivlk.li_key \n"
                + " from model_input_variable miv \n"
                + " join model_input_variable_x_li_key mivlk on mivlk.model_input_variable_sk = miv.model_input_variable_sk \n"
                + " where " + Utils.toLists("miv.model_input_variable_sk",varSks) + " \n";

            jdbcTemplate.query(sql, new LineItemAddingMapper(vars));
        }
        return vars;
    }

    /**
     * Used only for its side effect. Each row appends a line item key to the matching variable's
     * list, which must already exist, and the mapper returns null.
     */
    private static class LineItemAddingMapper implements RowMapper<Object> {

        Map<Integer, AbstractVar> varSkToVar;

        public LineItemAddingMapper(List<AbstractVar> vars) {
            this.varSkToVar = Utils.getKeyToObjectMap(vars, "DbKey");
        }

        public Object mapRow(ResultSet rs, int row) throws SQLException {
            int varSk = rs.getInt("model_input_variable_sk");
            String likey = rs.getString("li_key");

            varSkToVar.get(varSk).getLiKeys().add(likey);

            return null;
        }
    }

    /**
     * A positive key looks the parent up among the model's variables. Failing that, a non-blank
     * name yields a placeholder root variable, and otherwise the result is null. A bin variable's
     * placeholder is character-typed, unless its bin definition parses as numeric bins, in which
     * case it is numeric.
     */
    private AbstractVar getParentVar(int parentKey, String parentName, AbstractVar var, Map<Integer, AbstractVar> varMap) {
        AbstractVar parentVar = null;
        if (parentKey > 0) {
            parentVar = varMap.get(parentKey);
        } else if (StringUtils.isNotBlank(parentName)) {
            parentVar = createDummyParentVar(var, parentName);

            if (var instanceof BinDerivedVar) {
                parentVar.setDataType(DataType.character);

                BinDerivedVar.NumericBin numericBin = BinDerivedVar.NumericBin.parseDefinition((BinDerivedVar) var);
                if (numericBin != null) {
                    parentVar.setDataType(DataType.num);
                }
            }
        }
        return parentVar;
    }

    /**
     * The placeholder takes the child's data and calculation types, since nothing stored describes
     * the parent.
     */
    private PredefinedRootVar createDummyParentVar(AbstractVar var, String parentName) {
        PredefinedRootVar parentVar = new PredefinedRootVar();
        parentVar.setDataType(var.getDataType()); // assume they match
        parentVar.setCalcType(var.getCalcType()); // assume they match
        parentVar.setName(parentName);
        return parentVar;
    }

    /**
     * Picks the model subclass from the stored form code: external and timeSeries get their own
     * classes, and every other form becomes a LinearModel carrying that form. A missing code is
     * logged and treated as linear. An unknown code makes valueOf throw.
     */
    private static class ModelMapper implements RowMapper<AbstractModel> {
        private static final Log log = LogFactory.getLog(ModelMapper.class);

        public AbstractModel mapRow(ResultSet rs, int row) throws SQLException {
            String code = rs.getString(MODCOL_FORM);
            if (code == null) {
                log.error("model with id: " + rs.getString(MODCOL_ID) + " doesn't specify a " + MODCOL_FORM
                        + ", assuming " + ModelFormType.linear);
            }
            ModelFormType modelForm = code == null ? ModelFormType.linear : ModelFormType.valueOf(code);

            AbstractModel model = null;
            switch (modelForm) {
                case external:
                    model = new ExternalModel();
                    break;
                case timeSeries: {
                    TimeSeriesModel tsm = new TimeSeriesModel();
                    // getInt returns 0 for a NULL key, which readFullModel treats as no stored
                    // key.
                    tsm.setRiskFactorFormVarKey(rs.getInt(MODCOL_RISK_MODEL_FORM_VAR_KEY));
                    tsm.setRiskFactorFormVarName(rs.getString(MODCOL_RISK_MODEL_FORM_VAR_NAME));
                    model = tsm;
                    break;
                }
                default:
                    model = new LinearModel(modelForm);
                    break;
            }

            model.setModelForm(modelForm);
            model.setModelId(rs.getString(MODCOL_ID));
            model.setDBKey(rs.getInt(MODCOL_KEY));
            model.setLastUpdated(rs.getTimestamp(MODCOL_CREATED_DTTM));
            model.setLastUpdatedByUser(rs.getString(MODCOL_CREATED_USER));
            model.setName(rs.getString(MODCOL_NAME));
            model.setDesc(rs.getString(MODCOL_DESC));
            model.setDeveloper(rs.getString(MODCOL_DEVELOPER));
            model.setResultVariableName(rs.getString(MODCOL_RESULT_VAR_NAME));
            model.setFitStats(rs.getString(MODCOL_FIT_STATS));
            model.setDocUrl(rs.getString(MODCOL_DOC_URL));

            code = rs.getString(MODCOL_RESULT_VAR_FORM);
            // A missing result variable form stays null instead of reaching valueOf.
            model.setResultVariableForm(code == null ? null
                    : ModelResultVariableForm.valueOf(code));

            model.setDateInterval(rs.getString(MODCOL_DATE_INTERVAL));
            model.setModelVersion(Utils.fromPersistedVersion(rs.getString(MODCOL_VERSION)));
            model.setBusinessUnit(rs.getString(MODCOL_BUSINESS_UNIT));
            model.setSourceType(rs.getString(MODCOL_SOURCE_TYPE));
            model.setModelDependencies(rs.getString(MODCOL_DEPENDENCIES));
            code = rs.getString(MODCOL_MODEL_EXECUTION_TYPE);
            model.setExecutionType(code == null ? null : ExecutionType.valueOf(code));
            // The "1" or "0" text written by writeModelBasics is read back as a boolean here.
            model.setLoadHistory(rs.getBoolean(MODCOL_LOAD_HISTORY_FLAG));
            model.setCodeLocation(rs.getString(MODCOL_CODE_LOCATION));
            model.setModelCategory(rs.getString(MODCOL_CATEGORY_NAME));
            return model;
        }
    }

    /**
     * Creates the variable subclass named by the stored type code and fills its type-specific
     * columns, then the columns all variables share. Derived types also get their parent key and
     * name, where a NULL key reads as 0 and getParentVar then falls back to the name.
     */
    private static class ModelVariableMapper implements RowMapper<AbstractVar> {

        public AbstractVar mapRow(ResultSet rs, int row) throws SQLException {
            AbstractVar var = null;
            VarType varType = VarType.valueOf(rs.getString(VARCOL_TYPE_CD));
            switch (varType) {
                case bin :
                    BinDerivedVar binVar = new BinDerivedVar();
                    binVar.setBinDefinition(rs.getString(VARCOL_BIN_DEF));
                    var = binVar;
                    break;
                case pwl1d :
                    PiecewiseLinear1dVar pwl1dVar = new PiecewiseLinear1dVar();
                    pwl1dVar.setKnot(rs.getBigDecimal(VARCOL_KNOT1));
                    pwl1dVar.setPwlGroupId(rs.getInt(VARCOL_PWL_GROUP_ID));
                    pwl1dVar.setTextExpression(rs.getString(VARCOL_VAR_EXPR));
                    var = pwl1dVar;
                    break;
                case pwl2d :
                    PiecewiseLinear2dVar pwl2dVar = new PiecewiseLinear2dVar();
                    pwl2dVar.setPwlGroupId(rs.getInt(VARCOL_PWL_GROUP_ID));
                    // The second parent key also reads as 0 when NULL, which is what
                    // setVarReferences and getParentVar test for.
                    pwl2dVar.setParentKey2(rs.getInt(VARCOL_PARENT_VAR_KEY2));
                    pwl2dVar.setParentName2(rs.getString(VARCOL_PARENT_VAR_NAME2));

                    pwl2dVar.setKnot1(rs.getBigDecimal(VARCOL_KNOT1));
                    pwl2dVar.setKnot2(rs.getBigDecimal(VARCOL_KNOT2));
                    pwl2dVar.setTextExpression1(rs.getString(VARCOL_VAR_EXPR));
                    pwl2dVar.setTextExpression2(rs.getString(VARCOL_VAR_EXPR2));

                    var = pwl2dVar;
                    break;
                case variableExpression :
                    TextDerivedVar textExpressionVar = new TextDerivedVar();
                    textExpressionVar.setTextExpr(rs.getString(VARCOL_VAR_EXPR));
                    var = textExpressionVar;
                    break;
                case constant :
                    ConstantNumericVar constVar = new ConstantNumericVar();
                    constVar.setValue(rs.getBigDecimal(VARCOL_CONSTANT));
                    var = constVar;
                    break;
                case functionalDerived :
                    FuncDerivedVar functionVar = new FuncDerivedVar();
                    FuncType functionType = FuncType.valueOf(rs.getString(VARCOL_FUNCTION_TYPE));
                    functionVar.setFuncType(functionType);
                    
                    // The lag count is read only for lag and dif functions; other function types
                    // keep the bean's own value.
                    if (functionType == FuncType.lag || functionType == FuncType.dif) {
                        functionVar.setLagCount(rs.getInt(VARCOL_LAG_COUNT));
                    }
                    var = functionVar;
                    break;
                case predefinedRoot :
                    PredefinedRootVar rootVar = new PredefinedRootVar();
                    rootVar.setCrossClass(rs.getBoolean(VARCOL_CROSS_CLASS_FLAG));
                    var = rootVar;
                    break;
                case userDefined :
                    var = new UdlDefinedVar();
                    break;
                default :
                    break;
            }

            if (var instanceof AbstractDerivedVar) {
                AbstractDerivedVar dvar = (AbstractDerivedVar) var;
                dvar.setParentKey(rs.getInt(VARCOL_PARENT_VAR_KEY));
                dvar.setParentName(rs.getString(VARCOL_PARENT_VAR_NAME));
            }

            // The row key becomes DbKey, the value that parent links and line item rows refer to.
            var.setDbKey(rs.getInt(VARCOL_VAR_KEY));
            var.setModelKey(rs.getInt(VARCOL_MODEL_KEY));

            var.setName(rs.getString(VARCOL_NAME));
            var.setDesc(rs.getString(VARCOL_DESC));
            var.setCalcType(CalcType.valueOf(rs.getString(VARCOL_CALC_TYPE)));
            var.setDataType(DataType.valueOf(rs.getString(VARCOL_DATA_TYPE)));
            var.setCoefficient(rs.getBigDecimal(VARCOL_COEF));
            return var;
        }
    }
}
