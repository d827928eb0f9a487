/*
 * Holds the state of one run-instance code generation and derives SAS dataset names, file paths
 * and macro references from a RunInstanceCodeGenSpec. Most accessors delegate to the spec and
 * return null, "" or false when the spec is null. Dataset names without a dot are qualified with a
 * default libname from getLibrefs(), then split back into libname and member. Output directories
 * are created lazily on the first path request, which also points the code-generation log appender
 * at its log files. getCGUserLog builds a logger in its own log4j hierarchy, and SAS submissions
 * always copy the session log to it.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.codegen.generators.CodeGenBaseHelper;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLogForServerAppender;
import com.ralnoro.risk.modimp.codegen.util.CodeGenOutputDatasets;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapItemRep;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RiskDataMapRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.RootLogger;

/**
 * Adds run-specific dataset names, mappings, output locations and logging to the helper, and
 * overrides the submit and cleanup hooks so they go through the workspace session.
 */
public class RunInstanceCodeGenBase extends CodeGenBaseHelper {

	// libnames and dsnames
	private static final String WORK_LIBNAME = "WORK";

	/**
	 * Default work dataset names; the setters let them be replaced before code is generated.
	 */
	protected String varIndexDS = "risk_var_idx";
	protected String writeVarDS = "write_var_ds";
	protected String writeVarRefDS = "write_var_ref_ds";

	// local variables
	protected String riskProjectName = "mipProject";

	// results of a code generation will go into a separate log from general
	// logging.
	protected CodeGenLogForServerAppender codeGenerationLogAppender;
	/**
	 * Built on the first getCGUserLog call and reused after that, so every message for this run
	 * goes to the same appender.
	 */
	private Logger logForServerCodeGen = null; // for code generation details.

	// these may get used by generated code
	protected OutputLocation outputDirs = null;
	/**
	 * Created here so the constructor can set the economic data name on it at once.
	 */
	private EconDatasets econDatasets = new EconDatasets();
	/**
	 * Has no setter, so every caller of getOutputDatasets gets and changes this same instance.
	 */
	private CodeGenOutputDatasets outputDatasets = new CodeGenOutputDatasets();
	/**
	 * Replaced by the constructor argument; the null checks in the getters matter only after
	 * setSpec(null).
	 */
	protected RunInstanceCodeGenSpec spec = new RunInstanceCodeGenSpec();
	protected ModelGroupMapRep modelGroupMapping = null;
	protected ModelGroupMapRep scoringModelGroupMapping = null;
	protected MitigationMapRep mitigationMapping = null;
	private List<RiskVarTypeEntityRep> riskVariables;
	private List<String> functionSets;

	/**
	 * Defaults to 4; subclasses change it through setTotalExpectedMacroSteps.
	 */
	protected int totalExpectedMacroSteps = 4;

	/**
	 * spec must be non-null, because it is read in the super call and for the economic data name.
	 * riskVariables stays null until setRiskVarTypeList is called.
	 */
	public RunInstanceCodeGenBase(RunInstanceCodeGenSpec spec,
			ModelGroupMapRep mapping, ModelGroupMapRep scoringMapping,
			MitigationMapRep mitigationMapping,
			List<String> functionSets, CodeGenContext codeGenContext) {

		// The helper takes the debug flag and the pre-execution-program flag from the spec before
		// any field here is assigned.
		super(codeGenContext, spec.isDebugOn(),
				spec.hasPreExecutionProgram());

		this.spec = spec;
		this.econDatasets.setEconomicDataName(spec.getEconomicDataName());

		this.modelGroupMapping = mapping;
		this.scoringModelGroupMapping = scoringMapping;
		this.mitigationMapping = mitigationMapping;
		this.functionSets = functionSets;

	}

	protected int getTotalExpectedMacroSteps() {
		return totalExpectedMacroSteps;
	}

	protected void setTotalExpectedMacroSteps(int expected) {
		totalExpectedMacroSteps = expected;
	}

	public String getVarIndexDS() {
		return this.varIndexDS;
	}

	public void setVarIndexDS(String varIndexDS) {
		this.varIndexDS = varIndexDS;
	}

