/*
 * Builds SAS libname statements for the input and output data directories and checks each
 * directory through the workspace file service. Optionally submits them to the current SAS
 * session. generateLibrefCodeAndSetup drives the work: it reads libnames from CodeGenLibrefs and
 * paths from OutputLocation and DirectoryService, then builds three ConfigEntry arrays. It
 * rewrites their paths to start with macro variable references before formatting them as libname
 * statements. Along the way it stores the root, input and output directory paths in fields. The
 * generate*MacroVarDefintion methods read those fields, so they return empty strings until the
 * setup method has stored them.
 */
package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.CodeGenSteps;
import com.ralnoro.risk.modimp.codegen.util.CodeGenLibrefs;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntry;
import com.ralnoro.risk.modimp.codegen.util.ConfigEntryKeys;
import com.ralnoro.risk.modimp.codegen.util.SASSubmitException;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.services.OutputLocation;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.svcs.workspace.client.FilePermissionException;
import com.ralnoro.svcs.workspace.client.FileServiceInterface;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;
import com.ralnoro.svcs.workspace.client.types.SplitName;
import com.ralnoro.svcs.workspace.client.types.SplitNameResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Create the libref statements.
 */
public class LibrefsGenerator extends CodeGenBaseHelper {

    /**
     * Set only by updateOutputPathsWithMacro, and only when output paths were actually rewritten
     * to the output macro variable; an empty value suppresses the output %let.
     */
    private String macroOutputDirPath = "";
    /**
     * Holds the parent directory of the base environment path once updateInputBuPathsWithMacro has
     * used it as the input prefix.
     */
    private String macroInputDirPath = "";
    /**
     * Overwritten from DirectoryService.getRootDir() on each call of generateLibrefCodeAndSetup.
     */
    private String macroRootDirPath = "";


    private Logger log = Logger.getLogger(this.getClass());

    public LibrefsGenerator(CodeGenContext cgContext, boolean isDebugOn, boolean hasPreExecutionProgram) {
        super(cgContext, isDebugOn, hasPreExecutionProgram);
    }

    /**
     * Generate the macro variable definition for the root directory.
     * @return
     */
    public String generateRootDirMacroVarDefintion(){

        // Nothing to define until generateLibrefCodeAndSetup has stored a root path.
        if(isEmpty(macroRootDirPath)){
            return "";
        }

        // The variable name comes from the base class; an empty name also yields no definition.
        String rootMacorVar = getMacroRootDirVar();

        if(isEmpty(rootMacorVar)){
            return "";
        }

        // The percent sign is added outside String.format because "%let" inside the format string
        // would be read as an unknown conversion and throw. With variable ROOT the result is "%let
        // ROOT = " plus the bquoted path, a semicolon and a newline.
        return '%' + String.format("let %s = %s;\n", rootMacorVar, bquote(macroRootDirPath));

    }

    /**
     * Generate the macro variable definition for the output directory.
     * @return
     */
    public String generateOutputDirMacroVarDefintion(){

        if(isEmpty(macroOutputDirPath)){
            return "";
        }

        String outMacorVar = getMacroOutputDirVar();
        String macroRootDirVar = getMacroRootDirVar();

        if(isEmpty(outMacorVar)){
            return "";
        }

        // Uses the base class String overload of replacePathWithVar, not the array version in this
        // class, with the root variable and root path; its result is the value the %let assigns.
        String outputDirPath = replacePathWithVar(macroRootDirVar, macroOutputDirPath,macroRootDirPath );

        return '%' + String.format("let %s = %s;\n", outMacorVar, bquote(outputDirPath));

    }


    /**
     * Generate the macro variable definition for the input directory.
     * @return
     */
    public String generateInputDirMacroVarDefintion(){

        if(isEmpty(macroInputDirPath)){
            return "";
        }

        String inputDirMacorVar = getMacroInputDirVar();

        String macroRootDirVar = getMacroRootDirVar();

        if(isEmpty(inputDirMacorVar)){
            return "";

        }

        // Same root-variable substitution as for the output directory, applied to the stored input
        // prefix.
        String inputDirPath = replacePathWithVar(macroRootDirVar, macroInputDirPath, macroRootDirPath);

        return '%' + String.format("let %s = %s;\n", inputDirMacorVar, bquote(inputDirPath));

    }

