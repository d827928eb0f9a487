package com.ralnoro.risk.modimp.codegen.attribution;

import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenStatusMacroHelper;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.CodeSegmentFile;
import com.ralnoro.risk.modimp.codegen.CodeSegmentFileHelper;
import com.ralnoro.risk.modimp.codegen.CodeSegmentType;
import com.ralnoro.risk.modimp.codegen.RunInstanceCodeGenException;
import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.codegen.generators.LibrefsGenerator;
import com.ralnoro.risk.modimp.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modimp.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntityWriter;
import com.ralnoro.risk.modimp.codegen.util.UserLibnameCodeGenHelper;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionFactorRep;
import com.ralnoro.risk.modimp.services.attribution.rep.AttributionItemType;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.runinstance.RunDirectoryStructure;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceRep;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunInstanceType;
import com.ralnoro.risk.modimp.services.runinstance.reps.RunResultType;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/*
 * Code Generator implementation for Attribution analysis.
 */
public class AttributionAnalysisCodeGenerator extends AttributionAnalysisCodeGenBase {

    protected static final Logger log = Logger.getLogger(AttributionAnalysisCodeGenerator.class);
    protected final static int INITIAL_BUFFER_CAPACITY = 1000;
    protected final static int INITIAL_BUFFER2_CAPACITY = 2000;
    protected final static int INITIAL_BUFFER3_CAPACITY = 4000;
    protected final static String OUTPUT_SCENTRANS_DATASET_NAME = "scentrans";
    public final static String OUTPUT_STATEMENT_OUTPUT_OPTIONS = "%str(" +OUTPUT_SCENTRANS_DATASET_NAME+ " = " +OUTPUT_SCENTRANS_DATASET_NAME+ ")";
    public final static String QUERY_STATEMENT = "%str(query;)";

    protected static final String CREATE_FACTOR_ITEMS_TABLE = "create table %s " +
    		"(_name_ char(32), _type_ char(32), label char(256), _order_ num, " +
    		"swap_computed_methods char(3), cube_desc char(256));" + "\n";

    protected static final String INSERT_FACTOR_ITEMS_TABLE =
            "insert into %s (_name_, _type_, label, _order_, swap_computed_methods, cube_desc)" + "\n";

    protected static final String CODEGEN_ITEM_NEW_NAME = "new";

    protected String portfolioProductKey = null;
    protected List<String> crossClassVars = null;
    protected String computedMethodNames = "";
    protected int codeSeqCnt = 0;
    protected String librefCode = null;
    protected String macroVarCode = null;
    protected String initCode = null;
    protected String gridSetupCode = null;

    // code method code for source runs
    protected String run1ComputedMethodCode = "";
    protected String run2ComputedMethodCode = "";

    /** Writer for the code segment files. Obtain it through getCodeFileWriter() only.
     */
    protected CodeSegmentFileHelper codeFileWriter = null;

    protected GridConfigurationService gridConfigurationService;

    /**
     * Constructor.
     *
     * @param spec the attribution analysis code gen spec.
     * @param cgContext the code gen context.
     * @param gridConfigurationService the grid configuration service.
     */
    public AttributionAnalysisCodeGenerator(AttributionAnalysisCodeGenSpec spec, CodeGenContext cgContext,
    		GridConfigurationService gridConfigurationService) {
        super(spec, cgContext);
        this.gridConfigurationService = gridConfigurationService;
    }

    /**
     * Runs the whole generation: defines macro variables and librefs in the current SAS session,
     * builds the program text, writes it to the server and records the code and paths in the spec.
     * Returns the program text, including any error banner and header errors.
     */
    public String generateCode() throws Exception {

        writeInfoMsgLog(CodeGenSteps.cgStarted.getKey(), getName());
        StringBuilder code = new StringBuilder(INITIAL_BUFFER3_CAPACITY);

        // The temporary buffer for Macro Variables and Libname code
        // that is submitted in the current SAS session.
        StringBuilder codeToBeSubmittedinCurrentSession = new StringBuilder(INITIAL_BUFFER3_CAPACITY);

        CodeGenContext ctx = getCodeGenContext();
        ConfigEntityWriter configWriter = new ConfigEntityWriter(ctx.getUserDisplayableLog(), ctx.getSASJDBCConnection(),
        		getLibrefs().getAttributionAnalysisBaseOutputLibname()+"."+ getOutputDatasets().getExecConfigSummaryDS());
        ctx.setConfigEntityWriter(configWriter);

        // Offset just after the program header, where header errors go on failure. It stays 0 if
        // createCode never returned, and then errors go at the very start.
        int errorPlacementIndex = 0;

        // Holds the workspace interface for the whole sequence, so the session setup, the submits
        // and the cleanup in finally are not interleaved with another generator that locks on the
        // same object.
        synchronized (ctx.getWorkspaceServiceInterface()) {

            // does not depend on SAS execution be successful.
            createOutputDirectories();

            try {
                // Macro variables come first. Later steps that write code segments rely on the
                // output directory macro variables that this buffer defines once it is submitted.
                generateMacroVarCode(codeToBeSubmittedinCurrentSession);
                generateLibrefCode(codeToBeSubmittedinCurrentSession);
                initializeSASSession(codeToBeSubmittedinCurrentSession.toString()); // submits code to set up the session.
                // Only takes effect if createCode returns. An exception inside it leaves the index
                // at 0.
                errorPlacementIndex = createCode(code);

                submitSASCode(genreateCodeToCreateEmptyRunStatusTable(getRunStatusDataSetName()));

            } catch (Exception e) {

                StringBuilder msg = new StringBuilder();
                CodeGenError cge = new CodeGenError(CodeGenErrorType.fatalFailure, e);

                writeErrorMsgUserLog(cge, msg); // log on client. Wrapped warning msg by parser for log
                // handleCriticalError inserts its banner at offset 0. The saved length lets the
                // header-error position be moved right by exactly the banner's length.
                int codeLengthBeforeBanner = code.length();
                handleCriticalError(code, e);
                // At 0 the header errors go at the top, above the banner, so no shift is needed
                // there.
                if (errorPlacementIndex != 0) {
                    errorPlacementIndex += (code.length() - codeLengthBeforeBanner);
                }

            } finally {
                try {
                	// Header errors are inserted before the file is written, so the file written
                	// to disk and the text kept in the spec both carry them.
                	if (!(isGenerationSuccessful())) {
                        code.insert(errorPlacementIndex, generateHeaderErrors());
                	}
                    writeProgramFile(code.toString());
                } catch (RunInstanceCodeGenException e) {
                	log.error(
                			"Exception encountered trying to writing the generated code to the server for attribution analysis code generation.",
                			e);
                	// Rethrown after logging, but the inner finally still closes the connection
                	// and clears session state first.
                	throw e;
                } finally {
                    // Cleanup order: close the JDBC connection, then remove the macro variables
                    // and libnames added to the shared session, then flush the user log. This runs
                    // even when writing the program file failed.
                    if (getSASJDBCConnection() != null) {
                        try {
                            getSASJDBCConnection().close();
                        } catch (Exception w) {
                            log.warn("Exception encountered trying to close jdbc connection for attribution analysis code generation.", w);
                        }
                    }
                    //delete added macro variables and library names.
                    delMacVars();
                    clearLibnames();
                    writeCodeGenFinishAndFlushLog();
                }
            }
        }
        // Not reached when writing the program file throws, so on that path the spec keeps no code
        // or paths.
        spec.setCode(code.toString()); // keep the generated code in spec.
        spec.setCodeFilePath(getOutputDirectories().getOutputCodeDirPath());
        spec.setOutputDirectoryPath(getOutputDirectories().getRunOutputDir());

        writeInfoMsgLog(CodeGenSteps.cgCompleted.getKey(), getName());
        return code.toString();
    }

    /**
     * Code generation.
     *
     * @return the generated code.
     */
    protected String generateMacroVarCode(StringBuilder codeToBeSubmittedInCurrentSession) {

        getCGUserLog().info(Character.valueOf('\n'));
        writeInfoMsgLog(CodeGenSteps.cgDefineMacroVariables.getKey(), getName());

        if (macroVarCode != null) {
            return macroVarCode;
        }

        DirectoryService directoryService = getDirectoryService();
        StringBuilder code = new StringBuilder(INITIAL_BUFFER_CAPACITY);

        String rootDir = directoryService.getRootDir();
        // The root and work-group directories are defined first. Later paths are rewritten in
        // terms of the work-group macro variable, so it must be defined before them.
        String rootDirMacroVarCode = generateCodeToDefineMacroVar(getMacroRootDirVar(), bquote(rootDir));
        code.append(rootDirMacroVarCode);

        String workGroupDir = directoryService.getDirPath(DirectoryType.WORK_GROUP_BASE);
        String workGroupDirMacroVarCode = generateCodeToDefineMacroVar(getMacroWrkGrpRootDirVar(), bquote(workGroupDir));
        code.append(workGroupDirMacroVarCode);

        // input directory path. Replace workinggroup folder path with macro variable
        String inputDirPath = directoryService.getDirPath(DirectoryType.INPUT_BASE);
        // Writes the input path relative to the work-group macro variable instead of as a physical
        // path.
        String inputDirPathReplaced = replacePathWithVar(getMacroWrkGrpRootDirVar(), inputDirPath, workGroupDir);
        code.append(generateCodeToDefineMacroVar(getMacroInputDirVar(), bquote(inputDirPathReplaced)));

        // !!!!!!!!!!!! W A R N I N G !!!!!!!!!!!!
        // A T T E N T I O N ! ! !
        // don't call methods that use macro variables of output directories from this point on until the
        // code that defines macro varibles generated above are submitted.
        //
        // The output directory macro variables code is special, the output code segment/log
        // file writer uses them to write out text streams. If the macro variables are not submitted, then
        // the paths referencing them, may contain macro variables that have not been initialized (i.e., null).
        //
        // This SHOULD NOT HAPPEN.
        StringBuilder outputDirError = new StringBuilder();
        // A failure here does not stop generation. The error text is placed in front of the cached
        // macro code, and the two output-directory variables are left undefined.
        try {

            String outDirPath = getOutputDirectories().getRunOutputDir();
            String outDirMacroVar = getMacroVars().getAttributionOutputDirMacroVar();
            String outDirPathReplaced = replacePathWithVar(getMacroWrkGrpRootDirVar(), outDirPath, workGroupDir);
            code.append(generateCodeToDefineMacroVar(outDirMacroVar, bquote(outDirPathReplaced)));

            String outCodeSgmntDirPath = getOutputDirectories().getOutputCodeSectionDirPath();
            String outCodeSgmntDirMacroVar = getMacroVars().getAttributionCodeSgmntDirMacroVar();
            // The code-segment directory is written relative to the output-directory macro
            // variable defined just above, not relative to the work-group directory.
            String outCodeSgmntDirPathReplaced = replacePathWithVar(outDirMacroVar, outCodeSgmntDirPath, outDirPath);
            code.append(generateCodeToDefineMacroVar(outCodeSgmntDirMacroVar, bquote(outCodeSgmntDirPathReplaced)));
        } catch (Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.outputDirMacroVariablesAssignmentFailure, e);
            writeErrorMsgUserLog(cg, outputDirError);
        }

        code.append(' ');
        code.append('\n');