	public String getVarWriteDS() {
		return this.writeVarDS;
	}

	public void setVarWriteDS(String writeVarDS) {
		this.writeVarDS = writeVarDS;
	}

	public String getVarWriteRefsDS() {
		return this.writeVarRefDS;
	}

	public void setVarWriteRefsDS(String writeVarRefDS) {
		this.writeVarRefDS = writeVarRefDS;
	}

	public ModelGroupMapRep getModelGroupMapping() {
		return this.modelGroupMapping;
	}

	public void setModelGroupMapping(ModelGroupMapRep modelGroupMapping) {
		this.modelGroupMapping = modelGroupMapping;
	}

	public ModelGroupMapRep getScoringModelGroupMapping() {
		return this.scoringModelGroupMapping;
	}

	public void setScoringModelGroupMapping(
			ModelGroupMapRep scoringModelGroupMapping) {
		this.scoringModelGroupMapping = scoringModelGroupMapping;
	}

	public String getRiskProjectName() {
		return this.riskProjectName;
	}

	public void setRiskProjectName(String projectName) {
		this.riskProjectName = projectName;
	}

	protected String getInterval() {
		return spec == null ? null : spec.getInterval();
	}

	public Integer getMaxHorizons() {
		return spec == null ? null : spec.getHorizon();
	}

	protected String getName() {
		return spec == null ? "" : spec.getName();
	}

	protected String getScenarioVersion() {
		if (spec == null)
			return "";

		// An empty scenario version is returned as "" so callers can concatenate it without
		// getting the text "null".
		return isEmpty(spec.getScenarioVersion()) ? "" : spec
				.getScenarioVersion();
	}

	protected String getWorkGroupName() {
		return spec == null ? "" : spec.getWorkGroupName();
	}

	protected void setName(String name) {
		if (spec != null)
			spec.setName(name);
	}

	/**
	 * Qualifies a bare name with the default portfolio libname: "loans" with libname "PDATA" gives
	 * "PDATA.loans", while "MYLIB.loans" is returned unchanged. A null or empty name is returned
	 * as it is.
	 */
	protected String getFullPortfolioDatasetName() {
		if (spec == null)
			return "";

		String datasetName = spec.getPortfolioDataName();
		if (!isEmpty(datasetName) && (datasetName.indexOf('.') == -1)) {
			datasetName = (getLibrefs().getPortfolioDataLibname() + "." + datasetName);
		}
		return datasetName;
	}

	/**
	 * Takes the part before the first dot of the qualified name, so "PDATA.loans" gives "PDATA".
	 * With no dataset name it falls back to the default libname.
	 */
	protected String getPortfolioDataLibname() {
		String datasetName = getFullPortfolioDatasetName();
		if (isEmpty(datasetName))
			return getLibrefs().getPortfolioDataLibname();

		String[] parts = datasetName.split("\\.");
		return parts[0];
	}

	/**
	 * Returns only the second dot-separated part: "PDATA.loans" gives "loans" and "A.B.C" gives
	 * "B". An empty or null name is passed back unchanged.
	 */
	protected String getPortfolioDatasetName() {
		String datasetName = getFullPortfolioDatasetName();
		if (isEmpty(datasetName))
			return datasetName;

		String[] parts = datasetName.split("\\.");
		return parts[1];
	}

	/**
	 * Same qualification rule as the portfolio name, but with the econ simulation default libname.
	 */
	protected String getFullEconSimulationDatasetName() {
		if (spec == null)
			return "";

		String datasetName = spec.getEconSimulationDataName();

		if (!isEmpty(datasetName) && (datasetName.indexOf('.') == -1)) {
			datasetName = (getLibrefs().getEconSimulationDataLibname() + "." + datasetName);
		}

		return datasetName;
	}

	protected String getEconSimulationDataLibname() {
		String datasetName = getFullEconSimulationDatasetName();
		if (isEmpty(datasetName))
			return getLibrefs().getEconSimulationDataLibname();

		String[] parts = datasetName.split("\\.");
		return parts[0];
	}