    /**
     * Generate the macro variable definition for the input and output libref directory.
     * @return
     */
    public String generateLibrefMacroVarsDefintion(){
        // Root comes first so that a later definition that refers to the root variable finds it
        // already defined when the SAS code runs.
        return generateRootDirMacroVarDefintion() + generateInputDirMacroVarDefintion() + generateOutputDirMacroVarDefintion();
    }


    /**
     * Generates the libref statements and checks that the associated directory exists.
     * This also submits a set of libname statements to assign the libnames to the
     * predetermined directories used for the SAS output files.
     *
     * @param submitToCurrentSession
     * @param generateOutVarMacroDefinition
     * @return generated code
     */
    public String generateLibrefCodeAndSetup(OutputLocation outputDirs, CodeGenLibrefs librefs, boolean submitToCurrentSession, boolean generateOutVarMacroDefinition) {

        // Only an initial capacity; the builder grows as needed.
        StringBuilder code = new StringBuilder(1000);

        // Allow code generation to continue if exception thrown.
        try {

            // Get the data directories

            DirectoryService directoryService = getCodeGenContext().getDirectoryService();

            // All libnames come from the supplied CodeGenLibrefs; the two environment librefs
            // built further down use fixed names instead.
            String outputDirLibname = librefs.getOutputLibname();
            String outputDataLibname = librefs.getGeneratedDataLibname();
            String outputEnvLibname = librefs.getEnvLibname();
            String outputResultsLibname = librefs.getResultsLibname();
            String outputLogLibname = librefs.getLogLibname();
            String inputPortLibname = librefs.getPortfolioDataLibname();
            String inputEconLibname = librefs.getEconomicDataLibname();
            String inputStochLibname = librefs.getEconSimulationDataLibname();
            String inputCptyLibname = librefs.getCounterpartyDataLibname();
            String inputCashFlowLibname = librefs.getCashflowDataLibname();
            String inputMitLibname = librefs.getMitigatinDataLibname();
            String customDataLibname = librefs.getCustomDataLibname();
            String summaryReportCftLibname  = librefs.getsummaryReportCfgLibname();

            FileServiceInterface fs = getFileService();

            writeInfoMsgUserLog(CodeGenSteps.cgLibrefBundle.getMessage(), null);

            // Libref configuration
            // Libref must be valid SAS names an refer to existing directories
            String outputPath = outputDirs.getOutputDirPath();
            // The boolean from validateLib is ignored, so a missing or invalid directory only
            // produces user log messages and its libname statement is still generated.
            validateLib(fs, outputDirLibname, outputPath );

            String outputEnvPath = outputDirs.getOutputEnvDirPath();
            validateLib(fs, outputEnvLibname, outputEnvPath );

            String outputDataPath = outputDirs.getOutputDataDirPath();
            validateLib(fs, outputDataLibname, outputDataPath );

            String inputEconPath = directoryService.getDirPath(DirectoryType.INPUT_ECONOMIC_DATA);
            validateLib(fs, inputEconLibname, inputEconPath );

            String inputPortPath = directoryService.getDirPath(DirectoryType.INPUT_PORFOLIO);
            validateLib(fs, inputPortLibname, inputPortPath );

            String inputStochPath = directoryService.getDirPath(DirectoryType.INPUT_ECON_SIMULATION_DATA);
            validateLib(fs, inputStochLibname, inputStochPath );

            String inputCptyPath = directoryService.getDirPath(DirectoryType.INPUT_COUNTERPARTY_DATA);
            validateLib(fs, inputCptyLibname, inputCptyPath );

            String inputMitPath = directoryService.getDirPath(DirectoryType.INPUT_MITIGATION_DATA);
            validateLib(fs, inputMitLibname, inputMitPath );

            String inputCashFlowPath = directoryService.getDirPath(DirectoryType.INPUT_CASHFLOW_DATA);
            validateLib(fs, inputCashFlowLibname, inputCashFlowPath );

            String customDataPath = directoryService.getDirPath(DirectoryType.CUSTOM_DATA);
            validateLib(fs, customDataLibname, customDataPath );

            String resultsPath = outputDirs.getOutputResultsDirPath();
            validateLib(fs, outputResultsLibname, resultsPath );

            String logPath = outputDirs.getOutputLogDirPath();
            validateLib(fs, outputLogLibname, logPath );

            String reportCfgPath = directoryService.getDirPath(DirectoryType.SUMMARY_REPORT_CFG);
            validateLib(fs, summaryReportCftLibname, reportCfgPath );

            // Save the paths to create a macro variable names &<directory-env-name>
            // that refers to the environment internal directories.
            macroRootDirPath = directoryService.getRootDir();
    
            // These two environment paths are not passed through validateLib.
            String base_env_path = directoryService.getDirPath(DirectoryType.CUSTOMER_BASE_ENV);
            String sas_env_path = directoryService.getDirPath(DirectoryType.SAS_ENV);
            // Common input entries are the only ones rewritten against the root directory; the
            // business-unit and output entries use the input and output variables instead.
            ConfigEntry[] inputCommonLibrefValues = new ConfigEntry[]  {
                new ConfigEntry( ConfigEntryKeys.LIB_MIMP_SAS_ENV,      "mimp_sas", null, "mimp_sas", "", sas_env_path),
                new ConfigEntry( ConfigEntryKeys.LIB_CUSTOM_DATA,       customDataLibname, null, customDataLibname, "", customDataPath ),
            };

            ConfigEntry[] inputBuLibrefValues = new ConfigEntry[]  {
                    new ConfigEntry( ConfigEntryKeys.LIB_MIMP_BASE_ENV,     "mimp_env", null, "mimp_env", "", base_env_path),
                    new ConfigEntry( ConfigEntryKeys.LIB_PORTFOLIO,         inputPortLibname, null, inputPortLibname, "", inputPortPath ),
                    new ConfigEntry( ConfigEntryKeys.LIB_ECON_ORIG,         inputEconLibname, null, inputEconLibname, "", inputEconPath ),
                    new ConfigEntry( ConfigEntryKeys.LIB_STOCHASTIC,        inputStochLibname, null, inputStochLibname, "", inputStochPath  ),
                    new ConfigEntry( ConfigEntryKeys.LIB_COUNTERPARTY,      inputCptyLibname, null, inputCptyLibname, "", inputCptyPath  ),
                    new ConfigEntry( ConfigEntryKeys.LIB_MITIGATION,        inputMitLibname, null, inputMitLibname, "", inputMitPath  ),
                    new ConfigEntry( ConfigEntryKeys.LIB_CASHFLOW,          inputCashFlowLibname, null, inputCashFlowLibname, "", inputCashFlowPath ),
                    new ConfigEntry( ConfigEntryKeys.LIB_SUMMARY_REPORT_CFG,    summaryReportCftLibname ,null, summaryReportCftLibname, "", reportCfgPath )
            };

            ConfigEntry[] outputLibrefValues = new ConfigEntry[]  {
                    new ConfigEntry( ConfigEntryKeys.LIB_OUTPUT_DIR,        outputDirLibname, null, outputDirLibname, "", outputPath),
                    new ConfigEntry( ConfigEntryKeys.LIB_OUTPUT_DATA,       outputDataLibname, null, outputDataLibname, "", outputDataPath),
                    new ConfigEntry( ConfigEntryKeys.LIB_OUTPUT_RESULTS,    outputResultsLibname, null, outputResultsLibname, "", resultsPath  ),
                    new ConfigEntry( ConfigEntryKeys.LIB_OUTPUT_LOG,        outputLogLibname, null, outputLogLibname, "", logPath ),
                    new ConfigEntry( ConfigEntryKeys.LIB_OUTPUT_ENV,        outputEnvLibname, null, outputEnvLibname, "", outputEnvPath)
            };

            String macroRootDirVar = getMacroRootDirVar();

            StringBuilder inputLibCode = new StringBuilder();

            inputLibCode.append(formatAsMacroSectionComment(Messages.getString("code_gen.program.libref.input.txt")));

            // Both a variable name and a root path are required, otherwise the common entries keep
            // their absolute paths.
            if((!isEmpty(macroRootDirVar)) && (!isEmpty(macroRootDirPath))) {
                replacePathWithVar(macroRootDirVar, macroRootDirPath, inputCommonLibrefValues);
            }

            createLibrefStatements(inputCommonLibrefValues, inputLibCode, outputLogLibname);

            // Rewrites these entries in place against the parent of the base environment directory
            // before they are formatted.
            updateInputBuPathsWithMacro(inputBuLibrefValues);
            // All three groups get the same log libname, so FILELOCKWAIT is applied only where an
            // entry's libname matches it.
            createLibrefStatements(inputBuLibrefValues, inputLibCode, outputLogLibname);

            StringBuilder outputLibCode = new StringBuilder();

            outputLibCode.append(formatAsMacroSectionComment(Messages.getString("code_gen.program.libref.output.txt")));
            // Must run before createLibrefStatements, because the statements are formatted from
            // whatever paths the entries hold at that moment.
            updateOutputPathsWithMacro(outputLibrefValues);

            createLibrefStatements(outputLibrefValues, outputLibCode, outputLogLibname);


            // The %let definitions precede the libname statements because those statements may now
            // refer to the variables through & references.
            if(generateOutVarMacroDefinition){

                code.append(generateRootDirMacroVarDefintion());
                code.append(generateInputDirMacroVarDefintion());
                code.append(generateOutputDirMacroVarDefintion());
                code.append("\n");
            }

            // Input statements precede output statements in the returned code.
            code.append(inputLibCode);
            code.append(outputLibCode);

            // If submission throws, the catch below still returns the code built so far, but the
            // config summaries and addCodeGenConfigs calls are skipped.
            if (submitToCurrentSession) {
                String submitCode = code.toString();

                // When the caller does not want the definitions in the returned code, they are
                // still prepended to the submitted text so the session can resolve the &
                // references; the returned string stays without them.
                if(!generateOutVarMacroDefinition){
                    submitCode =
                            generateRootDirMacroVarDefintion()+
                            generateInputDirMacroVarDefintion() +
                            generateOutputDirMacroVarDefintion() +
                            "\n" + submitCode;
                }

                submitSASCode(submitCode);
            }

            // Log the configuration
            recordConfigDataSummary(CodeGenSteps.cgConfigLibrefs.getMessage(), inputCommonLibrefValues );
            recordConfigDataSummary(CodeGenSteps.cgConfigLibrefs.getMessage(), inputBuLibrefValues );
            recordConfigDataSummary(CodeGenSteps.cgConfigLibrefs.getMessage(), outputLibrefValues );

            addCodeGenConfigs(inputCommonLibrefValues);
            addCodeGenConfigs(inputBuLibrefValues);
            addCodeGenConfigs(outputLibrefValues);


        } catch (Exception e) {
            // Any failure, including file service or submission errors, is reported here instead
            // of propagating; the method then returns whatever code was appended, usually an empty
            // string.
            writeErrorMsgUserLog(CodeGenErrorType.librefBundleCreate, null, e, null);
            log.error("Libref create failed.  " + e.getMessage());
        }

        return code.toString();

    }

