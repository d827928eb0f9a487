/*
 * Enum of code-generation steps, each tied to a message resource key and a primary-step flag,
 * which turns a step into log text by looking its key up through Messages and, when arguments are
 * given, filling MessageFormat placeholders. Failure messages put the text looked up for
 * cgActionFailure's key in front of the step text, while getSuccessMessage returns an empty
 * string. When a key is null or blank, or its lookup throws, the constant's own name stands in for
 * the text.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.Arrays;

public enum CodeGenSteps {

    // start & end
    cgStarted("code_gen.logmsg.started.fmt", true), codeGenFinishedFailed("code_gen.logmsg.completed.failure.fmt", true),

    // generate SAS library bundle starting here

    cgOutputDirCreate("code_gen.logmsg.createOutDir.txt", true), cgLibrefBundle("code_gen.logmsg.librefBundle.txt", true), cgPreExecPrgm("code_gen.logmsg.preExecutionProgram.txt"), cgSASEnvSetup("code_gen.logmsg.SASEvnSetup.txt"),

    // program code -- start
    cgHeaderB("code_gen.logmsg.headerCode.txt", true), cgGroupHeaderB("code_gen.logmsg.groupHeaderCode.fmt", true), cgInitB("code_gen.logmsg.initBlockCode.txt", true), cgDefineMacroVariables("code_gen.logmsg.defineMacroVaribles.txt", true),

    /**
     * Passing false here gives the same result as the one-argument constructor, which leaves
     * primaryStep at its default.
     */
    cgFunctionSetsSetup("code_gen.logmsg.functionSetsSetup.txt", false), cgEconValidationCodeGen("code_gen.logmsg.validateEcon.codeGen.txt", true), cgEconTransformationCodeGen("code_gen.logmsg.transformEcon.codeGen.txt", true), cgMSAScenarioCodeGen("code_gen.logmsg.msaScenrio.codeGen.txt"), cgWriteInstVars("code_gen.logmsg.writeInstVars.fmt", true), cgWriteCptyVars("code_gen.logmsg.writeCptyVars.fmt"),
    cgWriteMitVars("code_gen.logmsg.writeMitVars.fmt"), cgWriteOutputVars("code_gen.logmsg.writeOutVars.fmt", true), cgRemoveBaseVarsFromReadvars("code_gen.logmsg.removeBaseVarsFromReadvars.txt", true),

    cgEnvConfig("code_gen.logmsg.envConfig.txt", true), cgEnvProject("code_gen.logmsg.projectDefinedCode.txt"), cgEnvTransmat("code_gen.logmsg.transmatCode.txt"), cgCashFlowData("code_gen.logmsg.cashflowDataDefindedCode.txt"), cgBackTesting("code_gen.logmsg.backTestingCode.txt"), cgCompile("code_gen.logmsg.procCompileCode.txt", true), cgCompileModeGroup("code_gen.logmsg.procCompileCode.modelGroup.fmt"), cgCompileModeGroupOverride("code_gen.logmsg.procCompileCodeOverride.modelGroup.fmt"), cgModelGroupCodeGen("code_gen.logmsg.modelGroupCode.txt", true), cgModelGroupToModel("code_gen.logmsg.modelGroupToModelDS.fmt"),
    cgProductToModelGroup("code_gen.logmsg.productToModelGroupDS.fmt"), cgProductCptyTypeToModelGroup("code_gen.logmsg.producCptyTypetToModelGroupDS.fmt"),

    // portfolio key retrieval
    cgPortfolioKeyRetrieve("code_gen.logmsg.portfolioKeyGet.txt"), cgPortfolioKeyRetrieveSuccess("code_gen.logmsg.portfolioKeyGet.success.fmt"), cgRiskMethodGen("code_gen.logmsg.riskMethodCode.fmt", false), cgRiskMethodHeader("code_gen.logmsg.riskMethodHeaderCode.fmt", false), sasProgramBeginWrite("code_gen.logmsg.programWrite.txt", true), cgLookupRiskVarTypes("code_gen.logmsg.lookupRiskVarTypes.txt"),

    cgWriteLoanDataset("code_gen.logmsg.loanStatementCode.txt", true),

    // config dataset -- start
    cgCreateConfigDataset("code_gen.logmsg.writeConfigDataset.fmt"), cgWriteConfigDataset("code_gen.logmsg.writeConfigEntry.txt"), cgConfigMapping("code_gen.logmsg.configentry.mappingDS.txt"), cgConfigHPRisk("code_gen.logmsg.configentry.hprisk.txt"), cgConfigLibrefs("code_gen.logmsg.configentry.libref.txt"), cgConfigLibrefsBlackBox("code_gen.logmsg.configentry.libref.blackbox.txt"), cgConfigReadVars("code_gen.logmsg.configentry.riskvar.txt"), cgConfigInputData("code_gen.logmsg.configentry.inputvalues.txt"),
    // config dataset -- end

    cgCreateTMXModelSummaryDataset("code_gen.logmsg.writeTMXModelSumTable.fmt"), cgSummaryB("code_gen.logmsg.summaryCode.txt", true),

    // post-execution program
    cgPostExecutionProgramHeader("code_gen.logmsg.postExecutionProgramHeader.txt"), cgPostExecutionProgram("code_gen.logmsg.postExecutionProgram.txt"), sasPostExecutionProgramBeginWrite("code_gen.logmsg.postExecutionProgramWrite.txt"),

    sasRunItMacroBeginWrite("code_gen.logmsg.runItMacroWrite.txt"), cgActionSuccess("code_gen.logmsg.success.txt"), cgActionFailure("code_gen.logmsg.failure.txt"),

    // Flow for attribution
    cgAttrDataPrepCodeGen("code_gen.logmsg.attribution.dataPreparation.txt"), cgAttrFactoItemsTable("code_gen.logmsg.attribution.factItemTableCreation.fmt"), cgAttrInitBlockForSourceRun("code_gen.logmsg.attribution.sourceRun.initBlock.fmt"), cgAttrFactoItemsAnalysisCodeGen("code_gen.logmsg.attribution.factorItemAnalysis.txt"), cgAttrIndividualFactoItemAnalysisCodeGen("code_gen.logmsg.attribution.individual.factorItemAnalysis.fmt"), cgAttrQueryResultsCodeGen("code_gen.logmsg.attribution.queryResults.txt"), cgAttrCleanCubesCodeGen("code_gen.logmsg.attribution.cleanCubes.txt"), cgAttrBlackBoxlibrefsCodeGen("code_gen.logmsg.attribution.librefs.blackbox.fmt"),

    cgCompleted("code_gen.logmsg.completed.fmt", true);

    /**
     * If this is null or blank, every message method returns name() instead of looked-up text.
     */
    String resourceKey = null;
    /**
     * Only the two-argument constructor sets this, and no method in this enum reads it.
     */
    boolean primaryStep = false;

    CodeGenSteps(String key) {
        this.resourceKey = key;

    }

    CodeGenSteps(String msgKey, boolean keyStep) {
        this.resourceKey = msgKey;
        this.primaryStep = keyStep;
    }

    public String getKey() {
        return this.resourceKey;
    }

    /**
     * No arguments are applied, so any MessageFormat placeholders in the looked-up text come back
     * unexpanded.
     */
    public String getMessage() {

        if (this.resourceKey == null) {
            return name();
        } else if (this.resourceKey.trim().length() == 0) {
            return name();
        } else {
            String msgTemp = this.name();
            try {
                msgTemp = Messages.getString(this.resourceKey);
            } catch (Exception ex) {
                // falls back to the step name
            }
            return format(msgTemp);
        }
    }

    public String getFailureMessage() {
        return getMessage(false);
    }

    /**
     * Only getFailureMessage() calls this, always with false. The hard-coded tags are kept only if
     * the tag lookup throws: a step whose message is "X" then yields " Fail:  X", with two spaces
     * because of the extra ' ' joined before msg.
     */
    private String getMessage(boolean success) {
        String msg = this.getMessage();
        // Blank step text is returned as is, with no tag in front.
        if (msg.trim().length() == 0) {
            return msg;
        }

        String sMsg = " Success: ";
        if (!success) {
            sMsg = " Fail: ";
        }
        try {
            if (success) {
                sMsg = Messages.getString(CodeGenSteps.cgActionSuccess.getKey());
            } else {
                sMsg = Messages.getString(CodeGenSteps.cgActionFailure.getKey());
            }
        } catch (Exception ex) {
            // keeps the default tag
        }
        return format(sMsg + ' ' + msg);
    }

    /**
     * A call with no arguments resolves to getMessage() above, not to this overload. If the lookup
     * throws, the arguments are appended to the name: cgStarted with ("a", 3) gives "cgStarted [a,
     * 3]", and an empty argument array gives "cgStarted []".
     */
    public String getMessage(Object... arg) {
        if (this.resourceKey == null) {
            return name();
        } else if (this.resourceKey.trim().length() == 0) {
            return name();
        } else {
            String msg = this.name();
            try {
                msg = Messages.getString(this.resourceKey);
            } catch (Exception ex) {
                if (arg != null) {
                    msg = msg + ' ' + Arrays.toString(arg);
                }
                return format(msg);
            }

            // Only a null array or a zero-length one skips formatting.
            if (arg == null || arg.length == 0) {
                return format(msg);
            } else {
                // MessageFormat treats single quotes as escapes and {n} as argument slots, so a
                // malformed pattern makes it throw IllegalArgumentException, which is not caught
                // here and reaches the caller.
                String temp = MessageFormat.format(msg, arg);
                return format(temp);
            }
        }
    }

    /**
     * Returns its input unchanged. Every message path returns through it, so it is the single
     * place where all output text passes.
     */
    private String format(String msg) {
        return msg;
    }

    /**
     * A call with no arguments resolves to getFailureMessage() above rather than to this varargs
     * form.
     */
    public String getFailureMessage(Object... arg) {
        return getMessage(false, arg);
    }

    // success messages are not reported
    public String getSuccessMessage(Object... arg) {
        // Returns "" for every step whatever the arguments, so callers get no text for success.
        return "";
    }

    /**
     * Unlike getMessage(boolean), this has no hard-coded fallback tag. If the step's key lookup
     * throws, the name plus the arguments comes back with no tag. The tag lookups below sit
     * outside any try, so a failure there propagates to the caller.
     */
    private String getMessage(boolean success, Object... arg) {
        if (this.resourceKey == null) {
            return name();
        } else if (this.resourceKey.trim().length() == 0) {
            return name();
        } else {
            String msg = this.name();
            try {
                msg = Messages.getString(this.resourceKey);
            } catch (Exception ex) {
                if (arg != null) {
                    msg = msg + ' ' + Arrays.toString(arg);
                }
                return format(msg);
            }

            // Formatting happens before the blank check below, so a pattern that formats to
            // whitespace still comes back without a tag.
            if (arg != null && arg.length > 0) {
                msg = MessageFormat.format(msg, arg);
            }

            if (msg.trim().length() == 0) {
                return msg;
            }
            // The success branch cannot be reached from the shown code, because
            // getFailureMessage(Object...) is the only caller and it passes false.
            if (success) {
                return format(Messages.getString(CodeGenSteps.cgActionSuccess.getKey()) + ' ' + msg);
            } else {
                return format(Messages.getString(CodeGenSteps.cgActionFailure.getKey()) + ' ' + msg);
            }
        }
    }

}
