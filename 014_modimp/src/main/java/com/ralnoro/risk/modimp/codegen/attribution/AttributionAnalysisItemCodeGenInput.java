/*
 * Gathers, once per attribution analysis item, the dataset names, macro variable references,
 * environment names, paths and risk data maps that code generation reads back through the getters.
 * The full constructor decides every value from the item's kind (run1 common, portfolio or logic),
 * whether its portfolio is distributed, and whether history or risk factors exist, drawing on the
 * spec, librefs and macro variable names it is given. Risk data maps come from run2 and are
 * filtered through addRiskDataMaps, getRiskDataObjectTypes and getRiskDataObjectType by the object
 * types the item's factor covers. Macro values are stored as "&name" references built by
 * ampersandMacrVar, not as resolved values.
 */
package com.ralnoro.risk.modimp.codegen.attribution;

import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.CodeGenMacroVars;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionFactorRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionItemType;
import com.ralnoro.risk.modimp.services.model.reps.RiskDataObjectType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class AttributionAnalysisItemCodeGenInput {

    // Top level setup
	private String name = "";
	/**
	 * String settings start empty so that any value the constructor skips for a given item kind
	 * reads back as an empty string rather than null.
	 */
	private String cubeName = "";
	private String sourceCubeName = "";
	private String portfolioDatasetName = "";
	private String counterpartyDatasetName = "";
	private String mitigationDatasetName = "";
	private String currentDatasetName = "";
	private String historyDatasetName = "";
	private String scenariosDatasetName = "";
	/**
	 * The portfolio, counterparty and mitigation read-variable dataset names are filled only for
	 * portfolio items; run1 common and logic items leave them empty.
	 */
	private String porfolioReadVarsDatasetName = "";
	private String counterpartyReadVarsDatasetName = "";
	private String mitgationReadVarsDatasetName = "";
	private String econReadVarsDatasetName = "";
	private String readRefsDatasetName = "";
	private String statusDatasetName = "";

	// Macro Variables
	private String runAsOfDate;
	/**
	 * numberOfSimulations stays empty when the run chosen for the simulation count reports no
	 * positive count; runAsOfDate above has no default and is null after the no-argument
	 * constructor.
	 */
	private String numberOfSimulations = "";
	private String maxHorizon = "";
	
	// MVA Settings
	private String nodeDatasetName = "";
	/**
	 * Node and thread counts are copied from the spec only when the item distributes its
	 * portfolio; otherwise they stay empty.
	 */
	private String numberNodes = "";
	private String numberThreads = "";

	// Risk Environments
	private String currencyCode = "";
	/**
	 * createNewEnv is set to true for run1 common and logic items, and inheritEnvName then names
	 * the environment they inherit from; portfolio items keep false and an empty inherit name.
	 */
	private boolean createNewEnv = false;
	private String envName = "";
	private String inheritEnvName = "";
	/**
	 * No constructor path changes projectName, so it keeps this default unless the setter is used.
	 */
	private String projectName = "mipProject";
	
	// HighPerformance Export Library
	private String exportLibName = "";

	//Risk Data Map
	private List<RiskDataMapRep> riskDataMaps = new ArrayList<RiskDataMapRep>();
	
	// Modification Input
	private String computedMethodCode = "";
	private String crossClassVarNames = "";
	private String scoringOutputVarNames = "";
	private String cubeOutputVarNames = "";
	private String cubeDescDirPath = "";
	private String cubeFileDirPath = "";
	
	// Clean Cube
	private boolean cleanCube = false;
	private String outputScentransDsName = "";
	
	// Computed Analysis
	private boolean isComputedMethodOnly = false;

	// File Separator
	private String fileSeparator = "/";
	
	/**
	 * True when the spec lists at least one computed rollup variable.
	 */
	private boolean computedRollup;
	
	/**
	 * Leaves every field at its default: strings empty, runAsOfDate null, riskDataMaps an empty
	 * list, fileSeparator "/".
	 */
	public AttributionAnalysisItemCodeGenInput() {
		super();
	}
	
	public AttributionAnalysisItemCodeGenInput(AttributionAnalysisCodeGenSpec spec,
			AttributionAnalysisCodeGenItem codeGenItem,
			CodeGenLibrefs librefs,
			String sourceCubeName,
			String commonPortfolioDatasetName,
			String statusDatasetName,
			String nodeDatasetName,
			String cubeFileDirPath,
			String fileSeparator,
			CodeGenMacroVars macroVars,
			boolean hasHistory
			) {
		
		// Supplies only the base names of the generated read-variable datasets, which the
		// portfolio branch prefixes with the run2 data libref.
		AttributionAnalysisCodeGenOutputDatasets outputDatasets = new AttributionAnalysisCodeGenOutputDatasets();
		
		this.name = codeGenItem.getName();
		this.cubeName = codeGenItem.getAnalysisRunCubeName();
		this.cleanCube = codeGenItem.isCleanCube();
		this.outputScentransDsName = codeGenItem.getOutputScentransDsName();
		this.isComputedMethodOnly = codeGenItem.isComputedMethodOnly();
		// CollectionUtils.isEmpty treats a null list like an empty one, so a null rollup list
		// gives false here.
		this.computedRollup = !CollectionUtils.isEmpty(spec.getCompRollupVars());
		this.computedMethodCode = codeGenItem.getComputedMethodCode();
		
		// A null or empty separator keeps the default "/".
		if ( StringUtils.isNotEmpty(fileSeparator)) {
			this.fileSeparator = fileSeparator;
		}
		
		// For distributed items sourceCubeName stays empty, so getSourceCubeDescFullPath then ends
		// in the bare separator.
		if ( !codeGenItem.isDistributePortfolio() ) {
			this.sourceCubeName = sourceCubeName;
		}
			
		
		// Input data set
		if ( codeGenItem.isRun1Common() ) {
			// Run1 common items take counterparty and mitigation data from run1; the portfolio and
			// logic branches take them from run2, and an item of none of the three kinds leaves
			// all three input names empty.
			this.portfolioDatasetName = commonPortfolioDatasetName;
			this.counterpartyDatasetName = spec.getCounterpartyDataName(AttributionAnalysisSource.run1);
			this.mitigationDatasetName = spec.getMitigationDataName(AttributionAnalysisSource.run1);
			
		} else if ( codeGenItem.isPortfolio() ) {
			this.portfolioDatasetName = commonPortfolioDatasetName;
			this.counterpartyDatasetName = spec.getCounterpartyDataName(AttributionAnalysisSource.run2);
			this.mitigationDatasetName = spec.getMitigationDataName(AttributionAnalysisSource.run2);
			
			/*generated read variable datasets*/
			String dataLibref = librefs.getAttributionAnalysisRun2DataLibname();
			this.porfolioReadVarsDatasetName = dataLibref + "." + outputDatasets.getPortReadVarDS();
			// A counterparty or mitigation read-variable dataset is named only when the matching
			// input dataset exists, so a run without counterparty data produces no counterparty
			// read-variable name.
			if( StringUtils.isNotEmpty(this.counterpartyDatasetName)) {
				this.counterpartyReadVarsDatasetName = dataLibref + "." + outputDatasets.getCptyReadVarDS();
			}
			
			if( StringUtils.isNotEmpty(this.mitigationDatasetName)) {
				this.mitgationReadVarsDatasetName = dataLibref + "." + outputDatasets.getMitReadVarDS();
			}
		}  else if ( codeGenItem.isLogic() ) {
			this.portfolioDatasetName = commonPortfolioDatasetName;
			
			// For logic, no read variable data sets are generated.
			this.counterpartyDatasetName = spec.getCounterpartyDataName(AttributionAnalysisSource.run2);
			this.mitigationDatasetName = spec.getMitigationDataName(AttributionAnalysisSource.run2);

		} 
		
		
		EconDatasets econDatasets = new EconDatasets();
		// All economic datasets live in a sub-library named from the item, so each item gets its
		// own "libref.dataset" names.
		String econLibref = librefs.getAttributionAnalysisSubDataLibname(codeGenItem.getName());
		this.currentDatasetName = econLibref + "." + econDatasets.getCurrentDatasetName();
		this.scenariosDatasetName = econLibref + "." + econDatasets.getScenarioDatasetName();
		
		// The history dataset is named only when the caller reports history is present; otherwise
		// it stays empty.
		if(hasHistory) {			
			this.historyDatasetName =  econLibref + "." + econDatasets.getHistoryDatasetName();;	
		}
		
		// The item's factor must not be null here; read-variable and read-reference datasets are
		// named only when it lists risk factor names.
		List<String> riskFactors = codeGenItem.getFactor().getRiskFactorNames();
		if (CollectionUtils.isNotEmpty(riskFactors) ) {
			this.econReadVarsDatasetName = econLibref + "." + econDatasets.getReadVarDatasetName();
			this.readRefsDatasetName = econLibref + "." + econDatasets.getReadRefDatasetName();	
		}

		this.statusDatasetName = statusDatasetName;
		this.nodeDatasetName = nodeDatasetName;
		
		// Run1 common items use the run1 as-of date macro; portfolio and logic items both use
		// run2's.
		if ( codeGenItem.isRun1Common() ) {
			this.runAsOfDate = this.ampersandMacrVar(macroVars.getAttributionRun1AsOfDateMacroVar());
		} else {
			this.runAsOfDate = this.ampersandMacrVar(macroVars.getAttributionRun2AsOfDateMacroVar());
		}
		
		// Number of simulations
		int nsim = -1;
		// Only logic items read the simulation count from run2; portfolio items read it from run1
		// even though their as-of date comes from run2. For example, a portfolio item whose run1
		// count is 0 gets an empty numberOfSimulations even if run2 has 1000.
		if ( codeGenItem.isLogic() ) {
			nsim = spec.getNumberSimulations(AttributionAnalysisSource.run2);				
		} else {
			nsim = spec.getNumberSimulations(AttributionAnalysisSource.run1);
		}
		
		// The count itself is not stored; a positive count only decides whether the macro
		// reference is emitted.
		this.numberOfSimulations =  nsim > 0 ? this.ampersandMacrVar(macroVars.getMacroNumSimulationVar()):""; 
		this.maxHorizon = this.ampersandMacrVar(macroVars.getMacroMaxhorizonVar()); 
		
		// MVA settings
		if ( codeGenItem.isDistributePortfolio() ) {
			this.numberNodes = spec.getNumerOfNodes();
			this.numberThreads = spec.getNumerOfThreads();
		}
					
		// Risk Environments
		this.envName = librefs.getAttributionAnalysisRiskEnvLibname() + "." + "risk_env";
		// The item always gets its own environment under the risk environment libref; run1 common
		// and logic items also inherit from the environment under the common env libref.
		if ( codeGenItem.isRun1Common() || codeGenItem.isLogic() ) {
			this.createNewEnv = true;
			this.inheritEnvName = librefs.getEnvLibname() + "." + "risk_env";
		}
						
		// HighPerformance Export Library
		this.exportLibName = librefs.getAttributionAnalysisHpExportLibname();
		
		// Risk Data Maps
		if (codeGenItem.isRiskDataObject()) {
			// Risk data maps always come from run2, whatever the item kind, and only for items
			// flagged as risk data objects.
			RunInstanceRep run = spec.getSourceRun(AttributionAnalysisSource.run2);
			addRiskDataMaps(codeGenItem.getFactor(), run);
		}

		// Cross class
		if ( codeGenItem.isDistributePortfolio() )  {
			// Cross-class variables are referenced only for distributed items; others keep an
			// empty string.
			this.crossClassVarNames = this.ampersandMacrVar(macroVars.getAttributionCrossclassVarsMacroVar());
		}
		
		
		// Cube output variable list
		// Currency code is the currency code of run2 for logic, otherwise the currency code of run1
		if ( codeGenItem.isLogic() ) {
			// Logic items take currency, cube output variables and scoring output variables from
			// run2; all other kinds take them from run1. Scoring output is referenced only when
			// that run has counterparty data.
			this.currencyCode = spec.getOutputCurrency(AttributionAnalysisSource.run2);
			this.cubeOutputVarNames = this.ampersandMacrVar(macroVars.getAttributionCubeOutVarMacroVar2());
			this.scoringOutputVarNames = spec.hasCounterparty(AttributionAnalysisSource.run2)? this.ampersandMacrVar(macroVars.getAttributionRun2ScrOutVarMacroVar()) : "";
		} else {
			this.currencyCode = spec.getOutputCurrency(AttributionAnalysisSource.run1);
			this.cubeOutputVarNames = this.ampersandMacrVar(macroVars.getAttributionCubeOutVarMacroVar1());
			this.scoringOutputVarNames = spec.hasCounterparty(AttributionAnalysisSource.run1)? this.ampersandMacrVar(macroVars.getAttributionRun1ScrOutVarMacroVar()) : "";
		}
		
		// The cube description directory comes from the item, while the cube file directory comes
		// from the caller.
		this.cubeDescDirPath = codeGenItem.getCubeDescPath();
		this.cubeFileDirPath = cubeFileDirPath;
	}

	/**
	 * Appends, in the run's order, each map of the run whose object type the factor covers; it
	 * adds to the current list, so a second call would repeat entries. The run's map list must not
	 * be null, or the loop throws NullPointerException.
	 */
	private void addRiskDataMaps(AttributionFactorRep factor, RunInstanceRep run) {
		
		List<RiskDataMapRep> runRiskDataMaps = run.getRiskDataMaps();
		
		List<RiskDataObjectType> riskDataObjectTypes = getRiskDataObjectTypes(factor);
		
		for ( RiskDataMapRep runRiskdataMap : runRiskDataMaps)	{
			// Each map must have a risk data object, or getType throws NullPointerException.
			if ( riskDataObjectTypes.contains(runRiskdataMap.getRiskDataObject().getType()) ) {
				this.riskDataMaps.add(runRiskdataMap);
			}
		}		
	}

	/**
	 * A factor that is itself a risk data object yields a one-element list; a group yields the
	 * types of its direct members that are risk data objects, possibly repeated, without
	 * descending into nested groups; any other factor yields an empty list, so no maps are added.
	 */
	private List<RiskDataObjectType> getRiskDataObjectTypes(AttributionFactorRep factor) {
		
		List<RiskDataObjectType> riskDataObjectTypes = new ArrayList<RiskDataObjectType>();
		
		// single risk data object
		if (getRiskDataObjectType(factor.getType()) != null) {
			riskDataObjectTypes.add(getRiskDataObjectType(factor.getType()));
		} else if (factor.getType() == AttributionItemType.group ) { // a group
			for(AttributionFactorRep subFactorr:factor.getGroupItems() ) {
				if (getRiskDataObjectType(subFactorr.getType()) != null) {
					riskDataObjectTypes.add(getRiskDataObjectType(subFactorr.getType()));
				} 	
			}
		}
		
		return riskDataObjectTypes;
	}

	/**
	 * Maps the three risk-data-object item types to their object types and returns null for every
	 * other type; a null type makes the switch throw NullPointerException.
	 */
	private RiskDataObjectType getRiskDataObjectType(AttributionItemType type) {
		
		switch (type)  {
		case cashFlowRiskDataObject:
			return RiskDataObjectType.cashFlow;
		case pmxRiskDataObject:
			return RiskDataObjectType.pmxData;
		case valueRiskDataObject:
			return RiskDataObjectType.valueData;
		default:
			return null;
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	/**
	 * Returns the internal list itself, so changes made by a caller alter this object's maps.
	 */
	public List<RiskDataMapRep> getRiskDataMaps() {
		return riskDataMaps;
	}

	public void setRiskDataMaps(List<RiskDataMapRep> riskDataMaps) {
		this.riskDataMaps = riskDataMaps;
	}

	public String getPortfolioDatasetName() {
		return portfolioDatasetName;
	}

	public void setPortfolioDatasetName(String portfolioDatasetName) {
		this.portfolioDatasetName = portfolioDatasetName;
	}

	public String getCounterpartyDatasetName() {
		return counterpartyDatasetName;
	}

	public void setCounterpartyDatasetName(String counterpartyDatasetName) {
		this.counterpartyDatasetName = counterpartyDatasetName;
	}

	public String getMitigationDatasetName() {
		return mitigationDatasetName;
	}

	public void setMitigationDatasetName(String mitigationDatasetName) {
		this.mitigationDatasetName = mitigationDatasetName;
	}

	public String getCurrentDatasetName() {
		return currentDatasetName;
	}

	public void setCurrentDatasetName(String currentDatasetName) {
		this.currentDatasetName = currentDatasetName;
	}

	public String getHistoryDatasetName() {
		return historyDatasetName;
	}

	public void setHistoryDatasetName(String historyDatasetName) {
		this.historyDatasetName = historyDatasetName;
	}

	public String getScenariosDatasetName() {
		return scenariosDatasetName;
	}

	public void setScenariosDatasetName(String scenariosDatasetName) {
		this.scenariosDatasetName = scenariosDatasetName;
	}

	public String getPorfolioReadVarsDatasetName() {
		return porfolioReadVarsDatasetName;
	}

	public void setPorfolioReadVarsDatasetName(String porfolioReadVarsDatasetName) {
		this.porfolioReadVarsDatasetName = porfolioReadVarsDatasetName;
	}

	public String getCounterpartyReadVarsDatasetName() {
		return counterpartyReadVarsDatasetName;
	}

	public void setCounterpartyReadVarsDatasetName(String counterpartyReadVarsDatasetName) {
		this.counterpartyReadVarsDatasetName = counterpartyReadVarsDatasetName;
	}

	public String getMitgationReadVarsDatasetName() {
		return mitgationReadVarsDatasetName;
	}

	public void setMitgationReadVarsDatasetName(String mitgationReadVarsDatasetName) {
		this.mitgationReadVarsDatasetName = mitgationReadVarsDatasetName;
	}

	public String getEconReadVarsDatasetName() {
		return econReadVarsDatasetName;
	}

	public void setEconReadVarsDatasetName(String econReadVarsDatasetName) {
		this.econReadVarsDatasetName = econReadVarsDatasetName;
	}

	public String getReadRefsDatasetName() {
		return readRefsDatasetName;
	}

	public void setReadRefsDatasetName(String readRefsDatasetName) {
		this.readRefsDatasetName = readRefsDatasetName;
	}

	public String getStatusDatasetName() {
		return statusDatasetName;
	}

	public void setStatusDatasetName(String statusDatasetName) {
		this.statusDatasetName = statusDatasetName;
	}

	public String getCrossClassVarNames() {
		return crossClassVarNames;
	}

	public void setCrossClassVarNames(String crossClassVarNames) {
		this.crossClassVarNames = crossClassVarNames;
	}
	
	public String getRunAsOfDate() {
		return runAsOfDate;
	}

	public void setRunAsOfDate(String runAsOfDate) {
		this.runAsOfDate = runAsOfDate;
	}

	public String getNumberOfSimulations() {
		return numberOfSimulations;
	}

	public void setNumberOfSimulations(String numberOfSimulations) {
		this.numberOfSimulations = numberOfSimulations;
	}
	
	public String getNodeDatasetName() {
		return nodeDatasetName;
	}

	public void setNodeDatasetName(String nodeDatasetName) {
		this.nodeDatasetName = nodeDatasetName;
	}

	public String getNumberNodes() {
		return numberNodes;
	}

	public void setNumberNodes(String numberNodes) {
		this.numberNodes = numberNodes;
	}

	public String getNumberThreads() {
		return numberThreads;
	}

	public void setNumberThreads(String numberThreads) {
		this.numberThreads = numberThreads;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	/**
	 * Returns the flag the constructor sets for run1 common and logic items.
	 */
	public boolean createNewEnv() {
		return createNewEnv;
	}
	
	public void setCreateNewEnv(boolean createNewEnv) {
		this.createNewEnv = createNewEnv;
	}
	
	public String getEnvName() {
		return envName;
	}
	
	public void setEnvName(String envName) {
		this.envName = envName;
	}
	
	public String getInheritEnvName() {
		return inheritEnvName;
	}
	
	public void setInheritEnvName(String inheritEnvName) {
		this.inheritEnvName = inheritEnvName;
	}
	
	public String getProjectName() {
		return projectName;
	}
	
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getExportLibName() {
		return exportLibName;
	}

	public void setExportLibName(String exportLibName) {
		this.exportLibName = exportLibName;
	}

	public String getCubeDescDirPath() {
		return cubeDescDirPath;
	}
	
	public void setCubeDescDirPath(String cubeDescDirPath) {
		this.cubeDescDirPath = cubeDescDirPath;
	}
		
	public String getCubeFileDirPath() {
		return cubeFileDirPath;
	}
	
	public void setCubeFileDirPath(String cubeFileDirPath) {
		this.cubeFileDirPath = cubeFileDirPath;
	}
	public String getMaxHorizon() {
		return maxHorizon;
	}
	public void setMaxHorizon(String maxHorizon) {
		this.maxHorizon = maxHorizon;
	}

	public String getCubeName() {
		return cubeName;
	}

	public String getSourceCubeName() {
		return sourceCubeName;
	}
	
	public void setSourceCubeName(String sourceCubeName) {
		this.sourceCubeName = sourceCubeName;
	}
	
	/**
	 * Prefixes "&" so the generated code refers to the macro variable instead of a literal, e.g.
	 * "nsim" becomes "&nsim". All macro references the constructor builds go through here, and
	 * being protected it can be overridden by a subclass.
	 */
	protected String ampersandMacrVar(String macroVar) {
		return "&"+macroVar;
	}

	public boolean isCleanCube() {
		return this.cleanCube;
	}

	public String getOutputScentransDsName() {
		return this.outputScentransDsName;
	}
	
	public boolean isComputedMethodOnly() {
		return this.isComputedMethodOnly;
	}
	
	public String getFileSeparator() {
		return this.fileSeparator;
	}

	/**
	 * Joins directory, separator and cube name without trimming, e.g. "/cubes", "/" and "c1" give
	 * "/cubes/c1", but a directory of "/cubes/" gives "/cubes//c1".
	 */
	public String getCubeDescFullPath() {
		return this.cubeDescDirPath + this.fileSeparator + this.cubeName;
	}

	/**
	 * Same join with the source cube name, which is empty for distributed items.
	 */
	public String getSourceCubeDescFullPath() {
		return this.cubeDescDirPath + this.fileSeparator + this.sourceCubeName;
	}
	
	public String getScoringOutputVarNames() {
		return this.scoringOutputVarNames;
	}
	
	public String getCubeOutputVarNames() {
		return this.cubeOutputVarNames;
	}
	
	public boolean isComputedRollup() {
		return this.computedRollup;
	}

	public String getComputedMethodCode() {
		return this.computedMethodCode;
	}
}
