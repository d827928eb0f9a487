package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.codegen.types.RiskVarType;
import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.codegen.generators.EconSplitGenerator;
import com.ralnoro.risk.modimp.codegen.generators.HPRiskGeneratorWLua;
import com.ralnoro.risk.modimp.codegen.generators.JobSummaryReportGenerator;
import com.ralnoro.risk.modimp.codegen.generators.LibrefsGenerator;
import com.ralnoro.risk.modimp.codegen.generators.LoanProductMappingGenerator;
import com.ralnoro.risk.modimp.codegen.generators.ProcCompileGenerator;
import com.ralnoro.risk.modimp.codegen.generators.RiskMethodGenerator;
import com.ralnoro.risk.modimp.codegen.generators.VariableUtil;
import com.ralnoro.risk.modimp.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modimp.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modimp.codegen.util.CodeGenOutputDatasets;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntityWriter;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.common.SessionUtils;
import com.ralnoro.risk.modimp.domain.RunInstanceCodeGenSpec;
import com.ralnoro.risk.modimp.services.GridConfigurationService;
import com.ralnoro.risk.modimp.services.MimException;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.mitigation.reps.MitigationMapRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modimp.services.model.reps.OutVarRollUpType;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.model.reps.VariableRep;
import com.ralnoro.risk.modimp.services.modelgroupmap.reps.ModelGroupMapRep;
import com.ralnoro.risk.modimp.services.program.reps.MipProgramRep;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.text.Message;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Subclasses change the program by overriding the protected generate and write hooks. generateCode
 * is synchronized because a run keeps intermediate results in the mutable fields below, which a
 * second concurrent run on the same instance would overwrite.
 */
public class RunInstanceRiskConfigCodeGenerator extends RunInstanceCodeGenBase {

    /**
     * Server-side logger for technical failures; step messages and user-facing errors go through
     * getCGUserLog instead.
     */
    protected static final Logger log = Logger.getLogger(RunInstanceRiskConfigCodeGenerator.class);

    /**
     * Starting capacities for the StringBuilders used below; they only size the first allocation
     * and put no limit on the text, which grows as needed.
     */
    protected static final int INITIAL_BUFFER_CAPACITY = 1000;
    protected static final int INITIAL_BUFFER2_CAPACITY = 2000;
    protected static final int INITIAL_BUFFER3_CAPACITY = 4000;

    /**
     * Written right after the "env new" statement when no pre-execution program is configured; it
     * carries its own newline.
     */
    protected static final String RISK_ENV_NOBACKSAVE = "setoptions NOBACKSAVE;\n";
    /**
     * Prefix for the server-log message written when closing a JDBC statement fails in
     * getStringsFromDS.
     */
    protected static final String JDBC_STATEMENT_CLOSE_LOGMSG = "JDBC Statement failed to close. ";

    /**
     * Newline plus six spaces: each statement inside the generated proc risk step starts with it,
     * so statements sit three columns deeper than the "proc risk;" line, which is itself indented
     * three spaces.
     */
    protected static final String ENVINDENT = "\n      ";

    /**
     * Cached by getPortfolioProductKey; an empty value counts as not yet looked up, so a failed
     * lookup, which leaves it unset, is tried again on the next call.
     */
    protected String portfolioProductKey = null;

    /**
     * Cached by getInstrumentVarNames; null means not yet loaded, and a lookup that finds no SQL
     * source returns a fresh empty list without filling this field.
     */
    protected List<String> instrumentVars = null;

    /**
     * Cached by getCrossClassVarNamesFromRiskEnv once built from the portfolio and the model
     * variables.
     */
    protected List<String> crossClassVars = null;

    /**
     * Space-separated method names set by generatePostprocessMethodCode and read by
     * generatePostProcessMethodProjectCode; generateBody runs the former first so the project
     * statement sees the names, and while empty no postvarmethods statement is produced.
     */
    protected String postProcessMethodNames = "";

    /**
     * Cached by getCptyVarNames, with the same null and empty-result rules as instrumentVars.
     */
    protected List<String> cptyVars = null;

    /**
     * Cached by getMitVarNames, with the same null and empty-result rules as instrumentVars.
     */
    protected List<String> mitVars = null;

    protected int codeSeqCnt = 0;

    /**
     * Set by generateLibrefCodeAndSetup and returned unchanged by later calls of that method;
     * getLibrefCode hands it to generateInitCode.
     */
    protected String librefCode = null;
    /**
     * Macro-variable definitions with their '=' signs lined up, built in
     * generateLibrefCodeAndSetup and placed near the top of the init code.
     */
    protected String macroVarCodeSection = null;
    /**
     * Init code kept by createCode so generatePostExecutionProgramCode can repeat the same setup
     * at the top of the post-execution program.
     */
    protected String initCode = null;
    /**
     * Filled lazily by getAcutalCubeNameWithMacroVarReplace.
     */
    protected String acutalCubeName = null;

    /**
     * Macro variable name handed to CodeSegmentFileHelper when getCodeFileWriter first creates it;
     * changing it through the setter after that point does not reach the cached helper.
     */
    protected String macroCodeSegmentOutputDirVar = "MI_RUN_CODE";
    /**
     * Created on first use by getCodeFileWriter and reused for every segment of the run.
     */
    protected CodeSegmentFileHelper codeFileWriter = null;

    /**
     * Space-separated readvars data sets that the env step actually read, each preceded by a
     * space, for example " lib.a lib.b"; base-environment data sets are left out. It and
     * readrefsDSList are passed to the macro call written by removeBaseVarsFromReadvars.
     */
    protected String readvarsDSList = "";
    /**
     * Holds at most the economic readrefs data set, assigned only when the economic data was
     * written.
     */
    protected String readrefsDSList = "";

    /**
     * Supplies the grid path prefix for the back-testing macro call.
     */
    protected GridConfigurationService gridConfigurationService;

    /**
     * Stores the grid configuration service; every other argument goes to the base class.
     */
    public RunInstanceRiskConfigCodeGenerator(RunInstanceCodeGenSpec spec, ModelGroupMapRep mapping, ModelGroupMapRep scoringMapping,
            MitigationMapRep mitigationMapping, List<MipProgramRep> postProcessMethods,
            CodeGenContext cgContext, GridConfigurationService gridConfigurationService) {
        super(spec, mapping, scoringMapping, mitigationMapping, postProcessMethods, cgContext);
        this.gridConfigurationService = gridConfigurationService;
    }

    /**
     * Returns the full program text also when generation failed, in which case an error header and
     * abort macro call are inserted into it. Failures while building code are caught and reported
     * inside the program; only a failure to write the program or post-execution file propagates,
     * after the user log is finished and flushed, and the post-execution program is then not
     * produced.
     */
    public synchronized String generateCode() throws Exception {
        CodeGenContext ctx = getCodeGenContext();
        // The writer is installed before any step runs because recordConfigArguments and
        // recordConfigDataSummary store their entries through it; its target table is the output
        // libref joined by a dot to the configuration summary data set name.
        ctx.setConfigEntityWriter(new ConfigEntityWriter(ctx.getUserDisplayableLog(), ctx.getSASJDBCConnection(),
                getLibrefs().getOutputLibname() + "." + getOutputDatasets().getExecConfigSummaryDS()));
        getCGUserLog().info(CodeGenSteps.cgStarted.getMessage(getName()));

        //generate full output code
        StringBuilder code = new StringBuilder(INITIAL_BUFFER3_CAPACITY);
        StringBuilder codeGenSASJobs = new StringBuilder(INITIAL_BUFFER3_CAPACITY);
        // Stays 0 when createCode throws before returning, so the error header then goes to the
        // very top of the program.
        int errorPlacementIndex = 0;
        try {
            // Output directories must exist before the libref step, which asks for their paths.
            createOutputDirectories();

            // generate the libref code and execute the libref portion in the SAS session to gather information for write code
            generateLibrefCodeAndSetup(codeGenSASJobs);

            //retrieve the code for the user provided pre-execution program
            getPreExecutionProgramCode(codeGenSASJobs);

            // Failures here are logged on the server only and never stop generation.
            recordConfigArguments();

            // createCode must follow the libref step, since the init code it builds reads
            // librefCode and macroVarCodeSection filled there; the returned index marks where the
            // program header ends.
            errorPlacementIndex = createCode(code, codeGenSASJobs);

        } catch (Exception e) {
            StringBuilder msg = new StringBuilder();
            // Any exception from the steps above becomes one fatal-failure error in the user log;
            // the text built in msg is not added to the program.
            CodeGenError cge = new CodeGenError(CodeGenErrorType.fatalFailure, e);
            writeErrorMsgUserLog(cge, msg);

            // handleCriticalError inserts a banner at position 0, which moves everything after it;
            // the saved index is shifted by the banner length so the error header still lands just
            // below the program header. Example: index 120 and an 80-character banner give 200.
            int codeLengthBeforeBanner = code.length();
            handleCriticalError(code, e);
            if (errorPlacementIndex != 0) {
                errorPlacementIndex = errorPlacementIndex + (code.length() - codeLengthBeforeBanner);
            }
        } finally {
            try {
                // Runs after success and failure alike; on failure the error summary and abort
                // call are inserted at the saved index before the program is written.
                if (!isGenerationSuccessful()) {
                    code.insert(errorPlacementIndex, generateHeaderErrors());
                }
                // The collected setup jobs are stored on the spec even when generation failed.
                getSpec().setCodeGenSASJobs(codeGenSASJobs.toString());
                writeProgramFile(code.toString());
                // The run-it macro is written only for a successful generation; in this class the
                // hook is empty.
                if (isGenerationSuccessful()) {
                    writeRunItMacroCode();
                }
            } catch (RunInstanceCodeGenException e) {
                // The log is finished here because the final flush at the end of generateCode is
                // never reached once this exception propagates.
                writeCodeGenFinishAndFlushLog();
                code.append(e.getMessage());
                throw e;
            }
        }

        // The post-execution program is built only after the main program was written; its errors
        // go into its own text, inserted at the top, instead of failing the main generation.
        if (hasPostExecutionProgram()) {
            StringBuilder postExecCode = new StringBuilder(INITIAL_BUFFER_CAPACITY);
            try {
                generatePostExecutionProgramCode(postExecCode);
            } catch (Exception e) {
                StringBuilder msg = new StringBuilder();
                CodeGenError cge = new CodeGenError(CodeGenErrorType.PostExecutionProgramFatalFailure, e);
                writeErrorMsgUserLog(cge, msg);
                postExecCode.insert(0, msg);
            } finally {
                String codeGenpostExecCode = postExecCode.toString();
                // Stored on the spec even when empty or holding only an error message; the file is
                // written only for non-empty text.
                getSpec().setCodeGenPostExecCode(codeGenpostExecCode);

                if (!isEmpty(codeGenpostExecCode)) {
                    try {
                        writePostExecutionProgramFile(codeGenpostExecCode);
                    } catch (RunInstanceCodeGenException e) {
                        writeCodeGenFinishAndFlushLog();
                        throw e;
                    }
                }
            }
        }

        // Normal completion path: logs a failure notice if errors were recorded, then flushes.
        writeCodeGenFinishAndFlushLog();

        return code.toString();
    }

    /**
     * Wraps every recorded error under one root-failure error and renders it as a program comment.
     * When at least one error exists it also adds the autocall path setup and a call to the abort
     * macro, whose code comes from the first error that has a type; if none has one the code stays
     * 0. Example: errors typed [null, economicGenericErrors, summaryReportGenFailed] use the abort
     * code of economicGenericErrors.
     */
    private String generateHeaderErrors() {
        StringBuilder er = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        List<CodeGenError> allCodeGenErrors = getCodeGenerationErrors();
        CodeGenError cge = new CodeGenError(CodeGenErrorType.rootFailure);
        cge.setCauses(allCodeGenErrors);
        er.append(getSASCommentFormatter().formatCodeError(formatCodeGenErrorsToString(Arrays.asList(cge), "")));

        if (allCodeGenErrors.size() > 0) {
            int errorCode = 0;
            for (int i = 0; i < allCodeGenErrors.size(); i++) {
                CodeGenErrorType ert = allCodeGenErrors.get(i).getErrorType();
                if (ert != null) {
                    errorCode = ert.getSASAbortCode();
                    break;
                }
            }

            er.append("\n");

            // The path setup is repeated here because this header is inserted above the init code,
            // where it otherwise first appears.
            er.append(generateSASAutosLUAPathCode(false));
            er.append("\n");
            er.append("   ");
            er.append("%rskmimpl_code_gen_fail_abort(rskmimpl_abort_code=" + errorCode + ");\n\n");
        }

        return er.toString();
    }

    /**
     * Never throws: a failure while writing the finish message or flushing is swallowed, and the
     * finally block flushes once more so entries written before the failure still reach the log.
     * Callers rely on this when they rethrow their own exception right afterwards.
     */
    private void writeCodeGenFinishAndFlushLog() {
        try {
            if (!isGenerationSuccessful()) {
                writeErrorMsgUserLog(CodeGenSteps.codeGenFinishedFailed.getMessage(getName()), null);
            }

            flushCGUserLog();

        } catch (Exception e) {
            // the log is flushed once more below
        } finally {
            try {
                flushCGUserLog();
            } catch (Exception w) {

            }
        }
    }