    /**
     * Creates the SAS code to assign libnames used in SAS output
     *
     * @param librefsValues libnames and associated directories
     * @param code generated code
     * @param outputLogLibname libname that gets the FILELOCKWAIT option
     */
    protected void createLibrefStatements(ConfigEntry[] librefsValues, StringBuilder code, String outputLogLibname) {

        // Base code supports both SAS directories and environment directories
        // refer to the libref values.  This provides that flexibility by
        // supplying the macro variable assigned to the directory at runtime.
        String librefFmt = "libname %s %s;  \n";

        // One statement per entry in array order. A null libname in an entry throws from equals
        // and ends the whole setup through its catch block.
        for (int i = 0; i < librefsValues.length; i++) {

            ConfigEntry values = librefsValues[i];
            // Each entry whose libname equals the log libname gets FILELOCKWAIT=4. If several
            // entries share that libname, every one of them gets the option.
            if (values.getLibName().equals(outputLogLibname)) {
                code.append(String.format("libname %s %s FILELOCKWAIT=4;  \n", values.getLibName(), quote(values.getDirPath())));
            } else {
                // The path may already be a macro reference such as &OUT/results, which SAS
                // resolves when the statement runs.
                code.append(String.format(librefFmt, values.getLibName(), quote(values.getDirPath())));
            }
        }
    }

