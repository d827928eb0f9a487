/*
 * Ties a variable name to its risk variable type, held both as a RiskVarType value and as a type
 * name string, plus the group that type belongs to; every field is a plain stored property with no
 * checks.
 */
package com.ralnoro.risk.modimp.services.model.reps;

import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;

public class RiskVarTypeEntityRep {
	
	public static final String MODEL_GROUP_CODE_MEDIA_TYPE =
			  "application/vnd.sas.modimp.rest.modelgroup.code";

	private String variableName;
	/**
	 * The type value and the type name are separate fields, and neither setter updates the other.
	 */
	private RiskVarType riskVarType;
	private String riskVarTypeName;
	
	public String getVariableName() {
		return variableName;
	}
	public void setVariableName(String res) {
		this.variableName = res;
	}
	public RiskVarType getRiskVarType() {
		return riskVarType;
	}
	public void setRiskVarType(RiskVarType entity) {
		this.riskVarType = entity;
	}
	public String getRiskVarTypeName() {
		return riskVarTypeName;
	}
	public void setRiskVarTypeName(String entity) {
		this.riskVarTypeName = entity;
	}

    /** The group the risk variable type belongs to. */
    private String riskVarGroup;

    public String getRiskVarGroup() {
        return riskVarGroup;
    }

    public void setRiskVarGroup(String riskVarGroup) {
        this.riskVarGroup = riskVarGroup;
    }
}
