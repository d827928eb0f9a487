package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.modinv.rest.reps.types.ModelFormType;
import com.ralnoro.risk.modinv.rest.reps.types.RiskVarType;
import com.ralnoro.risk.modimp.codegen.CodeGenContext;
import com.ralnoro.risk.modimp.codegen.CodeGenError;
import com.ralnoro.risk.modimp.codegen.CodeGenErrorType;
import com.ralnoro.risk.modimp.codegen.RunInstanceCodeGenException;
import com.ralnoro.risk.modimp.codegen.util.MethodNameConflictMessageHelper;
import com.ralnoro.risk.modimp.codegen.util.MethodNameKey;
import com.ralnoro.risk.modimp.codegen.util.MethodNameMap;
import com.ralnoro.risk.modimp.codegen.util.SubmitSASHelper;
import com.ralnoro.risk.modimp.rest.reps.CodeFailureEntity;
import com.ralnoro.risk.modimp.services.MimInternalErrorException;
import com.ralnoro.risk.modimp.services.directory.DirectoryService;
import com.ralnoro.risk.modimp.services.directory.DirectoryType;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupCodeRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupModelRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelGroupRep;
import com.ralnoro.risk.modimp.services.model.reps.ModelRep;
import com.ralnoro.risk.modimp.services.model.reps.OutputVariableRep;
import com.ralnoro.risk.modimp.services.model.reps.UdlRep;
import com.ralnoro.risk.modimp.services.modelingsystem.reps.ModelingSystemRep;
import com.ralnoro.svcs.workspace.client.WorkspaceServiceInterface;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Builds one SAS program that compiles a model group and its models into an encrypted package
 * under the encryption libref, then submits it and always clears the libnames it defined
 * afterwards.
 */
public class EncryptedModelGroupGenerator extends CodeGenBaseHelper {

    private static final Logger log = Logger.getLogger(EncryptedModelGroupGenerator.class);

    /**
     * The compiled output name is used both as the PROC COMPILE outlib member and as the
     * subdirectory that removeVariableListFromRDMethod maps to the encrypted data libref, so the
     * two must stay equal.
     */
    public static final String ENCRYPTION_OUTPUT_NAME = "cmpsubs"; // name of output dir under encryption project dir

    public static final String METHOD_NAME_DATA_SET_NAME = "method_name";

    /**
     * Two %s slots, libref then path, for example "libname mylib '/some/dir';".
     */
    protected static final String librefFmt = "libname %s %s;  \n";

    protected static final String ENV_NOBACKUP_OPTION = "setoptions NOBACKSAVE;";

    /**
     * Env name shared by generateCodeForRiskEnv, generateTransmatCodeAndDataSets and the PROC
     * COMPILE env= option, so all three work on the same environment.
     */
    protected static final String ENCRYPTION_ENV_NAME = "_EMG_ENV";

    protected static final String OUTPUT_VAR_READVARS_DATA_SET_NAME = "mdlgrp_output_readvars";

    protected static final String OUTPUT_VAR_READVARS_DATA_SET_LIB_NAME = "WORK";

    /**
     * Only the column header of the insert; the values rows and the closing semicolon are appended
     * separately in createMethodNameDS.
     */
    protected static final String INSERT_METHOD_NAME_TABLE =
            "insert into %s (model_id, method_name)\n";
    /**
     * Both columns hold at most 32 characters, so longer model ids or method names cannot fit the
     * declared width.
     */
    protected static final String CREATE_METHOD_NAME_TABLE =
            "create table %s (model_id varchar(32), method_name varchar(32));";


    /** True when the output variable readvars data set was created for the current model group. */
    private boolean hasOutputReadVarsDataSet = false;

    public EncryptedModelGroupGenerator(CodeGenContext cgContext, boolean isDebugOn,
            boolean hasPreExecutionProgram) {
        super(cgContext, isDebugOn, hasPreExecutionProgram);
    }

    /** Constructor with isDebugOn and hasPreExecutionProgram set to FALSE */
    public EncryptedModelGroupGenerator(CodeGenContext cgContext) {
        super(cgContext, false, false);
    }

