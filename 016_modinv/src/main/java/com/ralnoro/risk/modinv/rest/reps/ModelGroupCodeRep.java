/*
 * Carries the result of generating code for a model group: the group, its risk variables with
 * their types, the code per model, the whole generated code text and any failures with their full
 * text. MODEL_GROUP_CODE_MEDIA_TYPE names the media type for this payload.
 */
package com.ralnoro.risk.modinv.rest.reps;

import java.util.List;

public class ModelGroupCodeRep {

	public static final String MODEL_GROUP_CODE_MEDIA_TYPE = "application/vnd.sas.modinv.rest.modelgroup.code";

	private int id;
	private List<RiskVarTypeEntityRep> riskVariables;
	private ModelGroupRep modelGroup;
	private List<ModelCodeRep> generatedModelCode;
	/**
	 * Null unless set; the class never fills this list itself.
	 */
	private List<CodeFailureEntity> failures;
	/**
	 * Kept apart from the failures list as a single text; nothing here builds it from that list.
	 */
	private String fullFailureTxt;
	private String generatedCode;
	/**
	 * Starts true, so label generation stays on unless a caller turns it off.
	 */
	private boolean labelGenerateEnabled = true;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public List<RiskVarTypeEntityRep> getRiskVariables() {
		return riskVariables;
	}
	public void setRiskVariables(List<RiskVarTypeEntityRep> riskVariables) {
		this.riskVariables = riskVariables;
	}
	public ModelGroupRep getModelGroup() {
		return modelGroup;
	}
	public void setModelGroup(ModelGroupRep modelGroup) {
		this.modelGroup = modelGroup;
	}
	public List<ModelCodeRep> getGeneratedModelCode() {
		return generatedModelCode;
	}
	public void setGeneratedModelCode(List<ModelCodeRep> generatedModelCode) {
		this.generatedModelCode = generatedModelCode;
	}
	public List<CodeFailureEntity> getFailures() {
		return failures;
	}
	public void setFailures(List<CodeFailureEntity> failures) {
		this.failures = failures;
	}
	public String getFullFailureTxt() {
		return fullFailureTxt;
	}
	public void setFullFailureTxt(String fullFailureTxt) {
		this.fullFailureTxt = fullFailureTxt;
	}
	public String getGeneratedCode() {
		return generatedCode;
	}
	public void setGeneratedCode(String generatedCode) {
		this.generatedCode = generatedCode;
	}
	public boolean isLabelGenerateEnabled() {
		return labelGenerateEnabled;
	}
	public void setLabelGenerateEnabled(boolean labelGenerateEnabled) {
		this.labelGenerateEnabled = labelGenerateEnabled;
	}
	
}
