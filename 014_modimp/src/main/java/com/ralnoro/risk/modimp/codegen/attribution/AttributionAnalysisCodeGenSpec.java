/*
 * Wraps one attribution analysis and exposes the values that code generation needs, mostly as
 * strings that come back empty rather than null. Per-source getters choose run1 or run2 through
 * getSourceRun. The list builders work over the analysis's factors and output variables and drop
 * repeated names. The class also carries the generated code, its file path, the output directory,
 * a debug flag and a function-set list for each run. Methods that read factors, scenarios, node or
 * thread counts or source runs dereference the wrapped analysis, so it must be supplied through
 * the constructor before they are called.
 */
package com.ralnoro.risk.modimp.codegen.attribution;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.modimp.codegen.CodeGenRunType;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionAnalysisRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionFactorRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionItemType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableType;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Attribution Analysis Codegen object to store details of function set related details
 */
public class AttributionAnalysisCodeGenSpec {

	public final static CodeGenRunType	codeGenRunType									= CodeGenRunType.attributionAnalysis;
	/**
	 * Taken from the enum constant name; getDataSubDirNames puts it first in its list.
	 */
	public final static String			FACTOR_RUN1_COMMON_NAME							= AttributionItemType.run1Common.name();
	private AttributionAnalysisRep		attributionAnalysis								= null;	// Attribution Analysis entity
	private List<String>				run1FunctionSets								= new CaseInsensitiveList();
	private List<String>				run2FunctionSets								= new CaseInsensitiveList();
	private String						code;														// Generated code, not file path / string format of the code file
	private String						codeFilePath;															// Path to the main function set code file
	private String						outputDirectoryPath;													// The job output directory
	private boolean						isDebugOn										= false;

	public AttributionAnalysisCodeGenSpec() {
	}

	public AttributionAnalysisCodeGenSpec(AttributionAnalysisRep attributionAnalysis) {
		this.attributionAnalysis = attributionAnalysis;
	}

	public static CodeGenRunType getCodeGenRunType() {
		return codeGenRunType;
	}

	public List<String> getRun1FunctionSets() {
		return this.run1FunctionSets;
	}

	public void setRun1FunctionSets( List<String> run1FunctionSets ) {
		this.run1FunctionSets = run1FunctionSets;
	}

	public List<String> getRun2FunctionSets() {
		return this.run2FunctionSets;
	}

	public void setRun2FunctionSets( List<String> run2FunctionSets ) {
		this.run2FunctionSets = run2FunctionSets;
	}

	/**
	 * Any source other than run1, including null, gets the run2 list.
	 */
	public List<String> getFunctionSets( AttributionAnalysisSource source ) {
		if (source == AttributionAnalysisSource.run1) {
			return this.getRun1FunctionSets();
		}

		return this.getRun2FunctionSets();
	}

	/**
	 * The string getters here and below pass values through defaultString, so a missing value
	 * comes back as "".
	 */
	public String getCode() {
		return StringUtils.defaultString(this.code);
	}

	public void setCode( String code ) {
		this.code = code;
	}

	public String getCodeFilePath() {
		return StringUtils.defaultString(this.codeFilePath);
	}

	public void setCodeFilePath( String codeFilePath ) {
		this.codeFilePath = codeFilePath;
	}

	public String getOutputDirectoryPath() {
		return StringUtils.defaultString(this.outputDirectoryPath);
	}

	public void setOutputDirectoryPath( String outputDirectoryPath ) {
		this.outputDirectoryPath = outputDirectoryPath;
	}

	public boolean isDebugOn() {
		return this.isDebugOn;
	}

	public void setDebugOn( boolean isDebugOn ) {
		this.isDebugOn = isDebugOn;
	}

	// Attribution Analysis
	public String getName() {
		// Returns "" both when no analysis is set and when it has no name.
		return this.attributionAnalysis == null ? "" : StringUtils.defaultString(this.attributionAnalysis.getName());
	}

	public String getWorkGroupName() {
		return this.attributionAnalysis == null ? "" : StringUtils.defaultString(this.attributionAnalysis.getWorkGroupName());
	}

	// Attribution Analysis Source Run 1 or Run 2
	public RunInstanceRep getSourceRun( AttributionAnalysisSource source ) {
		if (source == AttributionAnalysisSource.run1) {
			return this.attributionAnalysis.getSourceRun1();
		}

		return this.attributionAnalysis.getSourceRun2();
	}

	public String getSourceRunName( AttributionAnalysisSource source ) {
		return StringUtils.defaultString(this.getSourceRun(source).getName());
	}

	public String getSourceRunCubeDescriptor( AttributionAnalysisSource source ) {
		return StringUtils.defaultString(this.getSourceRun(source).getCubeDescriptor());
	}

