package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Fixes the JSON output order of the lists, which differs from the order the fields are declared
 * in.
 */
@JsonPropertyOrder({"modelGroupMaps", "modelGroups", "models", "postProcessMethods", "preExecutionPrograms", "postExecutionPrograms", "mitigationMaps", "mitigationMethods"})
public class ModelingSystemContentSummary24
{
	private List<ModelContentSummary24> models;
	private List<ModelGroupContentSummary24> modelGroups;
	private List<ModelGroupMapContentSummary24> modelGroupMaps;
	private List<MitigationMapContentSummary24> mitigationMaps;
	private List<MipProgramContentSummary24> postProcessMethods;
	private List<MipProgramContentSummary24> preExecutionPrograms;
	private List<MipProgramContentSummary24> postExecutionPrograms;
	private List<MipProgramContentSummary24> mitigationMethods;
	
	public List<ModelContentSummary24> getModels()
	{
		return models;
	}
	
	public void setModels(List<ModelContentSummary24> models)
	{
		this.models = models;
	}
	
	// There is no setter for this list or for the other lists below without one, so they stay null
	// unless set elsewhere.
	public List<ModelGroupContentSummary24> getModelGroups()
	{
		return modelGroups;
	}
	
	public List<ModelGroupMapContentSummary24> getModelGroupMaps()
	{
		return modelGroupMaps;
	}
	
	public List<MipProgramContentSummary24> getPostProcessMethods()
	{
		return postProcessMethods;
	}
	
	public void setPostProcessMethods(List<MipProgramContentSummary24> postProcessMethods)
	{
		this.postProcessMethods = postProcessMethods;
	}

	public List<MipProgramContentSummary24> getPreExecutionPrograms()
	{
		return preExecutionPrograms;
	}
	
	public List<MipProgramContentSummary24> getPostExecutionPrograms()
	{
		return postExecutionPrograms;
	}
	
	public List<MitigationMapContentSummary24> getMitigationMaps()
	{
		return mitigationMaps;
	}
	
	public List<MipProgramContentSummary24> getMitigationMethods()
	{
		return mitigationMethods;
	}
}