    /**
     * Encrypt model group and model group models from a ModelGroupRep object.
     * 
     * @param mg
     *            ModelGroupRep object
     * @param contentPackageVersion
     *            content package version
     * @param outputPath
     *            the directory compiled prog needs to be stored
     * @return True if code was executed successfully; False otherwise.
     * @throws RunInstanceCodeGenException
     *             Exception thrown during code generation
     */
    public boolean createEncryptedCode(ModelGroupRep mg, String contentPackageVersion,
            String outputPath) throws RunInstanceCodeGenException {
        // The model group name is used as the content package name.
        return createEncryptedCode(mg, mg.getName(), contentPackageVersion, outputPath);
    }

    /**
     * Encrypt model group and model group models from a ModelGroupRep object.
     * 
     * @param mg
     *            ModelGroupRep object
     * @param contentPackageName
     *            content package name
     * @param contentPackageVersion
     *            content package version
     * @param outputPath
     *            the directory compiled prog needs to be stored
     * @return True if code was executed successfully; False otherwise.
     * @throws RunInstanceCodeGenException
     *             Exception thrown during code generation
     */
    public boolean createEncryptedCode(ModelGroupRep mg, String contentPackageName,
            String contentPackageVersion, String outputPath) throws RunInstanceCodeGenException {
        // Generation errors are recorded rather than thrown, so the success check below decides
        // whether anything is submitted; on failure the partial code is discarded and false is
        // returned.
        String sasCode = generateCodeForEncryption(mg, contentPackageName, contentPackageVersion,
                outputPath);
        if (!isGenerationSuccessful()) {
            return false;
        }

        StringBuilder errors = new StringBuilder();
        StringBuilder warnings = new StringBuilder();

        // Lock workspace so that no other jobs can be submitted
        // before the finally statement executes
        synchronized (getCodeGenContext().getWorkspaceServiceInterface()) {
            // Both the encryption job and the libname cleanup run inside this lock, so no other
            // job sharing the same workspace object can run in between.
            try {
                // Submit SAS code
                submitSASCode(sasCode, errors, warnings);
            } catch (Exception e) {
                CodeGenError cge = null;

                // determine which error type to report
                if (isMaxhorizonNotResolvedError(errors.toString(), warnings.toString())) {
                    cge = new CodeGenError(CodeGenErrorType.maxhorizonNotResolved, e,
                            new Object[] {contentPackageName + contentPackageVersion});
                } else {
                    cge = new CodeGenError(
                            CodeGenErrorType.codeExecutionForModelGroupEncryptionFailed, e,
                            new Object[] {contentPackageName + contentPackageVersion});

                }
                writeErrorMsgUserLog(cge, null);

                RunInstanceCodeGenException re = new RunInstanceCodeGenException(cge.getErrorType(),
                        cge.getException());
                throw re;
            } finally {
                // Cleanup runs whether or not the submit failed; any cleanup exception is
                // swallowed so it cannot replace the original error or turn a success into a
                // failure.
                try {
                    String sasCode2 = generateCodeToClearLibnames(getLibnames(), null);
                    submitSASCode(sasCode2, errors, warnings);
                } catch (Exception e) {
                } // ignore any exception here
            }
        } // sync
        return true;
    }

    /**
     * Generate SAS code that encrypts model group and model group models
     * 
     * @param mg
     * @param contentPackageName
     * @param contentPackageVersion
     * @param outputPath
     * @return the generated SAS code
     */
    public String generateCodeForEncryption(ModelGroupRep mg, String contentPackageName,
            String contentPackageVersion, String outputPath) {

        StringBuilder sasCode = new StringBuilder(1000);


        // The order of steps matters: libnames must exist before the env, transmat and compile
        // code that reference them, and the env must be defined before PROC COMPILE uses it as
        // env=.
        try {
            // create Libname statements
            generateLibnameCodeForEncryption(outputPath, sasCode, mg.getModelingSystem(),
                    CollectionUtils.isNotEmpty(mg.getFunctionSets()));
            sasCode.append("\n");

            // add SASAUTOS and LUA path code
            sasCode.append(generateSASAutosLUAPathCode(false));
            sasCode.append("\n");

            // create cmplib paths so setup cmplib can be executed
            sasCode.append(generateSetupFunctionCode(mg));
            sasCode.append("\n");

            // create output var read vars data set
            hasOutputReadVarsDataSet = createOutputVariablesReadVarDataSet(mg);

            // Model group and model group model env statement
            generateCodeForRiskEnv(sasCode, mg);
            sasCode.append("\n");

            // Run transmat code
            generateTransmatCodeAndDataSets(sasCode, mg, outputPath);
            sasCode.append("\n");

            // add methods associated with this Model Group to the method name map,
            // so it gets included on Publish Black Box
            registerMethodsToPublishBlackBox(mg, contentPackageName, contentPackageVersion);

            // create proc compile statement
            generateProcCompileForEncryption(sasCode, mg);

            // Remove VariableList entries from the rd_method data set
            removeVariableListFromRDMethod(sasCode, outputPath);
            sasCode.append("\n");


            // create table to keep method names and model ids
            createMethodNameDS(sasCode, mg);

        } catch (Exception e) {
            CodeGenError cge = new CodeGenError(
                    CodeGenErrorType.codeGenerationForModelGroupEncryptionFailed, e,
                    new Object[] {contentPackageName + contentPackageVersion});
            writeErrorMsgUserLog(cge, null);
        }
        return sasCode.toString();
    }

