/*
 * Holds the metadata that every model form shares and the model's input variables, and checks the
 * minimum needed before code is generated from it. Each subclass passes its form to the
 * constructor, and the shown subclasses run this class's codegen check before their own. Input
 * variables are loaded by setupVarMap into an insertion-ordered map keyed by trimmed upper-case
 * name. getInputVars copies that map's values, and findRootParentVarName walks parent names
 * through the same map. Most text fields start as empty strings rather than null, and the database
 * key stays null until it is set.
 */
package com.ralnoro.risk.modinv.beans.models;

import com.ralnoro.risk.modinv.codegen.services.MimCodeGenErrorType;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.types.ExecutionType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.ModelResultVariableForm;

import com.ralnoro.risk.modinv.beans.variables.AbstractDerivedVar;
import com.ralnoro.risk.modinv.beans.variables.AbstractVar;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The abstract model stores a model's metadata that is common to all model forms. This includes stateOfModel
 * variables, the model's lineage, and its custom attributes.
 */
public abstract class AbstractModel {

	/**
	 * Boxed so that null can stand for a model with no database key yet; getDBKey and setDBKey
	 * carry it.
	 */
	private Integer dbKey;

	private ModelFormType modelForm;
	/**
	 * Name and model id start empty rather than null, and assertValidForCodegen rejects both empty
	 * and null, so a model whose name or id was never set fails there.
	 */
	private String name = "";
	private String desc = "";

	private String modelId = "";

	private String fromState = "";
	private String toState = "";

	private ModelResultVariableForm resultVariableForm;
	private String resultVariableName;
	private String developer = "";
	private String fitStats = "";
	private String docUrl = "";
	private String lastUpdatedByUser = "";
	private Timestamp lastUpdated;
	/**
	 * Custom attribute values by column name. setCustomAttrs swaps in an empty map for null, so
	 * addCustAttribute and getCustAttribute never meet a null map.
	 */
	private Map<String, String> customAttrs = new HashMap<String, String>();

	private String dateInterval = "";

	// Held for the model implementation service: its category, where it stands (modeling system,
	// content package), whether it is hidden, the code stored with it and its input variables.
	private String modelCategory;
	private String externalId;
	private String methodName;
	private String transitionMatrixName;
	private Integer modelingSystemSk;
	private Integer contentPackageSk;
	private boolean hidden;
	private String generatedCode;
	// Held for the stress testing service: the model's version, how it runs and where its script
	// is, what it depends on, where it comes from, its business unit and whether its history loads.
	private String modelVersion;
	private ExecutionType executionType;
	private String codeLocation;
	private String modelDependencies;
	private String sourceType;
	private String businessUnit;
	private boolean loadHistory;
	/** The input variables by trimmed upper-case name, in the order given. */
	private Map<String, AbstractVar> inputVarsMap = new LinkedHashMap<String, AbstractVar>();

	public AbstractModel(ModelFormType modelForm) {
		// Goes through the setter rather than the field so that a subclass override applies;
		// TimeSeriesModel's override ignores the argument and stores timeSeries.
		setModelForm(modelForm);
	}

	public ModelFormType getModelForm() {
		return modelForm;
	}

