package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modimp.rest.reps.CodeFailureEntity;

import java.util.List;

/**
 * Code generation request and result for one model group, with risk variables, generated model
 * code and any failures.
 */
public class ModelGroupCodeRep {
	/**
	 * Media type string identifying this representation.
	 */
	public static final String MODEL_GROUP_CODE_MEDIA_TYPE = "application/vnd.sas.modimp.rest.modelgroup.code";

	private int id;
	private List<RiskVarTypeEntityRep> riskVariables;
	private ModelGroupRep modelGroup;
	private List<ModelCodeRep> generatedModelCode;
	/**
	 * Per-item failures; fullFailureTxt holds the combined failure text.
	 */
	private List<CodeFailureEntity> failures;
	private String fullFailureTxt;
	private String generatedCode;
	/**
	 * Defaults to true, so label generation is on unless a caller turns it off.
	 */
	private boolean labelGenerateEnabled = true;

	/**
	 * @return the id
	 */
	public int getId() {
		// Zero until set, since the field is a primitive int.
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the riskVariables
	 */
	public List<RiskVarTypeEntityRep> getRiskVariables() {
		return riskVariables;
	}

	/**
	 * @param riskVariables
	 *            the riskVariables to set
	 */
	public void setRiskVariables(List<RiskVarTypeEntityRep> riskVariables) {
		this.riskVariables = riskVariables;
	}

	/**
	 * @return the modelGroup
	 */
	public ModelGroupRep getModelGroup() {
		return modelGroup;
	}

	/**
	 * @param modelGroupRep
	 *            the modelGroup to set
	 */
	public void setModelGroup(ModelGroupRep modelGroupRep) {
		this.modelGroup = modelGroupRep;
	}

	/**
	 * @return the generatedModelCode
	 */
	public List<ModelCodeRep> getGeneratedModelCode() {
		return generatedModelCode;
	}

	/**
	 * @param generatedModelCode
	 *            the generatedModelCode to set
	 */
	public void setGeneratedModelCode(List<ModelCodeRep> generatedModelCode) {
		this.generatedModelCode = generatedModelCode;
	}

	/**
	 * @return the failures
	 */
	public List<CodeFailureEntity> getFailures() {
		return failures;
	}

	/**
	 * @param failures
	 *            the failures to set
	 */
	public void setFailures(List<CodeFailureEntity> failures) {
		this.failures = failures;
	}

	/**
	 * @return the fullFailureTxt
	 */
	public String getFullFailureTxt() {
		return fullFailureTxt;
	}

	/**
	 * @param fullFailureTxt the fullFailureTxt to set
	 */
	public void setFullFailureTxt(String fullFailureTxt) {
		this.fullFailureTxt = fullFailureTxt;
	}

	/**
	 * @return the generatedCode
	 */
	public String getGeneratedCode() {
		return generatedCode;
	}

	/**
	 * @param generatedCode
	 *            the generatedCode to set
	 */
	public void setGeneratedCode(String generatedCode) {
		this.generatedCode = generatedCode;
	}

	/**
	 * @return the labelGenerateEnabled
	 */
	public boolean isLabelGenerateEnabled() {
		return labelGenerateEnabled;
	}

	/**
	 * @param labelGenerateEnabled
	 *            the labelGenerateEnabled to set
	 */
	public void setLabelGenerateEnabled(boolean labelGenerateEnabled) {
		this.labelGenerateEnabled = labelGenerateEnabled;
	}

}
