/*
 * Describes an input to a model sensitivity analysis as four name lists: scenarios, risk factors,
 * variable groups and instrument variables. The media type constants and the version field
 * identify the JSON form of this representation. Each list is null until set and is stored by
 * reference.
 */
package com.ralnoro.risk.modimp.services.runinstance.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "A model sensitivity configuration input")
public class MSAInputRep {

	/**
	 * The version field starts at this value.
	 */
	public static final int API_VERSION = 1;
	public static final String MEDIA_TYPE = "application/vnd.sas.modimp.msa.input";
	/**
	 * Example: this evaluates to "application/vnd.sas.modimp.msa.input+json".
	 */
	public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

	/**
	 * The property is marked read-only for the API docs, yet a public setter still lets code
	 * overwrite it.
	 */
	@ApiModelProperty(value = "Media type version. Supported values in the set {"+API_VERSION+"}.", readOnly=true)
	private Integer version = API_VERSION;
	
	@ApiModelProperty(value = "Scneario names")
	private List<String> scenarioNames;

	@ApiModelProperty(value = "Risk factor names")
	private List<String> riskFactorNames;

	@ApiModelProperty(value = "Variable group names")
	private List<String> variableGroupNames;

	@ApiModelProperty(value = "Instrument variable names")
	private List<String> instrumentVariableNames;

	

	public Integer getVersion() {
		return version;
	}
	public void setVersion(Integer version) {
		this.version = version;
	}
	public List<String> getScenarioNames() {
		return scenarioNames;
	}

	public void setScenarioNames(List<String> scenarioNames) {
		this.scenarioNames = scenarioNames;
	}

	public List<String> getRiskFactorNames() {
		return riskFactorNames;
	}

	public void setRiskFactorNames(List<String> riskFactorNames) {
		this.riskFactorNames = riskFactorNames;
	}

	public List<String> getVariableGroupNames() {
		return variableGroupNames;
	}

	public void setVariableGroupNames(List<String> variableGroupNames) {
		this.variableGroupNames = variableGroupNames;
	}

	public List<String> getInstrumentVariableNames() {
		return instrumentVariableNames;
	}

	public void setInstrumentVariableNames(List<String> instrumentVariableNames) {
		this.instrumentVariableNames = instrumentVariableNames;
	}

}