    /**
     * Generate SAS code to define libnames.
     * 
     * This method includes the libnames that are needed to execute model group code created for
     * model group execution and model group model execution. As a result the libnames created here
     * are also created in some of the other code generation processes.
     * 
     * @param outPath
     * @param sasCode
     * @param modelingSystem
     * @param hasFunctionSets
     */
    private void generateLibnameCodeForEncryption(String outPath,
            StringBuilder sasCode,
            ModelingSystemRep modelingSystem, boolean hasFunctionSets) {

        DirectoryService directoryService = getDirectoryService();
        String base_env_path = directoryService.getDirPath(DirectoryType.CUSTOMER_BASE_ENV);
        String sas_env_path = directoryService.getDirPath(DirectoryType.SAS_ENV);

        sasCode.append("   ");
        sasCode.append(generateCodeToDefineLibname(getLibrefs().getSasEnvLibname(),
                singleQuote(sas_env_path), false));
        sasCode.append("   ");
        sasCode.append(
                generateCodeToDefineLibname(getLibrefs().getBaseEnvLibname(),
                        singleQuote(base_env_path), false));

        // Add modeling system function libname only if model group has function sets
        if (modelingSystem != null && hasFunctionSets) {
            String msFuncsDir = directoryService.getModelingSystemFuncsDirPath(modelingSystem);
            sasCode.append("   ");
            sasCode.append(generateCodeToDefineLibname(
                    getLibrefs().getModelingSystemFuncsLibname(), singleQuote(msFuncsDir), false));
        }

        // add env and compiledsubs libname
        sasCode.append("   ");
        sasCode.append(generateCodeToDefineLibname(getLibrefs().getEncryptionLibname(),
                singleQuote(outPath), false));
    }

    /**
     * Generate SAS code for the risk environment
     * 
     * @param sasCode
     * @param modelGroup
     */
    protected void generateCodeForRiskEnv(StringBuilder sasCode,
            ModelGroupRep modelGroup) {

        // Add code to define Model group env and models
        RiskDataObjectGenerator rg = new RiskDataObjectGenerator(getCodeGenContext(),
                isDebugOn(), hasPreExecutionProgram());
        rg.setCodeGenerationErrors(getCodeGenerationErrors());
        rg.setMethodNameMap(getMethodNameMap());
        rg.setMultiNameContext(getMultiNameContext());
        rg.setRiskObjectNameMap(getRiskObjectNameMap());

        // The model group env inherits from this base env, which depends on the base env libref
        // being named mimp_env.
        String baseEnv = "mimp_env.base_risk_env";
        String outVarsDataSet =
                OUTPUT_VAR_READVARS_DATA_SET_LIB_NAME + "." + OUTPUT_VAR_READVARS_DATA_SET_NAME;
        String envCode = "";

        // The statement order inside the env is options, then readvars, then the risk data
        // objects.
        envCode += "      " + ENV_NOBACKUP_OPTION + "\n";
        // add readvars code to model group env code
        if (hasOutputReadVarsDataSet) {
            envCode += "      " + "readvars data=" + outVarsDataSet + ";" + "\n";
        }
        // Add risk data obj code to model group env code
        envCode += rg.generateCodeForRiskDataObjects(modelGroup, null);

        generateEnvStatement(sasCode,
                getLibrefs().getEncryptionLibname() + "." + ENCRYPTION_ENV_NAME, envCode, true,
                baseEnv);
    }