    /**
     * Updates the output librefs where the libname and directories
     * are created with the values of the macro variables.
     * @param librefsValues set of libaneme and directory associations.
     * @throws Exception
     */
    protected void updateOutputPathsWithMacro(ConfigEntry[] librefsValues) throws Exception {

        // Indexes entries by getName, which the lookups below compare with ConfigEntryKeys names;
        // with duplicate names the last entry wins.
        Map<String, ConfigEntry> entries = new HashMap<>();

        for (int i = 0; i < librefsValues.length; i++) {
            entries.put(librefsValues[i].getName(), librefsValues[i]);
        }

        // Need path to determine secondary path replacement
        ConfigEntry outputDir = entries.remove(ConfigEntryKeys.LIB_OUTPUT_DIR.name());

        if(outputDir == null){
            return;
        }

        String outputDirPath = outputDir.getDirPath();

        if(isEmpty(outputDirPath)){
            return;
        }

        // The output variable name comes from the base class; empty means paths stay absolute and
        // macroOutputDirPath is left unchanged.
        String outMacorVar = getMacroOutputDirVar();

        if((!isEmpty(outMacorVar) && (!isEmpty(outputDirPath)))){
            // Stored only here, so generateOutputDirMacroVarDefintion emits something only after a
            // successful rewrite. With variable OUT and output path /a/out, the results path
            // /a/out/results becomes &OUT/results.
            macroOutputDirPath = outputDirPath;
            replacePathWithVar(outMacorVar, outputDirPath, librefsValues);
        }
    }

