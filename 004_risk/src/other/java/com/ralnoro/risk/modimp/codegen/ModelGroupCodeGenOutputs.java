package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;

import java.util.List;
import java.util.Map;

/**
 * Plain holder for one model group's generation results; all fields start null and are stored and
 * returned without copying.
 */
public class ModelGroupCodeGenOutputs {
	
	ModelGroupRep modelGroup;
	
	// Models selected for code generation prior to partitioning effective dates. 	
	List<AbstractModel> requestedModels; 
	
	String code;
	
	/**
	 * Keyed by String while failedModels is keyed by the model object, so the two maps are not
	 * looked up the same way.
	 */
	Map<String, ModelCodeGenOutputs> successfulModels;	
	
	/**
	 * Uses AbstractModel as a key, so lookups depend on that class's equals and hashCode.
	 */
	Map<AbstractModel, Exception> failedModels; 
	
	// A list of vars used by models in this group that were not in the input vars list.
	List<String> sharedVariablesIds;
	
	String envName;
	
	/**
	 * @return the modelGroup
	 */
	public ModelGroupRep getModelGroup() {
		return modelGroup;
	}
	
	/**
	 * @param modelGroup the modelGroup to set
	 */
	public void setModelGroup(ModelGroupRep modelGroup) {
		this.modelGroup = modelGroup;
	}
	
	/**
	 * @return the requestedModels
	 */
	public List<AbstractModel> getRequestedModels() {
		return requestedModels;
	}
	
	/**
	 * @param requestedModels the requestedModels to set
	 */
	public void setRequestedModels(List<AbstractModel> requestedModels) {
		this.requestedModels = requestedModels;
	}
	
	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}
	
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}
	
	/**
	 * @return the successfulModels
	 */
	public Map<String, ModelCodeGenOutputs> getSuccessfulModels() {
		return successfulModels;
	}
	
	/**
	 * @param successfulModels the successfulModels to set
	 */
	public void setSuccessfulModels(Map<String, ModelCodeGenOutputs> successfulModels) {
		this.successfulModels = successfulModels;
	}
	
	/**
	 * @return the failedModels
	 */
	public Map<AbstractModel, Exception> getFailedModels() {
		return failedModels;
	}
	
	/**
	 * @param failedModels the failedModels to set
	 */
	public void setFailedModels(Map<AbstractModel, Exception> failedModels) {
		this.failedModels = failedModels;
	}
	
	/**
	 * @return the sharedVariablesIds
	 */
	public List<String> getSharedVariablesIds() {
		return sharedVariablesIds;
	}
	
	public void setSharedVariablesIds(List<String> sharedVariablesIds) {
		this.sharedVariablesIds = sharedVariablesIds;
	}
	
	/**
	 * @return the envName
	 */
	public String getEnvName() {
		return envName;
	}
	
	/**
	 * @param envName the envName to set
	 */
	public void setEnvName(String envName) {
		this.envName = envName;
	}

	
}
