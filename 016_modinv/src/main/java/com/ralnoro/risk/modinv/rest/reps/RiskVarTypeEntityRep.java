/*
 * Pairs a variable name with its risk variable type and a readable name for that type;
 * ModelGroupCodeRep lists these as its risk variables.
 */
package com.ralnoro.risk.modinv.rest.reps;

import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;

/**
 * REST view of a variable and its risk variable type.
 *  
 */
public class RiskVarTypeEntityRep {

	/**
	 * Same media type string as ModelGroupCodeRep.MODEL_GROUP_CODE_MEDIA_TYPE.
	 */
	public static final String MODEL_GROUP_CODE_MEDIA_TYPE = "application/vnd.sas.modinv.rest.modelgroup.code";
	
	private String variableName;
	private RiskVarType riskVarType;
	private String riskVarTypeName;
	
	public String getVariableName() {
		return variableName;
	}
	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}
	public RiskVarType getRiskVarType() {
		return riskVarType;
	}
	/**
	 * Does not touch riskVarTypeName; callers set both.
	 */
	public void setRiskVarType(RiskVarType riskVarType) {
		this.riskVarType = riskVarType;
	}
	public String getRiskVarTypeName() {
		return riskVarTypeName;
	}
	public void setRiskVarTypeName(String riskVarTypeName) {
		this.riskVarTypeName = riskVarTypeName;
	}
}
