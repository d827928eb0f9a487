/*
 * Lists the code-generation steps, each tied to a message resource key and a primary-step flag,
 * and turns a step into log text. Lookups go through Messages.getString; a null or blank key
 * yields the constant's name, and a lookup that throws also falls back to the name, with any
 * arguments appended. Texts with arguments are filled in by MessageFormat, and failure texts get a
 * localized failure tag in front. Every returned text passes through format, which returns it
 * unchanged.
 */
package com.ralnoro.risk.modimp.codegen;

import com.ralnoro.risk.modimp.util.Messages;

import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Centralize all codeGen related steps in this single enum. 
 */
public enum CodeGenSteps {
    /**
     * Constants given true are primary steps; those built with the one-argument constructor
     * default to false, the same value cgRiskMethodGen and cgRiskMethodHeader pass explicitly.
     */
    cgStarted("code_gen.logmsg.started.fmt.txt", true),
    codeGenFinishedFailed("code_gen.logmsg.completed.failure.fmt.txt", true),
    cgOutputDirCreate("code_gen.logmsg.createOutDir.txt", true),
    cgLibrefBundle("code_gen.logmsg.librefBundle.txt", true),
    cgPreExecPrgm("code_gen.logmsg.preExecutionProgram.txt"),
    cgSASEnvSetup("code_gen.logmsg.SASEvnSetup.fmt.txt"),        
    cgHeaderB("code_gen.logmsg.headerCode.txt", true),
    cgGroupHeaderB("code_gen.logmsg.groupHeaderCode.fmt.txt", true),
    cgInitB("code_gen.logmsg.initBlockCode.txt", true),
    
    cgEconValidationCodeGen("code_gen.logmsg.validateEcon.codeGen.txt", true),
    cgEconTransformationCodeGen("code_gen.logmsg.transformEcon.codeGen.txt", true),
    cgWriteInstVars("code_gen.logmsg.writeInstVars.fmt.txt", true),
    cgWriteCptyVars("code_gen.logmsg.writeCptyVars.fmt.txt"),
    cgWriteMitVars("code_gen.logmsg.writeMitVars.fmt.txt"),
    cgWriteOutputVars("code_gen.logmsg.writeOutVars.fmt.txt", true),
    cgRemoveBaseVarsFromReadvars("code_gen.logmsg.removeBaseVarsFromReadvars.txt", true),
    cgEnvConfig("code_gen.logmsg.envConfig.txt", true),
    cgEnvProject("code_gen.logmsg.projectDefinedCode.txt"), 
    cgEnvTransmat("code_gen.logmsg.transmatCode.txt"),
    cgCashFlowData("code_gen.logmsg.cashflowDataDefindedCode.txt"), 
    cgBackTesting("code_gen.logmsg.backTestingCode.txt"),
    cgCompile("code_gen.logmsg.procCompileCode.txt", true),
    cgCompileModeGroup("code_gen.logmsg.procCompileCode.modelGroup.fmt.txt"),
    cgModelGroupCodeGen("code_gen.logmsg.modelGroupCode.txt", true),
    cgModelGroupToModel("code_gen.logmsg.modelGroupToModelDS.fmt.txt"),
    cgProductToModelGroup("code_gen.logmsg.productToModelGroupDS.fmt.txt"),
    cgProductCptyTypeToModelGroup("code_gen.logmsg.producCptyTypetToModelGroupDS.fmt.txt"),
    cgPortfolioKeyRetrieve("code_gen.logmsg.portfolioKeyGet.txt"),
    cgPortfolioKeyRetrieveSuccess ("code_gen.logmsg.portfolioKeyGet.success.fmt.txt"),
    cgRiskMethodGen("code_gen.logmsg.riskMethodCode.txt", false),
    cgRiskMethodHeader("code_gen.logmsg.riskMethodHeaderCode.txt", false),
    sasProgramBeginWrite("code_gen.logmsg.programWrite.txt", true),
    cgLookupRiskVarTypes("code_gen.logmsg.lookupRiskVarTypes.txt"),
    cgWriteLoanDataset("code_gen.logmsg.loanStatementCode.fmt.txt", true), 
    cgCreateConfigDataset ("code_gen.logmsg.writeConfigDataset.fmt.txt"),
    cgWriteConfigDataset ("code_gen.logmsg.writeConfigEntry.txt"),
    cgConfigMapping ("code_gen.logmsg.configentry.mappingDS.txt"),
    cgConfigHPRisk ("code_gen.logmsg.configentry.hprisk.txt"),
    cgConfigLibrefs ("code_gen.logmsg.configentry.libref.txt"),
    cgConfigReadVars ("code_gen.logmsg.configentry.riskvar.txt"),
    cgConfigInputData ("code_gen.logmsg.configentry.inputvalues.txt"),
    cgSummaryB("code_gen.logmsg.summaryCode.txt", true),
    cgPostExecutionProgramHeader ("code_gen.logmsg.postExecutionProgramHeader.txt"),
    cgPostExecutionProgram ("code_gen.logmsg.postExecutionProgram.txt"),
    sasPostExecutionProgramBeginWrite("code_gen.logmsg.postExecutionProgramWrite.txt"),
    sasRunItMacroBeginWrite("code_gen.logmsg.runItMacroWrite.txt"),
    /**
     * These two keys supply the success and failure tags that the private getMessage overloads put
     * in front of a step's text.
     */
    cgActionSuccess("code_gen.logmsg.success.txt"),
    cgActionFailure("code_gen.logmsg.failure.txt");
    