	protected String getEconSimulationDatasetName() {
		String datasetName = getFullEconSimulationDatasetName();
		if (isEmpty(datasetName))
			return datasetName;

		String[] parts = datasetName.split("\\.");
		return parts[1];
	}

	protected java.sql.Date getRunAsOfDate() {
		return spec == null ? null : spec.getRunAsOfDate();
	}

	public String getCurrencyCode() {
		return spec == null ? null : spec.getCurrencyCode();
	}

	/**
	 * Splits "lib.member" into the env libname and envShortName. "ENVLIB.myenv" sets ENVLIB and
	 * myenv, while "myenv" and ".myenv" set WORK and myenv. "ENVLIB." splits to the single part
	 * "ENVLIB", which becomes the short name with libname WORK. Empty input clears envShortName
	 * and leaves the env libname as it was.
	 */
	public void setEnvFullName(String envFullName) {
		// defaulting libname
		if (isEmpty(envFullName)) {
			envShortName = null;
		} else {
			String[] parts = envFullName.split("\\.");

			String libname = WORK_LIBNAME;
			if ((parts.length >= 2) && (!isEmpty(parts[1]))) {
				if (!isEmpty(parts[0])) {
					libname = parts[0];
				}
				envShortName = parts[1];
			} else {
				envShortName = parts[0];
			}

			getLibrefs().setEnvLibname(libname);
		}
	}