        // attribution analysis configuration: run name
        String runName = getSpec().getName();
        String runNameMacroVar = getMacroVars().getAttributionNameMacroVar();
        code.append(generateCodeToDefineMacroVar(runNameMacroVar, runName));

        // attribution analysis configuration: cross class
        String ccVars = getSpec().getCrossClassVars();
        String ccVarsMacroVar = getMacroVars().getAttributionCrossclassVarsMacroVar();
        code.append(generateCodeToDefineMacroVar(ccVarsMacroVar, ccVars));

        // attribution analysis configuration: output vars
        String outVars = indentCode(formatString(getSpec().getOutputVars()),StringUtils.repeat(" ", 25), false);
        String outVarsMacroVar = getMacroVars().getAttributionOutputVarsMacroVar();
        code.append(generateCodeToDefineMacroVar(outVarsMacroVar, outVars));

        // attribution analysis configuration: comp method vars
        String compVars = formatString(getSpec().getCompVars());
        String compVarsMacroVar = getMacroVars().getAttributionCompMacroVar();
        code.append(generateCodeToDefineMacroVar(compVarsMacroVar, compVars));

        // attribution analysis configuration: cube out vars
        String cubeOutVars = indentCode(generateCubeOutVars(AttributionAnalysisSource.run1),
        		StringUtils.repeat(" ", 31), false);
        String cubeOuntVarsMacroVar = getMacroVars().getAttributionCubeOutVarMacroVar1();
        code.append(generateCodeToDefineMacroVar(cubeOuntVarsMacroVar, cubeOutVars));

        cubeOutVars = indentCode(generateCubeOutVars(AttributionAnalysisSource.run2),
        		StringUtils.repeat(" ", 31), false);
        cubeOuntVarsMacroVar = getMacroVars().getAttributionCubeOutVarMacroVar2();
        code.append(generateCodeToDefineMacroVar(cubeOuntVarsMacroVar, cubeOutVars));

        // result dataset
        String resultDs = getLibrefs().getAttributionAnalysisResultsLibname()+"."+"analysis_results";
        String resultDsMacroVar = getMacroVars().getAttributionResultDSMacroVar();
        code.append(generateCodeToDefineMacroVar(resultDsMacroVar, resultDs));

        // maxhorizon
        code.append(generateCodeToDefineMacroVar(getMacroVars().getMacroMaxhorizonVar(), Integer.toString(getMaxHorizons())));

        code.append(' ');
        code.append('\n');

