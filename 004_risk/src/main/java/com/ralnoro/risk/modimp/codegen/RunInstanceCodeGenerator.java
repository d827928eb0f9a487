/*
 * Builds the SAS program for one model run instance and writes it to the server, along with a
 * separate debug file for each major section. generateCode first creates the output directories,
 * then builds the libref code, records the configuration entries and, when enabled, opens a debug
 * macro. createCode then appends the header, the init code, the body (environment setup, model
 * compile and mapping) and the summary. Failures in the sub-generators are mostly collected into
 * the shared code generation error list rather than thrown. If that list is not empty at the end,
 * an error banner and an abort macro call are inserted just after the header. The librefs,
 * instrument and cross-class variable names, and the portfolio product key are cached in fields
 * after their first successful lookup.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.common.util.CaseInsensitiveList;
import com.ralnoro.risk.common.util.JdbcHelper;
import com.ralnoro.risk.common.web.RiskSessionHolder;
import com.ralnoro.risk.modimp.codegen.generators.EconSplitGenerator;
import com.ralnoro.risk.modimp.codegen.generators.JobSummaryReportGenerator;
import com.ralnoro.risk.modimp.codegen.generators.LibrefsGenerator;
import com.ralnoro.risk.modimp.codegen.generators.LoanProductMappingGenerator;
import com.ralnoro.risk.modimp.codegen.generators.ProcCompileGenerator;
import com.ralnoro.risk.modimp.codegen.generators.VariableUtil;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntityWriter;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.EconDatasets;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.rest.reps.ModelGroupMappingRep;
import com.ralnoro.risk.modimp.rest.reps.ProductModelGroupRep;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.risk.modinv.beans.exceptions.MimLoadDataException;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenException;
import com.ralnoro.risk.modinv.codegen.services.MimCodeGenValidationException;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelGroupRep;
import com.ralnoro.risk.modinv.rest.reps.ModelRep;
import com.ralnoro.risk.modinv.rest.reps.ModelTransitionMatrixRep;
import com.ralnoro.risk.modinv.rest.reps.OutputVariableRep;
import com.ralnoro.risk.modinv.rest.reps.RiskVarTypeEntityRep;
import com.ralnoro.risk.modinv.rest.reps.UdlRep;
import com.ralnoro.risk.modinv.rest.reps.VariableRep;
import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;
import com.ralnoro.risk.modinv.services.MimException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.FullName;
import com.ralnoro.svcs.workspace.client.types.FullNameResponse;
import com.ralnoro.text.Message;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class RunInstanceCodeGenerator extends RunInstanceCodeGenBase
{
    /**
     * Starting sizes for the StringBuilder buffers; text longer than this makes the builders grow,
     * so they are not limits.
     */
    protected final static int INITIAL_BUFFER_CAPACITY = 1000;
    protected final static int INITIAL_BUFFER2_CAPACITY = 2000;
    /**
     * Emitted at the start of the init code and again before the abort call in the error header.
     */
    protected final static String SAS_INIT_SETUP = "%rskmimpl; %rskmdinv;\n";
    /**
     * The {0} placeholder is filled with the path of the libref segment file; the SAS /source2
     * option echoes the included lines to the SAS log.
     */
    protected final static String INCLUDE_LIBREF_FILE = "\n%include \"{0}\" /source2;\n";
    /**
     * Base names of the segment files; writeProgramSegmentFile appends an underscore, the sequence
     * counter and ".sas".
     */
    protected final static String CODE_SEQ_LIBREF_NAME = "codeGen_librefSetup";
    protected final static String CODE_SEQ_ENVSETUP_NAME = "codeGen_envSetup";
    protected final static String CODE_SEQ_MODEL_CODE_NAME = "codeGen_modelCode";
    protected final static String CODE_SEQ_MAPPING_NAME = "codeGen_mappingCode";
    protected final static String CODE_SEQ_SUMMARY_NAME = "codeGen_summaryCode";
    protected final static String JDBC_STATEMENT_CLOSE_LOGMSG = "JDBC Statement failed to close. ";

    /**
     * Cached column name used as the portfolio product key; an empty value counts as not cached,
     * so the lookup runs again on the next call.
     */
    protected String portfolioProductKey = null;
    /**
     * Caches filled by getInstrumentVarNames and getCrossClassVarNamesFromRiskEnv; null means the
     * list has not been computed yet.
     */
    protected List<String> instrumentVars = null;
    protected List<String> crossClassVars = null;
    /**
     * Default name of the debug wrapper macro; createDebugMacro replaces it with a name derived
     * from the clock before endDebugMacro reads it.
     */
    protected String debugMacroName = "rskmimpl_debug_to_file";
    /**
     * Incremented on every segment write attempt, so segment files get unique suffixes in the
     * order they are written.
     */
    protected int codeSeqCnt = 0;
    /**
     * Set once by generateLibrefCodeAndSetup and read back through getLibrefCode when the init
     * code is built.
     */
    protected String librefCode = null;

    protected Logger log = Logger.getLogger(RunInstanceCodeGenerator.class);

    /**
     * All arguments go straight to the base class; note that the base constructor takes the
     * context before the debug flag.
     */
    public RunInstanceCodeGenerator(String name, ModelGroupMappingRep mappingC, String pdsName, String ecoName, String intervalName, Date asOfDateC, int horizonC, boolean debug, CodeGenContext cgContext)
    {
        super(name, mappingC, pdsName, ecoName, intervalName, asOfDateC, horizonC, cgContext, debug);
    }

    /**
     * True only while the shared error list is empty; any sub-step that adds a CodeGenError to
     * that list makes the run count as failed.
     */
    public boolean isGenerationSuccessful()
    {
        return (getCodeGenerationErrors().size() == 0);
    }

    /**
     * brief This method will generate the sas code to run the job instance.  An exception 
     * would indicate that the code could not be written to disk, writen to the output directory.  
     * THis can be thrown if a severe outage occurs such as the disk is full.  
     * @throws Exception
     */
    public synchronized String generateCode() throws Exception
    {
        // The method is synchronized, so two calls on the same instance run one after the other
        // and never interleave updates to the segment counter or the cached fields.
        CodeGenContext ctx = getCodeGenContext();
        
        this.log.debug("--- starting generate code ---- " );

        // The writer targets the ConfigSummary dataset in the output library and is placed on the
        // context before any configuration entries are recorded.
        ctx.setConfigEntityWriter(new ConfigEntityWriter(ctx.getUserDisplayableLog(), ctx.getSASJDBCConnection(), this.getLibrefs().getOutputLibname() + ".ConfigSummary"));

        getCGUserLog().info(CodeGenSteps.cgStarted.getMessage(getName()));
        StringBuilder code = new StringBuilder(4000);

        // Stays 0 unless createCode returns, so errors from earlier steps are inserted at the very
        // top of the program.
        int errorPlacementIndex = 0;

        try
        {
            //if unable to create these - the following logic will fail to complete.  
            createOutputDirectories();
            // The return value is not used here; the result is kept in the librefCode field.
            generateLibrefCodeAndSetup(code);
            recordConfigArguments();
            createDebugMacro(code);
            errorPlacementIndex = createCode(code);
        }
        catch (Exception e)
        {
            StringBuilder msg = new StringBuilder();
            // Any exception from the steps above is recorded as a fatal failure instead of
            // escaping, so the finally block still writes a program file.
            CodeGenError cge = new CodeGenError(CodeGenErrorType.fatalFailure, e);
            writeErrorMsgUserLog(cge, msg);

            // handleCriticalError inserts its banner at position 0, which shifts all later text.
            // The banner length is therefore added to the placement index; for example, an index
            // of 150 with a 60-character banner becomes 210, which keeps the error header just
            // after the generated header.
            int codeLengthBeforeBanner = code.length();

            handleCriticalError(code, e);

            if (errorPlacementIndex != 0)
            {
                //adjust index;
                //handleCriticalError writes to code
                errorPlacementIndex += (code.length() - codeLengthBeforeBanner);
            }
        }
        finally
        {
            // The finish message and the log flush come before the program write, so the user log
            // shows the outcome even if the write fails.
            writeCodeGenFinishAndFlushLog();

            // The closing line matches createDebugMacro because both methods test the same system
            // property and debug flag.
            endDebugMacro(code);

            try
            {
                if (!isGenerationSuccessful())
                {
                    // The error header is built only on failure and goes after the header, or at
                    // position 0 when createCode never returned.
                    String errorCodeLines = generateHeaderErrors();
                    code.insert(errorPlacementIndex, errorCodeLines);
                }
                writeProgramFile(code.toString());
            }
            catch (CodeGenException cgEx)
            {
                // The write failure text is added to the buffer and the exception is rethrown.
                // This is the only way generateCode reports an exception, because failures from
                // the try block are caught above.
                code.append(cgEx.getMessage());
                throw cgEx;
            }
        }

        //this would be a valid case for precodeexecution errors
        return code.toString();
    }

    /**
     * Wraps every collected error as a cause under a single rootFailure entry and formats the
     * whole tree as a SAS comment. It then adds the init macros and an abort call whose code comes
     * from the first error that has a non-null type, or 0 if no error has a type.
     */
    private String generateHeaderErrors()
    {
        StringBuilder er = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        List<CodeGenError> allCodeGenErrors = getCodeGenerationErrors();
        CodeGenError cge = new CodeGenError(CodeGenErrorType.rootFailure);
        cge.setCauses(allCodeGenErrors);

        er.append(getSASCommentFormatter().formatCodeError(RunInstanceCodeGenBase.formatCodeGenErrorsToString(Arrays.asList(cge), "")));

        //at least one critical error has occurred that prevents us from finishing code generation
        if (allCodeGenErrors.size() > 0)
        {
            int errorCode = 0;

            // Only the first typed error decides the abort code. For example, with errors [no
            // type, librefBundleCreate, codeGenerationFailed], the loop skips the first and uses
            // the SAS abort code of librefBundleCreate.
            for (int i = 0; i < allCodeGenErrors.size(); i++)
            {
                cge = allCodeGenErrors.get(i);
                CodeGenErrorType ert = cge.getErrorType();

                if (ert != null)
                {
                    errorCode = ert.getSASAbortCode();
                    break;
                }
            }

            er.append("\n");
            er.append(SAS_INIT_SETUP);
            er.append("\n");
            er.append("%rskmimpl_code_gen_fail_abort(rskmimpl_abort_code=" + errorCode + ");\n\n");

            //exit to log occurs here.
        }

        return er.toString();
    }

    /**
     * Exceptions are swallowed here so that a logging failure cannot stop the program file from
     * being written; the flush is tried again in the finally block in case the first attempt
     * threw.
     */
    private void writeCodeGenFinishAndFlushLog()
    {
        try
        {
            if (this.isGenerationSuccessful())
            {
                writeInfoMsgUserLog(CodeGenSteps.codeGenFinishedSuccess.getMessage(getName()), null);
            }
            else
            {
                writeErrorMsgUserLog(CodeGenSteps.codeGenFinishedFailed.getMessage(getName()), null);
            }

            flushCGUserLog();
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                flushCGUserLog();
            }
            catch (Exception w)
            {
            }
        }
    }

    /**
     * brief This method will generate the code without handling exceptions.  
     * It will return the index in the code buffer where warnings should be inserted.  
     * @param code
     * @return  Index in the buffer where warnings should begin
     * @throws Exception
     */
    protected int createCode(StringBuilder code) throws Exception
    {
        // The header comes first, and the index right after it is returned so that error lines can
        // be placed below the header but above any executable code.
        code.append(generateHeader());
        code.append('\n');

        int errorPlacementIndex = code.length();

        // startBody and endBody store the SAS datetime before and after the body in the macro
        // variables job_start_time and job_end_time; both are protected so subclasses can replace
        // them.
        startBody(code);

        code.append('\n');
        code.append(getInitCode());
        code.append("\n\t\n");
        code.append(generateBody());
        code.append("\n\t\n");
        endBody(code);
        code.append("\n\t\n");
        code.append(generateSummaryMacroCode());
        code.append("\n\t\n");
        // The final status call marks the job as completed; it carries mimpl_jfailure=1 if any
        // errors were collected by this point.
        code.append(generateStatusMacroCode(CodeExecutionStepType.completed));

        return errorPlacementIndex;
    }

    protected void startBody(StringBuilder code) throws Exception
    {
        code.append("%let job_start_time = %sysfunc(datetime());");
    }

    protected void endBody(StringBuilder code) throws Exception
    {
        code.append("%let job_end_time = %sysfunc(datetime());");
    }

    /**
     * Every critical failure gets the generic fatalFailure text. Only the four listed exception
     * types also get their message as a code warning, and the banner is inserted at position 0,
     * ahead of the header.
     */
    protected void handleCriticalError(StringBuilder code, Exception e)
    {
        String msg = getWarning(CodeGenErrorType.fatalFailure.getKey());
        log.error(msg, e);

        StringBuilder failMsg = new StringBuilder();
        failMsg.append(msg);
        failMsg.append('\n');

        if ((e instanceof MimException) || (e instanceof MimLoadDataException) || (e instanceof MimCodeGenException) || (e instanceof MimCodeGenValidationException))
        {
            failMsg.append(formatCodeWarning(true, e.getMessage()));
        }

        code.insert(0, failMsg.toString());
    }

    /**
     * Emits the init macros, turns on mprint in debug mode and references the libref code through
     * %include of a segment file instead of inlining it; any failure is logged to the user log and
     * rethrown.
     */
    protected String getInitCode() throws Exception
    {
        getCGUserLog().info(CodeGenSteps.cgInitB.getMessage());
        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        try
        {
            code.append(SAS_INIT_SETUP);

            if (isDebugOn())
            {
                code.append("\noptions mprint;\n");
            }

            String librefs = getLibrefCode();
            // Passes throwError as true, so a failed write is rethrown and the program does not
            // get an include of a path that was never written.
            String filePath = writeProgramSegmentFile(librefs, CODE_SEQ_LIBREF_NAME, true);

            code.append(Message.format(INCLUDE_LIBREF_FILE, filePath));
            code.append('\n');
        }
        catch (Exception e)
        {
            //log to cg user log and to syslog
            getCGUserLog().error(CodeGenSteps.cgInitB.getFailureMessage() + '\n' + e.getMessage(), e);
            throw e;
        }

        return code.toString();
    }

    /**
     * Builds the environment, model compile and mapping sections in that order. Each section is
     * appended to the program and also written to its own segment file, and the time spent on each
     * is logged at trace level.
     */
    protected String generateBody() throws Exception
    {
        long t1 = System.currentTimeMillis();
        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        Logger clog = getCGUserLog();

        // Logs a single newline character as a spacer in the user log.
        clog.info(Character.valueOf((char) 10));

        long startMillis = System.currentTimeMillis();

        clog.info("\n\n" + CodeGenSteps.cgEnvConfig.getMessage());

        code.append(generateStatusMacroCode(CodeExecutionStepType.envCreate));

        StringBuilder varCode = new StringBuilder(INITIAL_BUFFER_CAPACITY);
        // The read-var dataset code comes before the proc risk transmat block, and both go into
        // one envSetup segment file separated by a newline.
        generateRiskReadVarDatasets(varCode);
        String envContents = generateEnvContents();
        code.append(varCode);
        code.append(envContents);

        writeProgramSegmentFile(varCode.toString() + '\n' + envContents, CODE_SEQ_ENVSETUP_NAME, false);

        long envMillis = System.currentTimeMillis();
        clog.info("\n\t\n");

        // Compile failures do not throw here; generateProcCompileCode adds them to the shared
        // error list and returns whatever code was produced.
        String procCompileCode = generateProcCompileCode();
        code.append(procCompileCode);

        writeProgramSegmentFile(procCompileCode, CODE_SEQ_MODEL_CODE_NAME, false);

        long compileMillis = System.currentTimeMillis();
        clog.info("\n\t\n");

        code.append(formatAsMacroSectionComment(Messages.getString("code_gen.program.loanMapping.txt")));
        String modelMappingCode = generatedModelGroupMappingCode();
        code.append(modelMappingCode);

        writeProgramSegmentFile(modelMappingCode, CODE_SEQ_MAPPING_NAME, false);

        long mappingMillis = System.currentTimeMillis();

        this.log.trace("\n\nCodeGenTime env=" + (envMillis - startMillis) + " compile=" + (compileMillis - envMillis) + " mapping=" + (mappingMillis - compileMillis) + "\n\n");

        return code.toString();
    }

    /**
     * Returns an empty string when there are no transmat lines. Otherwise it wraps them in proc
     * risk so the environment named by getEnvFullName is opened, extended and saved.
     */
    protected String generateEnvContents() throws Exception
    {
        StringBuilder sb = new StringBuilder();

        StringBuilder transmatCode = new StringBuilder();

        generateTransmat(transmatCode);

        if (transmatCode.length() != 0)
        {
            String tcode = transmatCode.toString();
            sb.append("\n\n");
            sb.append("proc risk; env open=" + getEnvFullName() + ";\n");
            sb.append(tcode);
            sb.append("env save; run;\n");
        }

        return sb.toString();
    }

    /**
     * Transition matrices are taken from the distinct model groups of the mapping's product
     * groups; with no groups, nothing is written.
     */
    protected void generateTransmat(StringBuilder sasCode) throws Exception
    {
        getCGUserLog().info(CodeGenSteps.cgEnvTransmat.getMessage());
        ModelGroupMappingRep mapping = getModelGroupMapping();
        List<ModelGroupRep> modelGroups = getModelGroups(mapping.getProductModelGroups());

        if ((modelGroups == null) || (modelGroups.size() == 0))
        {
            return;
        }

        writeTransmatProcRiskCode(modelGroups, sasCode);
    }

    /**
     * Builds one %rskmimpl_jobstatus call for a step, for example mimpl_desc= "text"
     * ,mimpl_action= key ,mimpl_jobstep=dbkey, and adds mimpl_jfailure=1 only if errors exist when
     * it is called. A status call emitted before a later failure therefore does not carry the
     * flag.
     */
    protected String generateStatusMacroCode(CodeExecutionStepType step)
    {
        StringBuilder sascode = new StringBuilder(INITIAL_BUFFER_CAPACITY);

        sascode.append("\n%rskmimpl_jobstatus(");

        String rbkey = step.getResourceKey();
        String text = "";

        // The description falls back to an empty string when the step has no resource key or the
        // bundle lookup returns null.
        if (!isEmpty(rbkey))
        {
            text = Messages.getString(rbkey);
        }

        if (text == null)
        {
            text = "";
        }

        sascode.append("mimpl_desc=  \"");
        sascode.append(text);
        sascode.append("\"   ");

        sascode.append(",mimpl_action= ");
        sascode.append(step.getSimpleKey());
        sascode.append("  ");

        sascode.append(",mimpl_jobstep=");
        sascode.append(step.getDBKey());
        sascode.append(" ");

        //add the error code if any errors found 
        if (getCodeGenerationErrors().size() > 0)
        {
            sascode.append(",mimpl_jfailure=");
            sascode.append("1");
        }

        sascode.append(");\n\n");

        return sascode.toString();
    }

    /**
     * Factory kept separate so that subclasses can supply a different libref generator.
     */
    protected LibrefsGenerator createLibrefGenerator()
    {
        return new LibrefsGenerator(getCodeGenContext(), isDebugOn());
    }

    /**
     * Generates the libref code once and caches it. Errors reported by the generator and any
     * exception it throws are combined into one librefBundleCreate error, whose text is placed in
     * front of the cached code.
     */
    protected String generateLibrefCodeAndSetup(StringBuilder code) throws Exception
    {
        getCGUserLog().info(Character.valueOf((char) 10));

        // A second call returns the cached text without running the generator again.
        if (this.librefCode != null)
        {
            return this.librefCode;
        }

        List<CodeGenError> errors = new ArrayList<CodeGenError>();
        LibrefsGenerator cgl = createLibrefGenerator();

        // The generator writes its problems into this local list, not into the shared error list.
        cgl.setCodeGenerationErrors(errors);
        cgl.setMacroInputDirVar(getMacroInputDirVar());
        cgl.setMacroRootVar(getMacroRootVar());
        cgl.setMacroOutputDirVar(getMacroOutputDirVar());

        Exception libErr = null;
        try
        {
            this.librefCode = cgl.generateLibrefCodeAndSetup(getOutputDirectories(), getLibrefs(), true);
        }
        catch (Exception e)
        {
            libErr = e;
        }

        if ((errors.size() > 0 || libErr != null))
        {
            CodeGenError cg = new CodeGenError(CodeGenErrorType.librefBundleCreate, libErr);
            cg.setCauses(errors);

            StringBuilder codeLine = new StringBuilder();

            writeErrorMsgUserLog(cg, codeLine);
            // The error text is written by writeErrorMsgUserLog into codeLine and then prepended,
            // so it appears where the libref code is placed.
            this.librefCode = codeLine.toString() + '\n' + this.librefCode;
        }

        return this.librefCode;
    }

    protected String getLibrefCode() throws Exception
    {
        return this.librefCode;
    }

    /**
     * Writes the full program to getProgramFilePath and returns that path. On failure it logs
     * sasProgramFailedToWrite and throws a CodeGenException, passing an existing CodeGenException
     * through unchanged and wrapping any other exception with the error type set.
     */
    protected String writeProgramFile(String code) throws CodeGenException
    {
        try
        {
            getCGUserLog().info(CodeGenSteps.sasProgramBeginWrite.getMessage());

            String filePath = getProgramFilePath();
            getDirectoryService().writeToServerFile(code, filePath);

            getCGUserLog().info(String.format(Messages.getString("code_gen.logmsg.programWrite.success.txt"), filePath));

            return filePath;
        }
        catch (Exception e)
        {
            CodeGenError cge = new CodeGenError(CodeGenErrorType.sasProgramFailedToWrite, e, (String) null);
            writeErrorMsgUserLog(cge, null);

            if (e instanceof CodeGenException)
            {
                throw (CodeGenException) e;
            }

            CodeGenException re = new CodeGenException(CodeGenErrorType.sasProgramFailedToWrite.getErrorMessage(), e);
            re.setCodeGenErrorType(CodeGenErrorType.sasProgramFailedToWrite);

            throw re;
        }
    }

    /**
     * Emits a section comment, the writeSummary status call and the job summary report code, and
     * also writes the report to its own segment file. Errors are collected in a local list so that
     * they become the causes of one summaryReportGenFailed entry.
     */
    protected String generateSummaryMacroCode() throws Exception
    {
        StringBuilder code = new StringBuilder();

        Logger clog = getCGUserLog();
        clog.info('\n' + CodeGenSteps.cgSummaryB.getMessage());
        List<CodeGenError> codeGenErrors = new ArrayList<CodeGenError>();

        code.append(formatAsMacroSectionComment(Messages.getString("code_gen.program.invoking.summary.txt")));
        code.append(generateStatusMacroCode(CodeExecutionStepType.writeSummary));

        //don't set the CG errors because we want to capture those separately
        JobSummaryReportGenerator generator = new JobSummaryReportGenerator(getCodeGenContext(), isDebugOn());
        generator.setCodeGenerationErrors(codeGenErrors);
        StringBuilder summary = new StringBuilder(INITIAL_BUFFER_CAPACITY);

        // Product key lookup errors go into the same local list, so they are reported among the
        // summary causes; the key is null when the lookup query fails.
        String portfolioKey = getPortfolioProductKey(codeGenErrors);
        boolean passed = true;
        CodeGenError codeGenError = null;

        try
        {
            passed = generator.generateSummaryReport(getLibrefs(), getOutputDirectories(), getPortfolioDatasetName(), portfolioKey, summary);
        }
        catch (Exception e)
        {
            codeGenError = new CodeGenError(CodeGenErrorType.summaryReportGenFailed, e);
        }

        //if code gen errors exist, or we were not successful but didn't throw an exception
        if ((codeGenErrors.size() > 0) || (!passed) || (codeGenError != null))
        {
            if (codeGenError == null)
            {
                codeGenError = new CodeGenError(CodeGenErrorType.summaryReportGenFailed);
            }

            codeGenError.setCauses(codeGenErrors);

            writeErrorMsgUserLog(codeGenError, code);
        }

        writeProgramSegmentFile(summary.toString(), CODE_SEQ_SUMMARY_NAME, false);

        code.append(summary);

        return code.toString();
    }

    /**
     * Runs the compile generator with the mapping, the risk variable types, the environment name
     * and the maximum horizons. Any exception or reported error becomes one codeGenerationFailed
     * entry in the shared list, and the partial code is still returned.
     */
    protected String generateProcCompileCode() throws Exception
    {
        ProcCompileGenerator cgpc = new ProcCompileGenerator(getCodeGenContext(), isDebugOn());
        ModelGroupMappingRep mapping = getModelGroupMapping();
        List<RiskVarTypeEntityRep> riskVarTypeEntityList = getRiskVarTypeList();
        List<CodeGenError> errors = new ArrayList<CodeGenError>();

        Exception w = null;

        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        try
        {
            cgpc.setCodeGenerationErrors(errors);
            cgpc.generateProcCompileCode(mapping, riskVarTypeEntityList, getEnvFullName(), getMaxHorizons(), code);
        }
        catch (Exception e)
        {
            w = e;
        }

        if ((w != null) || (errors.size() > 0))
        {
            CodeGenError cge = new CodeGenError(CodeGenErrorType.codeGenerationFailed, w);
            cge.setCauses(errors);
            getCodeGenerationErrors().add(cge);
        }

        return code.toString();
    }

    /**
     * Reads the risk variable types once and caches them in the base class. The variable index
     * dataset is tried first, and the read-var input datasets are used when there is no index
     * dataset or it yields nothing.
     */
    @Override
    public List<RiskVarTypeEntityRep> getRiskVarTypeList() throws Exception
    {
        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgLookupRiskVarTypes.getMessage());
        List<RiskVarTypeEntityRep> riskVariables = null;
        String outlib = getLibrefs().getGeneratedDataLibname();

        try
        {
            // A non-null list from the base is the cached result of an earlier call.
            riskVariables = super.getRiskVarTypeList();
            if (riskVariables != null)
            {
                return riskVariables;
            }
            riskVariables = new ArrayList<RiskVarTypeEntityRep>();
            // The empty list is cached before reading, so if reading throws, later calls return
            // that list instead of trying again.
            super.setRiskVarTypeList(riskVariables);

            VariableUtil prrvg = new VariableUtil();
            List<RiskVarTypeEntityRep> readVars = null;
            String varIdx = getVarIndexDS();

            // There is an index dataset, we will try to read the information from this
            if (!isEmpty(varIdx))
            {
                // The index dataset is read from the generated data library, named as
                // library.dataset.
                readVars = prrvg.readInRiskVarsFromEnvironmentDefinition(getSASJDBCConnection(), getDirectoryService(), outlib + '.' + varIdx);
            }

            if (readVars == null || readVars.size() == 0)
            {// var index doesn't exist, or didn't return results, try and read from outvar  and portfolio datasets
                readVars = prrvg.readInRiskVarsFromInputDatasets(getSASJDBCConnection(), getDirectoryService(), outlib, getEconDatasets().getReadVarDatasetName(), getOutvarReadVarDS(), getPortReadVarDS());
            }
            riskVariables.addAll(readVars);
        }
        catch (Exception e)
        {
            clog.error(CodeGenSteps.cgLookupRiskVarTypes.getFailureMessage(), e);
            throw e;
        }

        return riskVariables;
    }

    /**
     * Formats the header text as a SAS macro comment followed by a newline; a failure is logged
     * and rethrown, and generateCode then turns it into a fatal failure.
     */
    protected String generateHeader() throws Exception
    {
        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgHeaderB.getMessage());

        try
        {
            StringBuilder heading = new StringBuilder(INITIAL_BUFFER2_CAPACITY);

            heading.append(getHeaderText());

            String header = formatAsMacroComment(heading.toString());

            return (header + '\n');
        }
        catch (Exception e)
        {
            //log to cg user log and to syslog
            clog.error(CodeGenSteps.cgHeaderB.getFailureMessage(), e);
            throw e;
        }
    }

    /**
     * Fills the header format with {0} the job name, {1} the program path, {2} the session user's
     * display name and {3} the current date and time in the long style of the session locale.
     */
    protected String getHeaderText() throws Exception
    {
        String absolutePath = getProgramFilePath();
        String jobName = getName();
        String user = RiskSessionHolder.getSession().getUser().getDisplayName();

        String dateTimeStr = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.LONG, RiskSessionHolder.getSession().getLocale()).format(new java.util.Date());

        String headerFormat = Messages.getString("code_gen.program.header.fmt.txt");

        return Message.format(headerFormat, new Object[] { jobName, absolutePath, user, dateTimeStr });
    }

    /**
     * Writes the economic, output variable and instrument read-var datasets, records their names
     * as configuration entries and emits a %rskmimpl_env_setup call. Each dataset parameter
     * appears only when its step succeeded or its name is set.
     */
    protected void generateRiskReadVarDatasets(StringBuilder code)
    {
        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgEnvReadVars.getMessage());

        String outputDataLibname = getLibrefs().getGeneratedDataLibname();

        String instVar = getPortReadVarDS();
        String instVarFullDS = null;

        // A full name is built only when the dataset name is set, for example WORKLIB plus
        // INSTVARS gives WORKLIB.INSTVARS; otherwise it stays null.
        if (!isEmpty(instVar))
        {
            instVarFullDS = outputDataLibname + '.' + instVar;
        }

        String outVar = getOutvarReadVarDS();
        String outVarFullDS = null;

        if (!isEmpty(outVar))
        {
            outVarFullDS = outputDataLibname + '.' + outVar;
        }

        String envName = getEnvFullName();
        // The environment name is split at dots into library and member parts for the
        // configuration entry, so MYLIB.ENV1 gives MYLIB and ENV1, and a null name gives two empty
        // strings.
        String[] en = (envName != null) ? envName.split("\\.") : new String[] { "", "" };

        OutputLocation outputDirs = null;
        try
        {
            outputDirs = getOutputDirectories();
        }
        catch (Exception e)
        {
        }

        //record the env entries
        recordConfigDataSummary(CodeGenSteps.cgConfigReadVars.getMessage(), new ConfigEntry[] {
                new ConfigEntry(ConfigEntryKeys.RISK_ENV, envName, null, en[0], en[1], outputDirs.getOutputEnvDirPath()),
                new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_INST_DS, outputDataLibname, instVar),
                new ConfigEntry(ConfigEntryKeys.RISK_READ_VAR_OUTVAR_DS, outputDataLibname, outVar) });

        // The three writers run in this order and each appends its own code or error text to the
        // buffer; their results decide which macro parameters are emitted below.
        boolean econDataSuccess = writeEconomicData(code);
        boolean outvarsSuccess = writeRiskReadOutputVars(code, outVarFullDS);
        boolean portfolioSuccess = writeRiskReadInstVars(code, instVarFullDS);
        EconDatasets econDatasets = getEconDatasets();
        String indexDataset = getVarIndexDS();
        String writeVarDataset = getVarWriteDS();
        String writeVarRefDataset = getVarWriteRefsDS();
        // The first parameter is preceded by a newline and indent, and each later one by a comma,
        // newline and indent, so every parameter sits on its own line.
        final String INDENT1 = "\n    ";
        final String INDENT = "," + INDENT1;
        StringBuilder envSetup = new StringBuilder(INITIAL_BUFFER_CAPACITY);
        envSetup.append("%rskmimpl_env_setup(");
        envSetup.append(INDENT1 + "rskmimpl_envname           = " + envName);

        if (econDataSuccess)
        {
            envSetup.append(String.format(INDENT + "rskmimpl_rfvarsds          = %s.%s ", outputDataLibname, econDatasets.getReadVarDatasetName()));
        }
        if (portfolioSuccess)
        {
            envSetup.append(String.format(INDENT + "rskmimpl_instvarsds        = %s.%s ", outputDataLibname, instVar));
        }
        if (outvarsSuccess)
        {
            envSetup.append(String.format(INDENT + "rskmimpl_outvarsds         = %s.%s ", outputDataLibname, outVar));
        }
        if (econDataSuccess)
        {
            envSetup.append(String.format(INDENT + "rskmimpl_readrefsds        = %s.%s ", outputDataLibname, econDatasets.getReadRefDatasetName()));
        }
        if (!isEmpty(indexDataset))
        {
            envSetup.append(String.format(INDENT + "rksmimpl_output_env_varidx = %s.%s ", outputDataLibname, indexDataset));
        }
        if (!isEmpty(writeVarDataset))
        {
            envSetup.append(String.format(INDENT + "rskmimpl_out_writevards    = %s.%s ", outputDataLibname, writeVarDataset));
        }
        if (!isEmpty(writeVarRefDataset))
        {
            envSetup.append(String.format(INDENT + "rskmimpl_out_writerefds    = %s.%s ", outputDataLibname, writeVarRefDataset));
        }
        // The temporary library parameter is always passed, even when every dataset step failed.
        envSetup.append(String.format(INDENT + "rskmimpl_tmp_lib           = %s", outputDataLibname));

        envSetup.append(");  \n");
        code.append(envSetup.toString());
    }

    /**
     * This function will create the environment input instrument information dataset.
     * @param code
     * @param ouputInstrumentReadVarsDS
     * @return true on success
     */
    protected boolean writeRiskReadInstVars(StringBuilder code, String ouputInstrumentReadVarsDS)
    {
        Logger clog = getCGUserLog();
        clog.info(CodeGenSteps.cgWriteInstVars.getMessage(ouputInstrumentReadVarsDS));

        String plib = getLibrefs().getPortfolioDataLibname();
        String ds = getPortfolioDatasetName();

        if (isEmpty(ds))
        {
            writeErrorMsgUserLog(CodeGenErrorType.portfolioDatasetNotSpecified, code);
            //we should never get here
            return false;
        }

        if (isEmpty(ouputInstrumentReadVarsDS))
        {
            writeErrorMsgUserLog(CodeGenErrorType.noInstrumentVarDatasetSpecified, code);
            //we should never get here
            return false;
        }

        VariableUtil riskvarCG = new VariableUtil();
        boolean portfolioExists = true;
        String portfolioDS = plib + '.' + ds;

        try
        {
            // If the existence check throws, portfolioExists stays true and the method goes ahead
            // as though the dataset exists.
            portfolioExists = getDirectoryService().doesDatasetExist(portfolioDS);
        }

        catch (Exception e)
        {
            log.error(String.format("Could not determine if portfolio dataset exists, preceeding as if it does.  %s ", portfolioDS) + e.getMessage(), e);
        }

        if (!portfolioExists)
        {
            writeErrorMsgUserLog(CodeGenErrorType.portfolioDatasetDoesNotExist, code, (SQLException) null, portfolioDS);
            return false;
        }
        try
        {
            riskvarCG.populateInstVarsDS(getSASJDBCConnection(), plib, ds, ouputInstrumentReadVarsDS);
        }
        catch (SQLException se)
        {
            writeErrorMsgUserLog(CodeGenErrorType.instVarDatasetWriteError, code, se, ouputInstrumentReadVarsDS);
        }

        return true;
    }

    /**
     * Creates an empty output variable dataset when it does not already exist, or when the
     * existence check throws, and then fills it with the distinct output variables of the mapped
     * model groups. It returns false on a write error or when there is no mapping or no product
     * groups.
     */
    protected boolean writeRiskReadOutputVars(StringBuilder code, String outputVarsDataset)
    {
        VariableUtil riskvarCG = new VariableUtil();

        /*
         * If the dataset already exists it is not created again.
         */

        boolean doesItExist = false;

        try
        {
            doesItExist = getDirectoryService().doesDatasetExist(outputVarsDataset);
        }

        catch (Exception e)
        {
            log.error("Could not determine if dataset " + outputVarsDataset + " exists. Overwritting." + e.getMessage(), e);
        }

        if (!doesItExist)
        {
            try
            {
                riskvarCG.createEmptyRiskVarsDS(getSASJDBCConnection(), outputVarsDataset);
            }
            catch (SQLException se)
            {
                writeErrorMsgUserLog(CodeGenErrorType.ouputVarDatasetWriteError, code, se, outputVarsDataset);
                return false;
            }
        }

        ModelGroupMappingRep mgmr = getModelGroupMapping();
        if (mgmr == null)
        {
            return false;
        }
        Collection<ProductModelGroupRep> pmg = mgmr.getProductModelGroups();

        if ((pmg == null) || (pmg.size() == 0))
        {
            //no rows to fill the table.
            return false;
        }
        Logger clog = getCGUserLog();

        clog.info(CodeGenSteps.cgWriteOutputVars.getMessage(outputVarsDataset));

        List<OutputVariableRep> outvars = getOutputVarListFromModelGroup(pmg);

        // With no output variables the empty dataset is kept and true is returned, so the env
        // setup call still receives the dataset parameter.
        if (outvars.size() == 0)
        {
            return true;
        }

        try
        {
            riskvarCG.populateOutVarsDS(getWorkspaceServiceInterface(), getLibrefs().getGeneratedDataLibname(), getSASJDBCConnection(), outputVarsDataset, outvars);
        }
        catch (SQLException se)
        {
            writeErrorMsgUserLog(CodeGenErrorType.ouputVarDatasetWriteError, code, se, outputVarsDataset);
            return false;
        }

        return true;
    }

    /**
     * Reduces the product groups to distinct model groups and then to their distinct output
     * variables; a null or empty collection gives an empty list.
     */
    protected List<OutputVariableRep> getOutputVarListFromModelGroup(Collection<ProductModelGroupRep> pmg)
    {
        Logger log = Logger.getLogger(this.getClass());
        log.debug("\n\n\n");

        List<OutputVariableRep> outvars = new ArrayList<OutputVariableRep>();

        if ((pmg == null) || (pmg.size() == 0))
        {
            log.debug("PMG is empty. ");
            return outvars;
        }

        List<ModelGroupRep> modelGroups = getModelGroups(pmg);

        return getOutputVariablesFromModelGroup(modelGroups);

    }

    /**
     * Keeps the first model group seen for each id, in iteration order, and skips null product
     * groups and product groups with no model group. For example, groups with ids 3, 5, 3 give the
     * groups for 3 and 5.
     */
    protected List<ModelGroupRep> getModelGroups(Collection<ProductModelGroupRep> pmg)
    {
        List<ModelGroupRep> modelGroups = new ArrayList<ModelGroupRep>();

        if ((pmg == null) || (pmg.size() == 0))
        {
            return modelGroups;
        }

        List<Integer> modelGroupIDs = new ArrayList<Integer>();
        Iterator<ProductModelGroupRep> pmgri = pmg.iterator();
        ProductModelGroupRep pmgr;
        ModelGroupRep modelGroup;
        Integer modelGroupID;

        while (pmgri.hasNext())
        {
            pmgr = pmgri.next();
            if (pmgr == null)
            {
                continue;
            }
            modelGroup = pmgr.getModelGroup();
            if (modelGroup == null)
            {
                continue;
            }

            modelGroupID = modelGroup.getId();
            if (modelGroupIDs.contains(modelGroupID))
            {
                //already in the list
                continue;
            }

            //add it to resolve
            modelGroups.add(modelGroup);
            modelGroupIDs.add(modelGroupID);

        }
        return modelGroups;
    }

    /**
     * Collects output variables across the model groups' UDLs, skipping null entries and blank
     * names. The first variable seen for each name wins; for example, A with PD and LGD and B with
     * PD and EAD gives PD and LGD from A, then EAD.
     */
    protected List<OutputVariableRep> getOutputVariablesFromModelGroup(List<ModelGroupRep> modelGroups)
    {

        List<OutputVariableRep> outvars = new ArrayList<OutputVariableRep>();

        if (modelGroups == null || modelGroups.size() == 0)
        {
            return outvars;
        }

        // Seen names are tracked in a CaseInsensitiveList so that repeated names are skipped.
        List<String> outVarNames = new CaseInsensitiveList();
        ModelGroupRep modelGroup;
        UdlRep udl;
        Collection<OutputVariableRep> ovrList;
        OutputVariableRep ovr;

        for (int i = 0; i < modelGroups.size(); i++)
        {
            modelGroup = modelGroups.get(i);
            if (modelGroup == null)
            {
                continue;
            }

            udl = modelGroup.getUdl();
            if (udl == null)
            {
                continue;
            }

            ovrList = udl.getOutputVars();
            if (ovrList == null)
            {
                continue;
            }

            Iterator<OutputVariableRep> ovrI = ovrList.iterator();

            while (ovrI.hasNext())
            {
                ovr = ovrI.next();
                if (ovr == null)
                {
                    continue;
                }

                if (isEmpty(ovr.getName()))
                {
                    continue;
                }

                if (outVarNames.contains(ovr.getName()))
                {
                    continue;
                }

                outvars.add(ovr);
                outVarNames.add(ovr.getName());
            }
        }

        return outvars;
    }

    /**
     * Runs the economic data split generator into a local buffer and appends that buffer to
     * writeInto whatever the outcome. The return is false if the generator returned false,
     * reported errors or threw.
     */
    protected boolean writeEconomicData(StringBuilder writeInto)
    {
        StringBuilder code = new StringBuilder(INITIAL_BUFFER2_CAPACITY);

        EconSplitGenerator cged = new EconSplitGenerator(getCodeGenContext(), isDebugOn());
        List<CodeGenError> errors = new ArrayList<CodeGenError>();
        cged.setCodeGenerationErrors(errors);

        boolean success = false;
        CodeGenError exceptionError = null;

        try
        {
            success = cged.writeEconomicData(code, getLibrefs().getGeneratedDataLibname(), getLibrefs().getEconomicDataLibname(), getEconDatasets(), getInterval(), getRunAsOfDate(), getMaxHorizons());
        }
        catch (Exception e)
        {
            exceptionError = new CodeGenError(CodeGenErrorType.economicGenericErrors, e, (String) null);
        }

        if (errors.size() > 0)
        {
            CodeGenError error = new CodeGenError(CodeGenErrorType.economicGenericErrors, (Exception) null, (String) null);
            error.setCauses(errors);
            // The generator's errors are copied one by one into the shared error list, which makes
            // the whole generation count as failed.
            getCodeGenerationErrors().addAll(errors);
            success = false;
        }

        if (exceptionError != null)
        {
            // An exception is not added to the shared list; it is only written to the user log and
            // into the code buffer.
            writeErrorMsgUserLog(exceptionError, code);
            success = false;
        }
        writeInto.append(code);

        return success;

    }

    /**
     * Runs the loan product mapping generator with the environment, the mapping datasets, the
     * generated data library and the instrument variable names. Any error text is placed ahead of
     * the generated code in the returned string.
     */
    protected String generatedModelGroupMappingCode() throws Exception
    {
        List<CodeGenError> errors = new ArrayList<CodeGenError>();
        LoanProductMappingGenerator cgm = new LoanProductMappingGenerator(getCodeGenContext(), isDebugOn());

        cgm.setCodeGenerationErrors(errors);
        StringBuilder writeCodeInto = new StringBuilder(INITIAL_BUFFER2_CAPACITY);
        ModelGroupMappingRep mgmc = getModelGroupMapping();

        CodeGenError cge = null;

        try
        {
            cgm.generatedModelGroupMappingCode(getEnvFullName(), mgmc, getProductGroupMapDS(), getModelGroupToModelMappingDS(), getLibrefs().getGeneratedDataLibname(), getInstrumentVarNames(), writeCodeInto);
        }
        catch (Exception e)
        {
            cge = new CodeGenError(CodeGenErrorType.loanAndMappingGeneric, e, (Object[]) null);
        }

        StringBuilder errorBuffer = new StringBuilder();

        if ((cge != null) || (errors.size() > 0))
        {
            if (cge == null)
            {
                cge = new CodeGenError(CodeGenErrorType.loanAndMappingGeneric, (Exception) null, (Object[]) null);
            }

            cge.setCauses(errors);

            writeErrorMsgUserLog(cge, errorBuffer);

            errorBuffer.append("\n");
        }

        return errorBuffer.toString() + writeCodeInto.toString();
    }

    /**
     * Returns the cached cross-class variable names, or builds them from a union of the variable
     * index lookup (CAN_CROSS_CLASS eq 1) and the portfolio lookup, with the model-defined
     * cross-class variables moved to the end. It returns an uncached empty list when there is no
     * portfolio name or the portfolio dataset does not exist.
     */
    public List<String> getCrossClassVarNamesFromRiskEnv() throws Exception
    {
        if (crossClassVars != null)
        {
            return crossClassVars;
        }

        StringBuilder sql2 = new StringBuilder();

        String sql;

        sql2.append(getVarIdxLookup("CAN_CROSS_CLASS eq 1"));

        String portName = getPortfolioDatasetName();
        String portLib = getLibrefs().getPortfolioDataLibname();

        if (isEmpty(portName))
        {
            return new ArrayList<String>();
        }

        // With no portfolio library the dataset is checked by its one-level name, for example PORT
        // instead of LIB.PORT.
        String portds = (isEmpty(portLib) ? "" : portLib + '.') + portName;

        if (!getDirectoryService().doesDatasetExist(portds))
        {
            return new ArrayList<String>();
        }
        sql = VariableUtil.getCrossClassLookupSQL(portLib, portName);

        // The index part is an empty string when no index dataset exists; in that case only the
        // portfolio query runs.
        if (sql2.length() > 0)
        {
            sql = sql2.toString() + " union " + sql;
        }

        crossClassVars = getStringsFromDS(sql, "name");

        List<String> userDefined = getModelDefinedCCVars();

        if ((userDefined != null) && (userDefined.size() > 0))
        {
            // removeAll followed by addAll leaves each model-defined name once, at the end. For
            // example, [A, B, C] with model names [B, D] becomes [A, C, B, D].
            this.crossClassVars.removeAll(userDefined);
            this.crossClassVars.addAll(userDefined);
        }

        return this.crossClassVars;

    }

    /**
     * Walks the mapping's distinct model groups, their models and each model's variables, and
     * collects the names flagged as cross-class, each once; null links at any level are skipped.
     */
    private List<String> getModelDefinedCCVars()
    {
        List<String> names = new CaseInsensitiveList();
        ModelGroupMappingRep mapping = getModelGroupMapping();
        if (mapping == null)
        {
            return names;
        }
        Collection<ProductModelGroupRep> x = mapping.getProductModelGroups();
        if (x == null)
        {
            return names;
        }
        List<ModelGroupRep> modelGroups = getModelGroups(x);
        if (modelGroups == null)
        {
            return names;
        }

        ModelGroupRep modelGroup;
        VariableRep vr;
        ModelGroupModelRep mgmr;
        ModelRep rep;
        List<ModelGroupModelRep> modelReps;
        List<VariableRep> vars;

        for (int i = 0; i < modelGroups.size(); i++)
        {
            modelGroup = modelGroups.get(i);
            if (modelGroup == null)
            {
                continue;
            }
            modelReps = modelGroup.getModelGroupModels();
            if (modelReps == null)
            {
                continue;
            }

            for (int j = 0; j < modelReps.size(); j++)
            {
                mgmr = modelReps.get(j);
                if (mgmr == null)
                {
                    continue;
                }
                rep = mgmr.getModel();
                if (rep == null)
                {
                    continue;
                }

                vars = rep.getVariables();
                if (vars == null)
                {
                    continue;
                }

                for (int k = 0; k < vars.size(); k++)
                {
                    vr = vars.get(k);
                    if (vr == null)
                    {
                        continue;
                    }
                    if (vr.isCrossClass() && !names.contains(vr.getName()))
                    {
                        names.add(vr.getName());
                    }
                }
            }
        }
        return names;
    }

    /**
     * Filters the cached risk variable types down to the names of those whose type is output, each
     * name added once.
     */
    public List<String> getOutputVarNamesFromRiskEnv() throws Exception
    {
        List<String> list = new CaseInsensitiveList();
        List<RiskVarTypeEntityRep> riskVars = getRiskVarTypeList();

        if ((riskVars == null) || (riskVars.size() == 0))
        {
            return list;
        }

        for (int i = 0; i < riskVars.size(); i++)
        {
            RiskVarTypeEntityRep rep = riskVars.get(i);
            String varname = rep.getVariableName();
            if (rep.getRiskVarType().equals(RiskVarType.output))
            {
                if (!list.contains(varname))
                {
                    list.add(varname);
                }
            }
        }
        return list;
    }

    /**
     * Builds the instrument variable names from the variable index (IS_INST_TYPE eq 1), joined by
     * union with the portfolio lookup when the portfolio dataset exists, and caches the result.
     * When neither query applies, an empty list is returned and nothing is cached.
     */
    public List<String> getInstrumentVarNames() throws Exception
    {
        if (instrumentVars != null)
        {
            return instrumentVars;
        }

        StringBuffer sql = new StringBuffer();
        sql.append(getVarIdxLookup("IS_INST_TYPE eq 1"));
        String portName = getPortfolioDatasetName();
        String portLib = getLibrefs().getPortfolioDataLibname();

        if (!isEmpty(portName))
        {
            String portds = (isEmpty(portLib) ? "" : portLib + '.') + portName;
            if (getDirectoryService().doesDatasetExist(portds))
            {
                // The union keyword is added only when the index query is present, so a lone
                // portfolio query is never prefixed with it.
                if (sql.length() > 0)
                {
                    sql.append("\n union ");
                }
                sql.append(VariableUtil.getInstrumentLookupSQL(portLib, portName, true));
            }
        }

        if (sql.length() == 0)
        {
            return new CaseInsensitiveList();
        }

        this.instrumentVars = new CaseInsensitiveList(getStringsFromDS(sql.toString(), "name"));

        return this.instrumentVars;
    }

    /**
     * Turns a list into a space-separated string. For example, [a, b, c] becomes " a  b  c " after
     * replacing the punctuation, then " a b c " after the double spaces are collapsed once, then
     * "a b c" after trimming.
     */
    @Override
    protected String listToString(List<String> names)
    {
        String s = Arrays.toString(names.toArray());
        s = s.replace(',', ' ');
        s = s.replace('[', ' ');
        s = s.replace(']', ' ');
        s = s.replace("  ", " ");
        return s.trim();
    }

    /**
     * Returns a query for the variable names in the output library's index dataset that match the
     * condition and are not system variables, or an empty string when there is no index name or
     * that dataset is missing. For example, IS_INST_TYPE eq 1 gives "select name from OUT.VARIDX
     * where IS_INST_TYPE eq 1 and  IS_SYSTEM ne 1".
     */
    protected String getVarIdxLookup(String condition) throws Exception
    {
        if (!isEmpty(condition))
        {
            // The condition gets a trailing "and" so that it joins the IS_SYSTEM filter; an empty
            // condition leaves that filter on its own.
            condition += " and ";
        }

        String tableNm = getVarIndexDS();

        if (!isEmpty(tableNm))
        {

            tableNm = getLibrefs().getOutputLibname() + '.' + tableNm;
            if (getDirectoryService().doesDatasetExist(tableNm))
            {
                return String.format("select name from %s where %s IS_SYSTEM ne 1 \n", tableNm, condition);
            }
        }
        return "";
    }

    /**
     * Submits the given SAS code to the workspace server and writes the SAS logs
     * to the code generation user log.
     * @param code   The full SAS code that can be executed to run this instance
     * @throws Exception
     */
    protected void submitSASCode(String code) throws Exception
    {
        WorkspaceServiceInterface workspace = getCodeGenContext().getWorkspaceServiceInterface();
        SubmitSASHelper sh = new SubmitSASHelper(workspace, code);
        try
        {
            sh.submitSASCode();
        }
        finally
        {
            try
            {
                sh.writeLogs(getCGUserLog());
            }
            catch (Exception e)
            {
                //fail silently
            }
        }
    }

    /**
     * This will write the code into the debug program directory using the 
     * program filename as the name.   Returns an empty string if the filename is unspecified.
     * 
     * @param code
     * @param programFileName
     * @param throwError
     * 
     * @return the file path
     * @throws Exception
     */
    protected String writeProgramSegmentFile(String code, String programFileName, boolean throwError) throws Exception
    {
        if (programFileName == null)
        {
            return "";
        }
        programFileName = programFileName.trim();
        if (programFileName.length() == 0)
        {
            return "";
        }

        if (code == null)
        {
            code = "";
        }

        String filePath = null;

        try
        {
            FileServiceInterface fileService = getFileService();
            FullName fname = new FullName();

            fname.setParentName(getProgramDebugFilePath());
            // The counter goes up before the name is built and even if the write later fails, so
            // suffixes can have gaps but never repeat within this instance.
            this.codeSeqCnt++;

            if (programFileName.endsWith(".sas"))
            {
                // A trailing .sas is stripped and added back after the counter, so x.sas with
                // counter 3 becomes x_3.sas; the name .sas alone is not stripped (split is 0) and
                // is kept as it is.
                int split = programFileName.length() - 4;
                if (split > 0)
                {
                    programFileName = programFileName.substring(0, split);
                }
            }

            if (!programFileName.endsWith(".sas"))
            {
                programFileName = programFileName + '_' + this.codeSeqCnt + ".sas";
            }
            fname.setShortName(programFileName);
            FullNameResponse resp = fileService.fullName(fname);
            filePath = resp.getFullPath();

            getDirectoryService().writeToServerFile(code, filePath);
        }
        catch (Exception e)
        {
            log.error("Summary failed to write. " + e.getMessage(), e);
            if (throwError)
            {
                throw e;
            }
        }
        return filePath;
    }

    /**
     * Resolves the directory and file name through the file service and writes the code there;
     * unlike the segment writer, every failure propagates to the caller.
     */
    protected String writeProgramFile(String code, String dirpath, String filename, boolean debug) throws Exception
    {
        FileServiceInterface fileService = getFileService();
        FullName fname = new FullName();

        fname.setParentName(dirpath);
        fname.setShortName(filename);
        FullNameResponse resp = fileService.fullName(fname);
        String filePath = resp.getFullPath();

        getDirectoryService().writeToServerFile(code, filePath);

        return filePath;
    }

    /**
     * Records six run arguments (economic data, interval, mapping name, run name, portfolio and
     * as-of date), plus the horizon when it is positive. A failure is only logged, so
     * configuration recording never stops generation.
     */
    protected void recordConfigArguments()
    {
        try
        {
            ConfigEntry config[] = new ConfigEntry[] {
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_ECON_NAME, getLibrefs().getEconomicDataLibname(), getEconDatasets().getOriginalDatasetName()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_INTERVAL, getInterval()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_MODEL_GROUP_MAPPING_NM, getModelGroupMappingName()), new ConfigEntry(ConfigEntryKeys.RUN_INST_NAME, getName()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_PORTFOLIO_NM, getLibrefs().getPortfolioDataLibname(), getPortfolioDatasetName()),
                    new ConfigEntry(ConfigEntryKeys.RUN_INST_RUN_AS_DATE, String.valueOf(this.getRunAsOfDate())) };

            List<ConfigEntry> entries = new ArrayList<ConfigEntry>();

            entries.addAll(Arrays.asList(config));

            if (this.getMaxHorizons() > 0)
            {
                entries.add(new ConfigEntry(ConfigEntryKeys.RUN_INST_HORIZON, this.getMaxHorizons()));

                // The array is rebuilt from the list only when the horizon entry was added;
                // otherwise the original six-entry array is recorded.
                config = new ConfigEntry[entries.size()];

                config = entries.toArray(config);
            }

            recordConfigDataSummary(CodeGenSteps.cgConfigInputData.getMessage(), config);
        }
        catch (Exception e)
        {
            log.error("Config data failed to write. " + e.getMessage(), e);
        }
    }

    /**
     * Each call returns a new writer aimed at getConfigDatasetName, separate from the
     * ConfigSummary writer placed on the context in generateCode.
     */
    @Override
    public ConfigEntityWriter getConfigEntityWriter()
    {
        return new ConfigEntityWriter(getCGUserLog(), getSASJDBCConnection(), getConfigDatasetName());
    }

    /**
     * Runs the query and returns the trimmed values of one column, each value once; an empty query
     * returns an empty list without touching the connection.
     */
    private List<String> getStringsFromDS(String sql, String column) throws Exception
    {
        if (isEmpty(sql))
        {
            return new ArrayList<String>();
        }

        Statement stmt = null;
        ResultSet rs = null;
        List<String> values = new CaseInsensitiveList();

        try
        {

            stmt = (getSASJDBCConnection()).createStatement();

            rs = JdbcHelper.submitQuery(stmt, sql);

            while (rs.next())
            {
                // Trimming removes the trailing blanks that SAS fixed-width character columns
                // carry, so the same name is not stored twice with different padding.
                String varname = rs.getString(column).trim();

                if (!values.contains(varname))
                {
                    values.add(varname);
                }
            }
        }
        finally
        {

            // The result set is closed before the statement, and a failure to close it is ignored.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception w)
                {
                }
            }
            try
            {
                stmt.close();
            }
            catch (Exception w)
            {
                log.error(JDBC_STATEMENT_CLOSE_LOGMSG + w.getMessage(), w);
            }
        }

        return values;
    }

    /**
     * Emits one transmat statement for each transition matrix that has to-states, skipping
     * identical lines. For example, matrix PDM with states [A, B, D] gives "    transmat PDM
     * type=model states=(A B D);". Nothing is appended when no line is produced.
     */
    protected void writeTransmatProcRiskCode(List<ModelGroupRep> modelGroups, StringBuilder sasCode)
    {
        if ((modelGroups == null) || (modelGroups.size() == 0))
        {
            return;
        }
        StringBuilder mycode = new StringBuilder(INITIAL_BUFFER_CAPACITY);
        int numModelGroups = modelGroups.size();
        ModelGroupRep modelGroup;
        List<ModelTransitionMatrixRep> matricies;
        ModelTransitionMatrixRep tmr;
        List<String> states;
        String name;

        List<String> codeLines = new CaseInsensitiveList();

        for (int ij = 0; ij < numModelGroups; ij++)
        {
            modelGroup = modelGroups.get(ij);
            if (modelGroup == null)
            {
                continue;
            }
            matricies = modelGroup.getTransitionMatrices();

            if ((matricies == null) || (matricies.size() <= 0))
            {
                continue;
            }
            // Reserves about 80 characters per matrix, which is only a capacity hint.
            mycode.ensureCapacity(matricies.size() * 80);

            for (int i = 0; i < matricies.size(); i++)
            {
                tmr = matricies.get(i);
                name = tmr.getName();
                states = tmr.getToStates();

                if ((states == null) || (states.size() == 0))
                {
                    continue;
                }

                String statesStr = listToString(states);

                if (isEmpty(statesStr))
                {
                    continue;
                }

                String codeLine = String.format("    transmat %s type=model states=(%s);\n", name, statesStr);

                if (!codeLines.contains(codeLine))
                {
                    codeLines.add(codeLine);
                    mycode.append(codeLine);
                }
            }
        }

        if (codeLines.size() == 0)
        {
            return; //nothing found.
        }

        sasCode.append(mycode.toString());
    }

    /**
     * Finds the portfolio column to use as the product key by querying sashelp.vcolumn for
     * INSTTYPE or PRODUCT, preferring INSTTYPE whichever order the rows come in. It returns an
     * empty string when neither column exists; both that empty result and the null returned on a
     * query error are left uncached.
     */
    public String getPortfolioProductKey(List<CodeGenError> errorList)
    {
        if (!isEmpty(this.portfolioProductKey))
        {
            return this.portfolioProductKey;
        }

        String portfolioLibname = getLibrefs().getPortfolioDataLibname();
        String portfolioDatasetName = getPortfolioDatasetName();

        if (isEmpty(portfolioDatasetName))
        {
            return "";
        }

        if (isEmpty(portfolioLibname))
        {
            // An empty library is looked up as WORK, the SAS default library for one-level names.
            portfolioLibname = "WORK";
        }

        String tag = CodeGenSteps.cgPortfolioKeyRetrieve.getMessage(portfolioLibname, portfolioDatasetName);
        writeInfoMsgUserLog(tag, null);

        String returnColName = "";

        Statement stmt = null;
        ResultSet rs = null;

        try
        {
            stmt = (this.getSASJDBCConnection()).createStatement();
            String sql = "select name from sashelp.vcolumn where libname eq \"%s\" and upcase(memname) eq \"%s\"  and upcase(name) in (\"%s\",\"%s\"); ";

            // double quotes inside the quoted literals are escaped by doubling them
            sql = String.format(sql, portfolioLibname.toUpperCase().replace("\"", "\"\""), portfolioDatasetName.toUpperCase().replace("\"", "\"\""), "INSTTYPE", "PRODUCT");

            rs = JdbcHelper.submitQuery(stmt, sql);

            while (rs.next())
            {
                String columnName = rs.getString("name").trim().toUpperCase();

                if (columnName.equalsIgnoreCase("INSTTYPE"))
                {
                    returnColName = "INSTTYPE";
                    break;
                }

                // Without INSTTYPE the last matching column, that is PRODUCT, is kept; a later
                // INSTTYPE row still replaces it through the break above.
                returnColName = columnName;
            }

            String msg = CodeGenSteps.cgPortfolioKeyRetrieveSuccess.getMessage(returnColName, portfolioLibname + '.' + portfolioDatasetName);
            writeInfoMsgUserLog(msg, null);
        }
        catch (SQLException e)
        {
            CodeGenError cge = new CodeGenError(CodeGenErrorType.productKeyRetrieveError, e, new Object[] { portfolioLibname, portfolioDatasetName });
            cge.setSecondaryMessage(e.getMessage());

            // When a caller supplies a list, the error is left to the caller to report; otherwise
            // it goes straight to the user log.
            if (errorList != null)
            {
                errorList.add(cge);
            }
            else
            {
                writeErrorMsgUserLog(cge, null);
            }
            return null;
        }
        finally
        {

            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (Exception w)
                {
                }
            }

            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (Exception w)
                {
                    Logger.getLogger(getClass()).error(JDBC_STATEMENT_CLOSE_LOGMSG + w.getMessage(), w);
                }
            }
        }

        this.portfolioProductKey = returnColName;

        return this.portfolioProductKey;
    }

    public void setPortfolioProductKey(String portfolioProductKey)
    {
        this.portfolioProductKey = portfolioProductKey;
    }

    /**
     * Macro expansion output is enabled only when the system property code_gen.print.to.file is
     * exactly TRUE, compared case-sensitively; it defaults to FALSE.
     */
    public boolean generateMFile()
    {
        String v = System.getProperty("code_gen.print.to.file", "FALSE");

        if ((v == null) || (v.trim().length() == 0))
        {
            return false;
        }

        return v.equals("TRUE");
    }

    /**
     * When the property and debug mode are both on, points the mprint fileref at the expanded-code
     * path and opens a macro definition that wraps the rest of the program. endDebugMacro closes
     * it and invokes it, so mfile captures the expanded code.
     */
    protected void createDebugMacro(StringBuilder code) throws Exception
    {
        if (!generateMFile())
        {
            return;
        }
        if (!isDebugOn())
        {
            return;
        }

        StringBuilder sb = new StringBuilder(INITIAL_BUFFER_CAPACITY);

        String mfileFilePath = getOutputDirectories().getPostExecutionExpandedCodeFilePath();

        //write macro expanded sas code for debug purposes.
        sb.append("/* write macro expanded sas code for debug purposes. */\n");
        sb.append("options noprint;\n");
        sb.append("filename mprint '" + mfileFilePath + "'; \noptions mprint mfile; run;\n");

        // The reversed millisecond clock gives a name that changes between runs; for example,
        // 1234567890123 yields rskmimpl_ec_3210987654321, which has 25 characters.
        String t = "" + System.currentTimeMillis();
        t = new StringBuilder(t).reverse().toString();
        this.debugMacroName = "rskmimpl_ec_" + t;

        // The name is cut to 30 characters to stay within the SAS limit of 32 characters for macro
        // names.
        if (this.debugMacroName.length() > 30)
        {
            this.debugMacroName = this.debugMacroName.substring(0, 30);
        }

        sb.append("%macro " + this.debugMacroName + ";\n");
        sb.append("\n\n");

        code.append(sb);
    }

    /**
     * Ends the wrapper macro, calls it at once so the wrapped program runs, then clears the mprint
     * fileref and turns mprint and mfile off again.
     */
    protected void endDebugMacro(StringBuilder code)
    {
        if (!generateMFile())
        {
            return;
        }
        if (!isDebugOn())
        {
            return;
        }

        try
        {
            code.append("\n%mend " + this.debugMacroName + "; %" + this.debugMacroName + ";");
            code.append(" filename mprint clear; options nomprint nomfile; run;");
        }
        catch (Exception e)
        {
        }
    }

}
