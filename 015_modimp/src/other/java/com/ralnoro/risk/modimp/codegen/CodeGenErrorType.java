package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.util.Messages;
import com.ralnoro.text.Message;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Each constant pairs a message resource key with the abort code reported for that failure.
 */
public enum CodeGenErrorType {
    // general
    fatalFailure("code_gen.error.critical.txt", 4500), // The program ran into an unexpected failure.
    rootFailure("code_gen.error.rootfailure.txt", 4501), // An error occurred when generating SAS code.
    /**
     * Codes are not unique: 4511 is also used by ouputVarDatasetWriteError, 4561 by two mapping
     * warnings, 4568 by two mapping errors, and 4576 by two risk method errors, so the code alone
     * cannot identify the constant.
     */
    genericGenerationFailure("code_gen.error.generation.failed.txt", 4511), // The program failed to generate SAS code.
    sasProgramFailedToWrite("code_gen.error.fileFailedToWrite.fmt.txt", 4502), // The generated SAS program could not be written.

    //preprocess output for hp risk modeling files
    noRiskEnvironment("code_gen.error.noRiskEnv.txt", 4503), // The Risk environment and HPRisk model instance was not set
    SASSetupFailure("code_gen.error.SASSetupFailure.txt", 4504), //Failure occurred  while creating default SAS objects (macros/format references)
    hpRiskUIDatasetFailed("code_gen.error.hpriskCodeUI.txt", 4506), // UI code generation of the dataset for HPRisk failed.
    hpRiskCodeGenFailed("code_gen.error.hpriskCode.txt", 4507), // A failure occurred while generating code for the datasets for HPRisk modeling.
    portfolioDatasetDoesNotExist("code_gen.error.portfolioDataDoesNotExist.fmt.txt", 4508), // The portfolio dataset is missing
    portfolioDatasetNotSpecified("code_gen.error.portfolioDataNotSpecified.portfolioData.noname.txt", 4509), // The portfolio dataset was not specified
    ouputVarDatasetWriteError("code_gen.error.writeOutVars.fmt.txt", 4511), // A failure occurred when generating code to write the output variables as a dataset.
    instVarDatasetWriteError("code_gen.error.writeInstVars.fmt.txt", 4512), // A failure occurred when generating code to write the instrument variables as a dataset
    readVarsRefsDatasetsFailed("code_gen.error.writeReadVarsRefsDS.txt", 4513), // A failure occurred when generating code for the datasets for read variables, refs and their mapping.
    counterpartyDatasetDoesNotExist("code_gen.error.counterpartyDataDoesNotExist.fmt.txt", 4515), // no counterparty data
    cptyVarDatasetWriteError("code_gen.error.writeCptyVars.fmt.txt", 4516), // A failure occurred when generating code to write the counterparty variables as a dataset.
    transmatDefinitionConflict("code_gen.error.transmatDefinitionConflict.fmt.txt", 4517),
    // cashflow object
    defineCashflowObjectFailed("code_gen.error.defineCashflowObjectFailed.txt", 4518), // failed code generation to call defineCashflow object method

    // HPRisk grid initialization
    hpRiskGridInitCodeGenFailed("code_gen.error.hpriskGridInitCode.txt", 4519), // A failure occurred while generating HPRisk grid initialization code.

    // mitigation program generation
    mitigationDatasetDoesNotExist("code_gen.error.mitigationDataDoesNotExist.fmt.txt", 4520), // Mitigation data does not exist
    mitVarDatasetWriteError("code_gen.error.writeMitVars.fmt.txt", 4521), // A failure occurred when generating code to write the mitigation variables as a dataset.

    // model groups and their mapping
    modelGroupGenericFail("code_gen.error.modelGroupGeneric.fmt.txt", 4559), // Model Group failure
    noProductToModelGroupMap("code_gen.warning.noProductModelGroupMapping.txt", 4561), // WARN: an instrument code has no model group in the mapping.
    noCptyTypeToModelGroupMap("code_gen.warning.noCptyTypeModelGroupMapping.txt", 4561), // WARN: a counterparty type has no model group in the mapping.
    productKeyRetrieveError("code_gen.error.portfolioKeyGet.failed.fmt.txt", 4569), // Portfolio instrument type key could not be determined.
    noModelGroupInMappingInstance("code_gen.error.noModelGroupSet.fmt.txt", 4563), // A required model group was not defined.
    noModelGroupMapping("code_gen.error.noModelGroupMapping.txt", 4564), // a Model ModelGroup Mapping was not specified.
    invalidModelInModelGroup("code_gen.error.modelCorruptInModelGroup.fmt.txt", 4566), // model exists in model group, but does not exist in model store.
    modelGroupMappingCreate("code_gen.error.modelGroupMappingWriteFail.txt", 4567), // model group mapping could not be written
    loanAndMappingGeneric("code_gen.error.loanDefinitionMapping.failed.txt", 4568), //error in generated model loan mapping
    productModelGroupWriteError("code_gen.error.failed.write.productToModelGroup.txt", 4568), // failed to write model group mapping to SQL dataset
    modelGroupRetrieveFailed("code_gen.error.modelGroupRetrievalFail.fmt.txt", 4572), // failed to retrieve model group
    // Post Processing
    postprocessMethodGeneric("code_gen.error.postprocessMethodFail.failed.txt", 4573), // Post processing method failed
    mitigationMethodGeneric("code_gen.error.mitigationMethodFail.failed.txt", 4574), // Mitigation method failed
    // risk methods
    riskMethodHeaderComment("code_gen.error.riskMethodHeaderComment.failed.fmt.txt", 4575), // risk method header comment failed
    riskMethodComment("code_gen.error.riskMethodComment.failed.fmt.txt", 4576), // risk method comment failed
    riskMethodCode("code_gen.error.riskMethodCode.failed.fmt.txt", 4576), // risk method code failed

