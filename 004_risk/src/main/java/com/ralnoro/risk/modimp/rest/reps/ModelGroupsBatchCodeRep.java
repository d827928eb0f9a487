package com.ralnoro.risk.modimp.rest.reps;

import com.ralnoro.risk.modinv.rest.reps.RiskVarTypeEntityRep;

import java.util.List;

/**
 * This class is used to generate the batch code, for one or more model groups.
 * 
 */

public class ModelGroupsBatchCodeRep {

    /**
     * The Constant MODEL_GROUPS_BATCHCODE_GEN_MEDIA_TYPE.
     */
    public static final String MODEL_GROUPS_BATCHCODE_GEN_MEDIA_TYPE = "application/vnd.sas.modimp.rest.model.groups.code.batch";

    /**
     * The odd spelling is part of the getter and setter names, so renaming it changes the
     * serialized property name.
     */
    private String riskEnviroment;

    private String outLib;

    private String outVarDSName;

    private String modelDSName;

    private List<String> modelGroups;

    private List<RiskVarTypeEntityRep> riskVariables;

    private String code;

    /**
     * Gets the risk enviroment.
     * 
     * @return the riskEnviroment
     */
    public String getRiskEnviroment() {
        return riskEnviroment;
    }

    /**
     * Sets the risk enviroment.
     * 
     * @param riskEnviroment the riskEnviroment to set
     */
    public void setRiskEnviroment(String riskEnviroment) {
        this.riskEnviroment = riskEnviroment;
    }

    /**
     * Gets the list of risk variables.
     * 
     * @return the List of risk variables.
     */
    public List<RiskVarTypeEntityRep> getRiskVariables() {
        return riskVariables;
    }

    /**
     * Sets the list of selected risk variables.
     * 
     * @param riskVariables the riskTypeVariables
     */
    public void setRiskVariables(List<RiskVarTypeEntityRep> riskVariables) {
        this.riskVariables = riskVariables;
    }

    /**
     * Gets the out var ds name.
     * 
     * @return the outVarDSName
     */
    public String getOutVarDSName() {
        return outVarDSName;
    }

    /**
     * Sets the out var ds name.
     * 
     * @param outVarDSName the outVarDSName to set
     */
    public void setOutVarDSName(String outVarDSName) {
        this.outVarDSName = outVarDSName;
    }

    /**
     * Gets the model ds name.
     * 
     * @return the modelDSName
     */
    public String getModelDSName() {
        return modelDSName;
    }

    /**
     * Sets the model ds name.
     * 
     * @param modelDSName the modelDSName to set
     */
    public void setModelDSName(String modelDSName) {
        this.modelDSName = modelDSName;
    }

    /**
     * Gets the out lib.
     * 
     * @return the outLib
     */
    public String getOutLib() {
        return outLib;
    }

    /**
     * Sets the out lib.
     * 
     * @param outLib the outLib to set
     */
    public void setOutLib(String outLib) {
        this.outLib = outLib;
    }

    /**
     * Gets the code.
     * 
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * Sets the code.
     * 
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Get list of model groups for which code needs to be generate.
     * 
     * @return the modelGroups
     */
    public List<String> getModelGroups() {
        return modelGroups;
    }

    /**
     * Set the list of model groups with model groups
     * 
     * @param modelGroups the modelGroup to set
     */
    public void setModelGroups(List<String> modelGroups) {
        this.modelGroups = modelGroups;
    }
}