    /**
     * Rewrites business-unit input paths so they start with the input macro variable. The prefix
     * is the parent of the LIB_MIMP_BASE_ENV entry's directory. Any missing piece leaves the
     * entries unchanged and macroInputDirPath unset.
     */
    protected void updateInputBuPathsWithMacro(ConfigEntry[] librefsValues) throws Exception {

        Map<String, ConfigEntry> entries = new HashMap<>();

        for (int i = 0; i < librefsValues.length; i++) {
            entries.put(librefsValues[i].getName(), librefsValues[i]);
        }

        String inMacroVar = getMacroInputDirVar();
        if(isEmpty(inMacroVar)){
            return;
        }

        ConfigEntry envDir = entries.get(ConfigEntryKeys.LIB_MIMP_BASE_ENV.name());
        if(envDir == null){
            return;
        }

        String envPath = envDir.getDirPath();
        if(isEmpty(envPath)){
            return;
        }

        // The parent comes from the file service's splitName, so a service failure propagates to
        // the caller's catch block. With /srv/data/env the parent /srv/data turns /srv/data/port
        // into &IN/port when the variable is IN.
        String dataPath = getParentPath(envPath);
        if(isEmpty(dataPath)){
            return;
        }

        if (!isEmpty(inMacroVar) && !isEmpty(dataPath)) {

            replacePathWithVar(inMacroVar, dataPath, librefsValues);

            // Recorded after the rewrite so that the input %let defines the prefix that was
            // actually replaced.
            macroInputDirPath = dataPath;
        }
    }

    /**
     * Replaces all occurrences of the input path with the macro variable
     * within each of the libref's path.
     * @param macroVar
     * @param path
     * @param librefsValues
     */
    protected void replacePathWithVar(String macroVar, String path, ConfigEntry[] librefsValues){

        // Any empty argument makes this a no-op and the entries keep their current paths.
        if(isEmpty(macroVar)){
            return;
        }

        if(isEmpty(path)){
            return;
        }

        if(librefsValues == null || librefsValues.length == 0){
            return;
        }

        // Callers may pass a bare name; a leading ampersand is added once, so both IN and &IN
        // produce &IN.
        macroVar = macroVar.trim();
        if (macroVar.charAt(0) != '&') {
            macroVar = '&' + macroVar;
        }


        for (int i = 0; i < librefsValues.length; i++) {
            ConfigEntry values = librefsValues[i];

            String libpath = values.getDirPath();

            if (!isEmpty(libpath)) {
                // Plain string prefix test; paths that do not start with the prefix keep their
                // value.
                if (libpath.startsWith(path)) {

                    // An exact match becomes the bare reference, with no trailing remainder
                    // appended.
                    if(libpath.length() == path.length()){
                        libpath = macroVar;
                    }else{
                        libpath = macroVar + libpath.substring(path.length());
                    }

                }

                // Entries are changed in place, which is how callers see the rewritten paths in
                // their own arrays.
                values.setDirPath(libpath);

            }

        }
    }

