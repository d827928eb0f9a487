/*
 * Builds ModelGroupRep objects from a joined result set, where one model group can span many rows.
 * Each row is keyed by model_group_sk: the first row for a key maps the group, and every row may
 * then add a model, risk data object, function set, cash flow leg or output variable to it.
 * Repeated joined values are skipped by checking each child list with contains. Callers should set
 * the modeling systems and the two flags before the query runs, because extractData hands the
 * shared modeling-system map to the mappers and reads the flags while it iterates.
 */
package com.ralnoro.risk.modimp.services.model;

import com.ralnoro.risk.modimp.jdbc.JdbcUtil;
import com.ralnoro.risk.modimp.services.directory.reps.FunctionSetRep;
import com.ralnoro.risk.modimp.services.model.reps.CashFlowLegRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.modelingsystem.ModelingSystemServiceImpl;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * For use in jdbcTemplate.query(sql, params, ModelGroupResultSetExtractor())
 * 
 * Elementary and manufactured data for outputVariables are only concocted if
 * return depth is {@link ModelGroupRepMapper.Depth#DETAIL}.
 * 
 * Risk data objects are only concocted if loadRiskDataObjects is true
 */
public class ModelGroupResultSetExtractor
        implements ResultSetExtractor<List<ModelGroupRep>> {
    /**
     * The {@link OVERRIDE_VAL_FIELD} is the SQL field fillable by by overriden
     * values.
     */
    public static final String OVERRIDE_VAL_FIELD = "override_val";

    /**
     * Column read alongside OVERRIDE_VAL_FIELD for each model row; it holds the override method
     * for that model within the group.
     */
    public static final String OVERRIDE_METHOD_FIELD = "override_method";

    /**
     * MODEL_COLUMN_PREFIX is the prefix on the column names for model table.
     */
    public static final String MODEL_COLUMN_PREFIX = "m_";

    /**
     * Column prefix for the risk data object columns, so they do not clash with the group and
     * model columns in the same row.
     */
    public static final String RISK_DATA_OBJECT_COLUM_PREFIX = "rdo_";

    /**
     * The depth (see {@link ModelGroupRepMapper.Depth}) of the requested details.
     */
    private final ModelGroupRepMapper.Depth depth;

    /**
     * The modeling systems useed to generate the part rep fields.
     */
    private final Map<Integer, ModelingSystemRep> modelingSystemMap =
            new HashMap<Integer, ModelingSystemRep>();

    /**
     * Flag for whether or not to load risk data objects. Default is true
     */
    private boolean loadRiskDataObjects = true;
    
    /**
     * Off by default, so the cash flow leg columns are only read when a caller opts in through
     * setWithCashFlowLegs.
     */
    private boolean withCashFlowLegs = false;

    /**
     * Default ResultSetExtractor sets depth to full detail.
     */
    public ModelGroupResultSetExtractor() {
        // At DETAIL depth, output variables are also loaded if the result set carries a
        // variable_nm column.
        this.depth = ModelGroupRepMapper.Depth.DETAIL;
    }

    /**
     * Specify the depth of details to return in the extract.
     * 
     * @param detailLevel
     */
    public ModelGroupResultSetExtractor(ModelGroupRepMapper.Depth detailLevel) {
        this.depth = detailLevel;
    }

    /**
     * Set whether we load risk data objects for Model Group Reps
     * 
     * @param loadRiskDataObjects
     *            whether we load risk data objects.
     */
    public void setLoadRiskDataObjects(boolean loadRiskDataObjects) {
        // Must be called before extractData, because the flag is read on every row.
        this.loadRiskDataObjects = loadRiskDataObjects;
    }
    
    /**
     * Enable only when the query joins the cash flow leg columns, since each row is then checked
     * for a leg name.
     */
    public void setWithCashFlowLegs(boolean withCashFlowLegs) {
        this.withCashFlowLegs = withCashFlowLegs;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.springframework.jdbc.core.ResultSetExtractor#extractData(java.sql
     * .ResultSet )
     */
    @Override
    public List<ModelGroupRep> extractData (ResultSet rs)
            throws SQLException, DataAccessException {
        // The linked map keeps the groups in the order their first row appears. For example, rows
        // for sk 7 with model A, sk 7 with model B, and sk 3 with model A give [group 7 with A and
        // B, group 3 with A].
        LinkedHashMap<Integer, ModelGroupRep> modelGroupReps =
                new LinkedHashMap<Integer, ModelGroupRep>();
        int rowNum = 0;
        // Both mappers share modelingSystemMap, so it has to be filled by setModelingSystems
        // before this runs.
        ModelGroupRepMapper modelGroupRepMapper = new ModelGroupRepMapper(depth);
        modelGroupRepMapper.setModelingSystemMap(modelingSystemMap);
        ModelRepMapper modelRepMapper = new ModelRepMapper(MODEL_COLUMN_PREFIX);
        modelRepMapper.setModelingSystemMap(modelingSystemMap);
        RiskDataObjectRepMapper riskDataObjectRepMapper =
                new RiskDataObjectRepMapper(RISK_DATA_OBJECT_COLUM_PREFIX);
        OutputVariableRepMapper outVarMapper = new OutputVariableRepMapper();
        // This mapper is built with an empty column prefix, unlike the model and risk data object
        // mappers.
        CashFlowLegRepMapper cashFlowLegRepMapper = new CashFlowLegRepMapper();
        boolean withOutVars = false;
        if (depth == ModelGroupRepMapper.Depth.DETAIL) {
            // Output variables are read only at DETAIL depth and only when the query actually
            // returns the variable_nm column.
            withOutVars = JdbcUtil.hasColumn(rs, "variable_nm");
        }
        while (rs.next()) {
            int modelGroupSk = rs.getInt("model_group_sk");
            ModelGroupRep modelGroupRep = null;
            if (modelGroupReps.containsKey(modelGroupSk)) {
                modelGroupRep = modelGroupReps.get(modelGroupSk);
            }
            else {
                // The group columns are mapped only from the first row for each sk; later rows for
                // the same sk just add children.
                modelGroupRep = modelGroupRepMapper.mapRow(rs, rowNum);
                modelGroupRep.setModelGroupModels(new ArrayList<ModelGroupModelRep>());
                modelGroupReps.put(modelGroupSk, modelGroupRep);
            }
            if (modelRepMapper.hasData(rs)) {
                ModelRep modelRep = modelRepMapper.mapRow(rs, rowNum);
                ModelGroupModelRep modelGroupModelRep = new ModelGroupModelRep();
                modelGroupModelRep.setModel(modelRep);
                // Override value and method come from the same row as the model, so they stay
                // paired with that model in the group.
                modelGroupModelRep.setOverride(rs.getBigDecimal(OVERRIDE_VAL_FIELD));
                modelGroupModelRep.setOverrideMethod(rs.getString(OVERRIDE_METHOD_FIELD));
                // Joins with other tables repeat the same model on many rows, so a model is added
                // only if an equal entry is not already in the list.
                if (!modelGroupRep.getModelGroupModels().contains(modelGroupModelRep)) {
                    modelGroupRep.getModelGroupModels().add(modelGroupModelRep);
                }
            }
            if (this.loadRiskDataObjects && riskDataObjectRepMapper.hasData(rs)) {
                RiskDataObjectRep riskDataObject = riskDataObjectRepMapper.mapRow(rs, rowNum);
                List<RiskDataObjectRep> riskDataObjects = modelGroupRep.getRiskDataObjects();
                // The list is created lazily, so a group with no risk data object rows keeps a
                // null list rather than an empty one.
                if (riskDataObjects == null) {
                    riskDataObjects = new ArrayList<RiskDataObjectRep>();
                    modelGroupRep.setRiskDataObjects(riskDataObjects);
                }
                if (!riskDataObjects.contains(riskDataObject)) {
                    riskDataObjects.add(riskDataObject);
                }
            }
            
            //load function sets
            String functionSetName = rs.getString("function_set_nm");
            if (functionSetName != null) {
                List<FunctionSetRep> functionSets = modelGroupRep.getFunctionSets();
                if (functionSets == null) {
                    functionSets = new ArrayList<FunctionSetRep>();
                    modelGroupRep.setFunctionSets(functionSets);
                }
                FunctionSetRep functionSet = new FunctionSetRep(functionSetName);

                // getInt returns 0 for SQL NULL, so wasNull is what tells a real modeling system
                // sk apart from a missing one.
                int fsModSysId = rs.getInt("fs_modeling_system_sk");
                if (!rs.wasNull()) {
                    String fsModSysName = rs.getString("fs_modeling_system_nm");
                    String fsModSysVersion = rs.getString("fs_modeling_system_version");
                    ModelingSystemRep fsModSys = new ModelingSystemRep(fsModSysName, fsModSysVersion);
                    fsModSys.setSk(fsModSysId);
                    fsModSys.setLabel(ModelingSystemServiceImpl.getLabel(fsModSys));
                    functionSet.setModelingSystem(fsModSys);
                } else {
                    // If the function set has no modeling system of its own, it takes the group's
                    // modeling system.
                    functionSet.setModelingSystem(modelGroupRep.getModelingSystem());
                }
                if (!functionSets.contains(functionSet)) {
                    functionSets.add(functionSet);
                }
            }
            
            //load cash flow legs
            if (this.withCashFlowLegs && cashFlowLegRepMapper.hasData(rs)) {
                // Leg rows are collected lazily and de-duplicated in the same way as the other
                // child lists.
                CashFlowLegRep cashFlowLeg = cashFlowLegRepMapper.mapRow(rs, rowNum);
                List<CashFlowLegRep> cashFlowLegs = modelGroupRep.getCashFlowLegs();
                if (cashFlowLegs == null) {
                    cashFlowLegs = new ArrayList<>();
                    modelGroupRep.setCashFlowLegs(cashFlowLegs);
                }
                if (!cashFlowLegs.contains(cashFlowLeg)) {
                    cashFlowLegs.add(cashFlowLeg);
                }
            }
            
            if (withOutVars && outVarMapper.hasData(rs)) {
                OutputVariableRep outVar = outVarMapper.mapRow(rs, rowNum);
                // The UDL holder and its output variable collection are created on the first
                // output variable row for the group.
                if (modelGroupRep.getUdl() == null) {
                    modelGroupRep.setUdl(new UdlRep());
                }
                Collection<OutputVariableRep> outputVars = modelGroupRep.getUdl().getOutputVariables();
                if (outputVars == null) {
                    outputVars = new ArrayList<>();
                    modelGroupRep.getUdl().setOutputVariables(outputVars);
                }
                if (!outputVars.contains(outVar)) {
                    outputVars.add(outVar);
                }
            }
            
            // rowNum counts every result set row, not each group, and is passed to the mappers as
            // the current row index.
            rowNum++;
        }
        // Returns a new list in first-seen order; an empty result set gives an empty list.
        return new ArrayList<ModelGroupRep>(modelGroupReps.values());
    }

    /**
     * The modeling systems used to generate the embeded representation
     * 
     * @param modelingSystems
     */
    public void setModelingSystems (List<ModelingSystemRep> modelingSystems) {
        for (ModelingSystemRep modelingSystemRep : modelingSystems) {
            // A summary copy is stored, keyed by the source sk; if two reps share an sk, the later
            // one replaces the earlier.
            ModelingSystemRep copy = ModelingSystemServiceImpl
                    .createModelingSystemSummary(modelingSystemRep);
            modelingSystemMap.put(modelingSystemRep.getSk(), copy);
        }
    }
}