	public void setModelForm(ModelFormType modelForm) {
		this.modelForm = modelForm;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getModelId() {
		return modelId;
	}

	public void setModelId(String id) {
		this.modelId = id;
	}

	public String getDeveloper() {
		return developer;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	public String getFitStats() {
		return fitStats;
	}

	public void setFitStats(String fitStats) {
		this.fitStats = fitStats;
	}

	public String getDocUrl() {
		return docUrl;
	}

	public void setDocUrl(String docUrl) {
		this.docUrl = docUrl;
	}

	public String getFromState() {
		return fromState;
	}

	public void setFromState(String fromState) {
		this.fromState = fromState;
	}

	public String getToState() {
		return toState;
	}

	public void setToState(String toState) {
		this.toState = toState;
	}

	public String getLastUpdatedByUser() {
		return lastUpdatedByUser;
	}

	public void setLastUpdatedByUser(String lastUpdatedByUser) {
		this.lastUpdatedByUser = lastUpdatedByUser;
	}

	public Timestamp getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public ModelResultVariableForm getResultVariableForm() {
		return resultVariableForm;
	}

	public void setResultVariableForm(ModelResultVariableForm resultVariableForm) {
		this.resultVariableForm = resultVariableForm;
	}

	public Map<String, String> getCustomAttrs() {
		return customAttrs;
	}

	public void setCustomAttrs(Map<String, String> customAttrs) {
		if (customAttrs == null)
			customAttrs = new HashMap<String, String>();
		// The map passed in is kept, not copied, so later changes the caller makes to it show in
		// this model.
		this.customAttrs = customAttrs;
	}

	public void addCustAttribute(String columnName, String columnValue) {
		getCustomAttrs().put(columnName, columnValue);
	}

	public String getCustAttribute(String columnName) {
		return getCustomAttrs().get(columnName);
	}

	public String getDateInterval() {
		return dateInterval;
	}

	public void setDateInterval(String interval) {
		this.dateInterval = interval;
	}

	public void assertValidForCodegen() throws MimCodeGenValidationException {
		// minimal validation
		if (          name!=null && name.length()!=0
				   && modelId!=null && modelId.length()!=0 
				   && resultVariableForm != null
				) {}
		else {
		   // Nulls are passed as empty strings, so the error always gets three non-null arguments;
		   // the form is passed by its enum name.
		   throw new MimCodeGenValidationException(MimCodeGenErrorType.missing_base_data, name==null?"":name,  modelId==null?"":modelId, resultVariableForm==null?"":resultVariableForm.name());
		}
	}

	@Override
	public String toString() {
		// Prints the shared fields for logging, and subclasses append their own fields after this
		// text. A null form or timestamp prints as "<null>".
		return "type="+getClass().getSimpleName()+
				" name=" + name +
				" modelId=" + modelId +
				" fromState=" + fromState +
				" toState=" + toState +
				" resultVariableName=" + resultVariableName +
				" resultVariableForm=" + ((resultVariableForm==null)? "<null>" : resultVariableForm) +
				" developer=" + developer +
				" fitStats=" + fitStats +
				" docURL=" + docUrl +
				" desc=" + desc +
				" lastUpdatedByUser=" + lastUpdatedByUser +
				" lastUpdated=" + ((lastUpdated==null) ? "<null>" : lastUpdated) +
				" customAttrs="+ (customAttrs==null ? "<null>" : customAttrs)
				;
	}

	public String getResultVariableName() {
		return resultVariableName;
	}

	public void setResultVariableName(String resultVariableName) {
		this.resultVariableName = resultVariableName;
	}

	public Integer getDBKey() {
		return dbKey;
	}

	public void setDBKey(Integer dbKey) {
		this.dbKey = dbKey;
	}

	/** True until the model has a database key. */
	public boolean isNew() {
		return dbKey == null;
	}

	public String getModelCategory() {
		return modelCategory;
	}

	public void setModelCategory(String modelCategory) {
		this.modelCategory = modelCategory;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getTransitionMatrixName() {
		return transitionMatrixName;
	}

	public void setTransitionMatrixName(String transitionMatrixName) {
		this.transitionMatrixName = transitionMatrixName;
	}

	public Integer getModelingSystemSk() {
		return modelingSystemSk;
	}

	public void setModelingSystemSk(Integer modelingSystemSk) {
		this.modelingSystemSk = modelingSystemSk;
	}

	public Integer getContentPackageSk() {
		return contentPackageSk;
	}

	public void setContentPackageSk(Integer contentPackageSk) {
		this.contentPackageSk = contentPackageSk;
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getModelVersion() {
		return modelVersion;
	}

	public void setModelVersion(String modelVersion) {
		this.modelVersion = modelVersion;
	}

	public ExecutionType getExecutionType() {
		return executionType;
	}

	public void setExecutionType(ExecutionType executionType) {
		this.executionType = executionType;
	}

	public String getCodeLocation() {
		return codeLocation;
	}

	public void setCodeLocation(String codeLocation) {
		this.codeLocation = codeLocation;
	}

	public String getModelDependencies() {
		return modelDependencies;
	}

	public void setModelDependencies(String modelDependencies) {
		this.modelDependencies = modelDependencies;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(String businessUnit) {
		this.businessUnit = businessUnit;
	}

	public boolean isLoadHistory() {
		return loadHistory;
	}

	public void setLoadHistory(boolean loadHistory) {
		this.loadHistory = loadHistory;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public String getGeneratedCode() {
		return generatedCode;
	}

	public void setGeneratedCode(String generatedCode) {
		this.generatedCode = generatedCode;
	}

	/** Replaces the input variables with the given ones. */
	public void setupVarMap(List<AbstractVar> vars) {
		// Clears first so the map holds only the new list; a null list leaves the map empty.
		inputVarsMap.clear();
		if (vars != null) {
			for (AbstractVar var : vars) {
				// Names that differ only in case or surrounding spaces share one key. The later
				// variable replaces the earlier one but keeps the earlier one's place in iteration
				// order.
				inputVarsMap.put(varKey(var.getName()), var);
			}
		}
	}

	public Map<String, AbstractVar> getInputVarsMap() {
		// Returns the live map, so changes made through it alter what getInputVars and
		// findRootParentVarName see.
		return inputVarsMap;
	}

	public List<AbstractVar> getInputVars() {
		// A new list in map order; changing it leaves the map untouched.
		return new ArrayList<AbstractVar>(inputVarsMap.values());
	}

	/**
	 * The name of the variable that the named one derives from, through its parents, at the root;
	 * the name itself when the model holds no such variable.
	 */
	public String findRootParentVarName(String varName) {
		// Starts as the name exactly as given, so a name the model does not hold comes back
		// untrimmed and in its own case.
		String rootName = varName;
		AbstractVar var = inputVarsMap.get(varKey(varName));
		// Each step moves to a parent; a chain longer than the map must loop, so it stops there.
		for (int steps = 0; var != null && steps <= inputVarsMap.size(); steps++) {
			// Takes the variable's own stored name, not the lookup key, so the result keeps its
			// original case.
			rootName = var.getName();
			// Only derived variables have a parent, so any other kind ends the walk as the root.
			String parentName = var instanceof AbstractDerivedVar ? var.getParentName() : null;
			if (parentName == null || parentName.trim().isEmpty()) {
				break;
			}
			var = inputVarsMap.get(varKey(parentName));
			if (var == null) {
				// A parent that is named but not held in the model becomes the result as written.
				// Example: A derives from B, B derives from C, and C is absent; a lookup of " a "
				// finds A, moves to B, finds no C and returns "C".
				rootName = parentName;
			}
		}
		// If A and B name each other as parent, a walk from A makes three steps (map size plus
		// one) and returns "A", the name it reached last.
		return rootName;
	}

	private static String varKey(String name) {
		// Null maps to the empty key. setupVarMap and every lookup use this same form, so " rate "
		// and "RATE" find the same variable.
		return name == null ? "" : name.trim().toUpperCase();
	}

}