    //manage libref for macros
    librefNoPath("code_gen.error.librefFailNoPath.fmt.txt", 4640), // Creation failed: no path for the libref
    librefDirDoesNotExist("code_gen.error.librefFailDirDoesNotExist.fmt.txt", 4641), // Directory for libref is missing
    librefCreateFailed("code_gen.error.librefCreateFailed.fmt.txt", 4642), // Libref creation failed
    librefBundleCreate("code_gen.error.libref.batch.failed.txt", 4643), // Batch creation of librefs failed
    librefNoPermission("code_gen.error.librefNoPermissions.fmt.txt", 4644), // Failed to create Libref, no permissions.

    /**
     * Keys under code_gen.warning mark conditions reported as warnings, although they carry abort
     * codes like the errors.
     */
    noRunDate("code_gen.warning.noRunDate.txt", 4700), // WARN: No risk run analysis date has been set.

    // Economic Variables
    economicDatasetDoesNotExist("code_gen.error.econDataDoesNotExist.fmt.txt", 4701), // econ data does not exist
    economicDatasetFailedConvert("code_gen.error.econSASConvertFailure.txt", 4702), // econ data fails to convert
    economicDatasetNoVariables("code_gen.error.econSASConvertFailure.noEconVars.txt", 4707), // The econ data exists and has no variables
    economicDatasetNoName("code_gen.error.splitEcon.edata.noname.txt", 4711), // Economic data set name was not specified.
    economicGenericErrors("code_gen.error.splitEcon.generic.txt", 4714), // Failure generating the economic scenarios code.

    //SASReport generation
    summaryReportGenFailed("code_gen.error.summaryReportFailed.txt", 4800), // Summary report generation failed

    //code generation errors
    codeGenerationFailed("code_gen.error.procCompileCode.generic.failed.txt", 4902), // code generation failure
    gridOptionNNodesFailed("code_gen.error.grid.nodes.txt", 4903), // grid node count option generation failed.
    gridOptionsNThreadsFailed("code_gen.error.grid.threads.txt", 4904), // grid thread count option generation failed.
    gridOptionsPrefixPathFailed("code_gen.error.grid.prefix.txt", 4905), // grid prefix path option generation failed.

    // Generation of HPRisk macro parameter errors
    hpRiskCodeGenDistributeFailed("code_gen.error.hprisk.distribute.txt", 5010), // Distribute macro parameter generation failed.
    hpRiskCodeGenRunScenariosFailed("code_gen.error.hprisk.runscenarios.txt", 5011), // Run Scenario macro parameter generation failed.
    hpRiskCodeGenCleanCubeFailed("code_gen.error.hprisk.cleancube.txt", 5012), // Cleancube macro parameter generation failed.
    hpRiskCodeGenEnvExportFailed("code_gen.error.hprisk.envexport.txt", 5013), // Env export generation failed.
    hpRiskCodeGenRunSimulationFailed("code_gen.error.hprisk.runsimulation.txt", 5014), // Run simulation HPRisk code generation failed.
    hpRiskCodeGenDefaultProcHPRiskArgsFailed("code_gen.error.hprisk.defaultProcHPRiskArgs.txt", 5015), // default PROC HPRISK arguments generation failed.
    hpRiskCodeGenCrossClassVarsFailed("code_gen.error.hprisk.crossClassVars.txt", 5016), // cross class variables generation failed.
    hpRiskCodeGenCrossAggregationLevelsFailed("code_gen.error.hprisk.aggregationLevels.txt", 5017), // aggregation levels generation failed.
    hpRiskCodeGenOutputDataSetsFailed("code_gen.error.hprisk.outputDataSets.txt", 5018), // output data sets generation failed.

    //Postexecution program code generation
    PostExecutionProgramFatalFailure("code_gen.error.postExecutionProgram.critical.txt", 6000), // General Error when generating the Post Execution SAS program.
    postExecutionProgramCodeGenFailed("code_gen.error.postExecutionProgramCodeGen.failed.txt", 6001); // Post execution program Code gen failed.

    /**
     * The constructor always overwrites these defaults, so every constant has a key and a code.
     */
    private String resourceKey = "";
    private int sasAbortCode = -1;

    CodeGenErrorType(String key, int abortCode) {
        resourceKey = key;
        sasAbortCode = abortCode;
    }

    public final String getKey() {
        return resourceKey;
    }

    public final int getSASAbortCode() {
        return sasAbortCode;
    }

    /**
     * Looks up the message for this key without substituting any arguments.
     */
    public String getErrorMessage() {
        String msg = Messages.getString(getKey());
        return msg;
    }

    public String getErrorMessage(Object[] args) {
        String msg = Messages.getString(getKey());
        // With null arguments the raw resource text is returned, with any placeholders still in
        // it.
        if (null != args) {
            // Messages containing "{0}" are formatted with Message.format; all others with
            // java.text.MessageFormat. MessageFormat treats single quotes as escapes, so an
            // apostrophe in a message can drop placeholder values.
            if (msg.indexOf("{0}") != -1) {
                msg = Message.format(msg, args);
            } else {
                msg = MessageFormat.format(msg, args);
            }
        }
        return msg;
    }

    public String getErrorMessage(Locale locale, Object[] args) {
        // This variant always uses MessageFormat and does not branch on "{0}".
        String msg = Messages.getString(getKey(), locale);
        if (null != args) {
            msg = MessageFormat.format(msg, args);
        }
        return msg;
    }
}
