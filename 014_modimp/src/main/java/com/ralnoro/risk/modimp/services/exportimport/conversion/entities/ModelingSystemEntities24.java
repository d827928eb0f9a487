/*
 * Holds the exported entities of a modeling system: a model group map, a second map for scoring, a
 * mitigation map, lists of post-process and computed methods, and single pre- and post-execution
 * programs. Both maps share the ModelGroupMap24 type, so only the field they sit in tells them
 * apart, and every member starts null.
 */
package com.ralnoro.risk.modimp.services.exportimport.conversion.entities;

import java.util.List;

public class ModelingSystemEntities24
{
	private ModelGroupMap24 modelGroupMap;
	private ModelGroupMap24 scoringModelGroupMap;
	private MitigationMap24 mitigationMap;
	private List<MipProgram24> postProcessMethods;
	private List<MipProgram24> computedMethods;
	/**
	 * Single programs, unlike the method lists above, so a system carries at most one
	 * pre-execution program and one post-execution program.
	 */
	private MipProgram24 preExecutionProgram;
	private MipProgram24 postExecutionProgram;

	public ModelGroupMap24 getModelGroupMap()
	{
		return modelGroupMap;
	}
	
	public void setModelGroupMap(ModelGroupMap24 modelGroupMapping)
	{
		this.modelGroupMap = modelGroupMapping;
	}

	public ModelGroupMap24 getScoringModelGroupMap()
	{
		return scoringModelGroupMap;
	}

	 public void setScoringModelGroupMap(ModelGroupMap24 scoringModelGroupMapping)
	{
		this.scoringModelGroupMap = scoringModelGroupMapping;
	}

	 public MitigationMap24 getMitigationMap()
	 {
		return mitigationMap;
	 }

	 public void setMitigationMap(MitigationMap24 mitigationMap)
	 {
		this.mitigationMap = mitigationMap;
	 }

	 public List<MipProgram24> getPostProcessMethods()
	 {
		 return postProcessMethods;
	 }
	
	 public void setPostProcessMethods(List<MipProgram24> postprocessMethods)
	 {
		 this.postProcessMethods = postprocessMethods;
	 }

	 public MipProgram24 getPreExecutionProgram()
	 {
		 return preExecutionProgram;
	 }
	
	 public void setPreExecutionProgram(MipProgram24 preExecutionProgram)
	 {
		 this.preExecutionProgram = preExecutionProgram;
	 }
	 
	 public MipProgram24 getPostExecutionProgram()
	 {
		 return postExecutionProgram;
	 }
	
	 public void setPostExecutionProgram(MipProgram24 postExecutionProgram)
	 {
		 this.postExecutionProgram = postExecutionProgram;
	 }

	public List<MipProgram24> getComputedMethods() {
		return computedMethods;
	}

	public void setComputedMethods(List<MipProgram24> computedMethods) {
		this.computedMethods = computedMethods;
	}	 
	 
}
