/*
 * Base state and helpers shared by run instance code generators. It keeps the run spec, the model
 * group, scoring and mitigation mappings, the postprocess methods and the risk variables, and many
 * of its getters and setters pass straight through to the spec. Output directories are created
 * lazily: getOutputDirectories calls createOutputDirectories on first use and caches the result,
 * so any file path getter can trigger directory creation. A per-run log4j logger with its own
 * appender is built on the first call to getCGUserLog and registered on the code gen context.
 * Paths and names are also turned into macro variable references for the generated code.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.generators.CodeGenBaseHelper;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLogForServerAppender;
import com.ralnoro.risk.modimp.codegen.util.CodeGenOutputDatasets;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.domain.RunInstanceCodeGenSpec;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.AdvancedExecutionBlock;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.RootLogger;

public class RunInstanceCodeGenBase extends CodeGenBaseHelper{
	
	/**
	 * Library used by setEnvFullName when the full name supplies no libname.
	 */
	private static final String WORK_LIBNAME = "WORK";

	/**
	 * Default dataset names for the variable index, the written variables and their references;
	 * the setters below can replace them.
	 */
	protected String varIndexDS = "risk_var_idx";
	protected String writeVarDS = "write_var_ds";
	protected String writeVarRefDS = "write_var_ref_ds";
	protected String riskProjectName = "mipProject";
	
	/**
	 * Set in getCGUserLog when it attaches a new appender, and looked up again from the logger in
	 * createOutputDirectories.
	 */
	protected CodeGenLogForServerAppender  codeGenerationLogAppender;
	/**
	 * Built on the first call to getCGUserLog and reused afterwards.
	 */
	private Logger                         logForServerCodeGen   = null;

	// Output Datasets
	protected OutputLocation outputDirs = null;
	/**
	 * The constructor seeds its original dataset name from the spec's economic data name.
	 */
	private EconDatasets econDatasets = new EconDatasets();
	private CodeGenOutputDatasets outputDatasets = new CodeGenOutputDatasets();
	
	// Input Options and specifications
	protected RunInstanceCodeGenSpec 	spec = new RunInstanceCodeGenSpec();

	protected ModelGroupMapRep modelGroupMapping = null;
	protected ModelGroupMapRep scoringModelGroupMapping = null;
	protected MitigationMapRep mitigationMapping = null;
	protected List<MipProgramRep> postprocessMethods; //Prepped postprocess methods
	private List<RiskVarTypeEntityRep> riskVariables;
	
	// The total number of macro steps for this RI. A predicative that's useful when trying to estimate percentages of task completion. 
	protected int totalExpectedMacroSteps = 4;  
	
	/**
	 * spec must not be null, because its debug and pre-execution flags are read in the super call
	 * before this.spec is assigned.
	 */
	public RunInstanceCodeGenBase(RunInstanceCodeGenSpec spec, 
			 					  ModelGroupMapRep mapping, 
			 					  ModelGroupMapRep scoringMapping, 
			 					  MitigationMapRep mitigationMapping,
			 					  List<MipProgramRep> postprocessMethods, 
			 					  CodeGenContext codeGenContext){
		super(codeGenContext, spec.isDebugOn(), spec.hasPreExecutionProgram());
		this.spec = spec;
		//A convenience to set the srcDSN, implicitly, for generated code. 
		econDatasets.setOriginalDatasetName(spec.getEconomicDataName());
		
		this.modelGroupMapping = mapping;
		this.scoringModelGroupMapping = scoringMapping;
		
		this.postprocessMethods = postprocessMethods;
		this.mitigationMapping = mitigationMapping;
	}
	
	/**
	 * Defaults to 4 and is kept only as an estimate for progress reporting; subclasses change it
	 * through the setter.
	 */
	protected int getTotalExpectedMacroSteps() {
		return totalExpectedMacroSteps;
	}
	
	protected void setTotalExpectedMacroSteps(int expected) {
		totalExpectedMacroSteps = expected;
	}
	
	public String getVarIndexDS() {
		return varIndexDS;
	}
	
	public void setVarIndexDS(String varIndexDS) {
		this.varIndexDS = varIndexDS;
	}
	
	public String getVarWriteDS() {
		return writeVarDS;
	}
	
	public void setVarWriteDS(String writeVarDS) {
		this.writeVarDS = writeVarDS;
	}
	
	public String getVarWriteRefsDS() {
		return writeVarRefDS;
	}
	
	public void setVarWriteRefsDS(String writeVarRefDS) {
		this.writeVarRefDS = writeVarRefDS;
	}
	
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
	
	public String getRiskProjectName() {
		return riskProjectName;
	}
	
	public void setRiskProjectName(String riskProjectName) {
		this.riskProjectName = riskProjectName;
	}
	
	
	// Helper methods to access run instance code gen spec. 
	protected void setInterval(String interval) {
		spec.setInterval(interval);
	}
	
	protected String getInterval() {
		return spec.getInterval(); 
	}
	
	/**
	 * Horizons are stored on the spec, so this reads and writes the spec's horizon.
	 */
	public int getMaxHorizons() {
		return spec.getHorizon();
	}

	public void setMaxHorizons(int maxHorizons) {
		spec.setHorizon(maxHorizons);
	}

	protected String getName() {
		return spec.getName();
	}

	protected void setName(String name) {
		spec.setName(name);
	}

	protected String getPortfolioDatasetName() {
		return spec.getPortfolioDataName();
	}

	protected void setPortfolioDatasetName(String portfolioDatasetName) {
		spec.setPortfolioDataName(portfolioDatasetName);
	}
	
	protected String getEconSimulationDatasetName() {
		return spec.getEconSimulationDataName();
	}

	protected void setEconSimulationDatasetName(String econSimulationDatasetName) {
		spec.setEconSimulationDataName(econSimulationDatasetName);
	}
	
	protected Date getRunAsOfDate() {
		return spec.getRunAsOfDate();
	}
	
	protected void setRunAsOfDate(Date runAsOfDate) {
		spec.setRunAsOfDate(runAsOfDate);
	}

	public String getCurrencyCode() {
		return spec.getCurrencyCode();
	}
	
	public void setCurrencyCode(String currencyCode) {
		spec.setCurrencyCode(currencyCode);
	}
	
	/**
	 * Splits a full name of the form libname.shortname and sets the 
	 * shortname and the libname on the Librefs(). The libname defaults 
	 * to WORK when the full name has no usable libname part.  
	 * @param envFullName the full environment name
	 */
	public void setEnvFullName(String envFullName) {
		// When the name is empty, only the short name is cleared and the libref's environment
		// libname is left as it was.
		if(isEmpty(envFullName)) {
			envShortName = null;
		} else {
			// String.split drops trailing empty parts, so "MYLIB." yields just ["MYLIB"], which
			// becomes the short name with the WORK library.
			String[] parts = envFullName.split("\\.");
			String libname = WORK_LIBNAME;
			// Examples: "ENV" gives short ENV and lib WORK; ".ENV" gives short ENV and lib WORK
			// because parts[0] is empty; "MYLIB.ENV" gives lib MYLIB and short ENV; in "A.B.C" the
			// part C is ignored.
			if((parts.length<2) || 
				(isEmpty(parts[1]))) {
				envShortName = parts[0];
			} else {
				if(!isEmpty(parts[0])) {
					libname = parts[0];
				}
				envShortName = parts[1];
			}
			
			getLibrefs().setEnvLibname(libname);
		}
	}
	
	public void createOutputDirectories() throws Exception {
		final Logger clog = getCGUserLog();

		try {
			// getCGUserLog names its appender after the logger, so the lookup by the logger's name
			// finds that appender.
			codeGenerationLogAppender  = (CodeGenLogForServerAppender )clog.getAppender(clog.getName());
			
			// Creates the output directories and stores their locations in the member variable
			clog.info(CodeGenSteps.cgOutputDirCreate.getMessage());
			getDirectoryService().createRunDirectoryStructure(getName(), spec.getWorkGroupName());
			// outputDirs has to be set before the path getters below run, because they call
			// getOutputDirectories, which would otherwise call back into this method.
			outputDirs = getDirectoryService().getOutputDirectories(getName(), spec.getWorkGroupName());
			codeGenerationLogAppender.setOutputDirCreated(true);
			codeGenerationLogAppender.setGenerateCodeErrorLogFilePath(getGenerateCodeErrorLogFilePath());
			codeGenerationLogAppender.setGenerateCodeLogFilePath(getGenerateCodeLogFilePath());
			
			clog.info(MessageFormat.format(
                    Messages.getString("code_gen.logmsg.outputDirectoryPath.fmt.txt"),
                    outputDirs.getBaseDirPath()));
		} catch (Exception e) {
			// The exception is logged and then rethrown unchanged, so callers still see the
			// original failure.
			clog.error(CodeGenSteps.cgOutputDirCreate.getFailureMessage() + ' ' +
					   e.getMessage(), 
					   e);
			throw e;
		}
	}
	
	public OutputLocation getOutputDirectories() throws Exception {
		Logger clog = getCGUserLog();
		
		try {
			if (outputDirs != null) {
				return outputDirs;
			}
			
			// On first use this creates the directories and fills outputDirs as a side effect;
			// later calls return the cached value.
			createOutputDirectories();
			return outputDirs;
		} catch (Exception e) {
			// A failure inside createOutputDirectories is logged there and then logged again here
			// before it is rethrown.
			clog.error(CodeGenSteps.cgOutputDirCreate.getFailureMessage() + ' ' + 
					   e.getMessage(),
					   e);
			throw e;
		}
	}
	
	public void setOutputDirectories(OutputLocation outputDirs) throws Exception {
		this.outputDirs = outputDirs;
	}
	
	public String getProgramFilePath(CodeType codeType) throws Exception {
		switch (codeType) {
		case executionProgram:
			return getProgramFilePath();
		case postExecutionProgram:
			return getPostExecutionProgramSASCodeFilePath();
		case runItMacro:
			return getRunItMacroFilePath();
		default:
			// Code types without a case here get an empty path rather than an exception.
			return "";
		}
	}
	
	public String getProgramFilePath() throws Exception {
		// Each of these path getters can create the run directories if that has not happened yet.
		return getOutputDirectories().getSASProgramFilePath();
	}
	
	public String getLogFilePath() throws Exception {
		return getOutputDirectories().getCodeExecutionLogFilePath();
	}
	
	public String getGenerateCodeLogFilePath() throws Exception {
		return getOutputDirectories().getCodeGenerationLogFilePath();
	}
	
	public String getGenerateCodeErrorLogFilePath() throws Exception {
		return getOutputDirectories().getCodeGenerationErrorLogFilePath();
	}
	
	public String getPostExecutionProgramSASCodeFilePath() throws Exception {
		return getOutputDirectories().getPostExecutionProgramSasCodeFilePath();
	}
	
	public String getPostExecutionProgramLogFilePath() throws Exception {
		return getOutputDirectories().getPostExecutionProgramLogFilePath();
	}
	
	public String getRunItMacroFilePath() throws Exception {
		return getOutputDirectories().getRunItMacroFilePath();
	}

	protected String getModelGroupMappingName() {
		// Returns an empty string rather than null when no mapping is set, so the name can be put
		// into generated text directly.
		return modelGroupMapping == null ? "" : modelGroupMapping.getName();
	}
	
	protected String getScoringModelGroupMappingName() {
		return scoringModelGroupMapping == null ? "" : scoringModelGroupMapping.getName();
	}

	public List<RiskVarTypeEntityRep> getRiskVarTypeList() throws Exception {
		return riskVariables;
	}

	public void setRiskVarTypeList(List<RiskVarTypeEntityRep> riskVariables) {
		this.riskVariables = riskVariables;
	}
	
	/**
	 * Overrides base method to create and hold logger specifically for 
	 * a Run Instance codegen. 
	 */
	@Override
	public Logger getCGUserLog() {
		if (logForServerCodeGen == null) {
			// The workgroup and the run name are joined with no separator, so workgroup "wg" and
			// name "run1" give "CodeGen_wgrun1".
			String loggerKey = "CodeGen_" + spec.getWorkGroupName() + getName();
			// A separate Hierarchy per generator keeps this logger out of the global log4j tree,
			// and turning additivity off stops its events from reaching that hierarchy's root.
			Hierarchy h = new Hierarchy(new RootLogger(Level.DEBUG));
			logForServerCodeGen = h.getLogger( loggerKey );
			logForServerCodeGen.setAdditivity(false);
			logForServerCodeGen.setLevel( Level.DEBUG );
			
			// Attach the code gen log appender to the code gen log if it does not
			// already have an appender to avoid duplications.
			if (!logForServerCodeGen.getAllAppenders().hasMoreElements()) {
				codeGenerationLogAppender  = new CodeGenLogForServerAppender(getDirectoryService());
				codeGenerationLogAppender.setName(logForServerCodeGen.getName());
				logForServerCodeGen.addAppender(codeGenerationLogAppender);
			}
			
			//link the user log with this codegen context so we have an overriden user log for this code generator. 
			super.getCodeGenContext().setUserDisplayableLog(logForServerCodeGen);
		}
		
		return logForServerCodeGen;
	}

	protected WorkspaceServiceInterface getWorkspaceServiceInterface() {
		return getCodeGenContext().getWorkspaceServiceInterface();
	}

	protected FileServiceInterface getFileService() throws Exception {
		return getCodeGenContext().getWorkspaceServiceInterface().getFileService(); 
	}
		
	/**
	 * Flush the appender so everything gets written out to file.
	 * 
	 * @throws Exception
	 */
	protected void flushCGUserLog() throws Exception {
		// The appender is null until getCGUserLog has attached one, and in that case there is
		// nothing to flush.
		if (codeGenerationLogAppender != null) { 
			codeGenerationLogAppender.flushBuffers();
		}
	}
	
	
	public EconDatasets getEconDatasets() {
		return econDatasets;
	}
	
	public void setEconDatasets(EconDatasets econDatasets) {
		this.econDatasets = econDatasets;
	}

	protected List<MipProgramRep> getPostprocessMethods(){
		return postprocessMethods;
	}
	
	protected List<MipProgramRep> getMitigationMethods(){
		// Returns null when there is no mapping but an empty list when the mapping has no usable
		// entries, so callers must handle both cases.
		if(mitigationMapping == null) {
			return null;
		}
		
		List<MipProgramRep> mitigationMethods = new ArrayList<MipProgramRep>();
		// Keeps the order of the map entries and skips null entries as well as entries that have
		// no method.
		for (MitigationMapItemRep item : mitigationMapping.getMapEntries()){
			if(item == null){
				continue;
			}
			MipProgramRep mitigationMethod = item.getMethod();
			if(mitigationMethod != null){
				mitigationMethods.add(mitigationMethod);
			}
		}
		return mitigationMethods;
	}
	
	protected void setPostprocessMethods(List<MipProgramRep> postprocessMethods) {
		this.postprocessMethods = postprocessMethods;
	}

	protected String getCounterpartyDatasetName() {
		// A missing dataset name is returned as an empty string.
		return spec.getCounterpartyDataName() == null ? "" : spec.getCounterpartyDataName();
	}

	protected void setCounterpartyDatasetName(String counterpartyDatasetName) {
		spec.setCounterpartyDataName(counterpartyDatasetName);
	}

	protected String getCashflowDatasetName() {
		return spec.getCashflowDataName() == null ? "" : spec.getCashflowDataName();
	}

	protected void setCashflowDatasetName(String cashflowDatasetName) {
		spec.setCashflowDataName(cashflowDatasetName);
	}
	
	
	public CodeGenOutputDatasets getOutputDatasets() {
		return outputDatasets;
	}

	public void setOutputDatasets(CodeGenOutputDatasets outputDatasets) {
		this.outputDatasets = outputDatasets;
	}

	public String getPostExecutionProgramName() {
		return spec.getPostExecutionProgramName();
	}

	public String getpPostExecutionProgramCode() {
		return spec.getPostExecutionProgramCode();
	}
	
	public boolean hasPostExecutionProgram() {
		return spec.hasPostExecutionProgram();
	}

	public RunInstanceCodeGenSpec getSpec() {
		return spec;
	}

	public void setSpec(RunInstanceCodeGenSpec spec) {
		this.spec = spec;
	}

	protected Integer getNumberSimulations() {
		return getSpec().getNumberSimulations();
	}

	public String getPreExecutionProgramCode() {
		return spec.getPreExecutionProgramCode();
	}

	public MipProgramRep getPreExecutionProgram() {
		return spec.getPreExecutionProgram();
	}

	public MipProgramRep getPostExecutionProgram() {
		return spec.getPostExecutionProgram();
	}

	protected String getMitigationDatasetName() {
		return spec.getMitigatinDataName() == null ? "" : spec.getMitigatinDataName();
	}

	public MitigationMapRep getMitigationMapping() {
		return mitigationMapping;
	}
	
	public void setMitigationMapping(MitigationMapRep mitigationMapping) {
		this.mitigationMapping = mitigationMapping;
	}

	public String getMitigationMapName() {
		return mitigationMapping == null ? "" : mitigationMapping.getName();
	}
	
	protected String getPortNameWithMacroVarReplace(){
		// The '&' prefix turns the variable name into a macro variable reference in the generated
		// code instead of a literal name.
		return '&' + getMacroVars().getMacroPortfolioNameVar();
	}

	protected String getCubeNameWithMacroVarReplace() {
		return '&' + getMacroVars().getMacroCubeNameVar();
	}

	protected String getSourceCubeFullPathWithMacroVarReplace() {
		return '&' + getMacroVars().getMacroSourceCubeVar();
	}
	
	protected String getWorkspaceCubeDirectoryPathWithMacroVarReplace() throws Exception {
		OutputLocation outLocation = getOutputDirectories();
		String cubeWorkspacePath = outLocation.getOutputCubeDirPath();
		// Example: with output dir "/out/run1", cube dir "/out/run1/cube" and macro var OUTDIR,
		// the result is "&OUTDIR/cube".
		String macroOut = getMacroOutputDirVar();
		if (!isEmpty(macroOut)) {
			String outpath = outLocation.getOutputDirPath();
			macroOut = '&' +  macroOut;
			// When there is no macro variable, or the cube path does not begin with the output
			// path, the literal cube path is returned.
			if (cubeWorkspacePath.startsWith(outpath)) {
				cubeWorkspacePath = macroOut + cubeWorkspacePath.substring(outpath.length());
			}
		}
		return cubeWorkspacePath;
	}
	
	/*
	 * Returns the actuals dataset name from the advanced options, if any. 
	 */
	protected String getActualDataName() {
		// The actuals dataset name is looked up in the advanced options under the name of
		// AdvancedExecutionBlock.actualsDataSet.
		Map<String, String> advancedOptions = getSpec().getAdvancedOptions();
		if (advancedOptions == null) {
			return null;
		} else {
			return advancedOptions.get(AdvancedExecutionBlock.actualsDataSet.toString());
		}
	}
	
	/*
	 * Informs whether this is back testing run. 
	 */
	protected boolean isBackTesting() {
		// A run counts as back testing only when an actuals dataset name is present and not empty.
		return !isEmpty(getActualDataName());
	}

}
