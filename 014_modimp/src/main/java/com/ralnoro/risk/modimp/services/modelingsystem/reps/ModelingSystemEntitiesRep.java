/*
 * Groups the parts of a modeling system into one bean, which ModelingSystemRep nests as its
 * entities. The parts are model group and scoring model group maps, a mitigation map, lists of
 * post-process and computed method programs, single pre- and post-execution programs, a cash-flow
 * analysis and a backtesting metrics configuration. Every field starts null, and each setter
 * stores the given object itself, with no copy or check. A caller that later changes a list it
 * passed in therefore changes what this bean holds. Nothing ties the fields together, so any
 * subset may be set.
 */
package com.ralnoro.risk.modimp.services.modelingsystem.reps;

import com.ralnoro.risk.modimp.services.backtestingmetrics.reps.BacktestingMetricsConfigRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.CashFlowAnalysisRep;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * REST representation of the entities in a modeling system
 *
 */
@ApiModel(description="Entities in the modeling system")
public class ModelingSystemEntitiesRep {

	@ApiModelProperty(value="Model group map")
	private ModelGroupMapRep modelGroupMap;

	/**
	 * This has the same type as modelGroupMap but is a separate slot, and the two maps are set and
	 * read independently.
	 */
	@ApiModelProperty(value="Scoring model group map")
	private ModelGroupMapRep	scoringModelGroupMap;
	
	@ApiModelProperty(value="Mitigation map")
	private MitigationMapRep mitigationMap;

	/**
	 * The method lists are null until set, which a reader must tell apart from an empty list of
	 * methods.
	 */
	@ApiModelProperty(value="PostProcess methods")
	private List<MipProgramRep> postProcessMethods;
	
	@ApiModelProperty(value="Computed methods")
	private List<MipProgramRep> computedMethods;
	
	/**
	 * This holds one program rather than a list, and so does the post-execution slot below.
	 */
	@ApiModelProperty(value="Pre-execution programs")
	private MipProgramRep preExecutionProgram;
	
	@ApiModelProperty(value="Post-execution programs")
	private MipProgramRep	postExecutionProgram;
	
	@ApiModelProperty(value="Cash-flow analysis")
	private CashFlowAnalysisRep cashFlowAnalysis;

	@ApiModelProperty(value="Backtesting metrics configuration")
	private BacktestingMetricsConfigRep backtestingMetrics;


	public ModelGroupMapRep getModelGroupMap() {
		return modelGroupMap;
	}

	public void setModelGroupMap(ModelGroupMapRep modelGroupMapping) {
		this.modelGroupMap = modelGroupMapping;
	}

	public ModelGroupMapRep getScoringModelGroupMap() {
		return scoringModelGroupMap;
	}

	public void setScoringModelGroupMap(ModelGroupMapRep scoringModelGroupMapping) {
		this.scoringModelGroupMap = scoringModelGroupMapping;
	}

	public MitigationMapRep getMitigationMap() {
		return mitigationMap;
	}
	
	public void setMitigationMap(MitigationMapRep mitigationMap) {
		this.mitigationMap = mitigationMap;
	}

	/**
	 * This returns the stored list itself, so changes made through it show up in this bean.
	 */
	public List<MipProgramRep> getPostProcessMethods() {
		return postProcessMethods;
	}

	public void setPostProcessMethods(List<MipProgramRep> postprocessMethods) {
		this.postProcessMethods = postprocessMethods;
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


	/**
	 * @return List of computed methods
	 */
	public List<MipProgramRep> getComputedMethods(){
		return computedMethods;
	}
	public void setComputedMethods(List<MipProgramRep> computedMethods) {
		this.computedMethods = computedMethods;
	}
	

	public CashFlowAnalysisRep getCashFlowAnalysis() {
		return cashFlowAnalysis;
	}

	/**
	 * The argument is stored as given, and passing null clears the cash-flow analysis.
	 */
	public void setCashFlowAnalysis(
			CashFlowAnalysisRep cashFlowAnalysisRep) {
		this.cashFlowAnalysis = cashFlowAnalysisRep;
	}

	public BacktestingMetricsConfigRep getBacktestingMetrics() {
		return backtestingMetrics;
	}

	public void setBacktestingMetrics(
			BacktestingMetricsConfigRep backtestingMetrics) {
		this.backtestingMetrics = backtestingMetrics;
	}

}