    /**
     * Generate SAS Code to define transitionMatrix objects and data sets
     * 
     * @param sasCode
     * @param modelGroup
     * @param path
     */
    protected void generateTransmatCodeAndDataSets(StringBuilder sasCode,
            ModelGroupRep modelGroup, String path) {

        // Add code to define transitionMatrix objects
        // and create transitionMatrix file
        TransitionMatrixGenerator cg =
                new TransitionMatrixGenerator(getCodeGenContext(), isDebugOn(),
                        hasPreExecutionProgram());
        cg.setCodeGenerationErrors(getCodeGenerationErrors());
        cg.setMethodNameMap(getMethodNameMap());
        cg.setMultiNameContext(getMultiNameContext());
        cg.setRiskObjectNameMap(getRiskObjectNameMap());

        StringBuilder transmatCode = new StringBuilder();
        StringBuilder errorCode = new StringBuilder();


        // Transition matrix objects of model type
        transmatCode.append(cg.generateCodeForModelTypeTmx(errorCode, modelGroup));

        // Transition matrix objects of non-model type
        transmatCode.append(cg.generateCodeForNonModelTypeTmx(errorCode, modelGroup,
                getLibrefs().getEncryptionLibname(), false));

        // An env statement is written only when at least one transition matrix produced code; the
        // data set below is created in every case.
        if (transmatCode.length() > 0) {
            sasCode.append("\n");

            generateEnvStatement(sasCode,
                    getLibrefs().getEncryptionLibname() + "." + ENCRYPTION_ENV_NAME,
                    transmatCode.toString(), false, null); // no base env
        }

        // create transition matrix data set
        cg.generateTransitionMatrixDataSet(modelGroup, path);
    }

    /** Generate proc compile statements */
    protected void generateProcCompileForEncryption(StringBuilder sasCode, ModelGroupRep modelGroup) {

        // get model group and models' code
        String modelGroupCode = getModelGroupCode(modelGroup);

        sasCode.append("   ");
        // For example, with encryption libref ENC this produces "proc compile env=ENC._EMG_ENV
        // outlib=ENC.cmpsubs package=func hide;".
        sasCode.append(String.format("proc compile env=%s.%s  outlib=%s.%s package=func hide;\n",
                getLibrefs().getEncryptionLibname(), ENCRYPTION_ENV_NAME,
                getLibrefs().getEncryptionLibname(), ENCRYPTION_OUTPUT_NAME));

        sasCode.append(modelGroupCode);
        sasCode.append("\n");
        sasCode.append("   ");
        sasCode.append("run;quit;\n");
    }

    /**
     * Get ModelGroup code
     * 
     * @param mg
     *            ModelGroupRep object
     * @return the model group code
     */
    protected String getModelGroupCode(ModelGroupRep mg) {
        ModelGroupCodeRep mgcr = new ModelGroupCodeRep();
        int modelGroupId = mg.getSk();
        mgcr.setId(modelGroupId);
        mgcr.setModelGroup(mg);
        mgcr.setLabelGenerateEnabled(false);

        return this.getModelGroupCode(mgcr);
    }

    /**
     * Get the generated code for the model group described by the given code rep
     * 
     * @param mgcr
     *            ModelGroupCodeRep object
     * @return the model group code
     */
    protected String getModelGroupCode(ModelGroupCodeRep mgcr) {

        ModelGroupCodeRep results =
                this.getCodeGenContext().getInventoryService().getModelGroupCodeRep(mgcr,
                        this.getMethodNameMap());

        // check if there are any failures reading models and code
        List<CodeFailureEntity> failures = results.getFailures();
        // Any single failed model aborts the whole group with an internal error instead of
        // compiling partial code.
        if (failures.size() > 0) {
            String txt =
                    String.format(
                            "Code for some models in the model group with ID %s "
                                    + "could not be generated.",
                            mgcr.getId());
            log.error(txt);
            throw new MimInternalErrorException(txt);
        }

        // return the generated code
        return results.getGeneratedCode();
    }