	/**
	 * getCGUserLog runs first so that the appender exists and can be found under the logger's
	 * name. outputDirs is assigned before the log paths are read, because those getters call
	 * getOutputDirectories, which would otherwise re-enter this method. A failure is logged to the
	 * user log and rethrown.
	 */
	public void createOutputDirectories() throws Exception {
		Logger clog = getCGUserLog();
		try {
			// getCGUserLog gave the appender the logger's own name, which is why the lookup by
			// name finds it.
			codeGenerationLogAppender = (CodeGenLogForServerAppender) clog
					.getAppender(clog.getName());
			clog.info(CodeGenSteps.cgOutputDirCreate.getMessage());
			getDirectoryService().createRunDirectoryStructure(getName(),
					spec.getWorkGroupName());
			outputDirs = getDirectoryService().getOutputDirectories(getName(),
					spec.getWorkGroupName());
			codeGenerationLogAppender.setOutputDirCreated(true);
			codeGenerationLogAppender
					.setGenerateCodeErrorLogFilePath(getGenerateCodeErrorLogFilePath());
			codeGenerationLogAppender
					.setGenerateCodeLogFilePath(getGenerateCodeLogFilePath());
			clog.info(MessageFormat.format(Messages
					.getString("code_gen.logmsg.outputDirectoryPath.fmt"),
					outputDirs.getBaseDirPath())); // Write the base directory to
			// the userDisplayable log.
		} catch (Exception e) {
			clog.error(CodeGenSteps.cgOutputDirCreate.getFailureMessage() + ' '
					+ e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Creates the directories on the first call and returns the cached location after that. A
	 * failure is logged here as well as inside createOutputDirectories, then rethrown.
	 */
	public OutputLocation getOutputDirectories() throws Exception {
		Logger clog = getCGUserLog();
		try {
			if (outputDirs != null)
				return outputDirs;

			createOutputDirectories();

			return outputDirs;
		} catch (Exception e) {
			clog.error(CodeGenSteps.cgOutputDirCreate.getFailureMessage() + ' '
					+ e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * A location set here makes getOutputDirectories return it without creating directories, so
	 * createOutputDirectories never sets the appender's log file paths.
	 */
	public void setOutputDirectories(OutputLocation outputLocation)
			throws Exception {
		this.outputDirs = outputLocation;
	}

	/**
	 * Maps each code type to its file; any other type gives "". Each branch may create the output
	 * directories on first use.
	 */
	public String getProgramFilePath(CodeType codeType) throws Exception {
		switch (codeType) {
		case executionProgram:
			return getProgramFilePath();
		case postExecutionProgram:
			return getPostExecutionProgramSASCodeFilePath();
		case runItMacro:
			return getRunItMacroFilePath();
		default:
			return "";
		}
	}

	/**
	 * Like the path getters below, this goes through getOutputDirectories, so the first call can
	 * create the run's directory structure.
	 */
	public String getProgramFilePath() throws Exception {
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

	/**
	 * Gives "" rather than null when no mapping is set, here and in the scoring variant below.
	 */
	protected String getModelGroupMappingName() {
		return modelGroupMapping == null ? "" : modelGroupMapping.getName();
	}

	protected String getScoringModelGroupMappingName() {
		return scoringModelGroupMapping == null ? "" : scoringModelGroupMapping
				.getName();
	}

	public List<RiskVarTypeEntityRep> getRiskVarTypeList() throws Exception {
		return riskVariables;
	}

	public void setRiskVarTypeList(List<RiskVarTypeEntityRep> riskVariables) {
		this.riskVariables = riskVariables;
	}

	/**
	 * A new Hierarchy keeps this logger apart from the application's global log4j repository, and
	 * additivity false keeps its messages out of parent appenders. The logger is also registered
	 * as the context's user-displayable log. spec must be non-null here.
	 */
	@Override
	public Logger getCGUserLog() {
		if (logForServerCodeGen == null) {
			// The workgroup and run name are joined with no separator: "wg1" and "run7" give
			// "CodeGen_wg1run7".
			String loggerKey = "CodeGen_" + spec.getWorkGroupName() + this.getName();

			// create a hierarchy to make the logger unique
			Hierarchy h = new Hierarchy(new RootLogger(Level.DEBUG)); 
			logForServerCodeGen = h.getLogger(loggerKey);
			logForServerCodeGen.setAdditivity(false);
			logForServerCodeGen.setLevel(Level.DEBUG);

			// The hierarchy was just created, so this logger has no appenders yet and the appender
			// is attached on this first build.
			if (!logForServerCodeGen.getAllAppenders().hasMoreElements()) {
				codeGenerationLogAppender = new CodeGenLogForServerAppender(
						getDirectoryService());
				codeGenerationLogAppender
						.setName(logForServerCodeGen.getName());

				logForServerCodeGen.addAppender(codeGenerationLogAppender);
			}

			super.getCodeGenContext().setUserDisplayableLog(
					logForServerCodeGen);
		}
		return logForServerCodeGen;
	}

	protected FileServiceInterface getFileService() throws Exception {
		return getCodeGenContext().getWorkspaceServiceInterface()
				.getFileService();
	}

	/**
	 * Does nothing until getCGUserLog or createOutputDirectories has set the appender.
	 */
	protected void flushCGUserLog() throws Exception {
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

	protected List<MipProgramRep> getPostprocessMethods() {
		return spec == null ? null : spec.getPostprocessMethods();
	}

	protected List<MipProgramRep> getComputedMethods() {
		return spec == null ? null : spec.getComputedMethods();
		
	}

	
	/**
	 * Returns null when no mitigation map is set. Otherwise it collects the method of each entry
	 * in map order, skipping null entries and entries without a method, so the list may be empty.
	 */
	protected List<MipProgramRep> getMitigationMethods() {
		if(mitigationMapping == null) return null;
		
		List<MipProgramRep> mitigationMethods= new ArrayList<MipProgramRep>();
		for(MitigationMapItemRep item : mitigationMapping.getMapEntries()){
			if(item == null) continue;
			MipProgramRep mitigationMethod = item.getMethod();
			if(mitigationMethod != null) mitigationMethods.add(mitigationMethod);
		}
		return mitigationMethods;
	}

	protected void setPostprocessMethods(List<MipProgramRep> postprocessMethods) {
		if (spec != null)
			spec.setPostprocessMethods(postprocessMethods);
	}

	protected String getFullCounterpartyDatasetName() {
		if (spec == null)
			return "";

		String datasetName = spec.getCounterpartyDataName();
		if (!isEmpty(datasetName) && (datasetName.indexOf('.') == -1)) {
			datasetName = (getLibrefs().getCounterpartyDataLibname() + "." + datasetName);
		}
		return datasetName;
	}

	protected String getCounterpartyDataLibname() {
		String datasetName = getFullCounterpartyDatasetName();
		if (isEmpty(datasetName))
			return getLibrefs().getCounterpartyDataLibname();

		String[] parts = datasetName.split("\\.");
		return parts[0];
	}

	protected String getCounterpartyDatasetName() {
		String datasetName = getFullCounterpartyDatasetName();
		if (isEmpty(datasetName))
			return datasetName;

		String[] parts = datasetName.split("\\.");
		return parts[1];
	}

	public CodeGenOutputDatasets getOutputDatasets() {
		return outputDatasets;
	}

	public String getPostExecutionProgramName() {
		return spec == null ? null : spec.getPostExecutionProgramName();
	}

	public String getpPostExecutionProgramCode() {
		return spec == null ? null : spec.getPostExecutionProgramCode();
	}

	public boolean hasPostExecutionProgram() {
		return spec == null ? false : spec.hasPostExecutionProgram();
	}


	public RunInstanceCodeGenSpec getSpec() {
		return spec;
	}

	public void setSpec(RunInstanceCodeGenSpec spec) {
		this.spec = spec;
	}

	protected Integer getNumberSimulations() {
		return spec == null ? null : spec.getNumberSimulations();
	}

	public String getPreExecutionProgramCode() {
		return spec == null ? null : spec.getPreExecutionProgramCode();
	}

	public MipProgramRep getPreExecutionProgram() {
		return spec == null ? null : spec.getPreExecutionProgram();
	}

	public MipProgramRep getPostExecutionProgram() {
		return spec == null ? null : spec.getPostExecutionProgram();
	}

	protected String getFullMitigationDatasetName() {
		if (spec == null)
			return "";

		String datasetName = spec.getMitigatinDataName();
		if (!isEmpty(datasetName) && (datasetName.indexOf('.') == -1)) {
			datasetName = (getLibrefs().getMitigatinDataLibname() + "." + datasetName);
		}
		return datasetName;
	}

	protected String getMitigatinDataLibname() {
		String datasetName = getFullMitigationDatasetName();
		if (isEmpty(datasetName))
			return getLibrefs().getMitigatinDataLibname();

		String[] parts = datasetName.split("\\.");
		return parts[0];
	}

	protected String getMitigationDatasetName() {
		String datasetName = getFullMitigationDatasetName();
		if (isEmpty(datasetName))
			return datasetName;

		String[] parts = datasetName.split("\\.");
		return parts[1];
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

	/**
	 * A char plus a String gives a String, so macro variable "portName" becomes the SAS reference
	 * "&portName". The two methods below work the same way.
	 */
	protected String getPortNameWithMacroVarReplace() {
		return '&' + getMacroVars().getMacroPortfolioNameVar();
	}

	protected String getCubeNameWithMacroVarReplace() {
		return '&' + getMacroVars().getMacroCubeNameVar();
	}

	protected String getSourceCubeFullPathWithMacroVarReplace() {
		return '&' + getMacroVars().getMacroSourceCubeVar();
	}

	/**
	 * Swaps the output-directory prefix of the cube path for a macro reference. With output dir
	 * "/data/out", cube path "/data/out/cubes/c1" and macro variable "OUTDIR", it returns
	 * "&OUTDIR/cubes/c1". If no macro variable is set, or the path does not start with the output
	 * dir, the literal path is returned.
	 */
	protected String getWorkspaceCubeDirectoryPathWithMacroVarReplace()
			throws Exception {
		OutputLocation outLocation = getOutputDirectories();
		// if outputDirectory (e.g. /u/<UserID>/<home>/rm/...) begins with the
		// MacroOutputDirVar
		// replace that substring with the MacroOutputDirVariable

		String cubeWorkspacePath = outLocation.getOutputCubeDirPath();
		String macroOut = this.getMacroOutputDirVar();
		if (!isEmpty(macroOut)) {
			String outpath = outLocation.getOutputDirPath();
			macroOut = '&' + macroOut;

			// Now replace substring out with macroOut
			if (cubeWorkspacePath.startsWith(outpath)) {
				cubeWorkspacePath = macroOut
						+ cubeWorkspacePath.substring(outpath.length());
			}
		}
		return cubeWorkspacePath;
	}

	protected String getActualDataName() {
		return spec == null ? null : spec.getActualsDataSet();
	}

	/**
	 * A run counts as backtesting whenever an actuals dataset name is set.
	 */
	protected boolean isBackTesting() {
		return !isEmpty(getActualDataName());
	}

	protected boolean isMsaConfigPresent() {
		if (spec == null)
			return false;

		return (spec.getMsaConfiguration() != null);
	}

	/**
	 * Gives a fresh empty list when there is no spec; otherwise it returns the spec's own list.
	 */
	protected List<RiskDataMapRep> getRiskDataMaps() {
		if (spec == null)
			return new ArrayList<RiskDataMapRep>();

		return spec.getRiskDataMaps();
	}

	public List<String> getFunctionSets() {
		return functionSets;
	}

	public void setFunctionSets(List<String> functionSets) {
		this.functionSets = functionSets;
	}

	public ModelingSystemRep getModelingSystem() {
		return spec == null ? null : spec.getModelingSystem();
	}

	/**
	 * false for both a null and an empty list.
	 */
	public boolean hasFunctionSets() {
		return CollectionUtils.isNotEmpty(functionSets);
	}

	public boolean isEconSimulation() {
		if (spec == null) {
			return false;
		}
		return RunInstanceType.runEconSimulation == spec.getRunInstanceType();
	}

	public boolean isScenarioRun() {
		if (spec == null)
			return false;
		return RunInstanceType.runScenarios == spec.getRunInstanceType();
	}
	
	
	/**
	 * The finally block copies the SAS session log to the user log even when submission throws.
	 * Any error while copying is swallowed so it cannot hide the submission's result or exception.
	 */
	@Override
	protected void submitSASCode(String code) throws Exception {
		WorkspaceServiceInterface workspace = getCodeGenContext()
				.getWorkspaceServiceInterface();
		SubmitSASHelper sh = new SubmitSASHelper(workspace, code);
		try {
			sh.submitSASCode();
		} finally {
			try {
				sh.writeLogs(getCGUserLog());
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Cleanup swallows every exception so it never breaks the caller; the macro-variable cleanup
	 * below does the same.
	 */
	@Override
	protected void clearLibnames() {
		// Clear the libnames assigned during the code generation
		try {
			submitSASCode(generateCodeToClearLibnames(getLibnames(), null));
		} catch (Exception e) {
			// NOP
		}
	}

	@Override
	protected void delMacVars() {
		// Delete the macro variables created during the code generation
		try {
			submitSASCode(generateCodeToDelMacVars(getMacVars(), null));
		} catch (Exception e) {
			// NOP
		}
	}

	/**
	 * Gives the enum constant's name, or "" when there is no spec or no type.
	 */
	protected String getRunInstanceType() {
		if (spec == null)
			return "";
		return getSpec().getRunInstanceType() == null ? "" : getSpec()
				.getRunInstanceType().name();
	}

	protected boolean hasCashFlowAnalysis() {
		if (spec == null)
			return false;

		return (spec.getCashFlowAnalysis() != null);
	}

	protected boolean hasBacktestingMetrics() {
		if (spec == null)
			return false;

		return (spec.getBacktestingMetrics() != null);
	}

	/**
	 * Reads a fixed SAS source file from the host misc directory into the buffer; 2500 is only the
	 * starting capacity. Read errors from the directory service are passed on to the caller.
	 */
	protected String getGenericBackTestingMetricCode() throws Exception {
		StringBuilder buffer = new StringBuilder(2500);
		DirectoryService directoryService = getDirectoryService();
		String fileName = directoryService.getFastSubDirPath(
				directoryService.getHostMiscPath(),
				"rskmimpl_backtesting_metric_code.sas");
		directoryService.readFromServerFile(fileName, buffer);
		return buffer.toString();
	}
	
	/**
	 * Builds "<log libname>.runstatus", for example "RLOG.runstatus".
	 */
	protected String getRunStatusDataSetName() {
		String name = new StringBuilder()
				.append(getLibrefs().getLogLibname())
				.append('.')
				.append("runstatus")
				.toString();
		return name;
	}
	
	
}
