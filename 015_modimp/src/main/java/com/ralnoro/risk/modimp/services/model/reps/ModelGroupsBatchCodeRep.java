package com.ralnoro.risk.modimp.services.model.reps;

import java.util.List;

/**
 * Request and result for batch code generation over several model groups named in modelGroups.
 */
public class ModelGroupsBatchCodeRep {
	public static final String MODEL_GROUPS_BATCHCODE_GEN_MEDIA_TYPE = "application/vnd.sas.modimp.rest.model.groups.code.batch";

	/**
	 * The field and accessor spelling is kept as is because it forms the bean property name.
	 */
	private String riskEnviroment;
	private String outLib;
	private String outVarDSName;
	private String modelDSName;
	private List<String> modelGroups;
	private List<RiskVarTypeEntityRep> riskVariables;
	/**
	 * Generated code returned for the batch.
	 */
	private String code;

	/**
	 * @return the riskEnviroment
	 */
	public String getRiskEnviroment() {
		return riskEnviroment;
	}

	/**
	 * @param riskEnviroment
	 *            the riskEnviroment to set
	 */
	public void setRiskEnviroment(String riskEnviroment) {
		this.riskEnviroment = riskEnviroment;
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
	 * @return the outVarDSName
	 */
	public String getOutVarDSName() {
		return outVarDSName;
	}

	/**
	 * @param outVarDSName
	 *            the outVarDSName to set
	 */
	public void setOutVarDSName(String outVarDSName) {
		this.outVarDSName = outVarDSName;
	}

	/**
	 * @return the modelDSName
	 */
	public String getModelDSName() {
		return modelDSName;
	}

	/**
	 * @param modelDSNames
	 *            the modelDSName to set
	 */
	public void setModelDSName(String modelDSNames) {
		this.modelDSName = modelDSNames;
	}

	/**
	 * @return the outLib
	 */
	public String getOutLib() {
		return outLib;
	}

	/**
	 * @param outLib
	 *            the outLib to set
	 */
	public void setOutLib(String outLib) {
		this.outLib = outLib;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the modelGroups
	 */
	public List<String> getModelGroups() {
		return modelGroups;
	}

	/**
	 * @param modelGroups
	 *            the modelGroups to set
	 */
	public void setModelGroups(List<String> modelGroups) {
		this.modelGroups = modelGroups;
	}

}