    /**
     * @param mg
     * @param contentPackageName
     * @param contentPackageVersion
     */
    private void registerMethodsToPublishBlackBox(ModelGroupRep mg,
            String contentPackageName, String contentPackageVersion) {

        // check the model group name
        MethodNameMap methodNameMap = getMethodNameMap();
        String methodName = methodNameMap.registerMethod(mg, contentPackageName,
                contentPackageVersion);
        // On a conflict the first and last keys registered under the name are reported; the debug
        // text goes to the log and the plain message is what gets thrown.
        if (methodNameMap.hasConflict(methodName)) {
            List<MethodNameKey> methodNameKeys = methodNameMap.getKey(methodName);
            String txt =
                    MethodNameConflictMessageHelper
                            .getDebugMessage(methodNameKeys.get(0),
                                    methodNameKeys.get(methodNameKeys.size() - 1),
                                    contentPackageName,
                                    contentPackageVersion);
            log.error(txt);

            txt = MethodNameConflictMessageHelper.getMessage(methodNameKeys.get(0),
                    methodNameKeys.get(methodNameKeys.size() - 1),
                    contentPackageName,
                    contentPackageVersion);
            throw new MimInternalErrorException(txt);
        }

        // now check all models in this model group
        List<ModelGroupModelRep> mgModels = mg.getModelGroupModels();
        // The group name is checked first, so a clash between the group and one of its models is
        // reported on the model.
        for (ModelGroupModelRep mgModel : mgModels) {
            ModelRep model = mgModel.getModel();
            methodName =
                    methodNameMap.registerMethod(model, contentPackageName, contentPackageVersion);
            if (methodNameMap.hasConflict(methodName)) {
                List<MethodNameKey> methodNameKeys = methodNameMap.getKey(methodName);
                String txt =
                        MethodNameConflictMessageHelper.getDebugMessage(
                                methodNameKeys.get(0),
                                methodNameKeys.get(methodNameKeys.size() - 1),
                                contentPackageName,
                                contentPackageVersion);
                log.error(txt);

                txt =
                        MethodNameConflictMessageHelper.getMessage(methodNameKeys.get(0),
                                methodNameKeys.get(methodNameKeys.size() - 1),
                                contentPackageName,
                                contentPackageVersion);
                throw new MimInternalErrorException(txt);
            }
        }
    }

    /**
     * submit SAS code
     * 
     * @param code
     *            SAS code
     * @param errors
     *            errors gathered from log file
     * @param warnings
     *            warnings gathered from log file
     * @throws Exception
     *             any exception
     */
    protected void submitSASCode(String code, StringBuilder errors, StringBuilder warnings)
            throws Exception {

        WorkspaceServiceInterface workspace =
                this.getCodeGenContext().getWorkspaceServiceInterface();

        SubmitSASHelper sh = new SubmitSASHelper(workspace, code);
        // The log buffers are appended in finally so callers can inspect errors even when
        // submission throws.
        try {
            sh.submitSASCode();
        } finally {
            if (errors != null) {
                errors.append(sh.getErrorLog());
            }
            if (warnings != null) {
                warnings.append(sh.getWarningLog());
            }
        }
    }


    /**
     * remove variablelist from rd method
     * 
     * @param code
     * @param outputPath
     *            output directory containing the compiled data set
     */
    private void removeVariableListFromRDMethod(StringBuilder code, String outputPath) {
        String rdMethodDataName =
                getLibrefs().getEncryptionDataLibname() + "." + "rd_method";
        String encryptedDataPath =
                getDirectoryService().getFastSubDirPath(outputPath,
                        EncryptedModelGroupGenerator.ENCRYPTION_OUTPUT_NAME);

        // Define encrypted data libname
        code.append("   ");
        code.append(generateCodeToDefineLibname(getLibrefs().getEncryptionDataLibname(),
                singleQuote(encryptedDataPath), false));
        code.append("\n");


        // remove variablelist obj name
        String removeVariableListCode =
                "   " + "data " + rdMethodDataName + ";\n" + "   " + "   " + "set "
                        + rdMethodDataName + ";\n" + "   " + "   "
                        + "where type ne 'VariableList';\n" + "   " + "run;\n";
        code.append(removeVariableListCode);
    }

