package com.ralnoro.risk.modimp.codegen.generators;

import com.ralnoro.risk.codegen.types.ModelFormType;
import com.ralnoro.risk.codegen.types.RiskVarType;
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
 * Generates code needed to create an encrypted SAS program file that is
 * equivalent to the model group.
 *
 */
public class EncryptedModelGroupGenerator extends CodeGenBaseHelper {

	private static final Logger log = Logger
			.getLogger(EncryptedModelGroupGenerator.class);

	public static final String ENCRYPTION_OUTPUT_NAME = "cmpsubs";
	public static final String METHOD_NAME_DATA_SET_NAME = "method_name";

	protected static final String librefFmt = "libname %s %s;  \n";
	protected static final String ENV_NOBACKUP_OPTION = "setoptions NOBACKSAVE;";

	protected static final String ENCRYPTION_LIB_NAME = "_EMG_LIB";
	protected static final String ENCRYPTION_ENV_NAME = "_EMG_LIB._EMG_ENV";
	protected static final String ENCRYPTION_DATA_LIB = "_EMG_OUT";

	protected static final String OUTPUT_VAR_READVARS_DATA_SET_NAME = "mdlgrp_output_readvars";
	protected static final String OUTPUT_VAR_READVARS_DATA_SET_LIB_NAME = "WORK";

	protected static final String INSERT_METHOD_NAME_TABLE = "insert into %s (model_id, method_name)\n";
	protected static final String CREATE_METHOD_NAME_TABLE = "create table %s (model_id varchar(32), method_name varchar(32));";

	/** True when the output variable readvars data set was created for the current model group. */
	private boolean hasOutputReadVarsDataSet = false;

	/**
	 * Creates a model group code generator with the given underlying code
	 * generator context.
	 *
	 * @param cgContext generator context to use
	 * @param isDebugOn indicates whether debug code generation has been switched on
	 * @param hasPreExecutionProgram
	 * 			Indicates whether there is a pre-execution program
	 *			specified by the administrator.
	 */
	public EncryptedModelGroupGenerator(CodeGenContext cgContext,
			boolean isDebugOn, boolean hasPreExecutionProgram) {
		super(cgContext, isDebugOn, hasPreExecutionProgram);
	}

	/**
	 * Creates a model group code generator with the given underlying code
	 * generator context.
	 *
	 * @param cgContext generator context to use
	 */
	public EncryptedModelGroupGenerator(CodeGenContext cgContext) {
		super(cgContext, false, false);
	}

	/**
	 * Generates code for the given model group into a program for the given
	 * SAS compile macro program output data set and encrypts the model group
	 *
	 * @param mg
	 * 			model group to generate code for
	 * @param contentPackageVersion
	 * 			the content package version associated with the product group that contains the model group
	 * @param outputPath
	 *			the path to the encrypted data set
	 * @return	false for any type of failure, else true
	 * @throws RunInstanceCodeGenException
	 * 			if execution of the generated code fails
	 */
	public boolean createEncryptedCode(ModelGroupRep mg, String contentPackageVersion, String outputPath)
			throws RunInstanceCodeGenException {
		String contentPackageName = mg.getName();
		return createEncryptedCode(mg, contentPackageName, contentPackageVersion, outputPath);
	}

	/**
	 * Generates code for the given model group into a program for the given
	 * SAS compile macro program output data set and encrypts the model group
	 *
	 * @param mg
	 * 			model group to generate code for
	 * @param contentPackageName
	 * 			the content package name associated with the product group that contains the model group
	 * @param contentPackageVersion
	 * 			the content package version associated with the product group that contains the model group
	 * @param outputPath
	 *			the path to the encrypted data set
	 * @return	false for any type of failure, else true
	 * @throws RunInstanceCodeGenException
	 * 			if execution of the generated code fails
	 */