        // scenarios and rename scenario
        StringBuilder scenariosError = new StringBuilder();
        // A scenario failure is reported but generation goes on. The scenario macro variables and
        // the rename variable are then missing from the output.
        try {
            List<String> run1Scenarios = getScenarios1();
            String scenarios1 = getScenariosJson(run1Scenarios);
            String scenarios1MacroVar = getMacroVars().getAttributionRun1ScenarioMacroVar();
            code.append(generateCodeToDefineMacroVar(scenarios1MacroVar, bquote(scenarios1)));

            List<String> run2Scenarios = getScenarios2();
            String scenarios2 = getScenariosJson(run2Scenarios);
            String scenarios2MacroVar = getMacroVars().getAttributionRun2ScenarioMacroVar();
            code.append(generateCodeToDefineMacroVar(scenarios2MacroVar, bquote(scenarios2)));

            String renameScenario = getRenameScenario(run1Scenarios, run2Scenarios);
            String renameScenarioMacroVar = getMacroVars().getAttributionRenameScenarioMacroVar();
            code.append(generateCodeToDefineMacroVar(renameScenarioMacroVar,
            		(StringUtils.isEmpty(renameScenario) ? "" : bquote(renameScenario))));
        } catch (Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.attributionSourceScenarioMacroVarsAssignmentFailure, e);
            writeErrorMsgUserLog(cg, scenariosError); // log on client. Wrapped warning msg by parser for log
        }

        // common portfolio dataset for runs
        String run1CommonPortMacroVar = getMacroVars().getAttributionRun1CommonPortMacroVar();
        code.append(generateCodeToDefineMacroVar(run1CommonPortMacroVar, "run1_common_port"));
        String run2CommonPortMacroVar = getMacroVars().getAttributionRun2CommonPortMacroVar();
        code.append(generateCodeToDefineMacroVar(run2CommonPortMacroVar, "run2_common_port"));

        code.append(' ');
        code.append('\n');

        // *** counterparty code gen ***//
        // if v1 has conuterparty
        if (getSpec().hasCounterparty(AttributionAnalysisSource.run1)) {
	        // Scoring output variables
	        String run1ScoringOutVarMacroVar = getMacroVars().getAttributionRun1ScrOutVarMacroVar();
	        String run1ScoringOutVars = indentCode(formatString(getScoringOutvars(AttributionAnalysisSource.run1)),
	        		StringUtils.repeat(" ", 31), false);
	        code.append(generateCodeToDefineMacroVar(run1ScoringOutVarMacroVar, run1ScoringOutVars));
        }

        // if v2 has conuterparty
        if (getSpec().hasCounterparty(AttributionAnalysisSource.run2)) {
	        // Scoring output variables
	        String run2ScoringOutVarMacroVar = getMacroVars().getAttributionRun2ScrOutVarMacroVar();
	        String run2ScoringOutVars = indentCode(formatString(getScoringOutvars(AttributionAnalysisSource.run2)),
	        		StringUtils.repeat(" ", 31), false);
	        code.append(generateCodeToDefineMacroVar(run2ScoringOutVarMacroVar, run2ScoringOutVars));
        }

        // Sets the shared per-run variables (cube name, portfolio, output directories,
        // simulations) to run 1 values. The logic-factor setup later sets the same names to run 2
        // values.
        code.append(generateMacroVarCodeNeededForSourceRuns(AttributionAnalysisSource.run1));

        // run 1 asof date
        code.append(generateCodeToDefineMacroVar(getMacroVars().getAttributionRun1AsOfDateMacroVar(),
        		sasDateString(getRun1RunAsOfDate())));
        code.append(' ');
        code.append('\n');

        code.append(generateCodeToDefineMacroVar(getMacroVars().getAttributionRun2CubeNameMacroVar(), getRun2Name()));

        code.append(generateCodeToDefineMacroVar(getMacroVars().getAttributionRun2PortMacroVar(),
        		getRun2FullPortfolioDatasetName()));

        code.append(generateCodeToDefineMacroVar(getMacroVars().getAttributionRun2AsOfDateMacroVar(),
        		sasDateString(getRun2RunAsOfDate())));

        //save it for other methods to retrieve.
        macroVarCode = outputDirError.toString() + scenariosError.toString()+  code.toString();

        codeToBeSubmittedInCurrentSession.append(macroVarCode);

        return macroVarCode;
    }

    /**
     * The cube output variables of the source run.
     * The attribution output variables are used if the run has no computed methods.
     */
    protected String generateCubeOutVars(AttributionAnalysisSource source) {

    	RunInstanceRep run = spec.getSourceRun(source);
    	if(CollectionUtils.isEmpty(run.getComputedMethods())) {
    		String exposureOutVarStr = (hasExpWtOutVars(source) ? "EXPOSURE" : "");
    		return (ampersandMacrVar(macroVars.getAttributionOutputVarsMacroVar())+ " " + exposureOutVarStr).trim();
    	}else {
    		List<String> outVars = getRunInstanceCubeOutvars(source);
    		return formatString(outVars);
    	}
	}

	/**
     * Generates the macro variable code needed for source runs
     *
     * @param source - the source run
     * @return the macro variable code
     */
    protected String generateMacroVarCodeNeededForSourceRuns(AttributionAnalysisSource source) {

    	StringBuilder code = new StringBuilder();

    	// cube name for the source run
    	String cubeName = (source == AttributionAnalysisSource.run1 ? getRun1Name() : getRun2Name());
    	code.append(generateCodeToDefineMacroVar(getMacroVars().getMacroCubeNameVar(), cubeName));

    	// portfolio for the source run
        String portfolioDatasetName = (source == AttributionAnalysisSource.run1 ? getRun1FullPortfolioDatasetName()
        		: getRun2FullPortfolioDatasetName());
    	code.append(generateCodeToDefineMacroVar(getMacroVars().getMacroPortfolioNameVar(), portfolioDatasetName));

    	// cube output directory for the source run
        RunDirectoryStructure run1Directories = getRunInstanceDirectories(source);
        String workGroupDir = getDirectoryService().getDirPath(DirectoryType.WORK_GROUP_BASE);
        String sourceRunOutputDir = run1Directories.getRunInstanceDir();
        String sourceRunOutputDirReplaced = replacePathWithVar(getMacroWrkGrpRootDirVar(), sourceRunOutputDir, workGroupDir);
    	code.append(generateCodeToDefineMacroVar(getMacroVars().getMacroOutputDirVar(), bquote(sourceRunOutputDirReplaced)));

    	// cube code segment directory for the source run
        String sourceRunCodeSgmntDir = run1Directories.getDirectoryPath("sections");
        // The sections path is written relative to the source-run output-dir macro variable
        // defined just above.
        String sourceRunCodeSgmntDirReplaced = replacePathWithVar(getMacroVars().getMacroOutputDirVar(),
        		sourceRunCodeSgmntDir, sourceRunOutputDir);
    	code.append(generateCodeToDefineMacroVar(getMacroVars().getMacroCodeSegmentOutputDirVar(), bquote(sourceRunCodeSgmntDirReplaced)));

    	// number of simulations for the source run if needed/configured.
    	int numberSimulation = (source == AttributionAnalysisSource.run1 ? getRun1NumberSimulations() : getRun2NumberSimulations());
    	// Zero or negative means not configured, and the variable is then left undefined instead
    	// of being set to 0.
    	if(numberSimulation > 0) {
        	code.append(generateCodeToDefineMacroVar(getMacroVars().getMacroNumSimulationVar(), Integer.toString(numberSimulation)));
    	}

		return code.toString();
	}

	/**
	 * Builds all librefs for the program, but only the output librefs and the attribution-specific
	 * librefs go into the current session. Input librefs appear only in the generated program.
	 * Results are cached in librefCode.
	 */
	protected String generateLibrefCode(StringBuilder codeToBeSubmittedInCurrentSession) throws Exception {

        getCGUserLog().info(Character.valueOf('\n'));
        writeInfoMsgLog(CodeGenSteps.cgLibrefBundle.getKey());

        if (librefCode != null) {
            return librefCode;
        }

        List<CodeGenError> errors = new ArrayList<CodeGenError>();
        LibrefsGenerator cgl = createLibrefGenerator();
        cgl.setCodeGenerationErrors(errors);
        cgl.setCodeGenConfigs(getCodeGenConfigs());

        StringBuilder code = new StringBuilder(INITIAL_BUFFER_CAPACITY);

        Exception w = null;
        try {
        	// input libs
            code.append(cgl.generateInputLibrefsCode(getLibrefs(), null, null, false));

            // output libs
            code.append(cgl.generateOutputLibrefsCode(getOutputDirectories(), getLibrefs()));

            // generate additonal libref for attribution
    		code.append(cgl.generateAttributionAdditionalLibrefsCode(getLibrefs(), getSpec()));

    		// get the generated code
            librefCode = code.toString();

            // append only the generated outputLibref code segment to the codeToBeSubmittedInCurrentSession, no other.
            codeToBeSubmittedInCurrentSession.append(cgl.getOutputLibrefCode());
            // Librefs assigned in the session are recorded so that clearLibnames removes them in
            // generateCode's finally block.
            getLibnames().addAll(cgl.getOutputLibrefs());

            // append only the generated attributionAdditionalLibref code segment to the codeToBeSubmittedInCurrentSession, no other.
            codeToBeSubmittedInCurrentSession.append(cgl.getAttributionAdditionalLibrefCode());
            getLibnames().addAll(cgl.getAttributionAdditionalLibrefs());
        } catch (Exception e) {
            w = e;
        }

        // Errors collected by the libref generator count as a failure even when it threw nothing.
        // If it threw before librefCode was set, the partial code built so far is used.
        if (errors.size() > 0 || w != null) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.librefBundleCreate, w);
            cg.setCauses(errors);

            StringBuilder codeLine = new StringBuilder();
            writeErrorMsgUserLog(cg, codeLine); // log on client. Wrapped warning msg by parser for log
            librefCode = codeLine.toString() + '\n' + code.toString();
        }

        return librefCode;
    }

    protected void initializeSASSession(String code) throws Exception {

        getCGUserLog().info(Character.valueOf('\n'));
        writeInfoMsgLog(CodeGenSteps.cgSASEnvSetup.getKey());
        try {
            if (isDebugOn()) {
                // With debug on, mprint is enabled before setup so that macro expansion in the
                // session setup shows in the log.
                submitSASCode("options mprint;");
            }
            // submit the code to set up the info needed for this sas session
            submitSASCode(correctIndent(code) + '\n' + generateSASAutosLUAPathCode(Boolean.FALSE));
        }
        catch(Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.SASSetupFailure, e);
            writeErrorMsgUserLog(cg, null); // log on client. Wrapped warning msg by parser for log
            // Rethrown so that generateCode stops and writes the fatal error banner.
            throw e;
        }
    }

    /**
     * Must run before recordCodeGenItems. createCodeGenItemForFactor copies these fields into the
     * items, and values set later would not reach them.
     */
    protected void generateComputedMethodCode() {
    	run1ComputedMethodCode = generateComputedMethodCode(AttributionAnalysisSource.run1);
    	run2ComputedMethodCode = generateComputedMethodCode(AttributionAnalysisSource.run2);
    }

    protected String generateComputedMethodCode(AttributionAnalysisSource source) {

    	// With no computed methods for the source, the code is empty and no segment file is
    	// written.
    	if(CollectionUtils.isEmpty(getSpec().getComputedMethods(source))) {
    		return "";
    	}

    	StringBuilder code = new StringBuilder();
        try {
        	// generate the code
        	String computedMethodCode = AttributionComputedMethodCodeGenerator.generateComputedMethodCode(
        			getSpec().getSourceRun(source), getDirectoryService());

            String fileAppendName = source.name();
            writeSegment(CodeSegmentType.computed_code, computedMethodCode, fileAppendName, code, null, true, true, true);
        } catch (Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.computedMethodGeneric, e);
            StringBuilder codeLine = new StringBuilder();
            writeErrorMsgUserLog(cg, codeLine); // log on client. Wrapped warning msg by parser for log

            return codeLine.toString() + '\n' + code.toString();
        }

        return code.toString();
    }

    /**
     * Creates and populates the factor items table.
     *
     * @return true if successful.
     */
    protected boolean recordCodeGenItems() {

        getCGUserLog().info(Character.valueOf('\n'));
        String factorItemsTableName = "_analysis_factor" + ".sas7bdat";
        writeInfoMsgLog(CodeGenSteps.cgAttrFactoItemsTable.getKey(), factorItemsTableName);

        // Locks on the same object as generateCode. Java monitors are reentrant, so calling this
        // from inside generateCode does not deadlock.
        synchronized (getCodeGenContext().getWorkspaceServiceInterface()) {
            try {
                addCodeGenItems();

                // submit the code to create the factor items table.
                String sasCode = generateCodeToCreateFactorItemsDataset();
                submitSASCode(sasCode);
            } catch (Exception e) {
                CodeGenError cg = new CodeGenError(CodeGenErrorType.attributionFactorItemsTableCreationFailure, e,
                		new Object[] { factorItemsTableName });
                writeErrorMsgUserLog(cg, null); // log on client. Wrapped warning msg by parser for log
                return false;
            }
        }
        return true;
    }

    /**
     * Adds all of the code gen items.
     * @throws Exception
     */
    private void addCodeGenItems() throws Exception {
    	int order = 1;

    	// run 1
    	codeGenItems.add(createCodeGenItemForSourceRun(AttributionAnalysisSource.run1, order));

    	// run 1 common
    	order++;
        AttributionFactorRep run1CommonFactor = new AttributionFactorRep();
        run1CommonFactor.setName(AttributionItemType.run1Common.name());
        run1CommonFactor.setType(AttributionItemType.run1Common);
        run1CommonFactor.setLabel(Messages.getDbString(AttributionItemType.run1Common));
    	codeGenItems.add(createCodeGenItemForFactor(run1CommonFactor, order));

    	// factors
        List<AttributionFactorRep> factors = spec.getFactors();
        for(AttributionFactorRep factor: factors) {
        	order++;
        	codeGenItems.add(createCodeGenItemForFactor(factor, order));
        }

        // run 2
        order++;
    	codeGenItems.add(createCodeGenItemForSourceRun(AttributionAnalysisSource.run2, order));
	}

    /**
     * Creates attribution item codegen rep for run
     *
     * @param source - the source: run 1 or 2
     * @param order - the order
     * @return the code generator representative item
     */
    private AttributionAnalysisCodeGenItem createCodeGenItemForSourceRun(AttributionAnalysisSource source,
    		int order) {

		AttributionItemType type = source == AttributionAnalysisSource.run1 ?
				AttributionItemType.run1 : AttributionItemType.run2;
		String name = source == AttributionAnalysisSource.run1 ? getRun1Name() : getRun2Name();
        RunDirectoryStructure runDirectories = getRunInstanceDirectories(source);
        // The source run's own results directory is used, written relative to the work-group macro
        // variable.
        String cubeDescPath = runDirectories.getDirectoryPath("results");

        // use macro variables to hide the physical file system path
        String  workGroupDir = getDirectoryService().getDirPath(DirectoryType.WORK_GROUP_BASE);
        String workGroupDirMacroVar = getMacroWrkGrpRootDirVar();
        String cubeDescPathWitnMacroVar = replacePathWithVar(workGroupDirMacroVar, cubeDescPath, workGroupDir);

        AttributionFactorRep factor = new AttributionFactorRep();
        factor.setName(name);
        factor.setType(type);
        factor.setLabel(Messages.getDbString(type));

        AttributionAnalysisCodeGenItem codeGenItem = new AttributionAnalysisCodeGenItem(factor);

        // override the code gen item with run instance specific settings
        codeGenItem.setOrder(order);
        codeGenItem.setCubeDescPath(cubeDescPathWitnMacroVar);

        return codeGenItem;
	}

    /**
     * Creates attribution item codegen rep for factor
     *
     * @param factor - the factor
     * @param order - the order
     * @return the code generator representative item
     */
	private AttributionAnalysisCodeGenItem createCodeGenItemForFactor(AttributionFactorRep factor, int order)
			throws Exception {

        // attribution analysis result location
        String cubeDescDirPath = getOutputDirectories().getOutputResultsDirPath();
        String  outDirPath = getOutputDirectories().getRunOutputDir();
        String  outDirMacroVar = getMacroVars().getAttributionOutputDirMacroVar();
        cubeDescDirPath = replacePathWithVar(outDirMacroVar, cubeDescDirPath, outDirPath);

        // hard coded logic for final result and cube keep setting for final result
        AttributionAnalysisCodeGenItem codeGenItem = new AttributionAnalysisCodeGenItem(factor);
        // The last non-computed factor before the logic factor gets the cube name "factors". It is
        // cleaned here only when the separate clean step in createCode will not run; createCode
        // handles the case where only computed-method factors lie just before the logic factor.
        if(factor.getName().equalsIgnoreCase(getSpec().getLastNonCompMthdFactorNameBfLogic()) ) {
            codeGenItem.setAnalysisRunCubeName("factors");
        	codeGenItem.setCleanCube(getSpec().isDiscardCube() && !getSpec().isCompMthdOnlyJustBfLogic());
        }else {
        	// Run-1-common and logic cubes follow the discard setting. Every other factor cube is
        	// always kept.
        	if(factor.isRun1CommonFactor() || factor.isLogicFactor() ) {
        		codeGenItem.setCleanCube(getSpec().isDiscardCube());
        	}else {
        		codeGenItem.setCleanCube(false);
        	}
        }

        // used in generating init block for execution-block
        if(factor.isRun1CommonFactor()) {
        	// Run 1 common uses run 1's computed methods. Logic and computed-method factors use
        	// run 2's. All others get none.
        	codeGenItem.setComputedMethodCode(run1ComputedMethodCode);
        }else if(factor.isLogicFactor()) {
        	codeGenItem.setComputedMethodCode(run2ComputedMethodCode);
        }else if(factor.isComputedMethodFactor()) {
        	codeGenItem.setComputedMethodCode(run2ComputedMethodCode);
    	}else {
    		codeGenItem.setComputedMethodCode("");
    	}
        codeGenItem.setOrder(order);
        codeGenItem.setCubeDescPath(cubeDescDirPath);

    	return codeGenItem;
	}

    /**
     * Generate the code that will create the factor items table.
     *
     * @throws Exception if an error occurs during code generation.
     */
    private String generateCodeToCreateFactorItemsDataset() throws Exception {

        StringBuilder code = new StringBuilder();

        // simplify the creation of this table: assume this table is used as output table only.
        String  dataSetName = getLibrefs().getAttributionAnalysisBaseOutputLibname()+"."+ "_analysis_factor";

        // One PROC SQL creates the factor table and inserts one row per item, followed by the
        // fixed "expired" and "new" rows. The ";" after the last values row ends the single
        // INSERT.
        code.append("   Proc sql noprint;" + "\n");
        code.append("      " + String.format(CREATE_FACTOR_ITEMS_TABLE, dataSetName));
        code.append("      " + String.format(INSERT_FACTOR_ITEMS_TABLE, dataSetName));

        // each factor item
        String insertValuesFmt = "         values(%s, %s, %s, %s, %s, %s)" + "\n";
        for (AttributionAnalysisCodeGenItem codeGenItem : codeGenItems) {

            String computedMethodSwap = (codeGenItem.isComputedMethodSwap() ? "yes" : "no");
            String sep = getOutputDirectories().getFileSeparator();
            // NOTE: it is a full path for result cube. SO it is less robust than needed.
            String cubeDesc = codeGenItem.getCubeDescPath() + sep + codeGenItem.getResultCubeName();

            code.append(String.format(insertValuesFmt, quote(codeGenItem.getName()), quote(codeGenItem.getType().name()),
                    quote(codeGenItem.getLabel()), Integer.toString(codeGenItem.getOrder()),
                    quote(computedMethodSwap), quote(cubeDesc)));
        }

        // the last row for "expired"
        code.append(String.format(insertValuesFmt,
            quote(AttributionItemType.expired.name()), quote(AttributionItemType.expired.name()),
            quote(Messages.getDbString(AttributionItemType.expired)), ".", quote(" "), quote(" ")));

        // the last row for "new".
        code.append(String.format(insertValuesFmt,
            quote(CODEGEN_ITEM_NEW_NAME),
            quote(AttributionItemType.newInstruments.name()),
            quote(Messages.getDbString(AttributionItemType.newInstruments)), ".", quote(" "), quote(" ")));

        code.append("      ;" + "\n");
        code.append("   quit;" + "\n");

        return code.toString();
    }


    /**
     * Appends the full program body to code and returns the offset just after the header, where
     * header errors belong. The step order matters: computed-method code, then factor items, then
     * the execution block that reads those items.
     */
    protected int createCode(StringBuilder code) throws Exception {

        code.append(generateHeader(getName()))
            .append('\n');

        int errorPlacementIndex = code.length();

        startBody(code);
        code.append('\n').append('\n');

        //  macro variables and libname assigments
        initCode = generateInitCode();
        code.append(correctIndent(initCode)).append('\n');

        // source runs
        code.append(generateInitBlockCodeForSourceRun(AttributionAnalysisSource.run1)).append('\n');

        // data preparation job
        code.append(generateStatusMacroCode(AttributionAnalysisCodeExecutionStepType.dataPreparationStart, null, null));
        code.append(generateDataJobCode());
        code.append(generateStatusMacroCode(AttributionAnalysisCodeExecutionStepType.dataPreparationCompleted, null, null));

        // saves the computed method code for source runs for exececution-block code gen
        generateComputedMethodCode();

        // save the factor code gen items for execution-block and result generation-block code gen.
        recordCodeGenItems();

        // scenario code for grid
        String run1CommonEconLib = getLibrefs().getAttributionAnalysisSubDataLibname(AttributionAnalysisCodeGenSpec.FACTOR_RUN1_COMMON_NAME);
        code.append(correctIndent(generateScenarioMarcroVarCode(run1CommonEconLib)));

        // option setting for hprisk
        String gridOptionCode = getGridSetupCode();
        code.append(correctIndent(gridOptionCode)).append('\n');

        // execution block
        code.append(generateStatusMacroCode(AttributionAnalysisCodeExecutionStepType.runExecStart, null, null));
        code.append(generateFactorAnalysisCode());
        code.append(generateStatusMacroCode(AttributionAnalysisCodeExecutionStepType.runExecCompleted,
        		null, getTotalStepNumber(AttributionAnalysisCodeExecutionStepType.runExecCompleted)));
        code.append('\n');

        // query and result generation
        code.append(generateStatusMacroCode(AttributionAnalysisCodeExecutionStepType.queryResultStart, null, null));
        code.append(generateQueryResultCode());
        code.append(generateStatusMacroCode(AttributionAnalysisCodeExecutionStepType.queryResultCompleted, null, null));
        code.append('\n');

        // clean only if just before logic factor is the last factor
        if (getSpec().isDiscardCube() && getSpec().isCompMthdOnlyJustBfLogic()) {
            code.append(generateStatusMacroCode(AttributionAnalysisCodeExecutionStepType.cleanCubesStart, null, null));

            String cleanCode = generateCodeToCleanCubes();
            code.append(correctIndent(cleanCode));

            code.append(generateStatusMacroCode(AttributionAnalysisCodeExecutionStepType.cleanCubesCompleted, null, null));
            code.append('\n');
        }

        endBody(code);
        return errorPlacementIndex;
    }

    /**
     * Creates the header.
     *
     * @param jobName the job name.
     * @return the header.
     * @throws Exception if an exception occurs while creating the header.
     */
    @Override
    protected String getHeaderText(String jobName) throws Exception {

        StringBuilder header = new StringBuilder();
        header.append(super.getHeaderText(jobName));

        String format = Messages.getString("code_gen.attribution_analysis.program.header.details.fmt");
        // Fixed English locale, so month abbreviations in the header do not depend on the server
        // locale. The pattern gives two-digit day, three-letter month and four-digit year.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMMyyyy", Locale.ENGLISH);

        String datestr1 = sdf.format(spec.getRunAsOfDate(AttributionAnalysisSource.run1));
        String datestr2 = sdf.format(spec.getRunAsOfDate(AttributionAnalysisSource.run2));
        String details = Message.format(format, new Object[] {
                spec.getSourceRunName(AttributionAnalysisSource.run1),datestr1,
                spec.getSourceRunName(AttributionAnalysisSource.run2),datestr2,
                Integer.valueOf(getMaxHorizons()),
                spec.getNumerOfNodes(),
                spec.getNumerOfThreads(),
                getOutputDirectories().getOutputCodeSectionDirPath() });

        header.append("\n" + details);

        return header.toString();
    }

    /**
     * Generates the LIBREF, macro, autocall and include statements
     *
     * @return the code for initialization.
     * @throws Exception if an exception occurs while generating the code.
     */
    protected String generateInitCode() throws Exception {

        getCGUserLog().info(Character.valueOf('\n'));
        writeInfoMsgLog(CodeGenSteps.cgInitB.getKey());

        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        try {

            if (isDebugOn()) {
                code.append("\n");
                code.append("   ");
                code.append("options mprint;" + "\n");
            }

            // Uses the cached macro variable code, so generateMacroVarCode must have run first.
            // Otherwise this is null.
            String macroVars = getMacroVarCodeSection();
            code.append("\n");
            code.append(macroVars);

            code.append("\n");
            code.append(generateSASAutosLUAPathCode(Boolean.TRUE));

            // user defined librefs of the workgroup
            code.append("\n");
            String uerLibrefs =
                    UserLibnameCodeGenHelper.generateUserLibnamesCode(getDirectoryService(), getWorkGroupName(), false);
            // A blank result writes no user-libref segment.
            if (StringUtils.isNotBlank(uerLibrefs)) {
            	StringBuilder userLibrefDefinition = new StringBuilder();
                writeSegment(CodeSegmentType.user_libref_definitions, uerLibrefs, null,
                        userLibrefDefinition, null, true, true, true);
                code.append(correctIndent(userLibrefDefinition.toString()));
            }

            String librefs = getLibrefCode();
            StringBuilder librefDefinition = new StringBuilder();
            writeSegment(CodeSegmentType.libref_definitions,
                    librefs, null,
                    librefDefinition, null, true, true, true);
            code.append(correctIndent(librefDefinition.toString()));

  } catch (Exception e) {
            StringBuilder initBlockErrors = new StringBuilder();
            CodeGenError cg = new CodeGenError(CodeGenErrorType.initBlockCodeGenFailure, e);
            writeErrorMsgUserLog(cg, initBlockErrors); // log on client. Wrapped warning msg by parser for log
            code.append(initBlockErrors.toString());
        }

        return code.toString();
    }


    /**
     * Generates initialization code for source run
     *
     * @param sourceRun the source run.
     * @return the code.
     */
    protected String generateInitBlockCodeForSourceRun(AttributionAnalysisSource sourceRun) {

        getCGUserLog().info(Character.valueOf('\n'));
        writeInfoMsgLog(CodeGenSteps.cgAttrInitBlockForSourceRun.getKey(), sourceRun.name());

        StringBuilder code = new StringBuilder(INITIAL_BUFFER3_CAPACITY);
        try {
            StringBuilder initBlockCode = new StringBuilder();

            // include of the pre-execution-section of the source run.
            String sourseRunPreExecCode = generateSourceRunPreExecIncludeCode(sourceRun);
            String includeCode = correctIndent(sourseRunPreExecCode);
            initBlockCode.append(includeCode);

            // include of the libref-definition file of the source run.
            String sourceRunLibrefDefinition = generateSourceRunLibrefsIncludecode(sourceRun);
            includeCode = correctIndent(sourceRunLibrefDefinition);
            initBlockCode.append(includeCode);

            // sourceRunSpecial libref for black box. If there is no black box, nothing written out.
            String sourceRunBlackBoxLibref = generateSourceRunLibrefsBlackBoxIncludecode(sourceRun);
            includeCode = correctIndent(sourceRunBlackBoxLibref);
            initBlockCode.append(includeCode);

            String functionSetupCode = generateFunctionSetupCode(sourceRun);
            initBlockCode.append(functionSetupCode);

            // writes out the block of code to the code section directory. If this fails, the error
            // is reported in the log and in front of the returned code.
            String fileAppendName = sourceRun.name();
            writeSegment(CodeSegmentType.source_run_initBlock_code, initBlockCode.toString(), fileAppendName,
                    code, null, true, false, false);
        } catch (Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.attributionSourceRunInitCodeGenFailure, e,
            		new Object[] { sourceRun.name() });

            StringBuilder codeLine = new StringBuilder();
            writeErrorMsgUserLog(cg, codeLine); // log on client. Wrapped warning msg by parser for log

            return codeLine.toString() + '\n' + code.toString();
        }
        return code.toString();
    }

    /**
     * Generates the include code for the pre-execution program of the source run.
     *
     * @param sourceRun the source run.
     * @return the code.
     */
    protected String generateSourceRunPreExecIncludeCode(AttributionAnalysisSource sourceRun) {

    	// return empty string if not source run pre execution program
    	if( spec.getSourceRun(sourceRun).getPreExecutionProgramId() == null) {
    		return "";
    	}

        writeInfoMsgLog(CodeGenSteps.cgPreExecPrgm.getKey());

        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        try {
            String header = getCodeFileWriter().getSegmentHeaderAsComment(
            		CodeSegmentType.source_run_pre_execution_program, sourceRun.name());
            String sourceRunPreExec = getSourcePreExecutionProgramCode(sourceRun);
            code.append(header);
            code.append(sourceRunPreExec);

        } catch (Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.attributionSourceRunPreExecutionProgramFailure, e,
            		new Object[] { sourceRun.name() });
            StringBuilder codeLine = new StringBuilder();
            writeErrorMsgUserLog(cg, codeLine); // log on client. Wrapped warning msg by parser for log

            return codeLine.toString() + '\n' + code.toString();
        }

        return code.toString();
    }

    /**
     * Generates libraf lines of code
     *
     * @param sourceRun the source run.
     * @return the code.
     */
    protected String generateSourceRunLibrefsIncludecode(AttributionAnalysisSource sourceRun) {

        writeInfoMsgLog(CodeGenSteps.cgLibrefBundle.getKey());

        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        try {
            String header = getCodeFileWriter().getSegmentHeaderAsComment(
            		CodeSegmentType.source_run_libref_definitions, sourceRun.name());
            String sourceRunLibCode = getSourceLibrefsProgramCode(sourceRun);
            code.append(header);
            code.append(sourceRunLibCode);

        } catch (Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.attributionSourceRunLibrefsCodeGenFailure, e,
            		new Object[] { sourceRun.name() });
            StringBuilder codeLine = new StringBuilder();
            writeErrorMsgUserLog(cg, codeLine); // log on client. Wrapped warning msg by parser for log

            return codeLine.toString() + '\n' + code.toString();
        }

        return code.toString();
    }

    /**
     * Generates libref lines of code for the black box models of the source run.
     *
     * @param source the source run.
     * @return the code
     */
    protected String generateSourceRunLibrefsBlackBoxIncludecode(AttributionAnalysisSource source) {
    	// nothing to generate if no hidden model groups
    	if(CollectionUtils.isEmpty(getSpec().getSourceRunHiddenModelGroups(source))) {
    		return "";
    	}

        writeInfoMsgLog(CodeGenSteps.cgAttrBlackBoxlibrefsCodeGen.getKey(), source.name());

        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        try {
        	// the following line generates file----source_run_libref_definitions_black_box.sas in section folder
            String header = getCodeFileWriter().getSegmentHeaderAsComment(
            		CodeSegmentType.source_run_libref_definitions_black_box, source.name());
            String sourceRunLibCodeBlackBox = generateLibrefForBlackBox(source);
            code.append(header);
            code.append(sourceRunLibCodeBlackBox);

        } catch (Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.attributionSourceRunLibrefsBlackBoxCodeGenFailure, e,
            		new Object[] { source.name() });
            StringBuilder codeLine = new StringBuilder();
            writeErrorMsgUserLog(cg, codeLine); // log on client. Wrapped warning msg by parser for log

            return codeLine.toString() + '\n' + code.toString();
        }

        return code.toString();
     }

    /**
     * Retrieves the pre-execution-program code for the source
     *
     * @param source the source run.
     * @return the source run pre-execution program code.
     * @throws Exception if an exception occurs while retrieving the code.
     */
    protected String getSourcePreExecutionProgramCode(AttributionAnalysisSource source) throws Exception {

        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        // reset libref for (work)
        String workLibref =  "(work)";
        code.append(generateCodeToDefineLibname(getLibrefs().getOutputLibname(), workLibref, false, false));
        code.append(generateCodeToDefineLibname(getLibrefs().getGeneratedDataLibname(), workLibref, false, false));
        code.append(generateCodeToDefineLibname(getLibrefs().getResultsLibname(), workLibref, false, false));
        code.append(generateCodeToDefineLibname(getLibrefs().getLogLibname(), workLibref, false, false));
        code.append(generateCodeToDefineLibname(getLibrefs().getEnvLibname(), workLibref, false, false));

        // include the pre-execution program of the source run
        code.append(getSourceSegmentProgramCode(source, CodeSegmentType.pre_execution_program));

        return code.toString();
    }

    /**
     * Retrieves the librefs program code for the source/cube.
     *
     * @param source the source run.
     * @return the librefs program code for the source run.
     * @throws Exception if an exception occurs while retrieving the code.
     */
    protected String getSourceLibrefsProgramCode(AttributionAnalysisSource source) throws Exception {
        return getSourceSegmentProgramCode(source, CodeSegmentType.libref_definitions);
    }

    /**
     * Retrieves the segment program code for the source
     *
     * @param source the source run.
     * @param segmentType the code segment type.
     * @return the segment program code for the source run.
     * @throws Exception if an exception occurs while retrieving the code.
     */
    protected String getSourceSegmentProgramCode(AttributionAnalysisSource source, CodeSegmentType segmentType)
    		throws Exception {

        DirectoryService directoryService = getDirectoryService();
        RunDirectoryStructure runDirs = directoryService.getRunInstanceDirectoryStructure(
        		getSpec().getSourceRunName(source), getSpec().getWorkGroupName());
        String codeSegmentPath = runDirs.getDirectoryPath("sections");
        String preExecPrgmIncludePath =
                directoryService.getCodeSegmentIncludeFilePath("code_segment_index",
                        codeSegmentPath, segmentType);

        // An include of the segment file with /source2, so the included lines are echoed in the
        // SAS log.
        return "\n%include \"" + preExecPrgmIncludePath + "\" /source2;\n";
    }

    /**
     * Retrieve Librefs for Black Box Models. Not implemented; returns null.
     *
     * @param source the source/cube.
     * @return null.
     */
    protected String getSourceLibrefsForBlackBox(AttributionAnalysisSource source) throws Exception {

    	return null;
    }

    /**
     * Generates function sets
     *
     * @param sourceRun the source run.
     * @return the code.
     */
    protected String generateFunctionSetupCode(AttributionAnalysisSource sourceRun) {

    	// do nothing if there are no function sets
    	if(CollectionUtils.isEmpty(getSpec().getFunctionSets(sourceRun))) {
    		return "";
    	}

        writeInfoMsgLog(CodeGenSteps.cgFunctionSetsSetup.getKey());

        StringBuilder code = new StringBuilder();
        try {
            String header = getCodeFileWriter().getSegmentHeaderAsComment(
            		CodeSegmentType.source_run_function_definitions, sourceRun.name());

            // Runs without a modeling system use the function-set library. Others use the
            // modeling-system functions library.
            String libname = (getSpec().getSourceRun(sourceRun).getModelingSystem() == null ?
        		getLibrefs().getFunctionsSetLibname() : getLibrefs().getModelingSystemFuncsLibname());
            String sourceRunFunction = indentCode(generateSetupCMPLIBCode(
            		getSpec().getFunctionSets(sourceRun), libname) , "   ");
            code.append(header);
            code.append(sourceRunFunction);

        } catch (Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.attributionSourceRunFunctionCodeGenFailure, e,
            		new Object[] { sourceRun.name() });
            StringBuilder codeLine = new StringBuilder();
            writeErrorMsgUserLog(cg, codeLine); // log on client. Wrapped warning msg by parser for log

            return codeLine.toString() + '\n' + code.toString();
        }

        return code.toString();
    }


    protected String generateDataJobCode() {
        getCGUserLog().info(Character.valueOf('\n'));
        writeInfoMsgLog(CodeGenSteps.cgAttrDataPrepCodeGen.getKey());

        StringBuilder dataPreparationCode = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        dataPreparationCode.append(generateCodeToCreateCommnPort());
        dataPreparationCode.append('\n');
        dataPreparationCode.append(generateCodeToCopyScenarios());
        dataPreparationCode.append('\n');
        dataPreparationCode.append(generateCodeToCreateScenariosForPortFactor());
        dataPreparationCode.append('\n');
        dataPreparationCode.append(generateCodeToCreateScenariosForNonFixedFactors());

        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        try {
            writeSegment(CodeSegmentType.data_preparation_code, dataPreparationCode.toString(), null,
                    code, null, true, false, false);
        } catch (Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.attributionDataPreparationCodeGenFailure, e,
            		new Object[0]);
            StringBuilder codeLine = new StringBuilder();
            writeErrorMsgUserLog(cg, codeLine); // log on client. Wrapped warning msg by parser for log

            return codeLine.toString() + '\n' + code.toString();
        }

        return code.toString();
    }

    protected String generateCodeToCreateCommnPort() {
        String indent = StringUtils.repeat(" ", 35);

        // Create macro call
        String macroFmt =
                "   %rskmimpl_aa_create_common_port(rskmimpl_aa_run1_port_ds={0},"
                + "\n" + indent + "rskmimpl_aa_run2_port_ds={1}" + ","
                + "\n" + indent + "rskmimpl_aa_run1_com_port_ds={2}" + ","
                + "\n" + indent + "rskmimpl_aa_run2_com_port_ds={3}" + ","
                + "\n" + indent + "rskmimpl_aa_port_id={4});" + '\n';

        // The id variable used to match the two portfolios is resolved from both portfolio
        // datasets.
        String idVar = getDirectoryService().getCommonPortIdVar(getRun1FullPortfolioDatasetName(),
        		getRun2FullPortfolioDatasetName());

        String code = Message.format(macroFmt, new Object[] {
                ampersandMacrVar(getMacroVars().getMacroPortfolioNameVar()),
        		ampersandMacrVar(getMacroVars().getAttributionRun2PortMacroVar()),
        		ampersandMacrVar(getMacroVars().getAttributionRun1CommonPortMacroVar()),
        		ampersandMacrVar(getMacroVars().getAttributionRun2CommonPortMacroVar()),
                idVar });

        return code;
    }

    protected String generateCodeToCopyScenarios() {

        String indent = StringUtils.repeat(" ", 31);

        // Create macro call
        String macroFmt =
                "   %rskmimpl_aa_copy_scenarios(rskmimpl_aa_in_lib={0}," + "\n" + indent + "rskmimpl_aa_out_lib={1}" + ","
                        + "\n" + indent + "rskmimpl_aa_scenarios={2} " + ","
                        + "\n" + indent + "rskmimpl_aa_rename_scenario={3});" + '\n';

        StringBuilder code = new StringBuilder();

        // run 1 common
        code.append(Message.format(macroFmt, new Object[] {
                getLibrefs().getGeneratedDataLibname(),
                getLibrefs().getAttributionAnalysisSubDataLibname(
                		AttributionAnalysisCodeGenSpec.FACTOR_RUN1_COMMON_NAME),
                superq(getMacroVars().getAttributionRun1ScenarioMacroVar()),
		 		superq(getMacroVars().getAttributionRenameScenarioMacroVar()) }));
        code.append('\n');

        code.append(Message.format(macroFmt, new Object[] {
                getLibrefs().getAttributionAnalysisRun2DataLibname(),
                getLibrefs().getAttributionAnalysisSubDataLibname(getSpec().getFactorLogicName()),
                superq(getMacroVars().getAttributionRun2ScenarioMacroVar()),
		 		superq(getMacroVars().getAttributionRenameScenarioMacroVar()) }));

        return code.toString();
    }

    protected String generateCodeToCreateScenariosForPortFactor() {

        String indent = StringUtils.repeat(" ", 37);

        // Create macro call
        String macroFmt =
                "   %rskmimpl_aa_create_scen_chg_asof(rskmimpl_aa_run1_econ_lib={0}," + "\n" + indent + "rskmimpl_aa_run2_econ_lib={1}" + ","
                        + "\n" + indent + "rskmimpl_aa_out_lib={2} " + ","
                        + "\n" + indent + "rskmimpl_aa_run1_run_date={3}" + ","
                        + "\n" + indent + "rskmimpl_aa_run2_run_date={4} " + ","
                        + "\n" + indent + "rskmimpl_aa_run1_scenarios={5}" + ","
                        + "\n" + indent + "rskmimpl_aa_run2_scenarios={6} " + ","
                        + "\n" + indent + "rskmimpl_aa_rename_scenario={7}" + ","
                        + "\n" + indent + "rskmimpl_aa_interval={8} " + ","
                        + "\n" + indent + "rskmimpl_aa_maxhorizon={9});" + '\n';

        String code = Message.format(macroFmt, new Object[] {
                getLibrefs().getEconomicDataLibname(),
        		getLibrefs().getAttributionAnalysisRun2EconLibname(),
                getLibrefs().getAttributionAnalysisSubDataLibname(getSpec().getFactorPortfolioName()),
                ampersandMacrVar(getMacroVars().getAttributionRun1AsOfDateMacroVar()),
                ampersandMacrVar(getMacroVars().getAttributionRun2AsOfDateMacroVar()),
                superq(getMacroVars().getAttributionRun1ScenarioMacroVar()),
        		superq(getMacroVars().getAttributionRun2ScenarioMacroVar()),
        		superq(getMacroVars().getAttributionRenameScenarioMacroVar()),
                getInterval(),
                ampersandMacrVar(getMacroVars().getMacroMaxhorizonVar()) });

        return code.toString();
    }


    protected String generateCodeToCreateScenariosForNonFixedFactors() {

        String indent = StringUtils.repeat(" ", 37);

        // Create macro call
        String macroFmt =
                "   %rskmimpl_aa_create_scen_chg_econ(rskmimpl_aa_run1_econ_lib={0}," + "\n" + indent + "rskmimpl_aa_run2_econ_lib={1}" + ","
                        + "\n" + indent + "rskmimpl_aa_prev_grp_lib={2} " + ","
                        + "\n" + indent + "rskmimpl_aa_curr_grp_lib={3}" + ","
                        + "\n" + indent + "rskmimpl_aa_swap_econ_vars={4});" + '\n';

        StringBuilder code = new StringBuilder();
        List<AttributionFactorRep> factors = getSpec().getFactors();

		// Forms a chain: each factor reads the previous factor's library and writes its own.
		// Factors A, B after the portfolio factor give portfolio→A, then A→B.
		String prevLib = getLibrefs().getAttributionAnalysisSubDataLibname(getSpec().getFactorPortfolioName());
    	for(AttributionFactorRep factor : factors) {
    		// The portfolio and logic factors get their scenarios elsewhere, so they are skipped
    		// and do not break the chain.
    		if(factor.isPortfolioFactor() || factor.isLogicFactor()) {
    			continue;
    		}

    		// calls rskmimpl_aa_create_scen_chg_econ to swap values of non-fixed indexes to produce the factor analysis scenarios
    		List<String> swapEconVars = factor.getRiskFactorNames();
    		String currentLib = getLibrefs().getAttributionAnalysisSubDataLibname(factor.getName());

            code.append(Message.format(macroFmt, new Object[] {
                    getLibrefs().getAttributionAnalysisSubDataLibname(
                    		AttributionAnalysisCodeGenSpec.FACTOR_RUN1_COMMON_NAME),
                    getLibrefs().getAttributionAnalysisSubDataLibname(
                    		getSpec().getFactorLogicName()),
                    prevLib, currentLib, formatString(swapEconVars) }));
            code.append('\n');
    		prevLib = currentLib;
    	}

        return code.toString();
    }

    protected String generateFactorAnalysisCode() {
        getCGUserLog().info(Character.valueOf('\n'));
        writeInfoMsgLog(CodeGenSteps.cgAttrFactoItemsAnalysisCodeGen.getKey());

        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        AttributionAnalysisItemCodeGenerator cg = new AttributionAnalysisItemCodeGenerator(getCodeGenContext());
        cg.setCodeGenerationErrors(getCodeGenerationErrors());
        assignNameMapsToGenerator(cg);

        String taskName = "";
        try {
            DirectoryService directoryService = getDirectoryService();
            String nodeInfoDataSetName = "";
            // The gridnodes dataset is passed only when worker nodes exist. Otherwise the name
            // stays empty.
            if (directoryService.getNumWorkerNodesFromGridNodesDS() > 0) {
                nodeInfoDataSetName = getLibrefs().getWorkGroupLibname() + "." + "gridnodes";
            }

            // result cube related stuff
            String sourceCube = "";
            String previousResultSet = "";

            int analysisStepNo = 0;
            for (AttributionAnalysisCodeGenItem codeGenItem : codeGenItems) {

                // Items not flagged for analysis are skipped and do not advance the step number.
                if (!codeGenItem.isAnalysisCodeGen()) {
                    continue;
                }

                analysisStepNo++;
                taskName = codeGenItem.getName();
                writeInfoMsgLog(CodeGenSteps.cgAttrIndividualFactoItemAnalysisCodeGen.getKey(), taskName);

                StringBuilder taskCode = new StringBuilder();

                // status (beginning) for the job
                code.append(generateStatusMacroCode(
                		AttributionAnalysisCodeExecutionStepType.runExecFactorAnalysis,
                		taskName, Integer.toString(analysisStepNo)));

                // macro variable and library code for loogic run
                if (codeGenItem.isLogic()) {
                    taskCode.append(generateSetupCodeForLogicFactorRun());
                    taskCode.append("\n");
                }

                // run1 common gets common port ds, otherwise it is run2 common port ds.
                String portfolioDataSetName = codeGenItem.isRun1Common() ?
                		getMacroVars().getAttributionRun1CommonPortMacroVar() :
                				getMacroVars().getAttributionRun2CommonPortMacroVar();
                portfolioDataSetName = ampersandMacrVar(portfolioDataSetName);

                // cube file path. Note this path is used only when grid is running in non-distributed mode
                // or in local mode.  If in distributed model, then the grid file path is used.
                String cubeFileDirPath = "";
                // Distributed grid mode writes cubes to the grid file path. Local and
                // non-distributed modes use the item's own cube path.
                if (getGridConfigurationService().getGridMode().equalsIgnoreCase("DISTRIBUTED")) {
                    cubeFileDirPath = directoryService.getGridFilePath();
                } else {
                    cubeFileDirPath = codeGenItem.getCubeDescPath();
                }

                AttributionAnalysisItemCodeGenInput codeGenInput = new AttributionAnalysisItemCodeGenInput(
                		getSpec(), codeGenItem, getLibrefs(), sourceCube, portfolioDataSetName,
                		getLibrefs().getAttributionAnalysislogLibname() + "." + "runstatus",
                        nodeInfoDataSetName, cubeFileDirPath, getOutputDirectories().getFileSeparator(),
                        getMacroVars(), true);

                taskCode.append(cg.generateCodeForItemAnalysis(codeGenInput));
                taskCode.append("\n");

                // Only the first analysed item starts a new result base. Later items append to it.
                boolean createNewBase = (analysisStepNo == 1);

                // scenarios
                String scenarios = (isRenameScenarioEmpty() ? superq(getMacroVars().getAttributionRun1ScenarioMacroVar())
                		: getScenariosJson(ampersandMacrVar(getMacroVars().getAttributionRenameScenarioMacroVar())));
                String resultSetName = codeGenItem.getName();
                String renameFactorItemName = "";
                // Computed-method-only items reuse the previous item's result set name and pass
                // their own name as the rename, and they do not replace sourceCube.
                if(codeGenItem.isComputedMethodOnly()) {
                    // use different deafult result set name value and rename factor item name
                	resultSetName = previousResultSet;
                	renameFactorItemName = codeGenItem.getName();
                }
                taskCode.append(generateAppendResultCode(
                		codeGenItem.getOutputScentransDsName(),
                		createNewBase, scenarios, null, resultSetName, renameFactorItemName));

                taskCode.append("\n");
                writeSegment(CodeSegmentType.factor_item_code, taskCode.toString(), taskName,
                             code, null, true, false, false);

                previousResultSet =  codeGenItem.getName();
                if(!codeGenItem.isComputedMethodOnly()) {
                    sourceCube = codeGenItem.getAnalysisRunCubeName();
                }
            }
        } catch (Exception e) {
            CodeGenError ce = new CodeGenError(CodeGenErrorType.attributionFactoAnalysisCodeGenFailure, e,
            		new Object[] { taskName });
            StringBuilder errorBuffer = new StringBuilder();
            writeErrorMsgUserLog(ce, errorBuffer); // log on client. Wrapped warning msg by parser for log

            // Segments written before the failure are kept after the error text.
            return errorBuffer.toString() + "\n" + code.toString();
        }

        return code.toString();
    }

    /**
     * Setup code needed to run the logic factor.
     * @return the setup code
     */
    protected String generateSetupCodeForLogicFactorRun() {
    	StringBuilder code = new StringBuilder();

    	// generate new macor varaibles and librefs
    	code.append(correctIndent(generateMacroVarCodeNeededForSourceRuns(AttributionAnalysisSource.run2)));

        // init block of source run 2
        code.append(generateInitBlockCodeForSourceRun(AttributionAnalysisSource.run2));

    	return code.toString();
    }

    /**
     * Code generation.
     *
     * @return The query and result generation code.
     */
    protected String generateQueryResultCode() {

        getCGUserLog().info(Character.valueOf('\n'));
        writeInfoMsgLog(CodeGenSteps.cgAttrQueryResultsCodeGen.getKey());

        StringBuilder taskCode = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        StringBuilder code = new StringBuilder();

        try {
            // run 1
        	taskCode.append(generateQueryResultCodeForSourceRun(AttributionAnalysisSource.run1));
        	taskCode.append("\n");
        	taskCode.append(generateAppendResultCode(false,
        			superq(getMacroVars().getAttributionRun1ScenarioMacroVar()),
        			superq(getMacroVars().getAttributionRenameScenarioMacroVar()),
        			getRun1Name()));
        	taskCode.append("\n");

        	// run 2
        	taskCode.append(generateQueryResultCodeForSourceRun(AttributionAnalysisSource.run2));
            taskCode.append("\n");
        	taskCode.append(generateAppendResultCode(false,
        			superq(getMacroVars().getAttributionRun2ScenarioMacroVar()),
        			superq(getMacroVars().getAttributionRenameScenarioMacroVar()),
        			getRun2Name()));
        	taskCode.append("\n");

        	// final results
            String factorItemDataSetName = getLibrefs().getAttributionAnalysisBaseOutputLibname() + "." +
            		"_analysis_factor";
            String indent = StringUtils.repeat(" ", 32);
            String codeFmt = "   %rskmimpl_aa_finalize_result(rskmimpl_aa_result_ds={0}," + "\n"+ indent + "rskmimpl_aa_factor_items_ds={1});"+ "\n";
            taskCode.append(Message.format(codeFmt, new Object[] {
            		ampersandMacrVar(getMacroVars().getAttributionResultDSMacroVar()),
            		factorItemDataSetName }));

            writeSegment(CodeSegmentType.query_result_code, taskCode.toString(), null, code, null, true, false, false);

        } catch (Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.attributionQueryResultsCodeGenFailure, e,
            		new Object[0]);
            StringBuilder codeLine = new StringBuilder();
            writeErrorMsgUserLog(cg, codeLine); // log on client. Wrapped warning msg by parser for log

            return codeLine.toString() + '\n' + code.toString();
        }

        return code.toString();
    }

    protected String generateQueryResultCodeForSourceRun(AttributionAnalysisSource source) throws Exception {

    	StringBuilder code = new StringBuilder();

        DirectoryService directoryService = getDirectoryService();
        String  workGroupDir = directoryService.getDirPath(DirectoryType.WORK_GROUP_BASE);
        String workGroupMacroVarName = getMacroWrkGrpRootDirVar();

    	RunDirectoryStructure runDirectories = getRunInstanceDirectories(source);
    	String cubeDescriptor = runDirectories.getCubeDescFullPath();
    	String scentransDataSet = runDirectories.getResultFileFullPath(RunResultType.scenResultsTable);
    	// Prefers the result cube descriptor and falls back to the scentrans dataset. With
    	// neither, the error message is written into the returned code in place of a query.
    	if(directoryService.doesFileExist(cubeDescriptor + ".rskcdesc")) {
            String cubePathReplacedWithMacroVar = replacePathWithVar(workGroupMacroVarName, cubeDescriptor, workGroupDir);
            code.append(generateQueryCubeCode(cubePathReplacedWithMacroVar, null));
    	}else 	if(directoryService.doesFileExist(scentransDataSet)) {
    		code.append(generateQueryScentransCode(source));
    	}else {
            CodeGenError cg = new CodeGenError(
            		CodeGenErrorType.attributionNoSoucreRunResultCubeOrScentransDataSet, null,
            		new Object[] { source == AttributionAnalysisSource.run1 ? getRun1Name() : getRun2Name(),
            				source.name() });
            writeErrorMsgUserLog(cg, code); // log on client. Wrapped warning msg by parser for log
    	}

    	return code.toString();
    }

	/**
	 * Generate code to query in-memory cube
	 * @param cube the cube descriptor path
	 * @return the query code
	 */
	protected String generateQueryCubeCode(String cube, String factorTaskDs) {

        String indent = StringUtils.repeat(" ", 27);

        // Create macro call
        String queryFmt =
                "   %rskmimpl_aa_query_cube(rskmimpl_aa_cube_quoted={0}," + "\n" +  indent + "rskmimpl_aa_output={1}" + ","
                        + "\n" + indent + "rskmimpl_aa_query={2});" + '\n';

        String code = Message.format(queryFmt, new Object[] {
                quote(cube),
                OUTPUT_STATEMENT_OUTPUT_OPTIONS,
                QUERY_STATEMENT });

        return code;
	}

	/**
	 * Generate code to query on-disk result /scentrans dataset
	 * @param source the source run
	 * @return the query code
	 */
	protected String generateQueryScentransCode(AttributionAnalysisSource source) {

        String indent = StringUtils.repeat(" ", 32);

        String queryFmt =
                "   %rskmimpl_aa_query_scentrans(rskmimpl_aa_scentrans_ds={0}," + "\n" +  indent + "rskmimpl_aa_output_ds={1}" + ","
                        + "\n" + indent + "rskmimpl_aa_scenarios={2} " + ","
                        + "\n" + indent + "rskmimpl_aa_out_vars={3}" + ","
                        + "\n" + indent + "rskmimpl_aa_comp_vars={4}" + ","
                        + "\n" + indent + "rskmimpl_aa_result_set_name={5});" + '\n';

        String scentransDs = "";
        String scenarios = "";
    	if(source == AttributionAnalysisSource.run1) {
    		scentransDs = getLibrefs().getAttributionAnalysisRun1ResultLibname() + "." +
    				OUTPUT_SCENTRANS_DATASET_NAME;
    		scenarios = superq(getMacroVars().getAttributionRun1ScenarioMacroVar());
    	}else {
    		// Run 2 is read from the current results libref, not from a run-specific one as run 1
    		// is.
    		scentransDs = getLibrefs().getResultsLibname() + "." + OUTPUT_SCENTRANS_DATASET_NAME;
    		scenarios = superq(getMacroVars().getAttributionRun2ScenarioMacroVar());
    	}

        String resultSetName = getSpec().getSourceRunName(source);

        String code = Message.format(queryFmt, new Object[] {
        		scentransDs,
        		OUTPUT_SCENTRANS_DATASET_NAME,
        		scenarios,
        		ampersandMacrVar(getMacroVars().getAttributionOutputVarsMacroVar()),
        		ampersandMacrVar(getMacroVars().getAttributionCompMacroVar()),
        		resultSetName });

        return code;
	}

    protected String generateAppendResultCode(boolean startNewBase, String scenarios, String renameScenario,
    		String resultSetName) {

    	return generateAppendResultCode(OUTPUT_SCENTRANS_DATASET_NAME, startNewBase, scenarios, renameScenario, resultSetName);
    }

    protected String generateAppendResultCode(String scentransDs, boolean startNewBase, String scenarios,
    		String renameScenario, String resultSetName) {

    	return generateAppendResultCode(scentransDs, startNewBase, scenarios, renameScenario, resultSetName, null);
    }

    protected String generateAppendResultCode(String scentransDs, boolean startNewBase, String scenarios,
    		String renameScenario, String resultSetName, String renameFactorItemName) {

    	return generateAppendResultCode(
    			ampersandMacrVar(getMacroVars().getAttributionResultDSMacroVar()),
    			scentransDs,
    	        ampersandMacrVar(getMacroVars().getAttributionOutputVarsMacroVar()),
    	        ampersandMacrVar(getMacroVars().getAttributionCompMacroVar()),
    	        startNewBase, scenarios, renameScenario, resultSetName, renameFactorItemName
    	);
    }


    /**
     * Required arguments are always written. Optional arguments are added only when they are not
     * empty, so a null or empty value omits the parameter and the macro's default applies.
     */
    protected String generateAppendResultCode(String resultDs, String scentransDs, String outVars,
    		String compVars, boolean startNewBase, String scenarios, String renameScenario, String resultSetName,
    		String renameFactorItemName) {

        String indent = StringUtils.repeat(" ", 30);

        // Create the macro call
        String appendFmt =
                ("   %rskmimpl_aa_append_result(rskmimpl_aa_result_ds={0}," + "\n" + indent + "rskmimpl_aa_scentrans_data_ds={1}"
                        + "," + "\n" + indent + "rskmimpl_aa_keep_out_vars={2} " + ","
                        + "\n" + indent + "rskmimpl_aa_keep_comp_vars={3} " + ","
                        + "\n" + indent + "rskmimpl_aa_start_w_new_base={4}");

        StringBuilder code = new StringBuilder();
        code.append(Message.format(appendFmt, new Object[] {
        		resultDs, 
                scentransDs, 
                outVars, 
                compVars,
                (startNewBase ? "yes" : "no") }));
        
        // optional parameters
        String argFmt = "," + '\n'
                + indent + "%s=%s";
        if (StringUtils.isNotEmpty(scenarios)) {
            code.append(String.format(argFmt, "rskmimpl_aa_scenarios", scenarios));
        }

        if (StringUtils.isNotEmpty(renameScenario)) {
            code.append(String.format(argFmt, "rskmimpl_aa_rename_scenario", renameScenario));
        }

        if (StringUtils.isNotEmpty(resultSetName)) {
            code.append(String.format(argFmt, "rskmimpl_aa_result_set_name", resultSetName));
        }

        if (StringUtils.isNotEmpty(renameFactorItemName)) {
            code.append(String.format(argFmt, "rskmimpl_aa_rename_factor_item", renameFactorItemName));
        }

        // ending stuff
        code.append(");" + "\n");
        
        return code.toString();
    }

    protected String generateCodeToCleanCubes() throws Exception {

        getCGUserLog().info(Character.valueOf('\n'));
        writeInfoMsgLog(CodeGenSteps.cgAttrCleanCubesCodeGen.getKey());

        StringBuilder code = new StringBuilder();
        try {
            StringBuilder cleanCode = new StringBuilder();
            String  outDirPath = getOutputDirectories().getRunOutputDir();
            String  outDirMacroVar = getMacroVars().getAttributionOutputDirMacroVar();
            String cubePath = getOutputDirectories().getFactorsCubePath();
            String cubePathReplacedWMacVar = replacePathWithVar(outDirMacroVar, cubePath, outDirPath);
            cleanCode.append(generateCodeToCleanCubes(quote(cubePathReplacedWMacVar)));

            writeSegment(CodeSegmentType.clean_cubes_code, cleanCode.toString(), null, code, null, true, false, false);

        } catch (Exception e) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.attributionCleanCubesCodeGenFailure, e,
            		new Object[0]);
            StringBuilder codeLine = new StringBuilder();
            writeErrorMsgUserLog(cg, codeLine); // log on client. Wrapped warning msg by parser for log

            return codeLine.toString() + '\n' + code.toString();
        }

        return code.toString();
    }

    protected  String generateCodeToCleanCubes(String quotedCubeFullPath) {

        return "proc hprisk" + "\n"
                + "    " + "task           = clean" + "\n"
                + "    " + "cube           = " + quotedCubeFullPath
                + ";" + "\n"
                + "run; quit;" + "\n";
    }


    /**
     * Code inserted into the program if the code generation has failed. The abort code
     * is taken from the first code generation error that has an error type.
     *
     * @return the header error message
     */
    private String generateHeaderErrors() {

        StringBuilder er = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        List<CodeGenError> allCodeGenErrors = getCodeGenerationErrors();

        // declare the failure
        CodeGenError cge = new CodeGenError(CodeGenErrorType.rootFailure);
        cge.setCauses(allCodeGenErrors);
        er.append(getSASCommentFormatter()
                .formatCodeError(formatCodeGenErrorsToString(Arrays.asList(cge), "")));

        // With no recorded errors, for example a failure seen only through the exception banner,
        // no abort call is written.
        if (allCodeGenErrors.size() > 0) {

            // retrieve the error code in integer and use it as exit code.
            int errorCode = 0;
            for (int i = 0; i < allCodeGenErrors.size(); i++) {
                CodeGenErrorType ert = allCodeGenErrors.get(i).getErrorType();
                if (ert != null) {
                    errorCode = ert.getSASAbortCode();
                    break;
                }
            }

            // gracefully exit.
            er.append('\n');
            er.append(generateSASAutosLUAPathCode(Boolean.FALSE));
            er.append('\n');
            er.append("   ");
            er.append("%rskmimpl_code_gen_fail_abort(rskmimpl_abort_code=" + errorCode + ");" + "\n\n");
        }

        return er.toString();
    }

    /**
     * Writes out the "code generation finished" message to user log if an error has occurred,
     * then flushes the log.
     *
     */
    private void writeCodeGenFinishAndFlushLog() {

		// Flushing is tried again in finally. Exceptions are swallowed so that cleanup in
		// generateCode's finally never throws here.
		try {
            if (!isGenerationSuccessful()) {
                writeErrorMsgUserLog(CodeGenSteps.codeGenFinishedFailed.getMessage(getName()), null);
            }
            flushCGUserLog();
        } catch (Exception e) {
            // eat the io exception.
        } finally {
            try {
                flushCGUserLog();
            } catch (Exception w) {
                // eat it again.
            }
        }
	}

    protected void handleCriticalError(StringBuilder code, Exception e) {
        String msg = getWarning(CodeGenErrorType.fatalFailure.getKey());
        log.error(msg, e);

        StringBuilder failMsg = new StringBuilder();
        failMsg.append(msg);
        failMsg.append('\n');
        // Only these exception types add their message to the banner. Any other exception gets the
        // generic warning text alone.
        if (e instanceof MimException || e instanceof MimCodeGenException ||
                e instanceof MimCodeGenValidationException) {
            failMsg.append(formatCodeWarning(true, e.getMessage()));
        }
        // Placed at the very start of the program. generateCode relies on this when it shifts the
        // header-error offset.
        code.insert(0, failMsg.toString());
    }

    protected LibrefsGenerator createLibrefGenerator() {
        return new LibrefsGenerator(getCodeGenContext(), isDebugOn(), hasPreExecutionProgram());
    }

    protected String getLibrefCode() throws Exception {
        return librefCode;
    }

    protected String getMacroVarCodeSection() throws Exception {
        return macroVarCode;
    }

    protected String getInitCode() throws Exception {
        return initCode;
    }

    /**
     * Writes the code to the application server.
     *
     * @param code the generated SAS code.
     * @return the code file path.
     * @throws RunInstanceCodeGenException if code cannot be written.
     */
    protected String writeProgramFile(String code) throws RunInstanceCodeGenException {
        getCGUserLog().info(CodeGenSteps.sasProgramBeginWrite.getMessage());

        return writeCodeToServerFile(code);
    }

    /**
     * Writes the code to a file on the application server.
     *
     * @param code the generated SAS code.
     * @return the code file path.
     * @throws RunInstanceCodeGenException if code cannot be written.
     */
    protected String writeCodeToServerFile(String code) throws RunInstanceCodeGenException {
        String filePath = "";
        try {
            filePath = getProgramFilePath();
            getDirectoryService().writeToServerFile(code, filePath);
            getCGUserLog().info(
                    MessageFormat.format(Messages.getString("code_gen.logmsg.programWrite.success.fmt"), filePath));

            return filePath;
        } catch (Exception e) {
    		// "disk" is used when the path was never resolved, so the message still names a
    		// target.
    		String fileForMsg = (isEmpty(filePath)) ? "disk" : filePath;
            CodeGenError cge = new CodeGenError(CodeGenErrorType.sasProgramFailedToWrite, e, new Object[] { fileForMsg });
            writeErrorMsgUserLog(cge, null); // log on client. Wrapped warning msg by parser for log

            // An existing RunInstanceCodeGenException is rethrown unchanged. Any other exception
            // is wrapped and tagged with sasProgramFailedToWrite.
            if (e instanceof RunInstanceCodeGenException) {
                throw (RunInstanceCodeGenException) e;
            }
            RunInstanceCodeGenException re =
                    new RunInstanceCodeGenException(MessageFormat.format(
                            CodeGenErrorType.sasProgramFailedToWrite.getErrorMessage(), fileForMsg), e);
            re.setCodeGenErrorType(CodeGenErrorType.sasProgramFailedToWrite);

            throw re;
        }
    }

    /**
     * Converts the list to a string.
     *
     * @param names the list
     * @return String the converted string.
     */
    @Override
    protected String listToString(List<String> names) {
        String s = Arrays.toString(names.toArray()); //[a,b,c]
        s = s.replace(',', ' '); //[a b c]
        s = s.replace('[', ' '); //a b c]
        s = s.replace(']', ' ');// a b c
        s = s.replace("  ", " ");
        return s.trim();
    }


    /**
     * Get the ConfigEntityWriter for this code generator
     *
     */
	@Override
	public ConfigEntityWriter getConfigEntityWriter() {
        return new ConfigEntityWriter(getCGUserLog(), getSASJDBCConnection(),
        		getLibrefs().getOutputLibname()+"."+ getOutputDatasets().getExecConfigSummaryDS());
    }

	/*
	 * Lazily creates the shared code segment file writer.
	 */
	protected CodeSegmentFileHelper getCodeFileWriter() throws Exception {
		// Created on first use. Its paths depend on the output directories and the code-segment
		// macro variable, so the macro variables must already be submitted.
		if(codeFileWriter == null) {
			codeFileWriter = new CodeSegmentFileHelper(
	    			getCodeGenContext(),
	    			isDebugOn(),
	    			hasPreExecutionProgram(),
	    			getOutputDirectories().getOutputCodeSectionDirPath(),
	    			getMacroCodeSegmentOutputDirVar(),
	    			getOutputDirectories().getOutputCodeSectionDirPath()
			);
		}
		return codeFileWriter;
	}

	/**
	 * Wrapper functional call for code segement writing routing
	 * More code segement type can be addded and this wrapper function eliminate the
	 * overhead of adding code segment writing task.
	 *
	 * @param segmentType
	 * @param rawCode
	 * @param appendToFileName
	 * @param fullTextProgramCodeBuilder
	 * @param includesOnlyProgramCodeBuilder
	 * @param headersEnabled
	 * @param includeInMain
	 * @param headerInInclude
	 * @return returns the written code segment file info.
	 * @throws Exception
	 */
	protected CodeSegmentFile writeSegment(CodeSegmentType segmentType, String rawCode, String appendToFileName,
			StringBuilder fullTextProgramCodeBuilder, StringBuilder includesOnlyProgramCodeBuilder,
			boolean headersEnabled, boolean includeInMain, boolean headerInInclude) throws Exception {

		// determain if there were any errors before writing any output to file.
		// This is only for reference in code generation.
		List<CodeGenError> errors = getCodeGenerationErrors();
		// The error flag is taken at write time, so segments written before and after the first
		// error can differ.
		boolean containsErrors = ((errors != null) && (errors.size() > 0));

		AttributionAnalysisCodeGenSpec spec = this.getSpec();

		return getCodeFileWriter().writeSegment(
				segmentType,
				rawCode,
				appendToFileName,
				fullTextProgramCodeBuilder,
				includesOnlyProgramCodeBuilder,
				headersEnabled,
				includeInMain,
				headerInInclude,
				containsErrors,
				spec.getCodeGenRunType().name()
		);
	}

	/*
	 * The wrapper write segment without main-program support.
	 */
	protected CodeSegmentFile writeSegment(CodeSegmentType segmentType, String rawCode,
			StringBuilder fullTextProgramCodeBuilder, StringBuilder includesOnlyProgramCodeBuilder) throws Exception {

		return writeSegment(segmentType, rawCode, null, fullTextProgramCodeBuilder, includesOnlyProgramCodeBuilder,
				true, false, false);
	}

	protected String generateStatusMacroCode(AttributionAnalysisCodeExecutionStepType step,
			String factorItemName, String stepNum) {

		List<CodeGenError> errors = getCodeGenerationErrors();
		boolean hasErrors = ((errors != null) && (errors.size() > 0));
		String runInstanceType = RunInstanceType.runScenarios.name();
		// Empty or null step numbers default to "1".
		if(StringUtils.isEmpty(stepNum)) {
			stepNum = Integer.toString(1);
		}

		// total step shall be factor number plus one (data preparation step), only if it is
		// "runExecCompleted", other wise, use the number from the enum.
		String totalSteps = getTotalStepNumber(step);

		String statusDs = getLibrefs().getAttributionAnalysislogLibname() + "." + "runstatus";

		CodeGenStatusMacroHelper  statusHelper = new CodeGenStatusMacroHelper();

		return statusHelper.generateStatusMacroCode(
				stepNum, totalSteps, hasErrors,
				runInstanceType, step, factorItemName, statusDs
		);
	}

	public String getMacroCodeSegmentOutputDirVar() {
		return getMacroVars().getAttributionCodeSgmntDirMacroVar();
	}

	/**
	 * Generates the code to set up the grid parallel procssing. It creates
	 * the hprisk_grid_info and genv table needed for HPRisk. These tables
	 * will be different whether it's running in local grid mode or not.
	 *
	 * @return the code.
	 */
	public String generateHPRiskGridInit() {

    	List<CodeGenError> errors = new ArrayList<CodeGenError>();
    	StringBuilder code = new StringBuilder(INITIAL_BUFFER_CAPACITY);

    	// section header
    	String header = formatAsMacroSectionComment(Messages.getString("code_gen.program.initHPRiskGridOptions.txt"));

    	// generate code to create hprisk_info
    	Exception w = null;
    	boolean success = false;
    	try {
    		HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(getCodeGenContext(), null, isDebugOn(), hasPreExecutionProgram());
    		cg.setCodeGenerationErrors(errors);
    		success = cg.generateHPRiskGridInit(code, null);
    	}catch (Exception e) {
    		log.error(e.getMessage(), e);
    		w = e;
        }

    	// reporting error if something goes wrong
		StringBuilder errorBuffer = new StringBuilder();
    	if (!success || errors.size() > 0 || w != null) {

    		log.error("A failure occured while invoking LUA module to generate the code to set up HPRisk grid options.");

            CodeGenError error = new CodeGenError(CodeGenErrorType.hpRiskGridInitCodeGenFailed, w, (String) null);
            error.setCauses(errors);
            writeErrorMsgUserLog(error, errorBuffer); // log on client. Wrapped warning msg by parser for log
            header += errorBuffer.toString() + '\n';
    	}

    	// generate code to set up grid info
        code.append(generateSetTkmpiInfoCode());

        // done return the result
    	return (header + code.toString());
    }

	public GridConfigurationService getGridConfigurationService() {
		return gridConfigurationService;
	}

	public void setGridConfigurationService(GridConfigurationService gridConfigurationService) {
		this.gridConfigurationService = gridConfigurationService;
	}

	/**
	 * @return the gridSetupCode
	 */
	public String getGridSetupCode() {
		// Also regenerates when an empty string was set, not just when it is null.
		if(isEmpty(gridSetupCode)) {
			gridSetupCode = generateHPRiskGridInit();
		}

		return gridSetupCode;
	}

	/**
	 * @param gridSetupCode the gridSetupCode to set
	 */
	public void setGridSetupCode(String gridSetupCode) {
		this.gridSetupCode = gridSetupCode;
	}

	/**
	 * Not implemented in attribution.
	 */
	protected String generateIncludeSourceRunLibcode(AttributionAnalysisSource source) {
        return null;
	}

	/*
     * Only generate scenario marco var
     */
	public String generateScenarioMarcroVarCode(String libref) {

        // section header
        String header = formatAsMacroSectionComment(Messages.getString("code_gen.program.scenarioMacroVar.txt"));

        // %% gives a literal % in String.format. ":%s -" with no upper bound makes PROC SQL create
        // one macro variable per distinct scenario, and SQLOBS then holds how many were created.
        String codeFmt =
                "%%global %s;" + '\n'
                        + "proc sql noprint;" + '\n'
                        + "   select distinct(scenario_name) into :%s - " + '\n'
                        + "   from %s.%s" + '\n'
                        + "   order by scenario_name;" + '\n'
                        + "quit;" + '\n'
                        + "%%let %s = &SQLOBS;" + '\n';

        String code = String.format(codeFmt,
                getMacroVars().getMacroNumScenarios(),
                getMacroVars().getMacroScenarioVar1(),
                libref,
                getEconDatasets().getScenarioDatasetName(),
                getMacroVars().getMacroNumScenarios()
        		);

        return header + indentCode(code, "   ");
    }

    /**
     * Generates code to set up grid information needed by TKMPI.
     *
     * @return generated code.
     */
    private String generateSetTkmpiInfoCode() {

        String codeFmt = "   %hpr_set_tkmpi_info(HPR_USER = {0},\n"
        		+ "                       HPR_SOURCE = {1},\n"
        		+ "                       HPR_ENTITY = {2},\n"
        		+ "                       HPR_JOB_NAME = {3});";
        String user = RiskSessionHolder.getSession().getUser().getName();
        String entity = getWorkGroupService().getWorkingWorkGroupOnGrid();
        String job = getName();

        String code = Message.format(codeFmt, new Object[] { bquote(user), "MIP", bquote(entity), job });
        return code;
    }

	/**
	 * Find the total step numbers based on the factor
	 * @param step the execution step
	 * @return the total step number
	 */
	public String getTotalStepNumber(AttributionAnalysisCodeExecutionStepType step) {
		// Steps with a fixed total from the enum use it. Otherwise the total is factors plus one
		// for data preparation, so three factors give "4".
		int  totalSteps = step.getTotalSteps();
		if(totalSteps > 0) {
			return Integer.toString(totalSteps);
		}
		return Integer.toString(getSpec().getFactors().size() + 1);
	}

    /**
     * Generates the libref definitions for the black box models of the source run.
     *
     * @param source the cube source.
     * @throws Exception if an exception occurs while generating the code.
     */
    private String generateLibrefForBlackBox(AttributionAnalysisSource source) throws Exception {

        StringBuilder code = new StringBuilder();

        StringBuilder librefCode = new StringBuilder();

        // one libname statement per libref
        Map<String, String> librefs = retrieveLibrefsForBlackBox(source);
        // One libname per black-box libref. The segment is written only to the includes builder,
        // and that text is what this method returns.
        for(String libref: librefs.keySet()) {
        	String path = librefs.get(libref);
        	librefCode.append(generateCodeToDefineLibname(libref, quote(path), false, false));
        	librefCode.append("\n");
        }

        // generate file----source_run_libref_definitions_black_box.sas in section folder
        writeSegment(CodeSegmentType.source_run_libref_definitions_black_box, librefCode.toString(), source.name(),
                null, code, true, false, false);


        return code.toString();
    }
}