    /**
     * Create a data set to keep model group model id and method name, so setup code can use this
     * data set to gather the CMPLIB name/path combinations.
     * 
     * 
     * @param code
     * @param mg
     *            ModelGroupRep object
     */
    private void createMethodNameDS(StringBuilder code, ModelGroupRep mg) {

        // define data set name
        String dataSetName =
                getLibrefs().getEncryptionDataLibname() + "." + EncryptedModelGroupGenerator.METHOD_NAME_DATA_SET_NAME;

        // create the table for mg and mgm
        code.append("   " + "Proc sql noprint;");
        code.append("\n");

        code.append("      "
                + String.format(EncryptedModelGroupGenerator.CREATE_METHOD_NAME_TABLE, dataSetName));
        code.append("\n");

        code.append("      "
                + String.format(EncryptedModelGroupGenerator.INSERT_METHOD_NAME_TABLE,
                        dataSetName));
        // Both values are quoted, so an empty model id is written as an empty string literal.
        String insertValuesFmt = "         " + "values(%s, %s)\n";
        // Add model group information
        String modelId = "";
        String methodName = getMethodNameMap().registerMethod(mg);
        code.append(String.format(insertValuesFmt, quote(modelId), quote(methodName)));


        // Add model group model information
        List<ModelGroupModelRep> modelGroupModels = mg.getModelGroupModels();
        for (ModelGroupModelRep modelGroupModel : modelGroupModels) {
            ModelRep model = modelGroupModel.getModel();
            // Null models and transition matrix models get no row.
            if ((model != null) && (model.getFormType() != ModelFormType.transitionMatrix)) {
                modelId = model.getModelId();
                methodName = getMethodNameMap().registerMethod(model);
                code.append(String.format(insertValuesFmt, quote(modelId), quote(methodName)));
            }
        }

        // finishing the insert
        code.append("      " + ";\n");

        // finishing PROC SQL
        code.append("   " + "quit;\n");

    }

    /**
     * create read vars DS for output variable.
     * 
     * 
     * @param mg
     *            : ModelGroupRep object
     */
    protected boolean createOutputVariablesReadVarDataSet(ModelGroupRep mg) {
        UdlRep udl = mg.getUdl();
        if (udl == null) {
            return false;
        }

        // Add output variables to the readvars data set
        List<OutputVariableRep> outvars = (List) udl.getOutputVariables();
        if (CollectionUtils.isEmpty(outvars)) {
            return false;
        }

        // create variable generator
        VariableUtil riskvarCG = new VariableUtil();

        try {
            // create empty output var data set
            riskvarCG.createEmptyRiskVarsDS(getSASJDBCConnection(),
                    OUTPUT_VAR_READVARS_DATA_SET_NAME);

            // populate the data set using the output var model rep
            RiskVarType riskVarType = RiskVarType.output;
            // Scoring groups load the variables as counterparty type instead of output.
            if (mg.isScoring()) {
                riskVarType = RiskVarType.counterparty;
            }

            // need to pass the libref for input (workspace) and output (jdbc)
            riskvarCG.populateOutVarsDS(getWorkspaceServiceInterface(),
                    OUTPUT_VAR_READVARS_DATA_SET_LIB_NAME,
                    getSASJDBCConnection(),
                    OUTPUT_VAR_READVARS_DATA_SET_NAME,
                    riskVarType, outvars);
            return true;
        }
        catch (SQLException se) {
            CodeGenError cge = new CodeGenError(CodeGenErrorType.ouputVarDatasetWriteError, se,
                    new Object[] {OUTPUT_VAR_READVARS_DATA_SET_NAME});
            writeErrorMsgUserLog(cge, null);
            return false;
        }
    }

    /**
     * Check if error and warnings indicates that there is a maxhorizon is not resolved error
     * 
     * @param errors
     * @param warnings
     * @return true if the logs contain ERROR 22-322 and a MAXHORIZON warning
     */
    private boolean isMaxhorizonNotResolvedError(String errors, String warnings) {

        // both messages needs to be non-null and non-empty
        if (isEmpty(errors) || isEmpty(warnings)) {
            return false;
        }

        // check if error 22-322 is in the error logs
        boolean containError22_322 = false;
        String[] errorLines = errors.split("\n");
        for (int i = 0; i < errorLines.length; i++) {
            if (StringUtils.startsWith(errorLines[i], "ERROR 22-322:")) {
                containError22_322 = true;
                break;
            }
        }

        // check if warning related to maxihorizon is in the warning logs
        boolean containMaxihorizonWarning = false;
        String[] warningLines = warnings.split("\n");
        for (int i = 0; i < warningLines.length; i++) {
            if (warningLines[i].matches(".*\\bMAXHORIZON\\b.*")) {
                containMaxihorizonWarning = true;
                break;
            }
        }

        return (containError22_322 && containMaxihorizonWarning);
    }


    /**
     * generate setup CMPLIB code for the model group's function sets.
     * 
     * @param mg
     * @return the indented setup code
     */
    private String generateSetupFunctionCode(ModelGroupRep mg) {
        String libname =
                mg.getModelingSystem() == null ? getLibrefs().getFunctionsSetLibname()
                        : getLibrefs().getModelingSystemFuncsLibname();
        return indentCode(generateSetupCMPLIBCode(mg.getFunctionSetNames(), libname),
                "   ");
    }
}