	public boolean createEncryptedCode(ModelGroupRep mg, String contentPackageName,
			String contentPackageVersion, String outputPath) throws RunInstanceCodeGenException {

		String sasCode = generateCodeForEncryption(mg,
				contentPackageName, contentPackageVersion, outputPath);

		// Generation errors are written to the user log rather than thrown, so this flag is the
		// only sign that the code built so far is incomplete and must not be submitted.
		if(!isGenerationSuccessful()) // generation failed somewhere already
			return false;

		StringBuilder errors = new StringBuilder();
		StringBuilder warnings = new StringBuilder();

		// The workspace object is the lock, so only one generator at a time submits code and
		// clears libnames on a given workspace; the log buffers are per call.
		synchronized (getCodeGenContext().getWorkspaceServiceInterface()) {
			try {
				submitSASCode(sasCode, errors, warnings);
			} catch (Exception e) {
				CodeGenError cge = null;
				// The log buffers are filled by submitSASCode even when submission throws, so they
				// can be inspected here to pick the more specific error type.
				if (isMaxhorizonNotResolvedError(errors.toString(), warnings.toString())){
					cge = new CodeGenError(CodeGenErrorType.maxhorizonNotResolved,
							e, new Object[] { contentPackageName + contentPackageVersion });
				} else {
					cge = new CodeGenError(CodeGenErrorType.codeExecutionForModelGroupEncryptionFailed,
							e, new Object[] { contentPackageName + contentPackageVersion });
				}

				writeErrorMsgUserLog(cge, null);

				RunInstanceCodeGenException re = new RunInstanceCodeGenException(
						cge.getErrorType(), cge.getException());
				throw re;
			} finally {
				// Libnames are cleared whether the submission passed or failed; a failure here is
				// swallowed so it cannot replace the exception already being thrown from the catch
				// block.
				try {
					// Clear the temporary libnames.
					submitSASCode(generateCodeToClearLibnames(getLibnames(), null), errors, warnings);
				} catch (Exception e) {
					// ignore error
				}
			}
		}
		return true;
	}

	/**
	 * Generate the SAS code for encryption
	 * @param mg
	 * 			model group to generate code for
	 * @param contentPackageName
	 * 			the content package name associated with the product group that contains the model group
	 * @param contentPackageVersion
	 * 			the content package version associated with the product group that contains the model group
	 * @param outputPath
	 *			the path to the encrypted data set
	 * @return	the generated SAS code; failures are written to the user log
	 */
	public String generateCodeForEncryption(ModelGroupRep mg,
			String contentPackageName, String contentPackageVersion,
			String outputPath) {

		StringBuilder sasCode = new StringBuilder(1000);

        try {

            // Generate all the librefs: (datapath, env, function, path,
            // sas env, customer base env)
            generateLibnameCodeForEncryption(outputPath, sasCode,
                    mg.getModelingSystem(),
                    CollectionUtils.isNotEmpty(mg.getFunctionSets()));
            sasCode.append("\n");

            sasCode.append(generateSASAutosLUAPathCode(false));
            sasCode.append("\n");

            sasCode.append(generateSetupFunctionCode(mg));
            sasCode.append("\n");

            // generate output variable items as a data set
            hasOutputReadVarsDataSet = createOutputVariablesReadVarDataSet(mg);

            // Generate environment statement
            generateCodeForRiskEnv(sasCode, mg);
            sasCode.append("\n");

            // generate Transition Matrix SAS Code and Data Sets
            generateTransmatCodeAndDataSets(sasCode, mg, outputPath);
            sasCode.append("\n");

            // register models and model group to a method name map.
            registerMethodsToPublishBlackBox(mg, contentPackageName,
                    contentPackageVersion);

            // generate the proc compile step for the model group code
            generateProcCompileForEncryption(sasCode, mg);
            // Appended after proc compile because it edits the rd_method data set that the compile
            // writes into the cmpsubs subdirectory of the output path.
            removeVariableListFromRDMethod(sasCode, outputPath);
            sasCode.append("\n");
            // create the method name table
            createMethodNameDS(sasCode, mg);

        } catch (Exception e) {

            CodeGenError cge = new CodeGenError(
                    CodeGenErrorType.codeGenerationForModelGroupEncryptionFailed,
                    e, new Object[] { contentPackageName + contentPackageVersion });
            writeErrorMsgUserLog(cge, null);

        }
		return sasCode.toString();
	}


