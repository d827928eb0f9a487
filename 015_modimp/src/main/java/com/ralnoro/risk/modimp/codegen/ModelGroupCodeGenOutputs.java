/*
 * Holds the results of generating code for one model group: the group and the models asked for,
 * the combined generated code, per-model outputs for the models that succeeded keyed by string,
 * and the exception each failed model raised, plus shared variable ids and the environment name.
 * It is a plain mutable bean. Every field starts null and is only filled by its setter, so readers
 * must handle null until a producer has set it.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modinv.codegen.models.ModelCodeGenOutputs;
import com.ralnoro.risk.modinv.beans.models.AbstractModel;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;

import java.util.List;
import java.util.Map;

/**
 * 
 * Util class that holds Model Grouping codegen outputs, such as code, and 
 * Models associated with one Model Group.  
 *
 */
public class ModelGroupCodeGenOutputs{
	
	/**
	 * The model group these outputs describe.
	 */
	ModelGroupRep modelGroup;
	
	/**
	 * The models requested for this group, stored exactly as passed to setRequestedModels.
	 */
	List<AbstractModel> requestedModels;
	
	/** Generated code */
	String code;
	
	/** Passed Models */
	Map<String,ModelCodeGenOutputs>  successfulModels;
		
	/** Failed Models */
	Map<AbstractModel, Exception> failedModels;
	
	/**
	 * Ids of variables shared by the group's models, kept as given with no check for duplicates.
	 */
	List<String> sharedVariablesIds;
	
	/** The environment name */
	String envName;

	public ModelGroupRep getModelGroup() {
		return modelGroup;
	}

	public void setModelGroup(ModelGroupRep modelGroup) {
		this.modelGroup = modelGroup;
	}

	public List<AbstractModel> getRequestedModels() {
		return requestedModels;
	}

	public void setRequestedModels(List<AbstractModel> requestedModels) {
		this.requestedModels = requestedModels;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Getters hand back the stored map or list itself, so a caller that changes the returned
	 * collection changes this object's state.
	 */
	public Map<String, ModelCodeGenOutputs> getSuccessfulModels() {
		return successfulModels;
	}

	public void setSuccessfulModels(Map<String, ModelCodeGenOutputs> successfulModels) {
		this.successfulModels = successfulModels;
	}

	public Map<AbstractModel, Exception> getFailedModels() {
		return failedModels;
	}

	public void setFailedModels(Map<AbstractModel, Exception> failedModels) {
		this.failedModels = failedModels;
	}

	public List<String> getSharedVariablesIds() {
		return sharedVariablesIds;
	}

	public void setSharedVariablesIds(List<String> sharedVariablesIds) {
		this.sharedVariablesIds = sharedVariablesIds;
	}

	public String getEnvName() {
		return envName;
	}

	public void setEnvName(String envName) {
		this.envName = envName;
	}

}
