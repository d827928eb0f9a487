package com.ralnoro.risk.modimp.services.runinstance.reps;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Representation of input for creation a new model sensitivity analysis.
 */
@ApiModel(description = "A model sensitivity configuration input")
public class MSAInputRep {
    /**
     * Version stamped on new instances and sent as the media type version.
     */
    public static final int API_VERSION = 1;
    /**
     * Base media type; the JSON variant appends "+json".
     */
    public static final String MEDIA_TYPE = "application/vnd.sas.risk.modimp.msa.input";
    public static final String MEDIA_TYPE_JSON = MEDIA_TYPE + "+json";

    /**
     * Defaults to API_VERSION; the setter can overwrite it with any value, null included.
     */
    @ApiModelProperty(value = "Media type version. Supported values in the set {1}.", readOnly = true)
    private Integer version = API_VERSION;

    /**
     * All four name lists stay null until set, so readers must handle null as well as empty.
     */
    @ApiModelProperty(value = "Scneario names")
    private List<String> scenarioNames;

    @ApiModelProperty(value = "Risk factor names")
    private List<String> riskFactorNames;

    @ApiModelProperty(value = "Variable group names")
    private List<String> variableGroupNames;

    @ApiModelProperty(value = "Instrument variable names")
    private List<String> instrumentVariableNames;

    /**
     * @return the version
     */
    public Integer getVersion() {
        return version;
    }

    /**
     * @param version the media type version
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * @return the scenarioNames
     */
    public List<String> getScenarioNames() {
        return scenarioNames;
    }

    /**
     * @param scenarioNames the scenarioNames to set
     */
    public void setScenarioNames(List<String> scenarioNames) {
        this.scenarioNames = scenarioNames;
    }

    /**
     * @return the riskFactorNames
     */
    public List<String> getRiskFactorNames() {
        return riskFactorNames;
    }

    /**
     * @param riskFactorNames the riskFactorNames to set
     */
    public void setRiskFactorNames(List<String> riskFactorNames) {
        this.riskFactorNames = riskFactorNames;
    }

    /**
     * @return the variableGroupNames
     */
    public List<String> getVariableGroupNames() {
        return variableGroupNames;
    }

    /**
     * @param variableGroupNames the variableGroupNames to set
     */
    public void setVariableGroupNames(List<String> variableGroupNames) {
        this.variableGroupNames = variableGroupNames;
    }

    /**
     * @return the instrumentVariableNames
     */
    public List<String> getInstrumentVariableNames() {
        return instrumentVariableNames;
    }

    /**
     * @param instrumentVariableNames the instrumentVariableNames to set
     */
    public void setInstrumentVariableNames(List<String> instrumentVariableNames) {
        this.instrumentVariableNames = instrumentVariableNames;
    }

}