	/**
	 * Generate the libname statement that is required for encryption of a Model
	 * Group
	 *
	 * @param outputPath
	 * @param sasCode
	 * @param modelingSystem
	 * @param hasFunctionSets
	 */
	private void generateLibnameCodeForEncryption(String outputPath,
			StringBuilder sasCode, ModelingSystemRep modelingSystem,
			boolean hasFunctionSets) {

		DirectoryService directoryService = getDirectoryService();

		String base_env_path = directoryService.getDirPath(DirectoryType.CUSTOMER_BASE_ENV);
		String sas_env_path = directoryService.getDirPath(DirectoryType.SAS_ENV);
		String cashFlowDir = directoryService.getDirPath(DirectoryType.INPUT_CASHFLOW_DATA);
		String pmxDir = directoryService.getDirPath(DirectoryType.INPUT_PMX_DATA);
		String valDataDir = directoryService.getDirPath(DirectoryType.INPUT_VALUE_DATA);
		String inputFuncsDir = directoryService.getDirPath(DirectoryType.INPUT_FUNCTION_SETS);

		sasCode.append("   ");
		sasCode.append(generateCodeToDefineLibname("mimp_sas", singleQuote(sas_env_path), false));
		sasCode.append("   ");
		sasCode.append(generateCodeToDefineLibname("mimp_env", singleQuote(base_env_path), false));
		sasCode.append("   ");
		sasCode.append(generateCodeToDefineLibname(getLibrefs().getCashflowDataLibname(), singleQuote(cashFlowDir), false));
		sasCode.append("   ");
		sasCode.append(generateCodeToDefineLibname(getLibrefs().getPmxDataLibname(), singleQuote(pmxDir), false));
		sasCode.append("   ");
		sasCode.append(generateCodeToDefineLibname(getLibrefs().getValueDataLibname(), singleQuote(valDataDir), false));
		sasCode.append("   ");
		sasCode.append(generateCodeToDefineLibname(getLibrefs().getFunctionsSetLibname(), singleQuote(inputFuncsDir), false));

		// The modeling system functions library is defined only when both a modeling system and
		// function sets exist; generateSetupFunctionCode relies on that libref whenever a modeling
		// system is set.
		if (modelingSystem != null && hasFunctionSets) {
			String msFuncsDir = directoryService.getModelingSystemFuncsDirPath(modelingSystem);

			sasCode.append("   ");
			sasCode.append(generateCodeToDefineLibname(getLibrefs().getModelingSystemFuncsLibname(), singleQuote(msFuncsDir), false));
		}
		// Defined last; the env statement, transition matrix data and proc compile output all
		// refer to this libref.
		sasCode.append("   ");
		sasCode.append(generateCodeToDefineLibname(ENCRYPTION_LIB_NAME, singleQuote(outputPath), false));

	}

	/**
	 * Generates the code for defining the risk environment
	 *
	 * @param sasCode - The string buffer where the code needs to be appended.
	 * @param modelGroup - The model group.
	 */
	protected void generateCodeForRiskEnv(StringBuilder sasCode, ModelGroupRep modelGroup) {

		RiskDataObjectGenerator rg = new RiskDataObjectGenerator(cgContext, isDebugOn(), hasPreExecutionProgram());
		// Set it up so that groups found in both sides have the same names.
		rg.setCodeGenerationErrors(getCodeGenerationErrors());
		rg.setMethodNameMap(getMethodNameMap());
		rg.setMultiNameContext(getMultiNameContext());
		rg.setRiskObjectNameMap(getRiskObjectNameMap());

		String baseEnv = "mimp_env.base_risk_env";
		String outVarsDataSet = OUTPUT_VAR_READVARS_DATA_SET_LIB_NAME
				+ "." + OUTPUT_VAR_READVARS_DATA_SET_NAME;
		String envCode = "      setoptions NOBACKSAVE;\n";
		if (hasOutputReadVarsDataSet) {
			envCode += "      readvars data=" + outVarsDataSet + ";\n";
		}
		envCode += rg.generateCodeForRiskDataObjects(modelGroup, null);
		// The new env is based on mimp_env.base_risk_env, so the mimp_env libref must already be
		// defined.
		generateEnvStatement(sasCode, ENCRYPTION_ENV_NAME, envCode , true, baseEnv);
	}