    String resourceKey = null;
    /**
     * Set only by the two-argument constructor.
     */
    boolean primaryStep = false;
    
    CodeGenSteps(String key) {
        this.resourceKey = key;
    }
    
    CodeGenSteps(String key, boolean b) {
        this.resourceKey = key;
        primaryStep = b;
    }
    
    public String getKey() {
        return resourceKey;
    }
    
    /**
     * No MessageFormat substitution happens here, so placeholders in the looked-up text are
     * returned as they are.
     */
    public String getMessage() {
        if (resourceKey == null)
            return name();
        if (resourceKey.trim().length() == 0)
            return name();
        String text = name();
        try {
            text = Messages.getString(resourceKey);
        } catch (Exception ex) {
            // missing resource: fall back to the step name
        }
        return format(text);
    }
    
    /**
     * Resolves to the private getMessage(boolean) rather than getMessage(Object...), because Java
     * picks an overload that needs no boxing or varargs first.
     */
    public String getFailureMessage() {
        return getMessage(false);
    }
    
    /**
     * When the failure-tag lookup throws, the default " Fail: " is kept, so a step text "Writing"
     * becomes " Fail:  Writing", with the leading space and doubled space. A blank step text is
     * returned without any tag.
     */
    private String getMessage(boolean success) {
        String text = getMessage();
        if (text.trim().length() == 0)
            return text;
        String tag = success ? " Success: " : " Fail: ";
        try {
            if (success)
                tag = Messages.getString(cgActionSuccess.getKey());
            else 
                tag = Messages.getString(cgActionFailure.getKey());
        } catch (Exception ex) {
            // missing resource: keep the default tag
        }
        return format(tag + ' ' + text);
    }
    
    /**
     * Unlike the no-argument version, a failed lookup here appends the arguments: for cgStarted
     * with args ("a", 2) the result is "cgStarted [a, 2]", and with an empty array it is
     * "cgStarted []".
     */
    public String getMessage(Object... args) {
        if (resourceKey == null)
            return name();
        if (resourceKey.trim().length() == 0)
            return name();
        String text = name();
        try {
            text = Messages.getString(resourceKey);
        } catch (Exception ex) {
            if (args != null)
                text = text  + ' ' + Arrays.toString(args);
            return format(text);
        }
        // Substitution runs only with at least one argument, so a text with no arguments keeps its
        // quotes and braces exactly as stored; MessageFormat would treat single quotes as escapes.
        if (args != null && args.length != 0)
            text = MessageFormat.format(text, args);
        return format(text);
    }
    
    private String format(String text) {
        return text;
    }
    
    /**
     * Binds to the private boolean-plus-varargs overload, because an Object[] argument matches it
     * without varargs expansion.
     */
    public String getFailureMessage(Object... args) {
        return getMessage(false, args);
    }
    
    /**
     * Returns an empty string whatever the arguments.
     */
    public String getSuccessMessage(Object... args) {
        return "";
    }
    
    /**
     * Same lookup and substitution as getMessage(Object...), followed by a localized tag; unlike
     * getMessage(boolean), the tag lookups here have no catch, so an exception from
     * Messages.getString reaches the caller.
     */
    private String getMessage(boolean success, Object... args) {
        if (resourceKey == null)
            return name();
        if (resourceKey.trim().length() == 0)
            return name();
        String text = name();
        try {
            text = Messages.getString(resourceKey);
        } catch (Exception ex) {
            if (args != null)
                text = text  + ' ' + Arrays.toString(args);
            return format(text);
        }
        if (args != null && args.length > 0)
            text = MessageFormat.format(text, args);
        // Blank text after substitution is returned as it is, without a tag.
        if (text.trim().length() == 0)
            return text;
        if (success)
            return format(Messages.getString(cgActionSuccess.getKey()) + ' ' + text);
        else 
            return format(Messages.getString(cgActionFailure.getKey()) + ' ' + text);
    }
}