    /**
     * Assembles the main program in a fixed order: header, start-time macro, init code, body,
     * end-time macro, summary report and completion status. The returned index is the length right
     * after the header and its newline, which generateCode uses to insert the error header.
     */
    protected int createCode(StringBuilder code, StringBuilder sasJobs) throws Exception {
        code.append(generateHeader());
        code.append('\n');

        int errorPlacementIndex = code.length();

        startBody(code);

        code.append('\n');
        // Kept in a field so the post-execution program can reuse the same setup text.
        initCode = generateInitCode();
        code.append(initCode);
        // generateBody also appends environment and economic setup jobs to sasJobs.
        code.append(generateBody(sasJobs));

        code.append('\n');
        endBody(code);
        code.append('\n');
        code.append(generateSummaryMacroCode());
        code.append('\n');
        // The completion status comes last so it sees every error recorded by the body and summary
        // steps. The base-variable removal job is appended to sasJobs only after generateBody,
        // because it reads readvarsDSList and readrefsDSList filled by the environment step.
        code.append(generateCompleteStatusMacroCode());

        // remove the base vars from readvars
        removeBaseVarsFromReadvars(sasJobs);

        return errorPlacementIndex;

    }

    /**
     * Stores the job start time in a macro variable; the line has no trailing newline, so
     * createCode adds one after it.
     */
    protected void startBody(StringBuilder code) throws Exception {
        code.append("   %let job_start_time = %sysfunc(datetime());");
    }

    /**
     * Counterpart of startBody, written after the body so the two macro variables bracket the
     * generated steps.
     */
    protected void endBody(StringBuilder code) throws Exception {
        code.append("   %let job_end_time = %sysfunc(datetime());");
    }

    /**
     * Logs the fatal failure on the server and puts a warning banner at the top of the program.
     * The exception message is added to the banner only for the three domain exception types; for
     * any other exception it appears only in the server log.
     */
    protected void handleCriticalError(StringBuilder code, Exception e) {
        String msg = getWarning(CodeGenErrorType.fatalFailure.getKey());
        log.error(msg, e);

        StringBuilder failMsg = new StringBuilder();
        failMsg.append(msg);
        failMsg.append('\n');
        if (e instanceof MimException || e instanceof MimCodeGenException || e instanceof MimCodeGenValidationException) {
            failMsg.append(formatCodeWarning(true, e.getMessage()));
        }

        // place the failure message at the top of the program
        code.insert(0, failMsg.toString());
    }

    /**
     * Returns the optional debug option, the macro-variable section, the autocall path setup and
     * the libref definitions as one text. It relies on generateLibrefCodeAndSetup having run
     * first: with the default getters both sections come from fields that are null until then.
     */
    protected String generateInitCode() throws Exception {
        getCGUserLog().info(CodeGenSteps.cgInitB.getMessage());
        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        try {
            if (isDebugOn()) {
                code.append("\n");
                code.append("   ");
                code.append("options mprint;\n");
            }
            String macroVars = getMacroVarCodeSection();
            code.append("\n");
            code.append(macroVars);
            code.append("\n");
            code.append(generateSASAutosLUAPathCode(true));
            String librefs = getLibrefCode();

            StringBuilder librefDefinition = new StringBuilder();
            // Libref definitions form their own segment, written with headers and with the
            // include-in-main flag on.
            writeSegment(CodeSegmentType.libref_definitions, librefs, null,
                    librefDefinition, null, true, true, true);
            code.append(correctIndent(librefDefinition.toString()));

        } catch (Exception e) {
            // The failure is logged for the user and rethrown, so generateCode reports it as a
            // fatal failure.
            getCGUserLog().error(CodeGenSteps.cgInitB.getFailureMessage() + '\n' + e.getMessage(), e);
            throw e;
        }

        return code.toString();
    }

    /**
     * Concatenates the body sections in a fixed order. The environment setup comes first because
     * it fills readvarsDSList and readrefsDSList, and post-process method code must precede the
     * project code because the latter reads postProcessMethodNames set by the former.
     */
    protected String generateBody(StringBuilder sasJobCode) throws Exception {
        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        String riskEnvSetup = generateRiskEnvSetup(sasJobCode);
        code.append(riskEnvSetup);

        // Empty when no actual data set is configured.
        String backTestingCode = generateBackTestingCode();
        code.append(backTestingCode);

        String procCompileCode = generateProcCompileCode();
        code.append(procCompileCode);

        // Mitigation and post-process sections are empty when no such methods are configured.
        String mitigationMethodCode = generateMitigationMethodCode();
        code.append(mitigationMethodCode);

        String postProcessMethodCode = generatePostprocessMethodCode();
        code.append(postProcessMethodCode);

        String modelMappingCode = generatedModelGroupMappingCode();
        code.append(modelMappingCode);

        String projectCode = generatedProjectCode();
        code.append(projectCode);

        return code.toString();
    }

    // subclass can override this method
    protected String generateRiskEnvSetup(StringBuilder sasJobs) throws Exception {
        // Builds the risk environment setup segment from two parts: the read-variable data sets
        // with the proc risk environment step, then any transition-matrix and cash-flow
        // statements. The segment is written with headers and with both include flags off.
        Logger clog = getCGUserLog();

        // Logging the character value puts a blank line in the user log before the step message.
        clog.info(Character.valueOf('\n'));
        clog.info("\n\n" + CodeGenSteps.cgEnvConfig.getMessage());

        StringBuilder varCode = new StringBuilder(INITIAL_BUFFER_CAPACITY);

        // Also appends economic-data jobs to sasJobs.
        generateRiskReadVarDatasets(varCode, sasJobs);

        String envContents = generateEnvContents();

        StringBuilder riskEnvSetup = new StringBuilder(INITIAL_BUFFER_CAPACITY);

        writeSegment(CodeSegmentType.risk_environment_setup,
                varCode.toString() + '\n' + envContents,
                null,
                riskEnvSetup, null,
                true, false, false);

        return riskEnvSetup.toString();
    }

    // subclass can override this method
    protected String generateEnvContents() throws Exception {
        // Returns "" when neither transition matrices nor cash-flow definitions exist; otherwise
        // both are wrapped in one environment statement. A newline separates them only when both
        // are present: transmat "T" and cash flow "C" give "T\nC", while a lone "T" stays "T".
        StringBuilder transmatCode = new StringBuilder();
        StringBuilder errors = new StringBuilder();
        generateTransmatProcRiskCode(transmatCode, errors);
        String transmat = transmatCode.toString();
        String cashflowCode = generateCashFlowDefinitionCode();
        if (isEmpty(transmat + cashflowCode)) {
            return "";
        }

        String separateLine =
                (isEmpty(transmat) || isEmpty(cashflowCode))
                        ? ""
                        : "\n";
        StringBuilder sb = new StringBuilder(INITIAL_BUFFER_CAPACITY);
        sb.append("\n\n");

        // Transition-matrix conflict messages written by the collision check precede the
        // environment statement.
        sb.append(errors.toString());
        generateEnvStatement(sb, transmat + separateLine + cashflowCode, false, null);

        return sb.toString();
    }

    /**
     * Factory hook so a subclass can supply a different libref generator.
     */
    protected LibrefsGenerator createLibrefGenerator() {
        return new LibrefsGenerator(getCodeGenContext(), isDebugOn(), hasPreExecutionProgram());
    }

    // subclass may override this method
    protected String generateLibrefCodeAndSetup(StringBuilder sasJobs) throws Exception {
        // write libref code.
        Logger clog = getCGUserLog();
        // A second call returns the cached libref code without appending to sasJobs again. The
        // first call generates libref code and macro variables, appends both with the autocall
        // path setup to sasJobs, and submits only the macro variables and path setup to the
        // workspace session. Errors do not propagate: they become one setup-failure error whose
        // comment text is prepended to librefCode.
        clog.info(Character.valueOf('\n'));
        if (librefCode != null) {
            return librefCode;
        }

        List<CodeGenError> errors = new ArrayList<>();

        LibrefsGenerator cgl = createLibrefGenerator();
        // Errors the generator records go to this local list and become causes of one
        // setup-failure error below.
        cgl.setCodeGenerationErrors(errors);

        Exception w = null;
        try {
            OutputLocation outputLocation = getOutputDirectories();
            librefCode = cgl.generateLibrefCodeAndSetup(outputLocation, getLibrefs(), true, false);
            macroVarCodeSection = generateMacroVarCode(cgl, outputLocation);
            // Lines up the '=' signs of the macro definitions before the indentation is corrected.
            macroVarCodeSection = correctIndent(lineUpSpacing(macroVarCodeSection, '='));

            writeInfoMsgUserLog(CodeGenSteps.cgSASEnvSetup.getMessage(), null);
            if (isDebugOn()) {
                // In debug mode macro tracing is switched on in the session before the setup is
                // submitted.
                submitSASCode("options mprint;");
            }

            sasJobs.append(macroVarCodeSection +
                    generateSASAutosLUAPathCode(false) +
                    correctIndent(librefCode));

            // This submission does not include librefCode; that text reaches the program through
            // sasJobs and the init code.
            submitSASCode(macroVarCodeSection + generateSASAutosLUAPathCode(false));
        } catch (Exception e) {
            w = e;
        }

        // An exception or any generator error leads to one error entry; its comment text is placed
        // before librefCode, so it appears inside the libref segment of the init code while
        // generation continues.
        if (errors.size() > 0 || w != null) {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.SASSetupFailure, w);
            cg.setCauses(errors);
            StringBuilder codeLine = new StringBuilder();
            writeErrorMsgUserLog(cg, codeLine);
            librefCode = codeLine.toString() + "\n" + librefCode;
        }