	/**
	 * Generates the transition matrix code in the risk environment and also
	 * creates the necessary data sets required for transition matrix models
	 *
	 * @param sasCode The string buffer where the code needs to be appended.
	 * @param modelGroup
	 * 			  The model group.
	 * @param path
	 * 			  The path where the data sets are created.
	 */
	protected void generateTransmatCodeAndDataSets(StringBuilder sasCode,
			ModelGroupRep modelGroup, String path) {

		TransitionMatrixGenerator cg = new TransitionMatrixGenerator(
				getCodeGenContext(), isDebugOn(), hasPreExecutionProgram());
		cg.setCodeGenerationErrors(getCodeGenerationErrors());
		cg.setMethodNameMap(getMethodNameMap());
		cg.setMultiNameContext(getMultiNameContext());
		cg.setRiskObjectNameMap(getRiskObjectNameMap());

		StringBuilder transmatCode = new StringBuilder();
		StringBuilder errorCode = new StringBuilder();

		transmatCode.append(cg.generateCodeForModelTypeTmx(errorCode, modelGroup));
		transmatCode.append(cg.generateCodeForNonModelTypeTmx(errorCode,
				modelGroup, ENCRYPTION_LIB_NAME, false));

		// An env statement is written only when some transition matrix code was generated; the
		// data set below is still generated either way.
		if(transmatCode.length() > 0)	// some code has been generated.
		{
			sasCode.append("\n");
			generateEnvStatement(sasCode, ENCRYPTION_ENV_NAME, transmatCode.toString(), false, null);
		}

		// Generate the data set that TransitionMatrixGenerator wants to be
		// generated.
		cg.generateTransitionMatrixDataSet(modelGroup, path);
	}
	/**
	 * Generates a proc compile statement and the SAS code that corresponds to
	 * the given model group.
	 *
	 * @param sasCode The string buffer where the code needs to be appended.
	 * @param modelGroup The model group to generate code for
	 * @throws MimInternalErrorException if code generation fails
	 */
	protected void generateProcCompileForEncryption(StringBuilder sasCode,
			ModelGroupRep modelGroup) {

		String modelGroupCode = getModelGroupCode(modelGroup);

		sasCode.append("   ");
		// Output goes to _EMG_LIB.cmpsubs; removeVariableListFromRDMethod finds the written data
		// through the subdirectory named after ENCRYPTION_OUTPUT_NAME, so the two must stay in
		// step.
		sasCode.append(String.format("proc compile env=%s  outlib=%s.%s package=func hide;\n",
				ENCRYPTION_ENV_NAME, ENCRYPTION_LIB_NAME, ENCRYPTION_OUTPUT_NAME));
		sasCode.append(modelGroupCode);
		sasCode.append("\n");
		sasCode.append("   ");
		sasCode.append("run;quit;\n");
	}

	/**
	 * Gets the model group code for the given model group.
	 *
	 * @param mg
	 *            The model group to get code for
	 * @return The model group code
	 * @throws MimInternalErrorException
	 *             if the code generation fails
	 */
	protected String getModelGroupCode(ModelGroupRep mg) {
		ModelGroupCodeRep mgcr = new ModelGroupCodeRep();
		int modelGroupId = mg.getSk();
		mgcr.setId(modelGroupId);
		mgcr.setModelGroup(mg);
		mgcr.setLabelGenerateEnabled(false);
		return getModelGroupCode(mgcr);
	}

	/**
	 * Gets the model group code for the given model group code representation
	 * object.
	 *
	 * @param mgcr
	 *            The model group code representation object
	 * @return The model group code
	 * @throws MimInternalErrorException
	 *             if the code generation fails
	 */
	protected String getModelGroupCode(ModelGroupCodeRep mgcr) {
		ModelGroupCodeRep results = getCodeGenContext().getInventoryService()
				.getModelGroupCodeRep(mgcr, getMethodNameMap());

		List<CodeFailureEntity> failures = results.getFailures();

		// Any single failed model aborts the whole group; partly generated code is never returned.
		if (failures.size() > 0) {
			String txt = String.format("Code for some models in the model group with ID %s could not be generated.",
					mgcr.getId());
			log.error(txt);
			throw new MimInternalErrorException(txt);
		}

		return results.getGeneratedCode();
	}