    /**
     * Resolves the parent directory through the workspace file service rather than local path
     * handling, so any service exception reaches the caller.
     */
    protected String getParentPath(String path) throws Exception{

        if(isEmpty(path)){
            return "";
        }

        FileServiceInterface fileService = getFileService();

        SplitName splitName = new SplitName();
        splitName.setPath(path);
        SplitNameResponse parts = fileService.splitName(splitName);

        return parts.getParentName();
    }

    /**
     * Checks the libref is valid and that the associated directory exists.
     * @param fileService file API
     * @param libname libname
     * @param serverPath logical path to directory
     * @return true if ok
     */
    protected boolean validateLib(FileServiceInterface fileService, String libname,
            String serverPath) {

        // An empty libname is reported as a create failure, with the path passed along for the
        // message.
        if (isEmpty(libname)) {
            writeErrorMsgUserLog(CodeGenErrorType.librefCreateFailed, null, null, libname, serverPath);
            return false;
        }

        if (isEmpty(serverPath)) {
            writeErrorMsgUserLog(CodeGenErrorType.librefNoPath, null, null, libname);
            return false;
        }

        // Starts as true, so when the existence check throws FilePermissionException only the
        // permission error is logged and the method still returns true.
        boolean fileExists = true;

        try {
            //Check path exists to send message, otherwise libname statement bombs.
            fileExists = fileService.doesFileExist(serverPath);
        } catch (FilePermissionException pe) {
            log.error("Libref path permissions refused. " + pe.getMessage(), pe);
            writeErrorMsgUserLog(CodeGenErrorType.librefNoPermission, null, pe, libname);
        }

        // The message is written here because a libname statement on a missing directory would
        // fail when SAS runs it.
        if (!fileExists) {
            writeErrorMsgUserLog(CodeGenErrorType.librefDirDoesNotExist, null, null, libname, serverPath);
            log.error("Libref " + libname + " dir does not exist. " + serverPath );
            return false;
        }

        return true;
    }

    /**
     * Submit the code and write the SAS log.
     * @param code SAS code to submit
     * @throws SASSubmitException Failed to submit
     */
    protected void submitSASCode(String code) throws SASSubmitException {

        // The workspace comes from the shared code generation context on every call.
        WorkspaceServiceInterface workspace = getCodeGenContext()
                .getWorkspaceServiceInterface();

        SubmitSASHelper sh = new SubmitSASHelper(workspace, code);

        // The SAS log is written in finally, so it reaches the user log even when submission
        // throws SASSubmitException.
        try{
            sh.submitSASCode();
        }finally{
            try {
                // A failure while writing the log is only warned about, so it cannot hide the
                // submission's own exception.
                sh.writeLogs(getCGUserLog());
            } catch (Exception e) {
                log.warn("Writing SAS log failed. " + e.getMessage());
            }
        }
    }

    /**
     * Fetched from the context's workspace on every call; errors from either lookup propagate to
     * the caller.
     */
    protected FileServiceInterface getFileService() throws Exception{
        return getCodeGenContext().getWorkspaceServiceInterface()
        .getFileService();
    }

    /**
     * Returns an empty string until generateLibrefCodeAndSetup has rewritten the output paths.
     */
    public String getMacroOutputDirPath() {
        return macroOutputDirPath;
    }

    public String getMacroInputDirPath() {
        return macroInputDirPath;
    }

    public String getMacroRootDirPath() {
        return macroRootDirPath;
    }

}