	public String getPortfolioDataName( AttributionAnalysisSource source ) {
		return StringUtils.defaultString(this.getSourceRun(source).getPortfolioDataName());
	}

	public String getCounterpartyDataName( AttributionAnalysisSource source ) {
		return StringUtils.defaultString(this.getSourceRun(source).getCounterpartyDataName());
	}

	public String getMitigationDataName( AttributionAnalysisSource source ) {
		return StringUtils.defaultString(this.getSourceRun(source).getMitigationDataName());
	}

	public String getEconDataName( AttributionAnalysisSource source ) {
		return StringUtils.defaultString(this.getSourceRun(source).getEconomicDataName());
	}

	/**
	 * Gives the interval's enum constant name, or "" when the run has none.
	 */
	public String getInterval( AttributionAnalysisSource source ) {
		return this.getSourceRun(source).getInterval() == null ? "" : this.getSourceRun(source).getInterval().name();
	}

	public int getHorizon( AttributionAnalysisSource source ) {
		return this.getSourceRun(source).getHorizon();
	}

	public int getNumberSimulations( AttributionAnalysisSource source ) {
		return this.getSourceRun(source).getNumberSimulations();
	}

	public List<RiskDataMapRep> getRiskDataMaps( AttributionAnalysisSource source ) {
		return this.getSourceRun(source).getRiskDataMaps();
	}

	public Date getRunAsOfDate( AttributionAnalysisSource source ) {
		return this.getSourceRun(source).getRunAsOfDateDate();
	}

	/**
	 * Gives the currency id, or "" when the run has no output currency.
	 */
	public String getOutputCurrency( AttributionAnalysisSource source ) {
		return this.getSourceRun(source).getOutputCurrency() == null ? "" : this.getSourceRun(source).getOutputCurrency().getId();
	}

	public ModelingSystemRep getModelingSystem( AttributionAnalysisSource source ) {
		return this.getSourceRun(source).getModelingSystem();
	}

	public List<MipProgramRep> getComputedMethods( AttributionAnalysisSource source ) {
		return this.getSourceRun(source).getComputedMethods();
	}

	public List<AttributionFactorRep> getFactors() {
		if (this.attributionAnalysis == null) {
			return null;
		}
		return this.attributionAnalysis.getFactors();
	}

	/**
	 * Keeps factor order and the first spelling of each name, skipping any name the list already
	 * contains.
	 */
	public List<String> getFactorNames() {
		List<String> factorNames = new CaseInsensitiveList();

		if (this.attributionAnalysis == null) {
			return factorNames;
		}

		for (AttributionFactorRep factor: this.attributionAnalysis.getFactors()) {
			String name = factor.getName();
			if (!factorNames.contains(name)) {
				factorNames.add(name);
			}
		}

		return factorNames;
	}

	/**
	 * Walks the factors in order and remembers the last one that is not computed-method-only. At
	 * the first logic factor it returns that name. Example: [a, cm-only, logic] gives "a". With no
	 * logic factor the result is "". If logic comes first, the name comes from a fresh placeholder
	 * factor passed through defaultString.
	 */
	public String getLastNonCompMthdFactorNameBfLogic() {
		AttributionFactorRep prevFactor = new AttributionFactorRep();
		for (AttributionFactorRep factor: this.attributionAnalysis.getFactors()) {
			if (factor.isLogicFactor()) {
				return StringUtils.defaultString(prevFactor.getName());
			}

			if (!factor.isComputedMethodFactorOnly()) {
				prevFactor = factor;
			}
		}
		return "";
	}

	public List<String> getDataSubDirNames() {
		List<String> subDirs = new CaseInsensitiveList();

		if (this.attributionAnalysis == null) {
			return subDirs;
		}

		// The run1-common directory is listed ahead of the factor directories.
		subDirs.add(FACTOR_RUN1_COMMON_NAME);
		subDirs.addAll(getFactorNames());

		return subDirs;
	}

	/**
	 * Returns the first logic factor's name, or "" if there is none.
	 */
	public String getFactorLogicName() {
		for (AttributionFactorRep factor: this.attributionAnalysis.getFactors()) {
			if (factor.isLogicFactor()) {
				return factor.getName();
			}
		}
		return "";
	}

	/**
	 * Returns the first portfolio factor's name, or "" if there is none.
	 */
	public String getFactorPortfolioName() {
		for (AttributionFactorRep factor: this.attributionAnalysis.getFactors()) {
			if (factor.isPortfolioFactor()) {
				return factor.getName();
			}
		}
		return "";
	}