	/**
	 * Register all the models that publish a black box under the Model Group.
	 *
	 * @param mg
	 */
	private void registerMethodsToPublishBlackBox(ModelGroupRep mg,
			String contentPackageName, String contentPackageVersion) {
		MethodNameMap methodNameMap = getMethodNameMap();

		// validate the Model Group.
		String methodName = methodNameMap.registerMethod(mg,
				contentPackageName, contentPackageVersion);
		if (methodNameMap.hasConflict(methodName)) {
			List<MethodNameKey> methodNameKeys = methodNameMap
					.getKey(methodName);
			// The first and last keys sharing the method name are the two reported as clashing,
			// e.g. with three keys, index 0 and index 2.
			String txt = MethodNameConflictMessageHelper.getDebugMessage(
					methodNameKeys.get(0),
					methodNameKeys.get(methodNameKeys.size() - 1),
					contentPackageName, contentPackageVersion);
			log.error(txt);
			txt = MethodNameConflictMessageHelper.getMessage(
					methodNameKeys.get(0),
					methodNameKeys.get(methodNameKeys.size() - 1),
					contentPackageName, contentPackageVersion);

			throw new MimInternalErrorException(txt);
		}

		// Then check for all the models under the model group.
		List<ModelGroupModelRep> mgModels = mg.getModelGroupModels();
		for (ModelGroupModelRep mgModel : mgModels) {
			ModelRep model = mgModel.getModel();
			methodName = methodNameMap.registerMethod(model,
					contentPackageName, contentPackageVersion);
			if (methodNameMap.hasConflict(methodName)) {
				List<MethodNameKey> methodNameKeys = methodNameMap
						.getKey(methodName);
				String txt = MethodNameConflictMessageHelper.getDebugMessage(
						methodNameKeys.get(0),
						methodNameKeys.get(methodNameKeys.size() - 1),
						contentPackageName, contentPackageVersion);
				log.error(txt);
				txt = MethodNameConflictMessageHelper.getMessage(
						methodNameKeys.get(0),
						methodNameKeys.get(methodNameKeys.size() - 1),
						contentPackageName, contentPackageVersion);
				throw new MimInternalErrorException(txt);
			}
		}
	}