        return librefCode;
    }

    /**
     * Joins three definition blocks: the libref macro variables from the generator, the macro
     * variable for the code-segment output directory, and the portfolio data set macro variable.
     */
    protected String generateMacroVarCode(LibrefsGenerator libGen, OutputLocation outputLocation) throws Exception {
        String codeSegmentMacroVarDefinition = getCodeFileWriter().createCodeSegmentMacroCode(getMacroOutputDirVar(),
                outputLocation.getOutputDirPath());
        String portMacroVarDefinition = createPortMacroCode();

        return libGen.generateLibrefMacroVarsDefintion() + codeSegmentMacroVarDefinition + portMacroVarDefinition;
    }

    // subclass can override this method
    protected String createPortMacroCode() {
        // Produces one %let line; for a macro variable named port_ds and a portfolio data set
        // loans it gives "%let port_ds = loans;\n", the leading '%' being concatenated to the
        // formatted text.
        return '%' + String.format("let %s = %s;\n", getMacroVars().getMacroPortfolioNameVar(), getPortfolioDatasetName());
    }

    /**
     * Default source of the libref definitions used by generateInitCode; null until
     * generateLibrefCodeAndSetup runs.
     */
    protected String getLibrefCode() throws Exception {
        return librefCode;
    }

    protected String getMacroVarCodeSection() throws Exception {
        return macroVarCodeSection;
    }

    protected String getInitCode() throws Exception {
        return initCode;
    }

    protected String writeProgramFile(String code) throws RunInstanceCodeGenException {
        // Returns the server path the program was written to.
        getCGUserLog().info(CodeGenSteps.sasProgramBeginWrite.getMessage());
        return writeCodeToServerFile(code, CodeType.executionProgram);
    }

    //subclass may override this method
    protected String writePostExecutionProgramFile(String code) throws RunInstanceCodeGenException {
        // Same as writeProgramFile but for the post-execution program file.
        getCGUserLog().info(CodeGenSteps.sasPostExecutionProgramBeginWrite.getMessage());
        return writeCodeToServerFile(code, CodeType.postExecutionProgram);
    }

    //subclass may override this method
    protected String writeCodeToServerFile(String code, CodeType codeType) throws RunInstanceCodeGenException {
        // Writes the text to the path for the code type and logs the path on success. On failure
        // it logs a user error naming the path, or "disk" when the path itself could not be
        // resolved, and rethrows as a RunInstanceCodeGenException, setting the
        // sasProgramFailedToWrite type when it has to wrap another exception.
        String filePath = "";
        try {
            filePath = getProgramFilePath(codeType);
            getDirectoryService().writeToServerFile(code, filePath);
            getCGUserLog().info(
                    MessageFormat.format(Messages.getString("code_gen.logmsg.programWrite.success.fmt.txt"), filePath));
        } catch (Exception e) {
            String fileForMsg = isEmpty(filePath) ? "disk" : filePath;
            CodeGenError cge = new CodeGenError(CodeGenErrorType.sasProgramFailedToWrite, e, new Object[] { fileForMsg });
            writeErrorMsgUserLog(cge, null);

            if (e instanceof RunInstanceCodeGenException) {
                throw (RunInstanceCodeGenException) e;
            } else {
                RunInstanceCodeGenException re =
                        new RunInstanceCodeGenException(
                                MessageFormat.format(CodeGenErrorType.sasProgramFailedToWrite.getErrorMessage(), fileForMsg), e);
                re.setCodeGenErrorType(CodeGenErrorType.sasProgramFailedToWrite);
                throw re;
            }
        }

        return filePath;
    }

    // subclass may override this method
    protected String generateSummaryMacroCode() throws Exception {
        // Builds the job summary report segment. Errors from the portfolio product key lookup, the
        // generator's errors, a false result and any exception are combined into one
        // summaryReportGenFailed error written before the report code; the segment is produced
        // even after those errors.
        StringBuilder code = new StringBuilder();
        Logger clog = getCGUserLog();
        clog.info('\n' + CodeGenSteps.cgSummaryB.getMessage());
        List<CodeGenError> codeGenErrors = new ArrayList<>();

        JobSummaryReportGenerator generator = new JobSummaryReportGenerator(getCodeGenContext(), isDebugOn(), hasPreExecutionProgram());
        generator.setCodeGenerationErrors(codeGenErrors);
        StringBuilder summary = new StringBuilder(INITIAL_BUFFER_CAPACITY);
        // Errors from this lookup land in codeGenErrors and become causes of the summary error
        // rather than separate log entries.
        String portfolioKey = getPortfolioProductKey(codeGenErrors);
        CodeGenError codeGenError = null;
        boolean passed = true;
        try {
            OutputLocation outputLocation = getOutputDirectories();
            String summaryPDFFilePath = outputLocation.getCodeExecutionSummaryReportFilePath();
            String summaryPDFFilePathInCode = summaryPDFFilePath;

            // When the report path lies under the job output directory, the program refers to it
            // through the output-directory macro variable. Example: directory "/out/job", report
            // "/out/job/rpt/s.pdf" and macro name OUTDIR give "&OUTDIR/rpt/s.pdf"; the unrewritten
            // path is still passed as the report file path.
            String outputJobMacro = getMacroOutputDirVar();
            if (!isEmpty(outputJobMacro)) {
                String outputJobPath = outputLocation.getOutputDirPath();
                if (outputJobPath != null && summaryPDFFilePath.startsWith(outputJobPath)) {
                    int length = outputJobPath.length();
                    summaryPDFFilePathInCode = '&' + outputJobMacro + summaryPDFFilePathInCode.substring(length);
                }
            }

            passed = generator.generateSummaryReport(getLibrefs(), getOutputDatasets(), summaryPDFFilePath,
                    summaryPDFFilePathInCode, getPortfolioDatasetName(), portfolioKey, summary);
        } catch (Exception e) {
            codeGenError = new CodeGenError(CodeGenErrorType.summaryReportGenFailed, e);
        }

        // A fresh summaryReportGenFailed error is created when no exception supplied one, so any
        // of the three conditions yields exactly one error.
        if (codeGenErrors.size() > 0 || !passed || codeGenError != null) {
            if (codeGenError == null) {
                codeGenError = new CodeGenError(CodeGenErrorType.summaryReportGenFailed);
            }
            codeGenError.setCauses(codeGenErrors);
            writeErrorMsgUserLog(codeGenError, code);
        }

        // Indents every line of the report code after the first by three spaces.
        code.append(summary.toString().replace("\n", "\n   "));

        StringBuilder summaryReport = new StringBuilder();

        writeSegment(CodeSegmentType.run_instance_summary,
                code.toString(), null, summaryReport, null, true, false, false);

        return summaryReport.toString();
    }

    // subclass can override this method
    protected String generateProcCompileCode() throws Exception {
        // Generates model code for all model groups, regular ones followed by scoring ones. The
        // generator fills per-group code and header maps keyed by model group id, and each group
        // is then written as its own segment named after the group. Failures are not thrown but
        // added as one codeGenerationFailed error to the shared list.
        ProcCompileGenerator cgpc = new ProcCompileGenerator(getCodeGenContext(), isDebugOn(), hasPreExecutionProgram());
        List<CodeGenError> errors = new ArrayList<>();
        cgpc.setCodeGenerationErrors(errors);
        cgpc.setMethodNameMap(getMethodNameMap());

        List<ModelGroupRep> modelGroups = getModelGroups();
        List<ModelGroupRep> scoringModelGroups = getScoringModelGroups();
        // With the default getModelGroups the list is built for this call, so appending the
        // scoring groups does not alter the mapping.
        if (scoringModelGroups != null && scoringModelGroups.size() > 0) {
            modelGroups.addAll(scoringModelGroups);
        }

        String environmentFullName = getEnvFullName();
        int numMaxHorizons = getMaxHorizons();
        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        Map<Integer, String> modelGroupCodeMap = new HashMap<>();
        Map<Integer, String> modelGroupHeaderMap = new HashMap<>();
        StringBuilder prefixSupportCode = new StringBuilder(500);

        // The model code section header is written once, ahead of the shared prefix code and all
        // groups.
        String sectionHeader = getCodeFileWriter().getSegmentHeader(CodeSegmentType.model_code);
        code.append(sectionHeader);

        boolean success = cgpc.generateProcCompileCode(modelGroups, environmentFullName, numMaxHorizons, modelGroupCodeMap,
                modelGroupHeaderMap, prefixSupportCode);

        code.append(correctIndent(prefixSupportCode.toString()));

        Exception w = null;
        try {
            for (int i = 0; i < modelGroups.size(); i++) {
                ModelGroupRep mg = modelGroups.get(i);
                int id = mg.getId();

                StringBuilder mgCode = new StringBuilder(INITIAL_BUFFER_CAPACITY);
                mgCode.append(modelGroupCodeMap.get(id));

                StringBuilder modelGroupDefinition = new StringBuilder(INITIAL_BUFFER_CAPACITY);

                writeSegment(CodeSegmentType.model_code, mgCode.toString(), mg.getName(),
                        modelGroupDefinition, null, false, true, false);
                // The group's header from the generator precedes its segment text.
                String header = modelGroupHeaderMap.get(id);
                code.append(correctIndent(header));
                code.append(correctIndent(modelGroupDefinition.toString()));
            }
        } catch (Exception e) {
            w = e;
        }

        // An exception in the loop stops the remaining groups; the error still carries the
        // generator's own errors as causes.
        if (!success || w != null || errors.size() > 0) {
            CodeGenError cge = new CodeGenError(CodeGenErrorType.codeGenerationFailed, w);
            cge.setCauses(errors);
            getCodeGenerationErrors().add(cge);
        }

        return code.toString();
    }

    @Override
    public List<RiskVarTypeEntityRep> getRiskVarTypeList() throws Exception {
        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgLookupRiskVarTypes.getMessage());
        List<RiskVarTypeEntityRep> riskVars = null;
        String outlib = getLibrefs().getGeneratedDataLibname();
        CodeGenOutputDatasets outputDatasets = getOutputDatasets();

        try {
            riskVars = super.getRiskVarTypeList();
            if (riskVars != null) {
                return riskVars;
            }

            riskVars = new ArrayList<>();
            super.setRiskVarTypeList(riskVars);

            VariableUtil prrvg = new VariableUtil();
            List<RiskVarTypeEntityRep> sourceVars = null;
            String varIdx = getVarIndexDS();
            if (!isEmpty(varIdx)) {
                sourceVars = prrvg.readInRiskVarsFromEnvironmentDefinition(getSASJDBCConnection(),
                        getDirectoryService(), outlib + "." + varIdx);
            }

            if (sourceVars == null || sourceVars.size() == 0) {
                // nothing found in the variable index data set, read the vars from the input data sets instead
                sourceVars =
                        prrvg.readInRiskVarsFromInputDatasets(getSASJDBCConnection(), getDirectoryService(),
                                outlib, getEconDatasets().getOriginalDatasetName(),
                                outputDatasets.getOutvarReadVarDS(), outputDatasets.getPortReadVarDS(),
                                outputDatasets.getPostprocessOutvarReadVarDS(), outputDatasets.getCptyReadVarDS(),
                                outputDatasets.getScoringOutvarReadVarDS());
            }

            riskVars.addAll(sourceVars);
        } catch (Exception e) {
            clog.error(CodeGenSteps.cgLookupRiskVarTypes.getFailureMessage(), e);
            throw e;
        }

        return riskVars;
    }

    // subclass can override this method
    protected String generateHeader() throws Exception {
        // Formats the header text as a section comment; failures are logged for the user and
        // rethrown.
        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgHeaderB.getMessage());

        try {
            StringBuilder heading = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
            heading.append(getHeaderText());
            String header = formatAsMacroSectionComment(heading.toString());
            return header;
        } catch (Exception e) {
            clog.error(CodeGenSteps.cgHeaderB.getFailureMessage(), e);
            throw e;
        }

    }

    // subclass can override this method
    protected String getHeaderText() throws Exception {
        // Fills the header pattern with the job name, the session user's display name and the
        // current date and time in long style for the session locale.
        String jobName = getName();
        String user = RiskSessionHolder.getSession().getUser().getDisplayName();
        String dateTimeStr = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG,
                RiskSessionHolder.getSession().getLocale()).format(new Date());
        String headerFormat = Messages.getString("code_gen.program.header.fmt.txt");
        return Message.format(headerFormat, new Object[] { jobName, user, dateTimeStr });
    }

    // subclass can override this method
    protected void generateRiskReadVarDatasets(StringBuilder code, StringBuilder sasJobs) {

        // Populates each read-variable data set over JDBC, records the environment and data set
        // configuration, and appends the proc risk step that builds the run's environment. Each
        // readvars statement is emitted only when writing its data set succeeded, and
        // readvarsDSList lists exactly those data sets; configured base-environment data sets are
        // read but not listed.
        Logger clog = getCGUserLog();
        clog.info("Creating the data set for read-variables and read-references.");

        String outputDataLibname = getLibrefs().getGeneratedDataLibname();
        CodeGenOutputDatasets outputDatasets = getOutputDatasets();

        // baseVarFullDS
        String baseVar = outputDatasets.getBaseEnvReadVarsDS();
        // Base-environment names stay null when not configured, which suppresses their readvars
        // and readrefs statements below; the base array name uses "" with the same effect.
        String baseVarFullDS = null;
        if (!isEmpty(baseVar)) {
            baseVarFullDS = outputDataLibname + "." + baseVar;
        }

        // baseRefFullDS
        String baseRef = outputDatasets.getBaseEnvReadRefsDS();
        String baseRefFullDS = null;
        if (!isEmpty(baseRef)) {
            baseRefFullDS = outputDataLibname + "." + baseRef;
        }

        // baseArrayFullDS
        String baseArray = outputDatasets.getBaseEnvReadArraysDS();
        String baseArrayFullDS = "";
        if (!isEmpty(baseArray)) {
            baseArrayFullDS = outputDataLibname + "." + baseArray;
        }

        // instVarFullDS
        String instVar = outputDatasets.getPortReadVarDS();
        String instVarFullDS = null;
        if (!isEmpty(instVar)) {
            instVarFullDS = outputDataLibname + "." + instVar;
        }

        // outVarFullDS
        String outVar = outputDatasets.getOutvarReadVarDS();
        String outVarFullDS = null;
        if (!isEmpty(outVar)) {
            outVarFullDS = outputDataLibname + "." + outVar;
        }

        //postprocessOutVarFullDS
        String postprocessOutvar = outputDatasets.getPostprocessOutvarReadVarDS();
        String postprocessOutVarFullDS = null;
        if (!isEmpty(postprocessOutvar)) {
            postprocessOutVarFullDS = outputDataLibname + "." + postprocessOutvar;
        }

        // cptyVarFullDS
        String cptyVar = outputDatasets.getCptyReadVarDS();
        String cptyVarFullDS = null;
        if (!isEmpty(cptyVar)) {
            cptyVarFullDS = outputDataLibname + "." + cptyVar;
        }

        // scoringOutvarFullDS
        String scoringOutvar = outputDatasets.getScoringOutvarReadVarDS();
        String scoringOutvarFullDS = null;
        if (!isEmpty(scoringOutvar)) {
            scoringOutvarFullDS = outputDataLibname + "." + scoringOutvar;
        }

        // mitVarFullDS
        String mitVar = outputDatasets.getMitReadVarDS();
        String mitVarFullDS = null;
        if (!isEmpty(mitVar)) {
            mitVarFullDS = outputDataLibname + "." + mitVar;
        }

        String envName = getEnvFullName();
        // Splits the environment name at its dot into two parts for the config entry, for example
        // "lib.env" into "lib" and "env"; a null name gives two empty parts.
        String[] en = (envName != null) ? envName.split("\\.") : new String[] { "", "" };
        OutputLocation outputDirs = null;
        try {
            outputDirs = getOutputDirectories();
        } catch (Exception e) {
            // the output directories have already been created at this point
        }

        // Records the environment and each read-variable data set in the configuration summary
        // before the data sets are written.
        recordConfigDataSummary(CodeGenSteps.cgConfigReadVars.getMessage(),
                new ConfigEntry[] { new ConfigEntry(ConfigEntryKeys.RISK_ENV, envName,
                        null, en[0], en[1], outputDirs.getOutputEnvDirPath()),
                        new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_INST_DS, outputDataLibname, instVar),
                        new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_MDLGRP_OUTVAR_DS, outputDataLibname, outVar),
                        new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_POSTPROCESS_OUTVAR_DS, outputDataLibname, postprocessOutvar),
                        new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_CPTY_DS, outputDataLibname, cptyVar),
                        new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_SCR_MDLGRP_OUTVAR_DS, outputDataLibname, scoringOutvar),
                        new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_MIT_DS, outputDataLibname, mitVar) });

        // Economic data comes first because its generator appends both program code and setup
        // jobs; each following call returns whether its data set is ready to be read.
        boolean econDataSuccess = writeEconomicData(code, sasJobs);

        boolean mdgGrpOutvarsSuccess = writeRiskReadOutputVars(code, getModelGroupMapping(), outVarFullDS);
        boolean portfolioSuccess = writeRiskReadInstVars(code, instVarFullDS);
        boolean postProcessOutVarsSuccess = writeRiskReadOutputVarsForPostProcessMethods(code, postprocessOutVarFullDS);
        boolean cptySuccess = writeRiskReadCptyVars(code, cptyVarFullDS);
        boolean mitSuccess = writeRiskReadMitVars(code, mitVarFullDS);
        // The scoring mapping reuses the output-variable writer, which types its variables as
        // counterparty because the mapping is a scoring one.
        boolean scrMdgGrpOutvarsSuccess = writeRiskReadOutputVars(code, getScoringModelGroupMapping(), scoringOutvarFullDS);

        EconDatasets econDatasets = getEconDatasets();

        StringBuilder readvars = new StringBuilder();
        StringBuilder envSetup = new StringBuilder(INITIAL_BUFFER_CAPACITY);
        envSetup.append("   ");
        envSetup.append("proc risk;");

        String ind = ENVINDENT;
        envSetup.append(ind);

        // With a pre-execution program the environment named envName is opened; otherwise a new
        // one is created inheriting from the fixed base environment, and NOBACKSAVE is set.
        if (hasPreExecutionProgram()) {
            envSetup.append(String.format("env open=%s;", envName));
        } else {
            envSetup.append(String.format("env new=%s inherit=(%s.%s);", envName, "mimp_env",
                    "base_risk_env"));
            envSetup.append(ind);
            envSetup.append(RISK_ENV_NOBACKSAVE);
        }

        // The readvars order is fixed: instruments, economic, counterparty, mitigation, model
        // group outputs, scoring outputs, post-process outputs, then base variables and base
        // arrays.
        if (portfolioSuccess) {
            envSetup.append(ind);
            envSetup.append(String.format("readvars data=%s;", instVarFullDS));
            readvars.append(" ");
            readvars.append(instVarFullDS);
        }

        if (econDataSuccess) {
            envSetup.append(ind);
            envSetup.append(String.format("readvars data=%s.%s;", outputDataLibname, econDatasets.getReadVarDatasetName()));
            readvars.append(" ");
            readvars.append(String.format("%s.%s", outputDataLibname, econDatasets.getReadVarDatasetName()));
        }

        if (cptySuccess) {
            envSetup.append(ind);
            envSetup.append(String.format("readvars data=%s;", cptyVarFullDS));
            readvars.append(" ");
            readvars.append(cptyVarFullDS);
        }

        if (mitSuccess) {
            envSetup.append(ind);
            envSetup.append(String.format("readvars data=%s;", mitVarFullDS));
            readvars.append(" ");
            readvars.append(mitVarFullDS);
        }

        if (mdgGrpOutvarsSuccess) {
            envSetup.append(ind);
            envSetup.append(String.format("readvars data=%s;", outVarFullDS));
            readvars.append(" ");
            readvars.append(outVarFullDS);
        }

        if (scrMdgGrpOutvarsSuccess) {
            envSetup.append(ind);
            envSetup.append(String.format("readvars data=%s;", scoringOutvarFullDS));
            readvars.append(" ");
            readvars.append(scoringOutvarFullDS);
        }

        if (postProcessOutVarsSuccess) {
            envSetup.append(ind);
            envSetup.append(String.format("readvars data=%s;", postprocessOutVarFullDS));
            readvars.append(" ");
            readvars.append(postprocessOutVarFullDS);
        }

        if (!isEmpty(baseVarFullDS)) {
            envSetup.append(ind);
            envSetup.append(String.format("readvars data=%s;", baseVarFullDS));
        }

        if (!isEmpty(baseArrayFullDS)) {
            envSetup.append(ind);
            envSetup.append(String.format("readarrays data=%s;", baseArrayFullDS));
        }

        // Readrefs follow all readvars; readrefsDSList is assigned rather than appended, since
        // only the economic readrefs data set is tracked.
        if (econDataSuccess) {
            envSetup.append(ind);
            envSetup.append(String.format("readrefs data=%s.%s;", outputDataLibname, econDatasets.getReadRefDatasetName()));
            readrefsDSList = String.format("%s.%s", outputDataLibname, econDatasets.getReadRefDatasetName());
        }

        if (!isEmpty(baseRefFullDS)) {
            envSetup.append(ind);
            envSetup.append(String.format("readrefs data=%s;", baseRefFullDS));
        }

        // The environment is saved before the step ends.
        envSetup.append(ind);
        envSetup.append("env save;");
        // end the proc risk step
        envSetup.append("\n");
        envSetup.append("   ");
        envSetup.append("run;  \n");
        // Stored for removeBaseVarsFromReadvars, which createCode calls after the body.
        readvarsDSList = readvars.toString();

        code.append(envSetup.toString());
    }

    // methods can be overrided by subclass
    protected boolean writeRiskReadInstVars(StringBuilder code, String ouputInstrumentReadVarsDS) {
        // Fills the instrument read-variable data set from the portfolio data set. Returns false
        // after writing a user error when no portfolio is named, when it does not exist or when
        // the SQL write fails; if the existence check itself fails, the method logs it and
        // proceeds as if the data set existed.
        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgWriteInstVars.getMessage(ouputInstrumentReadVarsDS));

        String plib = getLibrefs().getPortfolioDataLibname();
        String ds = getPortfolioDatasetName();
        if (isEmpty(ds)) {
            writeErrorMsgUserLog(CodeGenErrorType.portfolioDatasetNotSpecified, code);
            return false;
        }

        VariableUtil riskvarCG = new VariableUtil();

        boolean portfolioExists = true;
        String portfolioDS = plib + '.' + ds;

        try {
            portfolioExists = getDirectoryService().doesDatasetExist(portfolioDS);
        } catch (Exception e) {
            log.error(String.format("Could not determine if portfolio dataset exists, preceeding as if it does.  %s ",
                    portfolioDS) + e.getMessage(), e);
        }
        if (!portfolioExists) {
            writeErrorMsgUserLog(CodeGenErrorType.portfolioDatasetDoesNotExist, code, null, portfolioDS);
            return false;
        }

        try {
            riskvarCG.populateInstVarsDS(getSASJDBCConnection(), plib, ds, ouputInstrumentReadVarsDS);
        } catch (SQLException se) {
            writeErrorMsgUserLog(CodeGenErrorType.instVarDatasetWriteError, code, se, ouputInstrumentReadVarsDS);
            return false;
        }
        return true;
    }

    protected boolean writeRiskReadOutputVars(StringBuilder code, ModelGroupMapRep mgmr, String outputVarsDataset) {
        // Returns false for a null mapping, a mapping without entries or an SQL failure, and true
        // when there are no output variables to add. The target data set is created empty when
        // missing, and also when the existence check fails, before the entries are checked, so a
        // mapping without entries can still leave an empty data set behind.
        VariableUtil riskvarCG = new VariableUtil();

        if (mgmr == null) {
            return false;
        }

        // create an empty read-variables data set if it does not exist yet
        boolean doesItExist = false;
        try {
            doesItExist = getDirectoryService().doesDatasetExist(outputVarsDataset);
        } catch (Exception e) {
            log.error("Could not determine if dataset " + outputVarsDataset + " exists. Overwritting." + e.getMessage(), e);
        }

        if (!doesItExist) {
            try {
                riskvarCG.createEmptyRiskVarsDS(getSASJDBCConnection(), outputVarsDataset);
            } catch (SQLException se) {
                writeErrorMsgUserLog(CodeGenErrorType.ouputVarDatasetWriteError, code, se, outputVarsDataset);
                return false;
            }
        }

        Collection<ProductModelGroupRep> pmg = mgmr.getMapEntries();
        if (pmg == null || pmg.size() == 0) {
            return false;
        }

        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgWriteOutputVars.getMessage(outputVarsDataset));

        List<OutputVariableRep> outvars = getOutputVarListFromModelGroup(pmg);

        if (outvars.size() == 0) {
            return true;
        }

        try {
            RiskVarType riskVarType = RiskVarType.output;
            // A scoring mapping types its output variables as counterparty variables, any other
            // mapping as output variables.
            if (mgmr.isScoring()) {
                riskVarType = RiskVarType.counterparty;
            }

            riskvarCG.populateOutVarsDS(getWorkspaceServiceInterface(), getLibrefs().getGeneratedDataLibname(),
                    getSASJDBCConnection(), outputVarsDataset, riskVarType, outvars);
            return true;
        } catch (SQLException se) {
            writeErrorMsgUserLog(CodeGenErrorType.ouputVarDatasetWriteError, code, se, outputVarsDataset);
            return false;
        }
    }

    protected boolean writeRiskReadOutputVarsForPostProcessMethods(StringBuilder code, String outputVarsDataset) {
        // Same flow as writeRiskReadOutputVars for the post-process methods: false when none are
        // configured or a write fails, true when they declare no output variables. The variables
        // carry the postvar type set by getOutputVariablesFromPostProcess, and the writer is
        // called without a risk variable type.
        VariableUtil riskvarCG = new VariableUtil();

        List<MipProgramRep> postProcessMethods = getPostprocessMethods();
        if (postProcessMethods == null || postProcessMethods.size() == 0) {
            return false;
        }

        boolean doesItExist = false;
        try {
            doesItExist = getDirectoryService().doesDatasetExist(outputVarsDataset);
        } catch (Exception e) {
            log.error("Could not determine if dataset " + outputVarsDataset + " exists. Overwritting." + e.getMessage(), e);
        }

        if (!doesItExist) {
            try {
                riskvarCG.createEmptyRiskVarsDS(getSASJDBCConnection(), outputVarsDataset);
            } catch (SQLException se) {
                writeErrorMsgUserLog(CodeGenErrorType.ouputVarDatasetWriteError, code, se, outputVarsDataset);
                return false;
            }
        }
        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgWriteOutputVars.getMessage(outputVarsDataset));
        List<OutputVariableRep> outvars = getOutputVariablesFromPostProcess(postProcessMethods);

        if (outvars.size() == 0) {
            return true;
        }

        try {
            riskvarCG.populateOutVarsDS(getWorkspaceServiceInterface(), getLibrefs().getGeneratedDataLibname(),
                    getSASJDBCConnection(), outputVarsDataset, outvars);
            return true;
        } catch (SQLException se) {
            writeErrorMsgUserLog(CodeGenErrorType.ouputVarDatasetWriteError, code, se, outputVarsDataset);
            return false;
        }
    }

    protected boolean writeRiskReadCptyVars(StringBuilder code, String ouputCounterpartyReadVarsDS) {
        // Returns false without any error when no counterparty data set is configured; otherwise
        // applies the same checks and messages as the instrument writer against the counterparty
        // library.
        String cptyDS = getCounterpartyDatasetName();
        if (isEmpty(cptyDS)) {
            return false;
        }

        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgWriteCptyVars.getMessage(ouputCounterpartyReadVarsDS));
        String cptypLib = getLibrefs().getCounterpartyDataLibname();

        VariableUtil riskvarCG = new VariableUtil();

        boolean counterpartyExists = true;

        String counterpartyDS = cptypLib + '.' + cptyDS;

        try {
            counterpartyExists = getDirectoryService().doesDatasetExist(counterpartyDS);
        } catch (Exception e) {
            log.error(String.format("Could not determine if counterparty dataset exists, preceeding as if it does.  %s ",
                    counterpartyDS) + e.getMessage(), e);
        }
        if (!counterpartyExists) {
            writeErrorMsgUserLog(CodeGenErrorType.counterpartyDatasetDoesNotExist, code, null, counterpartyDS);
            return false;
        }

        try {
            riskvarCG.populateCptyVarsDS(getSASJDBCConnection(), cptypLib, cptyDS, ouputCounterpartyReadVarsDS);
            return true;
        } catch (SQLException se) {
            writeErrorMsgUserLog(CodeGenErrorType.cptyVarDatasetWriteError, code, se, ouputCounterpartyReadVarsDS);
            return false;
        }
    }

    protected boolean writeRiskReadMitVars(StringBuilder code, String ouputMitigationReadVarsDS) {
        // Mirrors writeRiskReadCptyVars for the mitigation data set and library.
        String mitDS = getMitigationDatasetName();
        if (isEmpty(mitDS)) {
            return false;
        }

        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgWriteMitVars.getMessage(ouputMitigationReadVarsDS));
        String mitLib = getLibrefs().getMitigatinDataLibname();

        VariableUtil riskvarCG = new VariableUtil();

        boolean mitigationExists = true;

        String mitigationDS = mitLib + '.' + mitDS;

        try {
            mitigationExists = getDirectoryService().doesDatasetExist(mitigationDS);
        } catch (Exception e) {
            log.error(String.format("Could not determine if mitigation dataset exists, preceeding as if it does.  %s ",
                    mitigationDS) + e.getMessage(), e);
        }
        if (!mitigationExists) {
            writeErrorMsgUserLog(CodeGenErrorType.mitigationDatasetDoesNotExist, code, null, mitigationDS);
            return false;
        }

        try {
            riskvarCG.populateMitVarsDS(getSASJDBCConnection(), mitLib, mitDS, ouputMitigationReadVarsDS);
            return true;
        } catch (SQLException se) {
            writeErrorMsgUserLog(CodeGenErrorType.mitVarDatasetWriteError, code, se, ouputMitigationReadVarsDS);
            return false;
        }
    }

    protected List<OutputVariableRep> getOutputVarListFromModelGroup(Collection<ProductModelGroupRep> pmg) {
        // Returns the output variables of the distinct model groups referenced by the entries; a
        // null or empty collection gives an empty list.
        Logger log = Logger.getLogger(getClass());
        log.debug("\n\n\n");
        List<OutputVariableRep> outvars = new ArrayList<>();
        if (pmg == null || pmg.size() == 0) {
            log.debug("PMG is empty. ");
            return outvars;
        }

        List<ModelGroupRep> modelGroups = getModelGroups(pmg);

        return getOutputVariablesFromModelGroup(modelGroups);
    }

    protected List<ModelGroupRep> getModelGroups() {
        // This and getScoringModelGroups return a possibly empty list of distinct model groups,
        // never null.
        ModelGroupMapRep mapping = getModelGroupMapping();
        return getModelGroups(mapping);
    }

    protected List<ModelGroupRep> getScoringModelGroups() {
        ModelGroupMapRep mapping = getScoringModelGroupMapping();
        return getModelGroups(mapping);
    }

    protected List<ModelGroupRep> getModelGroups(ModelGroupMapRep mapping) {
        // Each missing level, mapping, entries or resolved list, yields an empty list.
        if (mapping == null) {
            return new ArrayList<>();
        }
        Collection<ProductModelGroupRep> pmg = mapping.getMapEntries();
        if (pmg == null) {
            return new ArrayList<>();
        }

        List<ModelGroupRep> modelGroups = getModelGroups(pmg);
        if (modelGroups == null) {
            return new ArrayList<>();
        }

        return modelGroups;
    }

    protected List<ModelGroupRep> getModelGroups(Collection<ProductModelGroupRep> pmg) {
        // Keeps the first model group seen for each id, in the collection's iteration order,
        // skipping null entries and entries without a model group. Example: entries for groups 7,
        // 3, 7 give [7, 3].
        List<ModelGroupRep> modelGroups = new ArrayList<>();
        if (pmg == null || pmg.size() == 0) {
            return modelGroups;
        }

        List<Integer> modelGroupIds = new ArrayList<>();
        ModelGroupRep modelGroup;
        int modelGroupId;
        for (Iterator<ProductModelGroupRep> pmgri = pmg.iterator(); pmgri.hasNext(); ) {
            ProductModelGroupRep pmgr = pmgri.next();
            if (pmgr == null) {
                continue;
            }

            modelGroup = pmgr.getModelGroup();

            if (modelGroup == null) {
                continue;
            }

            modelGroupId = modelGroup.getId();
            if (modelGroupIds.contains(modelGroupId)) {// already seen this model group
                continue;
            }
            modelGroupIds.add(modelGroupId);
            modelGroups.add(modelGroup);
        }
        return modelGroups;
    }

    protected List<OutputVariableRep> getOutputVariablesFromModelGroup(List<ModelGroupRep> modelGroups) {
        // Collects output variables from each distinct model group's UDL, skipping groups without
        // a UDL or output list and variables without a name. Repeats are dropped only within one
        // group, keyed by name, rollup type, comp type and label held in a CaseInsensitiveList, so
        // the same variable in two groups appears twice.
        List<OutputVariableRep> outvars = new ArrayList<>();
        if (modelGroups == null || modelGroups.size() == 0) {
            return outvars;
        }

        List<Integer> modelGroupIds = new ArrayList<>();
        ModelGroupRep modelGroup;
        int modelGroupId;
        for (int i = 0; i < modelGroups.size(); i++) {
            modelGroup = modelGroups.get(i);
            if (modelGroup == null) {
                continue;
            }
            modelGroupId = modelGroup.getId();
            if (modelGroupIds.contains(modelGroupId)) {// already seen this model group
                continue;
            }
            modelGroupIds.add(modelGroupId);
            UdlRep udl = modelGroup.getUdl();
            if (udl == null) {
                continue;
            }
            Collection<OutputVariableRep> ovrList = udl.getOutputVars();
            if (ovrList == null) {
                continue;
            }
            OutputVariableRep ovr;
            // avoid duplicate output variables
            List<String> addedElements = new CaseInsensitiveList();
            String idStr;

            for (Iterator<OutputVariableRep> ovrI = ovrList.iterator(); ovrI.hasNext(); ) {
                ovr = ovrI.next();
                if (ovr == null || isEmpty(ovr.getName())) {
                    continue;
                }
                // Example key: a variable pd with rollup sum, comp type x and label Default gives
                // "pd|sum|x|Default".
                idStr = ovr.getName() + '|' + ovr.getRollupType() + '|' + ovr.getCompType() + '|' + ovr.getLabel();
                if (addedElements.contains(idStr)) {
                    continue;
                }
                addedElements.add(idStr);
                outvars.add(ovr);
            }
        }
        return outvars;
    }

    protected List<OutputVariableRep> getOutputVariablesFromPostProcess(List<MipProgramRep> postProcessMethods) {
        // Like the model group version, but over distinct post-process methods by id, skipping
        // methods with no code text. Each kept variable's outvartype is set to "postvar" on the
        // method's own objects, so the change is visible to anything else holding them.
        Logger log = Logger.getLogger(getClass());
        log.debug("\n\n\n");
        List<OutputVariableRep> outvars = new ArrayList<>();
        if (postProcessMethods == null || postProcessMethods.size() == 0) {
            log.debug("postProcessMethods is empty. ");
            return outvars;
        }

        List<Integer> postProcessMethodIds = new ArrayList<>();
        MipProgramRep postProcessMethod;
        int postProcessId;
        for (int i = 0; i < postProcessMethods.size(); i++) {
            postProcessMethod = postProcessMethods.get(i);
            if (postProcessMethod == null) {
                continue;
            }

            postProcessId = postProcessMethod.getId();
            if (postProcessMethodIds.contains(postProcessId)) {// already check this post process methods
                continue;
            }
            postProcessMethodIds.add(postProcessId);


            String postProcessCode = postProcessMethod.getCodeText();
            if (isEmpty(postProcessCode)) {
                continue;
            }

            Collection<OutputVariableRep> ovrList = postProcessMethod.getOutputVars();
            if (ovrList == null) {
                continue;
            }
            OutputVariableRep ovr;
            // avoid duplicate output variables
            List<String> addedElements = new CaseInsensitiveList();
            String idStr;

            for (Iterator<OutputVariableRep> ovrI = ovrList.iterator(); ovrI.hasNext(); ) {
                ovr = ovrI.next();
                if (ovr == null || isEmpty(ovr.getName())) {
                    continue;
                }
                idStr = ovr.getName() + '|' + ovr.getRollupType() + '|' + ovr.getCompType() + '|' + ovr.getLabel();
                if (addedElements.contains(idStr)) {
                    continue;
                }
                addedElements.add(idStr);
                ovr.setOutvartype("postvar");
                outvars.add(ovr);
            }
        }
        return outvars;
    }

    protected boolean writeEconomicData(StringBuilder writeInto, StringBuilder sasJobs) {
        // Runs the economic data generator, which writes into a local buffer and directly into
        // sasJobs. Its configuration entries join the shared list whether or not it succeeds; its
        // errors are added one by one to the shared error list and force false; an exception is
        // written as an error comment into the code. The gathered code is appended to writeInto
        // even on failure.
        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        EconSplitGenerator cged = new EconSplitGenerator(getCodeGenContext(), isDebugOn(), hasPreExecutionProgram());
        List<CodeGenError> errors = new ArrayList<>();
        List<ConfigEntry> configs = new ArrayList<>();

        cged.setCodeGenerationErrors(errors);
        cged.setCodeGenConfigs(configs);
        boolean success = false;
        CodeGenError exceptionError = null;
        try {
            success = cged.writeEconomicData(code,
                    sasJobs,
                    getLibrefs().getGeneratedDataLibname(),
                    getLibrefs().getEconomicDataLibname(),
                    getEconDatasets(),
                    getInterval(),
                    getRunAsOfDate(),
                    getMaxHorizons(),
                    getName());
        } catch (Exception e) {
            exceptionError = new CodeGenError(CodeGenErrorType.economicGenericErrors, e, (String) null);
        }

        getCodeGenConfigs().addAll(configs);

        if (errors.size() > 0) {
            CodeGenError error = new CodeGenError(CodeGenErrorType.economicGenericErrors, null, (String) null);
            error.setCauses(errors);
            getCodeGenerationErrors().addAll(errors);
            success = false;
        }

        if (exceptionError != null) {
            writeErrorMsgUserLog(exceptionError, code);
            success = false;
        }

        writeInto.append(code);
        return success;
    }

    // subclass may override this mthod
    protected String generatedModelGroupMappingCode() throws Exception {
        // Generates the product-to-model-group mapping segment. The instrument, counterparty and
        // mitigation name lookups run as arguments inside the try, so their JDBC failures become a
        // loanAndMappingGeneric error like the generator's own; the error comment precedes the
        // generated code in the segment.
        List<CodeGenError> errors = new ArrayList<>();
        LoanProductMappingGenerator cgm = new LoanProductMappingGenerator(getCodeGenContext(), isDebugOn(), hasPreExecutionProgram());
        cgm.setCodeGenerationErrors(errors);
        cgm.setMethodNameMap(getMethodNameMap());

        StringBuilder writeCodeInto =
                new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        ModelGroupMapRep mgmc = getModelGroupMapping();
        ModelGroupMapRep scrMgmc = getScoringModelGroupMapping();
        MitigationMapRep mitigationMap = getMitigationMapping();
        CodeGenError cge = null;
        boolean success = false;
        try {
            success = cgm.generatedModelGroupMappingCode(getEnvFullName(), mgmc, scrMgmc, mitigationMap,
                    getOutputDatasets().getProductGroupMapDS(), getOutputDatasets().getModelGroupToModelMappingDS(),
                    getLibrefs().getGeneratedDataLibname(), getInstrumentVarNames(), getCptyVarNames(),
                    getMitVarNames(), writeCodeInto);
        } catch (Exception e) {
            cge = new CodeGenError(CodeGenErrorType.loanAndMappingGeneric, e, (Object[]) null);
        }

        StringBuilder errorBuffer = new StringBuilder();
        if (cge != null || errors.size() > 0 || !success) {
            if (cge == null) {
                cge = new CodeGenError(CodeGenErrorType.loanAndMappingGeneric, null, (Object[]) null);
            }
            cge.setCauses(errors);
            writeErrorMsgUserLog(cge, errorBuffer);
            errorBuffer.append("\n");
        }

        String modelMappingCode = errorBuffer.toString() +
                (writeCodeInto.toString());

        StringBuilder modelGroupMapping = new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        writeSegment(CodeSegmentType.product_modelgroup_mapping, modelMappingCode, null, modelGroupMapping, null,
                true, false, false);

        return modelGroupMapping.toString();
    }

    public List<String> getCrossClassVarNamesFromRiskEnv() throws Exception {
        // Returns the cached list once built. Otherwise it starts from the portfolio's character
        // cross-class variables, then removes and re-adds the model-defined ones so each appears
        // once, after the portfolio-only names. Example: portfolio [A, B] and models [B, C] give
        // [A, B, C]; portfolio [B, A] also gives [A, B, C].
        if (crossClassVars != null) {
            return crossClassVars;
        }

        crossClassVars = getCharCrossClassVarsFromPortfolio(getPortfolioDatasetName());
        List<String> userDefined = getModelDefinedCCVars();
        if (userDefined != null && userDefined.size() > 0) {
            crossClassVars.removeAll(userDefined);
            crossClassVars.addAll(userDefined);
        }

        return crossClassVars;
    }

    /**
     * Walks the variables of every model in every distinct model group and returns the names of
     * the cross-class ones, each once, ignoring case.
     */
    private List<String> getModelDefinedCCVars() {
        // Only model groups of the regular mapping are walked; scoring model groups are not
        // included.
        List<String> names = new CaseInsensitiveList();
        List<ModelGroupRep> modelGroups = getModelGroups();
        if (modelGroups.size() == 0) {
            return names;
        }

        List<Integer> modelGroupIds = new ArrayList<>();
        ModelGroupRep modelGroup;
        int modelGroupId;
        for (int i = 0; i < modelGroups.size(); i++) {
            modelGroup = modelGroups.get(i);
            if (modelGroup == null) {
                continue;
            }
            modelGroupId = modelGroup.getId();
            if (modelGroupIds.contains(modelGroupId)) {// already seen this model group
                continue;
            }
            modelGroupIds.add(modelGroupId);

            List<ModelGroupModelRep> modelReps = modelGroup.getModelGroupModels();
            if (modelReps == null) {
                continue;
            }

            for (int j = 0; j < modelReps.size(); j++) {
                ModelGroupModelRep mgmr = modelReps.get(j);
                if (mgmr == null) {
                    continue;
                }
                ModelRep rep = mgmr.getModel();
                if (rep == null) {
                    continue;
                }
                List<VariableRep> vars = rep.getVariables();
                if (vars == null) {
                    continue;
                }

                for (int k = 0; k < vars.size(); k++) {
                    VariableRep vr = vars.get(k);
                    if (vr == null) {
                        continue;
                    }

                    String vrname = vr.getName();
                    // The check skips names already collected, all of which are cross-class; a
                    // name met first as a plain variable is still added when a later model marks
                    // it cross-class.
                    if (names.contains(vrname)) {
                        continue;
                    }
                    if (vr.isCrossClass()) {
                        names.add(vrname);
                    }
                }
            }
        }

        return names;
    }

    public List<String> getOutputVarNamesFromRiskEnv() throws Exception {
        // Combines three sources into one list without repeats: output-type names from the risk
        // variable list, EXPOSURE when any regular model group output rolls up as exposure, and
        // scoring output variables read from the scoring read-variable data set. An empty risk
        // variable list returns before the other two sources are consulted.
        CaseInsensitiveList list = new CaseInsensitiveList();
        List<RiskVarTypeEntityRep> riskVars = getRiskVarTypeList();

        if (riskVars == null || riskVars.size() == 0) {
            return list;
        }

        for (int i = 0; i < riskVars.size(); i++) {
            RiskVarTypeEntityRep rep = riskVars.get(i);
            if (rep.getRiskVarType().equals(RiskVarType.output) && !list.contains(rep.getVariableName())) {
                list.add(rep.getVariableName());
            }
        }

        if (hasExposureRollupOutvars(getModelGroupMapping()) && !list.contains("EXPOSURE")) {
            list.add("EXPOSURE");
        }

        // scoring model group output vars
        List<String> scoringOutvarNames = new ArrayList<>();
        VariableUtil prrvg = new VariableUtil();
        scoringOutvarNames = prrvg.getScoringOutVarsFromReadvarsDataset(getSASJDBCConnection(),
                getDirectoryService(), getLibrefs().getGeneratedDataLibname(),
                getOutputDatasets().getScoringOutvarReadVarDS());
        for (String varName : scoringOutvarNames) {
            if (!list.contains(varName)) {
                list.add(varName);
            }
        }

        return list;
    }

    public List<String> getInstrumentVarNames() throws Exception {
        // Builds a SQL union of the variable index lookup for instrument-type variables and the
        // portfolio's instrument lookup, the latter only when the portfolio data set exists. When
        // neither source applies it returns an empty list without caching, so a later call queries
        // again.
        if (instrumentVars != null) {
            return instrumentVars;
        }

        StringBuffer sql = new StringBuffer();
        // getVarIdxLookup returns "" when there is no usable index data set, which decides below
        // whether a union keyword is needed.
        sql.append(getVarIdxLookup("IS_INST_TYPE eq 1"));

        String portName = getPortfolioDatasetName();
        String portLib = getLibrefs().getPortfolioDataLibname();

        if (!isEmpty(portName)) {
            String portds = (isEmpty(portLib) ? "" : portLib + '.') + portName;

            if (getDirectoryService().doesDatasetExist(portds)) {
                if (sql.length() > 0) {
                    sql.append("\n union ");
                }

                sql.append(VariableUtil.getInstrumentLookupSQL(portLib, portName, true));
            }
        }

        if (sql.length() == 0) {
            return new CaseInsensitiveList();
        }

        instrumentVars = new CaseInsensitiveList(getStringsFromDS(sql.toString(), "name"));

        return instrumentVars;
    }

    public List<String> getCptyVarNames() throws Exception {
        // Same pattern over the counterparty read-variable data set and the scoring output
        // read-variable data set in the generated-data library, each used only when it exists.
        if (cptyVars != null) {
            return cptyVars;
        }

        StringBuffer sql = new StringBuffer();

        String midata = getLibrefs().getGeneratedDataLibname();
        String cptyReadVarsName = getOutputDatasets().getCptyReadVarDS();
        String scoringOutputReadVarsName = getOutputDatasets().getScoringOutvarReadVarDS();

        if (!isEmpty(cptyReadVarsName)) {
            String cptyReadVarsDS = (isEmpty(midata) ? "" : midata + '.') + cptyReadVarsName;

            if (getDirectoryService().doesDatasetExist(cptyReadVarsDS)) {
                sql.append(VariableUtil.getCptyLookupSQL(midata, cptyReadVarsName));
            }
        }

        if (!isEmpty(scoringOutputReadVarsName)) {
            String scoringOutputReadVarsDS = (isEmpty(midata) ? "" : midata + '.') + scoringOutputReadVarsName;

            if (getDirectoryService().doesDatasetExist(scoringOutputReadVarsDS)) {
                if (sql.length() > 0) {
                    sql.append("\n union ");
                }
                sql.append(VariableUtil.getCptyLookupSQL(midata, scoringOutputReadVarsName));
            }
        }

        if (sql.length() == 0) {
            return new CaseInsensitiveList();
        }

        cptyVars = new CaseInsensitiveList(getStringsFromDS(sql.toString(), "name"));

        return cptyVars;
    }

    public List<String> getMitVarNames() throws Exception {
        // Same pattern with the mitigation read-variable data set as the only source.
        if (mitVars != null) {
            return mitVars;
        }

        StringBuffer sql = new StringBuffer();

        String mipDataLib = getLibrefs().getGeneratedDataLibname();
        String mitReadVarsName = getOutputDatasets().getMitReadVarDS();

        if (!isEmpty(mitReadVarsName)) {
            String mitReadVarsDS = (isEmpty(mipDataLib) ? "" : mipDataLib + '.') + mitReadVarsName;

            if (getDirectoryService().doesDatasetExist(mitReadVarsDS)) {
                sql.append(VariableUtil.getMitLookupSQL(mipDataLib, mitReadVarsName));
            }
        }

        if (sql.length() == 0) {
            return new CaseInsensitiveList();
        }

        mitVars = new CaseInsensitiveList(getStringsFromDS(sql.toString(), "name"));
        return mitVars;
    }

    @Override
    protected String listToString(List<String> names) {
        String s = Arrays.toString(names.toArray());
        s = s.replace(',', ' ');
        s = s.replace('[', ' ');
        s = s.replace(']', ' ');
        s = s.replace("  ", " ");
        return s.trim();
    }

    protected String getVarIdxLookup(String condition) throws Exception {
        // Returns a select of non-system names from the variable index data set in the output
        // library, or "" when the index is not named or does not exist. A condition gets " and "
        // appended so it joins the IS_SYSTEM test; "IS_INST_TYPE eq 1" yields "where IS_INST_TYPE
        // eq 1 and  IS_SYSTEM ne 1".
        if (!isEmpty(condition)) {
            condition = condition + " and ";
        }

        String tableNm = getVarIndexDS();
        if (!isEmpty(tableNm)) {
            tableNm = getLibrefs().getOutputLibname() + '.' + tableNm;

            if (getDirectoryService().doesDatasetExist(tableNm)) {
                return String.format(
                        "select name from %s where %s IS_SYSTEM ne 1 \n", tableNm, condition);
            }
        }

        return "";
    }

    protected void submitSASCode(String code) throws Exception {
        // Submits the code through the workspace service and copies the session log into the user
        // log in finally, so the log is kept even when submission fails; a failure while copying
        // the log is ignored and the submission's own exception still propagates.
        WorkspaceServiceInterface workspace = getCodeGenContext().getWorkspaceServiceInterface();
        SubmitSASHelper sh = new SubmitSASHelper(workspace, code);
        try {
            sh.submitSASCode();

        } finally {
            try {
                sh.writeLogs(getCGUserLog());
            } catch (Exception e) {
                // ignore log write failures, job will fail with exception thrown by submitSASCode call
            }
        }
    }

    protected void recordConfigArguments() {
        // Records the run's inputs in the configuration summary: fixed entries for names, data
        // sets, interval, date, locale and scenario registration, plus horizon, programs, mappings
        // and methods when present. Any exception is logged on the server only, so a failed record
        // never stops generation.
        try {

            ConfigEntry[] config = new ConfigEntry[] {
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_NAME, getName(), getSpec().getModelingSystemName(),
                            getSpec()
                                    .getModelingSystemVersion()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_PORTFOLIO_NM,
                            getLibrefs().getPortfolioDataLibname(),
                            getPortfolioDatasetName()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_ECON_NAME,
                            getLibrefs().getEconomicDataLibname(),
                            getEconDatasets().getOriginalDatasetName()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_INTERVAL,
                            getInterval()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_RUN_AS_DATE,
                            String.valueOf(getRunAsOfDate())),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_ECON_SIM_NM,
                            getLibrefs().getEconSimulationDataLibname(),
                            getEconSimulationDatasetName()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_COUNTERPARTY_NM,
                            getLibrefs().getCounterpartyDataLibname(),
                            getCounterpartyDatasetName()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_MITIGATION_DATA_NM,
                            getLibrefs().getMitigatinDataLibname(),
                            getMitigationDatasetName()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_CASHFLOW_NM,
                            getLibrefs().getCashflowDataLibname(),
                            getCashflowDatasetName()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_USER_LOCALE, SessionUtils.getSessionLocale().toString()),
                    new ConfigEntry(ConfigEntryKeys.REGISTER_SCENARIOS, getSpec().isRegisterScenarios().toString())
            };

            List<ConfigEntry> entries = new ArrayList<>();
            entries.addAll(Arrays.asList(config));

            // A horizon entry is written only for a positive maximum.
            if (getMaxHorizons() > 0) {
                entries.add(new ConfigEntry(ConfigEntryKeys.RUN_INST_HORIZON, Integer.valueOf(getMaxHorizons())));
            }

            if (hasPreExecutionProgram()) {
                MipProgramRep preExecPrgm = getSpec().getPreExecutionProgram();
                if (preExecPrgm != null) {
                    entries.add(
                            new ConfigEntry(ConfigEntryKeys.RUN_INST_PRE_EXEC_PGRM, preExecPrgm.getName(),
                                    preExecPrgm.getModelingSystemNameForCodeGen(),
                                    preExecPrgm.getModelingSystemVersionForCodeGen()));
                }
            }

            if (!isEmpty(getModelGroupMappingName())) {
                entries.add(
                        new ConfigEntry(ConfigEntryKeys.RUN_INST_MODEL_GROUP_MAPPING_NM, getModelGroupMappingName(),
                                getModelGroupMapping().getModelingSystemNameForCodeGen(),
                                getModelGroupMapping().getModelingSystemVersionForCodeGen()));
            }

            if (!isEmpty(getScoringModelGroupMappingName())) {
                entries.add(
                        new ConfigEntry(ConfigEntryKeys.RUN_INST_SCORING_MODEL_GROUP_MAPPING_NM, getScoringModelGroupMappingName(),
                                getScoringModelGroupMapping().getModelingSystemNameForCodeGen(),
                                getScoringModelGroupMapping().getModelingSystemVersionForCodeGen()));
            }

            if (!isEmpty(getMitigationMapName())) {
                entries.add(
                        new ConfigEntry(ConfigEntryKeys.RUN_INST_MITIGATION_MAP_NM, getMitigationMapName(),
                                getMitigationMapping().getModelingSystemNameForCodeGen(),
                                getMitigationMapping().getModelingSystemVersionForCodeGen()));
            }

            // One entry per non-null post-process method, in list order.
            if (getPostprocessMethods() != null) {
                for (MipProgramRep postProcessMethod : getPostprocessMethods()) {
                    if (postProcessMethod == null) {
                        continue;
                    }
                    entries.add(
                            new ConfigEntry(ConfigEntryKeys.RUN_INST_POSTPROCESS, postProcessMethod.getName(),
                                    postProcessMethod.getModelingSystemNameForCodeGen(),
                                    postProcessMethod.getModelingSystemVersionForCodeGen()));
                }

            }

            if (hasPostExecutionProgram()) {
                MipProgramRep postExecPrgm = getSpec().getPostExecutionProgram();
                if (postExecPrgm != null) {
                    entries.add(
                            new ConfigEntry(ConfigEntryKeys.RUN_INST_POST_EXEC_PGRM, postExecPrgm.getName(),
                                    postExecPrgm.getModelingSystemNameForCodeGen(),
                                    postExecPrgm.getModelingSystemVersionForCodeGen()));
                }
            }

            // toArray fills the presized array, so its length matches the entry count.
            config = new ConfigEntry[entries.size()];
            config = entries.toArray(config);

            recordConfigDataSummary(CodeGenSteps.cgConfigInputData.getMessage(), config);
        } catch (Exception e) {
            log.error("Config data failed to write. " + e.getMessage(), e);
        }

    }

    @Override
    public ConfigEntityWriter getConfigEntityWriter() {
        return new ConfigEntityWriter(getCGUserLog(), getSASJDBCConnection(),
                getLibrefs().getOutputLibname() + "." + getOutputDatasets().getExecConfigSummaryDS());
    }

    private List<String> getStringsFromDS(String sql, String column) throws Exception {
        // Runs the query and returns the trimmed values of one column, dropping repeats through a
        // CaseInsensitiveList and keeping first-seen order. The result set is closed quietly and a
        // statement close failure is logged; query errors propagate.
        if (isEmpty(sql)) {
            return new ArrayList<>();
        }

        Statement stmt = null;
        ResultSet rs = null;
        String varname;

        List<String> values = new CaseInsensitiveList();
        try {
            stmt =
                    getSASJDBCConnection().createStatement();
            rs = JdbcHelper.submitQuery(stmt, sql);

            while (rs.next()) {
                varname = rs.getString(column).trim();
                if (!values.contains(varname)) {
                    values.add(varname);
                }
            }
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception w) {
                }
            }
            try {
                stmt.close();
            } catch (Exception w) {
                log.error(JDBC_STATEMENT_CLOSE_LOGMSG + w.getMessage(), w);
            }
        }

        return values;
    }

    protected void generateTransmatProcRiskCode(StringBuilder sasCode, StringBuilder errors) {
        // Scoring groups are processed before regular ones, and both share the list of emitted
        // statements and the name map, so a statement already produced for a scoring group is not
        // repeated. The collision check runs once across both.
        List<String> generatedTransmatStmts = new CaseInsensitiveList();
        Map<String, List<ModelTransitionMatrixRep>> transmatMap = new HashMap<>();

        generateTransmatProcRiskCode(sasCode, getScoringModelGroups(), generatedTransmatStmts, transmatMap);
        generateTransmatProcRiskCode(sasCode, getModelGroups(), generatedTransmatStmts, transmatMap);

        hasTransmatDefinitionCollision(transmatMap, errors);
    }

    protected void generateTransmatProcRiskCode(StringBuilder sasCode, List<ModelGroupRep> modelGroups,
            List<String> generatedTransmatStmts, Map<String, List<ModelTransitionMatrixRep>> transmatMap) {
        getCGUserLog().info(CodeGenSteps.cgEnvTransmat.getMessage());

        if (modelGroups == null || modelGroups.size() == 0) {
            return;
        }

        int numModelGroups = modelGroups.size();
        StringBuilder mycode = new StringBuilder(140 * numModelGroups);

        Set<Integer> modelGroupIds = new HashSet<>();
        int modelGroupId;
        for (ModelGroupRep modelGroup : modelGroups) {
            if (modelGroup == null) {
                continue;
            }
            modelGroupId = modelGroup.getId();
            // Set.add returns false for an id already seen, which skips the repeated group.
            if (modelGroupIds.add(modelGroupId)) {
                List<ModelTransitionMatrixRep> matricies = modelGroup.getTransitionMatrices();
                if (matricies == null || matricies.size() == 0) {
                    continue;
                }

                String transmatIndent = "      ";
                String wrapStatesIndent = transmatIndent + "   ";
                mycode.ensureCapacity(matricies.size() * 80);

                for (int i = 0; i < matricies.size(); i++) {
                    ModelTransitionMatrixRep tmr = matricies.get(i);
                    String name = tmr.getName();
                    List<String> states = tmr.getToStates();
                    if (states == null || states.size() == 0) {
                        continue;
                    }

                    // Continuation lines of the formatted states get nine spaces, three deeper
                    // than the statement itself.
                    String statesStr = formatString(states).replace("\n", "\n" + wrapStatesIndent);
                    if (isEmpty(statesStr)) {
                        continue;
                    }

                    // Example: matrix RATING whose states format to S gives "      transmat RATING
                    // type=model states=(S) CDF=mip_cdf_normal INVCDF=mip_inv_normal;\n".
                    String codeline =
                            transmatIndent + String.format(
                                    "transmat %s type=model states=(%s) %s;\n", name, statesStr,
                                    "CDF=mip_cdf_normal INVCDF=mip_inv_normal");

                    if (!generatedTransmatStmts.contains(codeline)) {
                        mycode.append(codeline);
                        generatedTransmatStmts.add(codeline);

                        // Only newly emitted statements are filed, so two entries under one name
                        // mean their statements differed.
                        List<ModelTransitionMatrixRep> matricesUnderThisName = transmatMap.get(name);
                        if (matricesUnderThisName == null) {
                            matricesUnderThisName = new ArrayList<>();
                            transmatMap.put(name, matricesUnderThisName);
                        }
                        matricesUnderThisName.add(tmr);
                    }
                }
            }
        }

        if (mycode.length() > 0) {
            sasCode.append(mycode.toString());
        }
    }

    protected Boolean hasTransmatDefinitionCollision(Map<String, List<ModelTransitionMatrixRep>> transmatMap,
            StringBuilder errors) {
        for (List<ModelTransitionMatrixRep> matricies : transmatMap.values()) {
            if (matricies.size() > 1) {
                ModelTransitionMatrixRep matrix0 = matricies.get(0);

                for (int i = 1; i < matricies.size(); i++) {
                    ModelTransitionMatrixRep matrixI = matricies.get(i);
                    if (!matrix0.toString().equalsIgnoreCase(matrixI.toString())) {
                        writeErrorMsgUserLog(CodeGenErrorType.transmatDefinitionConflict, errors, null, matrix0.getName());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // subclass can override
    public String getPortfolioProductKey(List<CodeGenError> errorList) {
        // Returns the cached key when set. Otherwise it looks up the product variable of the
        // portfolio data set and caches it; on failure it builds a productKeyRetrieveError, adds
        // it to errorList when given or writes it to the user log otherwise, and returns null
        // without caching.
        if (!isEmpty(portfolioProductKey)) {
            return portfolioProductKey;
        }

        String portfolioDatasetName = getPortfolioDatasetName();
        String tag = CodeGenSteps.cgPortfolioKeyRetrieve.getMessage();
        writeInfoMsgUserLog(tag, null);

        try {
            portfolioProductKey = getPortfolioProductVar(portfolioDatasetName);

            String msg = CodeGenSteps.cgPortfolioKeyRetrieveSuccess.getMessage(portfolioProductKey, portfolioDatasetName);
            writeInfoMsgUserLog(msg, null);
        } catch (Exception e) {
            CodeGenError cge = new CodeGenError(CodeGenErrorType.productKeyRetrieveError, e,
                    new Object[] { portfolioDatasetName });
            cge.setSecondaryMessage(e.getMessage());
            if (errorList != null) {
                errorList.add(cge);
            } else {
                writeErrorMsgUserLog(cge, null);
            }

            return null;
        }
        return portfolioProductKey;
    }

    public void setPortfolioProductKey(String portfolioProductKey) {
        this.portfolioProductKey = portfolioProductKey;
    }

    public boolean generateMFile() {
        // The property must be exactly "TRUE"; "true" or an unset property, which defaults to
        // "FALSE", give false.
        String v = System.getProperty("code_gen.print.to.file", "FALSE");
        if (v == null || v.trim().length() == 0) {
            return false;
        }
        return v.equals("TRUE");
    }

    protected CodeSegmentFileHelper getCodeFileWriter() throws Exception {
        // Created on first call with the output code section directory and the segment macro
        // variable name; later calls return the same helper.
        if (codeFileWriter == null) {
            OutputLocation outLocation = getOutputDirectories();
            codeFileWriter = new CodeSegmentFileHelper(getCodeGenContext(), isDebugOn(), hasPreExecutionProgram(),
                    getOutputDirectories().getOutputCodeSectionDirPath(), getMacroCodeSegmentOutputDirVar(),
                    outLocation.getOutputCodeSectionDirPath());
        }
        return codeFileWriter;

    }

    protected CodeSegmentFile writeSegment(CodeSegmentType segmentType, String segmentCode, String appendToFileName,
            StringBuilder fullTextProgramCode, StringBuilder includesOnlyProgramCode, boolean headersEnabled, boolean includeInMain,
            boolean headerInInclude) throws Exception {
        // The helper is told whether any error had been recorded up to this call; errors recorded
        // by later steps do not affect segments already written.
        List<CodeGenError> errors = getCodeGenerationErrors();
        boolean containsErrors = (errors != null && errors.size() > 0);

        return getCodeFileWriter()
                .writeSegment(segmentType, segmentCode, appendToFileName, fullTextProgramCode, includesOnlyProgramCode,
                        headersEnabled, includeInMain, headerInInclude,
                        containsErrors);
    }

    protected CodeSegmentFile writeSegment(CodeSegmentType segmentType, String segmentCode, StringBuilder fullTextProgramCode,
            StringBuilder includesOnlyProgramCode) throws Exception {
        // Shorthand with headers on and both include flags off.
        return writeSegment(segmentType, segmentCode, null, fullTextProgramCode, includesOnlyProgramCode, true, false, false);
    }

    protected String generateStatusMacroCode(CodeExecutionStepType step, boolean hasErrors) {
        // Each call uses a new status macro helper.
        CodeGenStatusMacroHelper statusHelper = new CodeGenStatusMacroHelper();
        return statusHelper.generateStatusMacroCode(step, hasErrors);
    }

    protected String generateStatusMacroCode(CodeExecutionStepType step) {
        // The error state is read at call time, so callers placed later see more of the recorded
        // errors.
        List<CodeGenError> errors = getCodeGenerationErrors();
        boolean hasErrors = (errors != null && errors.size() > 0);
        return generateStatusMacroCode(step, hasErrors);
    }

    public String getMacroCodeSegmentOutputDirVar() {
        return macroCodeSegmentOutputDirVar;
    }

    public void setMacroCodeSegmentOutputDirVar(String macroCodeSegmentOutputDirVar) {
        this.macroCodeSegmentOutputDirVar = macroCodeSegmentOutputDirVar;
    }

    // subclass can override this method
    protected String generateCompleteStatusMacroCode() {
        // Called last in createCode, so the completed status reflects errors from every earlier
        // step.
        return generateStatusMacroCode(CodeExecutionStepType.completed);
    }

    // subclass can override
    protected String generateMitigationMethodCode() throws Exception {
        // Returns "" without writing a segment when no mitigation methods are configured.
        // Otherwise the generator's code, preceded by any error comment, has every line after the
        // first indented by three spaces and is written as a mitigation segment with the
        // include-in-main flag on.
        List<CodeGenError> errors = new ArrayList<>();
        List<MipProgramRep> mitigationMethods = getMitigationMethods();
        if (mitigationMethods == null || mitigationMethods.size() == 0) {
            return "";
        }

        RiskMethodGenerator rmg = new RiskMethodGenerator(getCodeGenContext(), isDebugOn(), hasPreExecutionProgram(),
                RiskMethodGenerator.RiskMethodKind.mitigate);
        rmg.setCodeGenerationErrors(errors);
        rmg.setMethodNameMap(getMethodNameMap());

        StringBuilder writeCodeInto =
                new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        CodeGenError cge = null;
        boolean success = false;
        try {
            success = rmg.generatedRiskMethodCode(getEnvFullName(), mitigationMethods, writeCodeInto);
        } catch (Exception e) {
            cge = new CodeGenError(CodeGenErrorType.mitigationMethodGeneric, e, (Object[]) null);
        }

        StringBuilder errorBuffer = new StringBuilder();
        if (!success || cge != null || errors.size() > 0) {
            if (cge == null) {
                cge = new CodeGenError(CodeGenErrorType.mitigationMethodGeneric, null, (Object[]) null);
            }
            cge.setCauses(errors);
            writeErrorMsgUserLog(cge, errorBuffer);
            errorBuffer.append("\n");
        }

        String mitigationMethodCode = errorBuffer.toString() + (writeCodeInto.toString());
        mitigationMethodCode = mitigationMethodCode.replace("\n", "\n   ");
        StringBuilder mitigationMethod = new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        writeSegment(CodeSegmentType.mitigation_code, mitigationMethodCode, null, mitigationMethod, null, true, true, false);

        return correctIndent(mitigationMethod.toString());
    }

    // subclass can override
    protected String generatePostprocessMethodCode() throws Exception {
        // Same flow as generateMitigationMethodCode for post-process methods, with a postvar
        // generator and a copy of the method list. postProcessMethodNames is set from the
        // generator's method names even when it reported errors, which lets the project code list
        // them.
        List<CodeGenError> errors = new ArrayList<>();
        List<MipProgramRep> postProcessMethods = getPostprocessMethods();
        if (postProcessMethods == null || postProcessMethods.size() == 0) {
            return "";
        }

        RiskMethodGenerator rmg = new RiskMethodGenerator(getCodeGenContext(), isDebugOn(), hasPreExecutionProgram(),
                RiskMethodGenerator.RiskMethodKind.postvar);
        rmg.setCodeGenerationErrors(errors);
        rmg.setMethodNameMap(getMethodNameMap());

        StringBuilder writeCodeInto =
                new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        CodeGenError cge = null;
        boolean success = false;
        List<MipProgramRep> mipPrograms = new ArrayList<>();
        mipPrograms.addAll(postProcessMethods);
        try {
            success = rmg.generatedRiskMethodCode(getEnvFullName(), mipPrograms, writeCodeInto);
        } catch (Exception e) {
            cge = new CodeGenError(CodeGenErrorType.postprocessMethodGeneric, e, (Object[]) null);
        }

        StringBuilder errorBuffer = new StringBuilder();
        if (!success || cge != null || errors.size() > 0) {
            if (cge == null) {
                cge = new CodeGenError(CodeGenErrorType.postprocessMethodGeneric, null, (Object[]) null);
            }
            cge.setCauses(errors);
            writeErrorMsgUserLog(cge, errorBuffer);
            errorBuffer.append("\n");
        }

        String postprocessMethodCode = errorBuffer.toString() + (writeCodeInto.toString());
        postprocessMethodCode = postprocessMethodCode.replace("\n", "\n   ");

        // Example: method names m1 and m2 give "m1 m2".
        postProcessMethodNames = StringUtils.join(rmg.getRiskMethodNames(), " ");

        StringBuilder postprocessMethod = new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        writeSegment(CodeSegmentType.postprocess_code, postprocessMethodCode, null, postprocessMethod, null, true, true, false);

        return correctIndent(postprocessMethod.toString());
    }

    // subclass can override
    protected String generatedProjectCode() throws Exception {
        // Returns "" when there is no project definition, so no segment is written.
        Logger clog = getCGUserLog();
        clog.info(Character.valueOf('\n'));
        clog.info("\n\n" + CodeGenSteps.cgEnvProject.getMessage());

        String project_risk_code = generatedProjectDefineCode();

        if (isEmpty(project_risk_code)) {
            return "";
        }

        StringBuilder riskProjectSetup = new StringBuilder(INITIAL_BUFFER_CAPACITY);

        writeSegment(CodeSegmentType.project_define_code, project_risk_code, null, riskProjectSetup, null, true, false, false);

        return correctIndent(riskProjectSetup.toString());
    }

    // subclass can override this
    protected String generateSimulationProcRiskCode() {
        // Hook for simulation statements; a non-empty result adds an analysis statement to the
        // project definition.
        return "";
    }

    // subclass can override this
    protected String generatePostProcessMethodProjectCode() {

        // Empty when no post-process method names were set, so no postvarmethods statement is
        // added.
        if (isEmpty(postProcessMethodNames)) {
            return "";
        }

        return Message.format("postvarmethods = ( {0} )", postProcessMethodNames);
    }

    protected String generatedProjectDefineCode() throws Exception {

        String simulationProcRiskCode = generateSimulationProcRiskCode();
        String simulationProcRiskCodeTrim = simulationProcRiskCode.trim();
        String postProcessProcRiskCode = generatePostProcessMethodProjectCode();
        String postProcessProcRiskCodeTrim = postProcessProcRiskCode.trim();

        if (isEmpty(simulationProcRiskCodeTrim) && isEmpty(postProcessProcRiskCodeTrim)) {
            return "";
        }

        if (!isEmpty(simulationProcRiskCodeTrim)) {
            simulationProcRiskCode += "\n";
        }

        StringBuilder projectDefineCode = new StringBuilder(INITIAL_BUFFER_CAPACITY);
        String projectStmtIndent = "\n         ";
        projectDefineCode.append("\n      " + Message.format("project {0}", "mipProject"));
        projectDefineCode.append(projectStmtIndent +
                Message.format("projectmethods = {0}", "base_project"));
        if (!isEmpty(postProcessProcRiskCodeTrim)) {
            projectDefineCode.append(projectStmtIndent + postProcessProcRiskCode);
        }
        if (!isEmpty(simulationProcRiskCodeTrim)) {
            projectDefineCode.append(projectStmtIndent +
                    Message.format("analysis = {0}", "mimp_sim"));
        }

        projectDefineCode.append(projectStmtIndent + ";\n");

        StringBuilder projectRiskCode = new StringBuilder(INITIAL_BUFFER_CAPACITY);

        generateEnvStatement(projectRiskCode, simulationProcRiskCode + projectDefineCode.toString(), false, null);

        return projectRiskCode.toString();
    }

    // subclass can override this
    protected String generatePostExecutionProgramCode(StringBuilder code) throws Exception {

        // Builds the post-execution program: its own header, any error comment, the main program's
        // init code, the grid option setup, a section header with the program name, modeling
        // system and description, then the formatted program code. An exception while getting the
        // header or code is turned into a user error instead of propagating.
        Logger clog = getCGUserLog();
        clog.info(Character.valueOf('\n'));
        clog.info("\n\n" + CodeGenSteps.cgPostExecutionProgram.getMessage());

        CodeGenError codeGenError = null;
        String header = null;
        String postExecCode = null;
        try {
            header = generatePostExecutionCodeHeaderHeader();
            postExecCode = formatCode(getpPostExecutionProgramCode());
        } catch (Exception e) {
            codeGenError = new CodeGenError(CodeGenErrorType.postExecutionProgramCodeGenFailed, e, (String) null);
        }

        StringBuilder errorBuffer = new StringBuilder();
        if (codeGenError != null) {
            writeErrorMsgUserLog(codeGenError, errorBuffer);
            errorBuffer.append("\n");
        }

        // Exceptions from the grid generator are caught inside this call; its errors are written
        // into its header text.
        String gridInit = generateHPRiskGridInit();
        StringBuilder segmentHeaderTxt = new StringBuilder();
        segmentHeaderTxt.append(MessageFormat.format(
                Messages.getString("code_gen.piece.label.postExecutionProgram.fmt.txt"), getPostExecutionProgramName()));

        if (!isEmpty(getPostExecutionProgram().getModelingSystemNameForCodeGen())) {
            segmentHeaderTxt.append("\n");
            segmentHeaderTxt.append(MessageFormat.format(
                    Messages.getString("ModelingSystem.header.sas.fmt.txt"),
                    getPostExecutionProgram().getModelingSystemNameForCodeGen(),
                    getPostExecutionProgram().getModelingSystemVersionForCodeGen()));
        }

        String desc = getPostExecutionProgram().getDescription();
        if (!isEmpty(desc)) {
            desc = desc.replaceAll("(/\\*|\\*/)", "\\*");
            segmentHeaderTxt.append("\n");
            segmentHeaderTxt.append(MessageFormat.format(
                    Messages.getString("Description.header.sas.fmt.txt"), desc));
        }

        String postExecProgramSegmentHeader = formatAsMacroSectionComment(segmentHeaderTxt.toString());

        code.append(header);
        code.append(errorBuffer.toString());
        // Reuses the init code kept by createCode, so the post-execution program repeats the macro
        // variable and libref setup; it is null if createCode never reached that step.
        code.append(initCode);
        code.append(correctIndent(gridInit));
        code.append(postExecProgramSegmentHeader);
        code.append(postExecCode);

        return code.toString();
    }

    protected String generatePostExecutionCodeHeaderHeader() throws Exception {
        // Formats the post-execution header text as a section comment; failures are logged for the
        // user and rethrown.
        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgPostExecutionProgramHeader.getMessage());

        try {
            StringBuilder heading = new StringBuilder(INITIAL_BUFFER_CAPACITY);
            heading.append(getPostExecutionCodeHeaderText());
            String header = formatAsMacroSectionComment(heading.toString());
            return header;
        } catch (Exception e) {
            clog.error(CodeGenSteps.cgPostExecutionProgramHeader.getFailureMessage(), e);
            throw e;
        }

    }

    protected String getPostExecutionCodeHeaderText() throws Exception {
        // Three parts, each on its own line: job, user and time; the run's modeling system when
        // named; the post-execution program name.
        StringBuilder header = new StringBuilder();
        String format = Messages.getString("code_gen.postExecutionProgram.header.fmt.txt");
        String jobName = getName();
        String user = RiskSessionHolder.getSession().getUser().getDisplayName();
        String dateTimeStr = SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG,
                RiskSessionHolder.getSession().getLocale()).format(new Date());

        header.append(Message.format(format, new Object[] { jobName, user, dateTimeStr }));

        if (!isEmpty(getSpec().getModelingSystemName())) {
            format = Messages.getString("code_gen.program.modelingSystem.header.fmt.txt");
            header.append("\n");
            header.append(Message.format(format, new Object[] { getSpec().getModelingSystemName(),
                    getSpec().getModelingSystemVersion() }));
        }

        format = Messages.getString("code_gen.postExecutionProgram.header.details.fmt.txt");
        String postExecutionProgramName = getPostExecutionProgramName();
        header.append("\n");
        header.append(Message.format(format, new Object[] { postExecutionProgramName }));
        return header.toString();
    }

    protected boolean removeBaseVarsFromReadvars(StringBuilder sasJobs) {
        // Appends to sasJobs a call to the macro that removes base-environment variables from the
        // run's read data sets, passing the lists filled by the environment step and the base data
        // set names, each "" when not configured. It always returns true.
        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgRemoveBaseVarsFromReadvars.getMessage());

        String outputDataLibname = getLibrefs().getGeneratedDataLibname();

        // baseVarFullDS
        String baseVar = getOutputDatasets().getBaseEnvReadVarsDS();
        String baseVarFullDS = "";
        if (!isEmpty(baseVar)) {
            baseVarFullDS = outputDataLibname + "." + baseVar;
        }

        // baseRefFullDS
        String baseRef = getOutputDatasets().getBaseEnvReadRefsDS();
        String baseRefFullDS = "";
        if (!isEmpty(baseRef)) {
            baseRefFullDS = outputDataLibname + "." + baseRef;
        }

        // baseArrayFullDS
        String baseArray = getOutputDatasets().getBaseEnvReadArraysDS();
        String baseArrayFullDS = "";
        if (!isEmpty(baseArray)) {
            baseArrayFullDS = outputDataLibname + "." + baseArray;
        }

        String envName = getEnvFullNameForVarsCheck();

        // Example: with two readvars data sets the list argument reads " lib.a lib.b", keeping its
        // leading space.
        String sascode = "   %rskmimpl_readvar_rm_baseenv_vars(\n" +
                "       rskmimpl_base_env=" + envName + ",\n" +
                "       rskmimpl_readvars_ds_list=" + readvarsDSList + ",\n" +
                "       rskmimpl_readrefs_ds_list=" + readrefsDSList + ",\n" +
                "       rskmimpl_readvars_base=" + baseVarFullDS + ",\n" +
                "       rskmimpl_readrefs_base=" + baseRefFullDS + ",\n" +
                "       rskmimpl_readarrays_base=" + baseArrayFullDS + ");\n";

        sasJobs.append("\n" + sascode);

        return true;
    }

    // subclass can override this method by returing null or ""
    protected String generateCashFlowDefinitionCode() {
        // Returns "" when no cash-flow data set is named. Otherwise it emits a marketdata
        // statement for the data set and a scenariocf object over it, adding a leglist only when
        // the data set has legs, for example " leglist=(L1 L2)". A failure is written as an error
        // comment into the returned code instead of propagating.
        String cashflowDataName = getCashflowDatasetName();
        if (isEmpty(cashflowDataName)) {
            return "";
        }

        Logger clog = getCGUserLog();
        clog.info('\n' + CodeGenSteps.cgCashFlowData.getMessage());
        StringBuilder code = new StringBuilder();
        String cashflowDataStmtIndent = "      ";
        try {
            List<String> cashflowLegs = getDirectoryService().getCashflowLegList(cashflowDataName);
            String cashflowDataLibName = getLibrefs().getCashflowDataLibname();
            String defineCashflowData = String.format("marketdata cfdata type=scenario_cf file=%s.%s;\n",
                    cashflowDataLibName,
                    getCashflowDatasetName());
            String legListStmt = cashflowLegs.size() > 0 ? String.format(" leglist=(%s)",
                    StringUtils.join(cashflowLegs, ' ')) : "";
            String defineCashflowObj = "scenariocf scenario_cashflow data=cfdata" + legListStmt + " novalue;\n";

            code.append(cashflowDataStmtIndent);
            code.append(defineCashflowData);
            code.append(cashflowDataStmtIndent);
            code.append(defineCashflowObj);
        } catch (Exception e) {
            CodeGenError codeGenError = new CodeGenError(CodeGenErrorType.defineCashflowObjectFailed, e);
            writeErrorMsgUserLog(codeGenError, code);
        }
        return code.toString();
    }

    protected boolean hasExposureRollupOutvars(ModelGroupMapRep mgmr) {
        // True when any output variable of the mapping's model groups has the exposure rollup
        // type; false for a null mapping, no entries or no output variables.
        if (mgmr == null) {
            return false;
        }

        Collection<ProductModelGroupRep> pmg = mgmr.getMapEntries();
        if (pmg == null || pmg.size() == 0) {
            return false;
        }

        List<OutputVariableRep> outvars = getOutputVarListFromModelGroup(pmg);
        if (outvars.size() == 0) {
            return false;
        }

        for (OutputVariableRep outvar : outvars) {
            if (OutVarRollUpType.exposure == outvar.getRollupType()) {
                return true;
            }
        }

        return false;
    }

    // subclass may override this.
    public String generateHPRiskGridInit() {
        // Returns a section header followed by the grid option setup from the grid generator. A
        // generator exception, a false result or recorded errors add one error comment right after
        // the header; the exception is caught and logged on the server.
        List<CodeGenError> errors = new ArrayList<>();
        StringBuilder code = new StringBuilder(INITIAL_BUFFER_CAPACITY);
        String header = formatAsMacroSectionComment(Messages.getString("code_gen.program.initHPRiskGridOptions.txt"));
        Exception w = null;
        boolean success = false;

        try {
            HPRiskGeneratorWLua cg = new HPRiskGeneratorWLua(getCodeGenContext(), null, isDebugOn(),
                    hasPreExecutionProgram());
            cg.setCodeGenerationErrors(errors);

            success = cg.generateHPRiskGridInit(code, null);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            w = e;
        }

        StringBuilder errorBuffer = new StringBuilder();

        if (!success || errors.size() > 0 || w != null) {
            log.error("A failure occured while invoking LUA module to generate the code to set up HPRisk grid options.");
            CodeGenError error = new CodeGenError(CodeGenErrorType.hpRiskGridInitCodeGenFailed, w, (String) null);
            error.setCauses(errors);
            writeErrorMsgUserLog(error, errorBuffer);
            header += errorBuffer.toString() + '\n';
        }

        return header + code.toString();
    }

    /**
     * Hook called only after a successful main-program write; empty here.
     */
    protected void writeRunItMacroCode() throws RunInstanceCodeGenException {

    }

    protected void getPreExecutionProgramCode(StringBuilder sasJobs) throws Exception {
        // Does nothing without a pre-execution program. Otherwise it writes the program as its own
        // segment, named after the program, and appends the formatted result to sasJobs rather
        // than to the main program.
        if (!hasPreExecutionProgram()) {
            return;
        }

        getCGUserLog().info(Character.valueOf('\n'));
        getCGUserLog().info(CodeGenSteps.cgPreExecPrgm.getMessage());

        StringBuilder preExecCode = new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        writeSegment(CodeSegmentType.pre_execution_program,
                getPreExecutionProgramCode(),
                getSpec().getPreExecutionProgramName(),
                preExecCode,
                null,
                true, false, false);

        sasJobs.append(formatCode(preExecCode.toString()));
        sasJobs.append("\n");
    }

    protected String getAcutalCubeNameWithMacroVarReplace() {
        // Built once from the cube name with "._actual" appended; an empty cached value is rebuilt
        // on the next call.
        if (isEmpty(acutalCubeName)) {
            acutalCubeName = getCubeNameWithMacroVarReplace() + "._actual";
        }

        return acutalCubeName;
    }

    public GridConfigurationService getGridConfigurationService() {
        return gridConfigurationService;
    }

    public void setGridConfigurationService(GridConfigurationService gridConfigurationService) {
        this.gridConfigurationService = gridConfigurationService;
    }

    // subclass may overrirde
    protected String generateBackTestingCode() throws Exception {
        // Returns "" when no actual data set is named. Otherwise it fills the back-testing macro
        // call with the data set, source cube, result cube name and directory, grid prefix, the
        // fixed result set name "actual" and the currency, then sets the source cube macro
        // variable to the result cube file path.
        String actualDataName = getActualDataName();
        if (isEmpty(actualDataName)) {
            return "";
        }

        Logger clog = getCGUserLog();
        clog.info(Character.valueOf('\n'));
        clog.info(CodeGenSteps.cgBackTesting.getMessage());

        String codeFmt = "   %rskmimpl_codegen_backtesting(ds = {0},\n" +
                "                                 source_cube = {1},\n" +
                "                                 result_cube_name = {2},\n" +
                "                                 result_cube_directory = {3},\n" +
                "                                 grid_file_prefix  = {4},\n" +
                "                                 result_set_name  = {5},\n" +
                "                                 currency = {6});\n\n"
                +
                "   %let {7} = {8};";

        String resultCubeName = getAcutalCubeNameWithMacroVarReplace();
        String resultCubeDirectoryPath = getWorkspaceCubeDirectoryPathWithMacroVarReplace();
        String gridFilePrefix = getGridConfigurationService().getGridPathPrefix();
        String resultSetName = "actual";
        // The file path joins directory, separator and cube name; directory "/cubes", a '/'
        // separator and cube "c._actual" give "/cubes/c._actual".
        char fileSep = getFileSep(resultCubeDirectoryPath);
        String resultCubeFilePath = resultCubeDirectoryPath + fileSep + resultCubeName;

        // The directory, grid prefix and file path are wrapped with bquote before they go into the
        // macro call.
        String backTestingCode = Message.format(codeFmt, new Object[] {
                actualDataName, // ds
                getSourceCubeFullPathWithMacroVarReplace(), // source_cube
                resultCubeName, // result_cube_name
                bquote(resultCubeDirectoryPath), // result_cube_directory
                bquote(gridFilePrefix), // grid_file_prefix
                resultSetName, // result_set_name
                getCurrencyCode(), // currency
                getMacroVars().getMacroSourceCubeVar(), // source cube macro variable
                bquote(resultCubeFilePath) // result cube file path
        });

        StringBuilder backTesting = new StringBuilder(INITIAL_BUFFER_CAPACITY);

        writeSegment(CodeSegmentType.back_testing_code, backTestingCode, null, backTesting, null, true, false, false);

        return correctIndent(backTesting.toString());
    }
}
