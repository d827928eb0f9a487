/*
 * Holds one object's set of identifier strings, each field preset by its initializer to an
 * upper-case default such as MI_ROOT and read or replaced only through its own getter and setter.
 * No method touches more than one field, so calls can come in any order and changing one instance
 * never affects another or the defaults a new instance gets. The only link between fields is made
 * once at construction, when the run-1 cube name field copies the cube name default.
 */
package com.ralnoro.risk.modimp.codegen.util;

/**
 * Built with the implicit no-argument constructor; all starting values come from the field
 * initializers below.
 */
public class CodeGenMacroVars {
	
	/**
	 * Defaults are stored exactly as written; no setter trims, changes case or validates, so a
	 * getter returns precisely what was last set, null and empty strings included.
	 */
	private String macroRootDirVar = "MI_ROOT";
	private String macroWrkGrpRootDirVar = "MI_WORK_GROUP_ROOT";
	private String macroInputDirVar = "MI_INPUT_DATA";
	private String macroOutputDirVar = "MI_RUN_INSTANCE";
	private String macroCodeSegmentOutputDirVar = "MI_RUN_CODE";
	private String macroCubeNameVar = "MI_CUBE_NAME";
	private String macroPortfolioNameVar = "MI_PORT_NAME";
	private String macroSourceCubeVar = "MI_SOURCE_CUBE";
	private String macroScenarioVar1 = "MI_RUN_SCENARIO_1";
	/**
	 * Holds an identifier string, not a count; no scenario number is stored in this class.
	 */
	private String macroNumScenarios = "MI_SCENARIOS_NUM";	
	private String macroBacktestingOutVar = "BACKTESTING_OUTVAR";
	private String macroBacktestingMetricVar = "COMPUTED_METRIC_VAR";
	/**
	 * Getters hand out this default with exactly this spelling, so any code that matches on the
	 * returned name must use the same spelling, and changing it here changes what every caller
	 * receives.
	 */
	private String macroMaxhorizonVar = "MAXHORIOZON";
	private String macroNumSimulationVar = "NUM_SIMULATION";
	
	//Attribution run macro variables
	private String attributionNameMacroVar = "MI_AA_RUN_NAME";
	/**
	 * All defaults in this group begin with MI_AA_, and none of them repeats any other default in
	 * the class.
	 */
	private String attributionOutputDirMacroVar = "MI_AA_RUN";
	private String attributionCodeSgmntDirMacroVar = "MI_AA_CODE";
	private String attributionResultDSMacroVar = "MI_AA_RLST_DS";
	private String attributionTaskRecordDSMacroVAr = "MI_AA_RUN_RECORD_DS";
	private String attributionCrossclassVarsMacroVar = "MI_AA_CC_VARS";
	private String attributionOutputVarsMacroVar = "MI_AA_OUT_VARS";
	private String attributionCompMacroVar = "MI_AA_COMP_VARS";
	
	//Attribution comparison macro variables
	private String attributionRun1ScenarioMacroVar = "MI_RUN1_SCENARIO";
	/**
	 * The comparison fields come in run-1 and run-2 forms; most pairs differ by a 1 or 2 in the
	 * default, while the cube name and as-of-date pairs use a name without suffix for run 1 and
	 * add _2 for run 2, for example MI_RUN_ASOF_DATE and MI_RUN_ASOF_DATE_2.
	 */
	private String attributionRun2ScenarioMacroVar = "MI_RUN2_SCENARIO";
	private String attributionRenameScenarioMacroVar = "MI_RENAME_SCENARIO";
	private String attributionRun1CommonPortMacroVar = "MI_COMMON_PORT_1";
	private String attributionRun2CommonPortMacroVar = "MI_COMMON_PORT_2";
	/**
	 * Initializers run top to bottom, so this copies the value macroCubeNameVar already holds,
	 * MI_CUBE_NAME, and the default MI_CUBE_NAME therefore appears twice. Only the reference is
	 * copied, once: the two fields are independent afterwards. Moving this line above the
	 * macroCubeNameVar declaration would be an illegal forward reference and fail to compile.
	 */
	private String attributionRun1CubeNameMacroVar = macroCubeNameVar;
	private String attributionRun1AsOfDateMacroVar = "MI_RUN_ASOF_DATE";
	private String attributionRun2CubeNameMacroVar = "MI_CUBE_NAME_2";
	private String attributionRun2PortMacroVar = "MI_PORT_NAME_2";
	private String attributionRun2AsOfDateMacroVar = "MI_RUN_ASOF_DATE_2";
	private String attributionRun1ScrOutVarMacroVar = "MI_SCORING_OUTVARS_1";
	private String attributionRun2ScrOutVarMacroVar = "MI_SCORING_OUTVARS_2";
	/**
	 * These two put the 1 or 2 at the end of the field name instead of after Run, and their
	 * getters and setters follow that naming exactly.
	 */
	private String attributionCubeOutVarMacroVar1 = "MI_AA_CUBE_OUTVARS_1";
	private String attributionCubeOutVarMacroVar2 = "MI_AA_CUBE_OUTVARS_2";
	
	
	