	public String getCrossClassVars() {
		if (this.attributionAnalysis == null) {
			return "";
		}
		String crossVars = StringUtils.defaultString(this.attributionAnalysis.getCrossClassVariables());
		if (StringUtils.isNotEmpty(crossVars)) {
			// Lower-cases the text, removes the whole word "crossclassvars" and all semicolons,
			// then trims. Example: "CrossClassVars Region Sector;" becomes "region sector".
			crossVars = crossVars.toLowerCase().replaceAll("\\bcrossclassvars\\b", "").replaceAll(";", "").trim();
		}
		return crossVars;
	}

	public List<String> getOutputVars() {
		List<String> outputVars = new CaseInsensitiveList();
		if (this.attributionAnalysis == null || CollectionUtils.isEmpty(this.attributionAnalysis.getOutputVariables())) {
			return outputVars;
		}

		for (OutputVariableRep outVar: this.attributionAnalysis.getOutputVariables()) {
			// Computed-method variables are left out here and collected by getCompVars instead, so
			// the two lists split the output variables.
			if (outVar.getType() != OutputVariableType.computedMethod && !outputVars.contains(outVar.getName())) {
				outputVars.add(outVar.getName());
			}
		}
		return outputVars;
	}

	public List<String> getCompVars() {
		List<String> outputVars = new CaseInsensitiveList();
		if (this.attributionAnalysis == null || CollectionUtils.isEmpty(this.attributionAnalysis.getOutputVariables())) {
			return outputVars;
		}

		for (OutputVariableRep outVar: this.attributionAnalysis.getOutputVariables()) {
			if (outVar.getType() == OutputVariableType.computedMethod && !outputVars.contains(outVar.getName())) {
				outputVars.add(outVar.getName());
			}
		}
		return outputVars;
	}

	public List<String> getCompRollupVars() {
		List<String> compRollupVars = new CaseInsensitiveList();
		// A copy of the computed-method output variable names, used only for membership checks.
		List<String> compVars = new CaseInsensitiveList(getCompVars());

		// Only run1's computed methods are consulted. The result keeps their order and holds names
		// that are both rollup methods and computed-method output variables.
		List<MipProgramRep> computedMethods = getComputedMethods( AttributionAnalysisSource.run1);
		for (MipProgramRep compMethod: computedMethods) {
			// Null entries and methods that are not rollups are skipped.
			if (compMethod == null || !compMethod.isRollup()) {
				continue;
			}

			String compMethodName = compMethod.getName();
			if (compVars.contains(compMethodName) && !compRollupVars.contains(compMethodName)) {
				compRollupVars.add(compMethodName);
			}
		}

		return compRollupVars;
	}

	public String getScenario1() {
		return StringUtils.defaultString(this.attributionAnalysis.getScenario1());
	}

	public String getScenario2() {
		return StringUtils.defaultString(this.attributionAnalysis.getScenario2());
	}

	public String getNumerOfNodes() {
		// The node count is returned as given, or "" when it is null.
		return StringUtils.defaultString(this.attributionAnalysis.getNodeCount());
	}

	public String getNumerOfThreads() {
		// A thread count of zero or less becomes ""; otherwise its decimal text, so 4 gives "4".
		return this.attributionAnalysis.getThreadCount() <= 0 ? "" : Integer.toString(this.attributionAnalysis.getThreadCount());
	}

	public boolean isDiscardCube() {
		if (this.attributionAnalysis == null) {
			return false;
		}

		return this.attributionAnalysis.isDiscardCube();
	}

	/**
	 * Unlike getLastNonCompMthdFactorNameBfLogic, this checks only the factor immediately before
	 * the first logic factor, whatever its kind. With no logic factor it returns false. If logic
	 * comes first, the answer comes from a freshly built placeholder factor.
	 */
	public boolean isCompMthdOnlyJustBfLogic() {
		AttributionFactorRep prevFactor = new AttributionFactorRep();
		for (AttributionFactorRep factor: this.attributionAnalysis.getFactors()) {
			if (factor.isLogicFactor()) {
				return prevFactor.isComputedMethodFactorOnly();
			}
			prevFactor = factor;
		}
		return false;
	}

	public boolean hasCounterparty( AttributionAnalysisSource source ) {
		// True only when the source run's counterparty data name is non-null and non-empty.
		return StringUtils.isNotEmpty(this.getSourceRun(source).getCounterpartyDataName());
	}

	public List<ModelGroupRep> getSourceRunHiddenModelGroups( AttributionAnalysisSource source ) {
		// Returns a new empty list when the source run or its model group map is missing.
		if (this.getSourceRun(source) == null || this.getSourceRun(source).getModelGroupMap() == null) {
			return new ArrayList<ModelGroupRep>();
		}

		return this.getSourceRun(source).getModelGroupMap().getHiddenModelGroups();
	}
}