	/**
	 * Submits the given SAS code on the current workspace and returns the log
	 * and error results.
	 *
	 * @param code
	 *            The SAS code to submit
	 * @param errors
	 *            An empty string builder which will be populated with the
	 *            results of the SAS log for errors
	 * @param warnings
	 *            An empty string builder which will be populated with the
	 *            results of the SAS log for warnings
	 * @throws Exception
	 *             if the code submission fails
	 */
	protected void submitSASCode(String code, StringBuilder errors,
			StringBuilder warnings) throws Exception {

		// Both log buffers are appended to in the finally block, so they hold the log even when
		// submission throws; callers pass fresh builders.
		WorkspaceServiceInterface workspace = getCodeGenContext()
				.getWorkspaceServiceInterface();
		SubmitSASHelper sh = new SubmitSASHelper(workspace, code);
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
	 * Read the RD_METHOD data set and remove all the rows whose type
	 * is "VariableList"
	 *
	 * @param code
	 * @param outputPath
	 */

	private void removeVariableListFromRDMethod(StringBuilder code, String outputPath) {
		String rdMethodDataName = ENCRYPTION_DATA_LIB + "." + "rd_method";
		// The rd_method data set lives in the subdirectory that proc compile created under the
		// output path, so a separate libref is needed to reach it.
		String encryptedDataPath = getDirectoryService().getFastSubDirPath(outputPath, ENCRYPTION_OUTPUT_NAME);

		code.append("   ");
		code.append(generateCodeToDefineLibname(ENCRYPTION_DATA_LIB, singleQuote(encryptedDataPath), false));
		code.append("\n");

		String removeVariableListCode =
				"   data " + rdMethodDataName + ";\n" +
				"   "    + "   " + "set " + rdMethodDataName + ";\n" +
				"   "    + "   " + "where type ne 'VariableList';\n" +
				"   "    + "run;\n";

		code.append(removeVariableListCode);
	}

	/**
	 * Creates a data set inside the encrypted library name the methods published by models an model group.
	 *
	 * @param code
	 * @param mg
	 */

	private void createMethodNameDS(StringBuilder code, ModelGroupRep mg) {
		String dataSetName  = ENCRYPTION_DATA_LIB + "." + METHOD_NAME_DATA_SET_NAME;
		code.append("   Proc sql noprint;\n");
		code.append("      " + String.format(CREATE_METHOD_NAME_TABLE, dataSetName));
		code.append("\n");
		code.append("      " + String.format(INSERT_METHOD_NAME_TABLE, dataSetName));
		String insertValuesFmt = "         values(%s, %s)\n";
		// The model group row uses an empty model id so it can be told apart from the model rows.
		String modelId = "";
		String methodName = getMethodNameMap().registerMethod(mg);
		code.append(String.format(insertValuesFmt, quote(modelId), quote(methodName)));

		List<ModelGroupModelRep> modelGroupModels = mg.getModelGroupModels();
		for (ModelGroupModelRep modelGroupModel : modelGroupModels) {
			ModelRep model = modelGroupModel.getModel();
			// Transition matrix models and null entries get no row, since they publish no method
			// here. The VALUES list has the group row at least, so the INSERT always has one
			// value.
			if (model != null && model.getFormType() != ModelFormType.transitionMatrix) {
				modelId = model.getModelId();
				methodName = getMethodNameMap().registerMethod(model);
				code.append(String.format(insertValuesFmt, quote(modelId), quote(methodName)));
			}
		}
		// The semicolon ends the single INSERT holding all VALUES rows.
		code.append("      ;\n");
		code.append("   quit;\n");
	}

	/**
	 * Creates the readvars data set holding the output variables of the model
	 * group's UDL.
	 *
	 * @param mg
	 * @return true if the data set was created, otherwise false
	 */
	protected boolean createOutputVariablesReadVarDataSet(ModelGroupRep mg) {
		// output udl_method variables
		UdlRep udl = mg.getUdl();
		if (udl == null) {
			return false;
		}

		// getOutputVariables is cast unchecked to a list of OutputVariableRep; other element types
		// would fail only when the list is read.
		@SuppressWarnings("unchecked")
		List<OutputVariableRep> outvars = (List<OutputVariableRep>) udl
				.getOutputVariables();
		if (CollectionUtils.isEmpty(outvars)) {
			return false;
		}

		VariableUtil riskvarCG = new VariableUtil();
		try {
			riskvarCG.createEmptyRiskVarsDS(getSASJDBCConnection(),
					OUTPUT_VAR_READVARS_DATA_SET_NAME);

			RiskVarType riskVarType = RiskVarType.output;
			// e.g. counter party model group syntax
			if (mg.isScoring()) {
				riskVarType = RiskVarType.counterparty;
			}

			riskvarCG.populateOutVarsDS(getWorkspaceServiceInterface(),
					OUTPUT_VAR_READVARS_DATA_SET_LIB_NAME, getSASJDBCConnection(),
					OUTPUT_VAR_READVARS_DATA_SET_NAME,
					riskVarType,
					outvars);
			return true;

		} catch (SQLException se) {
			CodeGenError cge = new CodeGenError(
					CodeGenErrorType.ouputVarDatasetWriteError, se,
					new Object[] { OUTPUT_VAR_READVARS_DATA_SET_NAME });
			writeErrorMsgUserLog(cge, null);
			return false;
		}
	}

	/**
	 * Check if the given error code is due to a known exception
	 * @param errors SAS error log
	 * @param warnings SAS warning log
	 * @return true if the exception is caused by maxhorizon not resolved, otherwise false
	 */
	private boolean isMaxhorizonNotResolvedError(String errors, String warnings) {

		// Both logs must be non-empty; the maxhorizon case is reported only when the error log
		// holds an "ERROR 22-322:" line and the warning log names MAXHORIZON as a whole word.
		if (isEmpty(errors) || isEmpty(warnings)) {
			return false;
		}

		boolean containError22_322 = false;
		String[] errorLines = errors.split("\n");
		for (int i = 0; i < errorLines.length; i++) {
			// Only lines that begin with the code count; the same text in the middle of a line is
			// not matched.
			if (StringUtils.startsWith(errorLines[i], "ERROR 22-322:")) {
				containError22_322 = true;
				break;
			}
		}

		boolean containMaxihorizonWarning = false;
		String[] warningLines = warnings.split("\n");
		for (int i = 0; i < warningLines.length; i++) {
			// The word boundaries keep names such as MAXHORIZON2 from matching, while "set
			// MAXHORIZON;" does.
			if (warningLines[i].matches(".*\\bMAXHORIZON\\b.*")) {
				containMaxihorizonWarning = true;
				break;
			}
		}

		return (containError22_322 && containMaxihorizonWarning);
	}

    private String generateSetupFunctionCode(ModelGroupRep mg) {
    	// Use the functions set library unless the model group belongs to a
        // modeling system, in which case the modeling system functions
        // library is used
        String libname = (mg.getModelingSystem() == null) ?
        		getLibrefs().getFunctionsSetLibname() : getLibrefs()
                .getModelingSystemFuncsLibname();
        return indentCode(generateSetupCMPLIBCode(mg.getFunctionSetNames(), libname),
                "   ");

    }

}
