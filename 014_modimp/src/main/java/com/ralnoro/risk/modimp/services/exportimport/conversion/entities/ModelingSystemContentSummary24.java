/*
 * Gathers the per-type content summaries of a modeling system: models, model groups, model group
 * maps, mitigation maps, and four lists of program summaries. The four program lists share the
 * MipProgramContentSummary24 type and differ only by role: post-process methods, pre-execution
 * programs, post-execution programs and mitigation methods. Putting a summary in the wrong list is
 * therefore not caught by the types.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.util.List;

import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * JSON output follows this order, model group maps first and models third, not the order in which
 * the fields are declared below.
 */
@JsonPropertyOrder({"modelGroupMaps", "modelGroups", "models", "postProcessMethods", "preExecutionPrograms", "postExecutionPrograms", "mitigationMaps", "mitigationMethods"})
public class ModelingSystemContentSummary24
{
	// Each list stays null until its setter runs; this class creates no list on its own.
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
	
	// Each list below has a setter, so it can be filled on export and on import.
	public List<ModelGroupContentSummary24> getModelGroups()
	{
		return modelGroups;
	}
	
	public void setModelGroups(List<ModelGroupContentSummary24> modelGroups)
	{
		this.modelGroups = modelGroups;
	}
	
	public List<ModelGroupMapContentSummary24> getModelGroupMaps()
	{
		return modelGroupMaps;
	}
	
	public void setModelGroupMaps(List<ModelGroupMapContentSummary24> modelGroupMaps)
	{
		this.modelGroupMaps = modelGroupMaps;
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
	
	public void setPreExecutionPrograms(List<MipProgramContentSummary24> preExecutionPrograms)
	{
		this.preExecutionPrograms = preExecutionPrograms;
	}
	
	public List<MipProgramContentSummary24> getPostExecutionPrograms()
	{
		return postExecutionPrograms;
	}
	
	public void setPostExecutionPrograms(List<MipProgramContentSummary24> postExecutionPrograms)
	{
		this.postExecutionPrograms = postExecutionPrograms;
	}
	
	public List<MitigationMapContentSummary24> getMitigationMaps()
	{
		return mitigationMaps;
	}
	
	public void setMitigationMaps(List<MitigationMapContentSummary24> mitigationMaps)
	{
		this.mitigationMaps = mitigationMaps;
	}
	
	public List<MipProgramContentSummary24> getMitigationMethods()
	{
		return mitigationMethods;
	}
	
	public void setMitigationMethods(List<MipProgramContentSummary24> mitigationMethods)
	{
		this.mitigationMethods = mitigationMethods;
	}
}
