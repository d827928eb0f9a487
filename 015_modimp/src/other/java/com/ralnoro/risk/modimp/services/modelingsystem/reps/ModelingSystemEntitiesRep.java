/*
 * Holds the entity sections of a modeling system: two model group mappings, a mitigation map, a
 * list of post-process method programs, and single pre- and post-execution programs. Each field is
 * read and written only through its plain getter and setter, and none has a default, so any
 * section that was never set comes back as null.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;

import java.util.List;

public class ModelingSystemEntitiesRep {
	private ModelGroupMapRep modelGroupMapping;
	/**
	 * Kept separate from modelGroupMapping even though both use the ModelGroupMapRep type, so the
	 * two mappings never share a field.
	 */
	private ModelGroupMapRep scoringModelGroupMapping;
	private MitigationMapRep mitigationMap;
	/**
	 * Unlike the other sections this is a list. The setter keeps the caller's list reference and
	 * the getter hands that same reference back.
	 */
	private List<MipProgramRep> postprocessMethods;
	private MipProgramRep preExecutionProgram;
	private MipProgramRep postExecutionProgram;

	public ModelGroupMapRep getModelGroupMapping() {
		return modelGroupMapping;
	}

	public void setModelGroupMapping(ModelGroupMapRep modelGroupMapping) {
		this.modelGroupMapping = modelGroupMapping;
	}

	public ModelGroupMapRep getScoringModelGroupMapping() {
		return scoringModelGroupMapping;
	}

	public void setScoringModelGroupMapping(ModelGroupMapRep scoringModelGroupMapping) {
		this.scoringModelGroupMapping = scoringModelGroupMapping;
	}

	public MitigationMapRep getMitigationMap() {
		return mitigationMap;
	}

	public void setMitigationMap(MitigationMapRep mitigationMap) {
		this.mitigationMap = mitigationMap;
	}

	public List<MipProgramRep> getPostprocessMethods() {
		return postprocessMethods;
	}

	public void setPostprocessMethods(List<MipProgramRep> postprocessMethods) {
		this.postprocessMethods = postprocessMethods;
	}

	public MipProgramRep getPreExecutionProgram() {
		return preExecutionProgram;
	}

	public void setPreExecutionProgram(MipProgramRep preExecutionProgram) {
		this.preExecutionProgram = preExecutionProgram;
	}

	public MipProgramRep getPostExecutionProgram() {
		return postExecutionProgram;
	}

	public void setPostExecutionProgram(MipProgramRep postExecutionProgram) {
		this.postExecutionProgram = postExecutionProgram;
	}

}