	public String getMacroInputDirVar() {
		return macroInputDirVar;
	}
	/**
	 * Replaces the value with no check; like every setter here it changes only its own field.
	 */
	public void setMacroInputDirVar(String macroInputDirVar) {
		this.macroInputDirVar = macroInputDirVar;
	}
	public String getMacroOutputDirVar() {
		return macroOutputDirVar;
	}
	public void setMacroOutputDirVar(String macroOutputDirVar) {
		this.macroOutputDirVar = macroOutputDirVar;
	}
	public String getMacroRootDirVar() {
		return macroRootDirVar;
	}
	public void setMacroRootDirVar(String macroRootDirVar) {
		this.macroRootDirVar = macroRootDirVar;
	}
	public String getMacroCodeSegmentOutputDirVar() {
		return macroCodeSegmentOutputDirVar;
	}
	public void setMacroCodeSegmentOutputDirVar(String macroCodeSegmentOutputDirVar) {
		this.macroCodeSegmentOutputDirVar = macroCodeSegmentOutputDirVar;
	}
	public String getMacroCubeNameVar() {
		return macroCubeNameVar;
	}	
	/**
	 * Does not update attributionRun1CubeNameMacroVar, which keeps the value it copied at
	 * construction; callers that need both to match must call both setters.
	 */
	public void setMacroCubeNameVar(String macroCubeNameVar) {
		this.macroCubeNameVar = macroCubeNameVar;
	}	
	public String getMacroPortfolioNameVar() {
		return macroPortfolioNameVar;
	}
	public void setMacroPortfolioNameVar(String macroPortfolioNameVar) {
		this.macroPortfolioNameVar = macroPortfolioNameVar;
	}
	public String getMacroSourceCubeVar() {
		return macroSourceCubeVar;
	}
	public void setMacroSourceCubeVar(String macroSourceCubeVar) {
		this.macroSourceCubeVar = macroSourceCubeVar;
	}
	public String getMacroWrkGrpRootDirVar() {
		return macroWrkGrpRootDirVar;
	}
	public void setMacroWrkGrpRootDirVar(String macroWrkGrpRootDirVar) {
		this.macroWrkGrpRootDirVar = macroWrkGrpRootDirVar;
	}
	public String getMacroBacktestingOutVar() {
		return macroBacktestingOutVar;
	}
	public void setMacroBacktestingOutVar(String macroBacktestingOutVar) {
		this.macroBacktestingOutVar = macroBacktestingOutVar;
	}
	public String getMacroBacktestingMetricVar() {
		return macroBacktestingMetricVar;
	}
	public void setMacroBacktestingMetricVar(String macroBacktestingMetricVar) {
		this.macroBacktestingMetricVar = macroBacktestingMetricVar;
	}
	public String getMacroScenarioVar1() {
		return macroScenarioVar1;
	}
	public void setMacroScenarioVar1(String macroScenarioVar1) {
		this.macroScenarioVar1 = macroScenarioVar1;
	}
	public String getMacroNumScenarios() {
		return macroNumScenarios;
	}
	/**
	 * Takes a string like every other setter here; the stored value is a name, not a number.
	 */
	public void setMacroNumScenarios(String macroNumScenarios) {
		this.macroNumScenarios = macroNumScenarios;
	}
	
	
	public String getAttributionNameMacroVar() {
		return attributionNameMacroVar;
	}
	public void setAttributionNameMacroVar(String attributionNameMacroVar) {
		this.attributionNameMacroVar = attributionNameMacroVar;
	}
	public String getAttributionOutputDirMacroVar() {
		return attributionOutputDirMacroVar;
	}
	public void setAttributionOutputDirMacroVar(String attributionOutputDirMacroVar) {
		this.attributionOutputDirMacroVar = attributionOutputDirMacroVar;
	}
	public String getAttributionCodeSgmntDirMacroVar() {
		return attributionCodeSgmntDirMacroVar;
	}
	public void setAttributionCodeSgmntDirMacroVar(String attributionCodeSgmntDirMacroVar) {
		this.attributionCodeSgmntDirMacroVar = attributionCodeSgmntDirMacroVar;
	}
	public String getAttributionResultDSMacroVar() {
		return attributionResultDSMacroVar;
	}
	public void setAttributionResultDSMacroVar(String attributionResultDSMacroVar) {
		this.attributionResultDSMacroVar = attributionResultDSMacroVar;
	}
	/**
	 * The method name keeps the VAr capitalisation of its field, so callers must spell it that
	 * way.
	 */
	public String getAttributionTaskRecordDSMacroVAr() {
		return attributionTaskRecordDSMacroVAr;
	}
	public void setAttributionTaskRecordDSMacroVAr(String attributionTaskRecordDSMacroVAr) {
		this.attributionTaskRecordDSMacroVAr = attributionTaskRecordDSMacroVAr;
	}
	public String getAttributionCrossclassVarsMacroVar() {
		return attributionCrossclassVarsMacroVar;
	}
	public void setAttributionCrossclassVarsMacroVar(String attributionCrossclassVarsMacroVar) {
		this.attributionCrossclassVarsMacroVar = attributionCrossclassVarsMacroVar;
	}
	public String getAttributionOutputVarsMacroVar() {
		return attributionOutputVarsMacroVar;
	}
	public void setAttributionOutputVarsMacroVar(String attributionOutputVarsMacroVar) {
		this.attributionOutputVarsMacroVar = attributionOutputVarsMacroVar;
	}
	public String getAttributionCompMacroVar() {
		return attributionCompMacroVar;
	}
	public void setAttributionCompMacroVar(String attributionCompMacroVar) {
		this.attributionCompMacroVar = attributionCompMacroVar;
	}	
	/**
	 * Returns MAXHORIOZON unless a setter has replaced it, spelled exactly as the default is
	 * stored.
	 */
	public String getMacroMaxhorizonVar() {
		return macroMaxhorizonVar;
	}
	public void setMacroMaxhorizonVar(String macroMaxhorizonVar) {
		this.macroMaxhorizonVar = macroMaxhorizonVar;
	}
	public String getMacroNumSimulationVar() {
		return macroNumSimulationVar;
	}
	public void setMacroNumSimulationVar(String macroNumSimulationVar) {
		this.macroNumSimulationVar = macroNumSimulationVar;
	}
	public String getAttributionRun1ScenarioMacroVar() {
		return attributionRun1ScenarioMacroVar;
	}
	public void setAttributionRun1ScenarioMacroVar(String attributionRun1ScenarioMacroVar) {
		this.attributionRun1ScenarioMacroVar = attributionRun1ScenarioMacroVar;
	}
	public String getAttributionRun2ScenarioMacroVar() {
		return attributionRun2ScenarioMacroVar;
	}
	public void setAttributionRun2ScenarioMacroVar(String attributionRun2ScenarioMacroVar) {
		this.attributionRun2ScenarioMacroVar = attributionRun2ScenarioMacroVar;
	}
	public String getAttributionRenameScenarioMacroVar() {
		return attributionRenameScenarioMacroVar;
	}
	public void setAttributionRenameScenarioMacroVar(String attributionRenameScenarioMacroVar) {
		this.attributionRenameScenarioMacroVar = attributionRenameScenarioMacroVar;
	}
	public String getAttributionRun1CommonPortMacroVar() {
		return attributionRun1CommonPortMacroVar;
	}
	public void setAttributionRun1CommonPortMacroVar(String attributionRun1CommonPortMacroVar) {
		this.attributionRun1CommonPortMacroVar = attributionRun1CommonPortMacroVar;
	}
	public String getAttributionRun2CommonPortMacroVar() {
		return attributionRun2CommonPortMacroVar;
	}
	public void setAttributionRun2CommonPortMacroVar(String attributionRun2CommonPortMacroVar) {
		this.attributionRun2CommonPortMacroVar = attributionRun2CommonPortMacroVar;
	}
	/**
	 * Starts as MI_CUBE_NAME, copied from macroCubeNameVar at construction, and stays so even
	 * after setMacroCubeNameVar.
	 */
	public String getAttributionRun1CubeNameMacroVar() {
		return attributionRun1CubeNameMacroVar;
	}
	/**
	 * Changes only this field; macroCubeNameVar keeps its own value.
	 */
	public void setAttributionRun1CubeNameMacroVar(String attributionRun1CubeNameMacroVar) {
		this.attributionRun1CubeNameMacroVar = attributionRun1CubeNameMacroVar;
	}
	public String getAttributionRun1AsOfDateMacroVar() {
		return attributionRun1AsOfDateMacroVar;
	}
	public void setAttributionRun1AsOfDateMacroVar(String attributionRun1AsOfDateMacroVar) {
		this.attributionRun1AsOfDateMacroVar = attributionRun1AsOfDateMacroVar;
	}
	/**
	 * Default MI_CUBE_NAME_2 is the run-2 counterpart of the run-1 cube name, which has no suffix.
	 */
	public String getAttributionRun2CubeNameMacroVar() {
		return attributionRun2CubeNameMacroVar;
	}
	public void setAttributionRun2CubeNameMacroVar(String attributionRun2CubeNameMacroVar) {
		this.attributionRun2CubeNameMacroVar = attributionRun2CubeNameMacroVar;
	}
	/**
	 * No run-1 port field exists in this class; the run-2 default MI_PORT_NAME_2 differs from
	 * macroPortfolioNameVar's MI_PORT_NAME only by the suffix.
	 */
	public String getAttributionRun2PortMacroVar() {
		return attributionRun2PortMacroVar;
	}
	public void setAttributionRun2PortMacroVar(String attributionRun2PortMacroVar) {
		this.attributionRun2PortMacroVar = attributionRun2PortMacroVar;
	}
	public String getAttributionRun2AsOfDateMacroVar() {
		return attributionRun2AsOfDateMacroVar;
	}
	public void setAttributionRun2AsOfDateMacroVar(String attributionRun2AsOfDateMacroVar) {
		this.attributionRun2AsOfDateMacroVar = attributionRun2AsOfDateMacroVar;
	}
	public String getAttributionRun1ScrOutVarMacroVar() {
		return attributionRun1ScrOutVarMacroVar;
	}
	public void setAttributionRun1ScrOutVarMacroVar(String attributionRun1ScrOutVarMacroVar) {
		this.attributionRun1ScrOutVarMacroVar = attributionRun1ScrOutVarMacroVar;
	}
	public String getAttributionRun2ScrOutVarMacroVar() {
		return attributionRun2ScrOutVarMacroVar;
	}
	public void setAttributionRun2ScrOutVarMacroVar(String attributionRun2ScrOutVarMacroVar) {
		this.attributionRun2ScrOutVarMacroVar = attributionRun2ScrOutVarMacroVar;
	}
	public String getAttributionCubeOutVarMacroVar1() {
		return attributionCubeOutVarMacroVar1;
	}
	public void setAttributionCubeOutVarMacroVar1(String attributionCubeOutVarMacroVar1) {
		this.attributionCubeOutVarMacroVar1 = attributionCubeOutVarMacroVar1;
	}
	public String getAttributionCubeOutVarMacroVar2() {
		return attributionCubeOutVarMacroVar2;
	}
	/**
	 * As with every field here, this setter is the only way the value changes after construction.
	 */
	public void setAttributionCubeOutVarMacroVar2(String attributionCubeOutVarMacroVar2) {
		this.attributionCubeOutVarMacroVar2 = attributionCubeOutVarMacroVar2;
	}
	
	
}
